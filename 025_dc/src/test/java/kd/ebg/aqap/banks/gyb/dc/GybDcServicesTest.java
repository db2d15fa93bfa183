/*
 * Runs each GYB_DC service on a text request of key=value lines for login settings, accounts,
 * payments and properties. The '--- reply' blocks that follow are given back in order as answers
 * to the XML transactions the service sends. The tests check transaction names and fields in sent,
 * plus the balances, records or payment states parsed back. Helpers build a reply with a
 * RespondHeader, a status record and a statement row.
 */
package kd.ebg.aqap.banks.gyb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of GYB_DC, run the platform's way against the front-end stand-in. */
class GybDcServicesTest {
    /**
     * Login settings that appear in every head as userID, userPassword and operatorID.
     */
    private static final String LOGIN = "bank.userID=U1\nbank.userCif=pw\nbank.operatorID=OP1\n";
    /**
     * One payment of 12.30 with detail sequence ID D1, which requests carry as batchID or
     * OriginalBatchID.
     */
    private static final String PAYMENT = LOGIN + "payment.1.bankDetailSeqID=D1\npayment.1.subBizType=pay\n"
            + "payment.1.accNo=A1\npayment.1.incomeAccNo=R1\npayment.1.incomeAccName=Receiver\n"
            + "payment.1.incomeBankName=Other Bank\npayment.1.incomeCnaps=102001\npayment.1.explanation=rent\n"
            + "payment.1.submitSuccessTime=2026-12-01 10:00:00\npayment.1.amount=12.30\n";
    private static final String OTHER_BANK = "kd.ebg.aqap.banks.gyb.dc.payment.otherbank.TransferOtherBankImpl";
    private static final String SUPER_BANK = "kd.ebg.aqap.banks.gyb.dc.payment.otherbank.superBank.TransferOtherBankImpl";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("GYB_DC", service, Request.parse(request));
    }

    /**
     * The head's respondInfo is info plus the code, so error checks look for that text.
     */
    private static String reply(String code, String body) {
        return "--- reply\n<transaction><RespondHeader><respondCode>" + code + "</respondCode><respondInfo>info " + code
                + "</respondInfo></RespondHeader>" + body + "</transaction>\n";
    }

    /**
     * TransMsg is msg plus the status, which the aggregate query passes on as the bank message.
     */
    private static String status(String transStatus) {
        return "<RespondBody><RespondRecord><TransStatus>" + transStatus + "</TransStatus><TransMsg>msg " + transStatus
                + "</TransMsg></RespondRecord></RespondBody>";
    }

    /**
     * Fails first if the run raised an error, then returns the first payment.
     */
    private static PaymentInfo payment(Result r) {
        assertNull(r.error);
        return (PaymentInfo) r.items.get(0);
    }

    @Test
    void balanceAsksFixedAccountsByTheirOwnCode() throws Exception {
        // A2 is marked fixed through acc_no_type, so it is asked with the fixed-balance
        // transaction. One request goes out per account, and the replies are used in account
        // order.
        Result r = run("BalanceImpl", LOGIN + "account=A1 CNY\naccount=A2 CNY\nproperty.acc_no_type@A2=fixed\n"
                + reply("0000", "<RespondBody><RespondRecord><Balance>10.50</Balance><AvialiableBalance>9</AvialiableBalance>"
                        + "<Currrency>CNY</Currrency></RespondRecord></RespondBody>")
                + reply("0000", "<RespondBody><RespondRecord><Balance>7</Balance><AvialiableBalance>0</AvialiableBalance>"
                        + "<Currrency>CNY</Currrency></RespondRecord></RespondBody>"));
        assertNull(r.error);
        BalanceInfo first = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("10.50"), first.getCurrentBalance());
        assertEquals(new BigDecimal("9"), first.getAvailableBalance());
        assertEquals(new BigDecimal("7"), ((BalanceInfo) r.items.get(1)).getCurrentBalance());
        assertTrue(r.sent.get(0).contains("<transName>B2eQueryBalance4UTF8</transName>")
                && r.sent.get(0).contains("<userID>U1</userID><userPassword>pw</userPassword><operatorID>OP1</operatorID>"));
        assertTrue(r.sent.get(1).contains("<transName>B2eQueryFixBalance4UTF8</transName>") && r.sent.get(1).contains("<AcctNo>A2</AcctNo>"));
    }

    @Test
    void balanceRaisesTheBanksError() throws Exception {
        Result r = run("BalanceImpl", LOGIN + "account=A1 CNY\n" + reply("RET300", ""));
        assertTrue(r.error.getMessage().contains("info RET300"));
    }

    /**
     * CrDtIndicator 0 reads as debit and 1 as credit. HostTxnDate and TrsTime combine into the
     * record time, so TrsTime 093015 becomes 09:30:15.
     */
    private static String row(String flag, String amount, String journalNo) {
        return "<RespondRecord><AcctNo2>O1</AcctNo2><HostJournalNo>" + journalNo + "</HostJournalNo><HostTxnDate>20261201</HostTxnDate>"
                + "<TrsTime>093015</TrsTime><Amount>" + amount + "</Amount><CrDtIndicator>" + flag
                + "</CrDtIndicator><AcctBalance>100</AcctBalance><Note>n</Note></RespondRecord>";
    }

    @Test
    void detailAsksTheNextPageWhileAPageIsFull() throws Exception {
        // Twenty rows fill a page of QueryNo 20, so page 2 is asked. Its single row falls short of
        // 20 and ends the paging, for 21 records in all.
        String full = String.join("", Collections.nCopies(20, row("0", "1.00", "J")));
        Result r = run("DetailImpl", LOGIN + "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + reply("0000", "<RespondBody>" + full + "</RespondBody>")
                + reply("0000", "<RespondBody>" + row("1", "5.00", "J21") + "</RespondBody>"));
        assertNull(r.error);
        assertEquals(21, r.items.size());
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(20);
        assertEquals(new BigDecimal("1.00"), debit.getDebitAmount());
        assertEquals("2026-12-01T09:30:15", debit.getTransTime().toString());
        assertEquals(new BigDecimal("5.00"), credit.getCreditAmount());
        assertEquals("J21", credit.getBankDetailNo());
        assertTrue(r.sent.get(0).contains("<BeginDate>20261201</BeginDate><EndDate>20261202</EndDate><QueryNo>20</QueryNo><PageNo>1</PageNo>"));
        assertTrue(r.sent.get(1).contains("<PageNo>2</PageNo>"));
    }

    @Test
    void detailReadsNoRecordsAsEmptyAndOtherCodesAsErrorsAndRefusesFixedAccounts() throws Exception {
        // RET2003 yields an empty list without error, while RET500 is an error. A fixed account
        // fails before any request, with a message containing 定期.
        Result none = run("DetailImpl", LOGIN + "account=A1 CNY\n" + reply("RET2003", "<RespondBody/>"));
        assertNull(none.error);
        assertTrue(none.items.isEmpty());
        Result error = run("DetailImpl", LOGIN + "account=A1 CNY\n" + reply("RET500", "<RespondBody/>"));
        assertTrue(error.error.getMessage().contains("info RET500"));
        Result fixed = run("DetailImpl", LOGIN + "account=A1 CNY\nproperty.acc_no_type@A1=fixed\n");
        assertTrue(fixed.error.getMessage().contains("定期") && fixed.sent.isEmpty());
    }

    @Test
    void sameBankTransferSucceedsOnAcceptanceAndIsUnknownOtherwise() throws Exception {
        // Same-bank transfers become SUCCESS on 0000, not SUBMITED. E999 leaves the payment
        // UNKNOWN with respondInfo as the bank message.
        Result r = run("TransferSameBankImpl", PAYMENT + reply("0000", ""));
        assertEquals(PaymentState.SUCCESS, payment(r).getState());
        assertTrue(r.sent.get(0).contains("<transName>B2eTransferInBank4UTF8</transName>") && r.sent.get(0).contains("<batchID>D1</batchID>"));
        assertTrue(r.sent.get(0).contains("<AcctNo>A1</AcctNo><Amount>12.30</Amount><Note>rent</Note><PayeeAcctName>Receiver</PayeeAcctName>"));
        PaymentInfo busy = payment(run("TransferSameBankImpl", PAYMENT + reply("E999", "")));
        assertEquals(PaymentState.UNKNOWN, busy.getState());
        assertEquals("info E999", busy.getBankMsg());
    }

    @Test
    void crossBankTransfersAreSubmittedWithThePayeesBank() throws Exception {
        // The ordinary and the super online banking classes both send B2eTransferOutBank4UTF8 with
        // the payee bank name and CNAPS code, and both end SUBMITED on 0000.
        for (String service : List.of(OTHER_BANK, SUPER_BANK)) {
            Result r = run(service, PAYMENT + reply("0000", ""));
            assertEquals(PaymentState.SUBMITED, payment(r).getState());
            assertTrue(r.sent.get(0).contains("<transName>B2eTransferOutBank4UTF8</transName>")
                    && r.sent.get(0).contains("<UnioBank>Other Bank</UnioBank><UnioNo>102001</UnioNo>"));
        }
        assertEquals(PaymentState.UNKNOWN, payment(run(OTHER_BANK, PAYMENT + reply("E1", ""))).getState());
    }

    @Test
    void transferResultQueriesMapTheTransStatus() throws Exception {
        // The transfer result query sends D1 as batchID, with TransDate taken from the submit time
        // as yyyyMMdd; TransStatus 0 gives SUCCESS.
        Result r = run("QueryPayImpl", PAYMENT + reply("0000", status("0")));
        assertEquals(PaymentState.SUCCESS, payment(r).getState());
        assertTrue(r.sent.get(0).contains("<transName>B2eQueryTransferResult4UTF8</transName>")
                && r.sent.get(0).contains("<batchID>D1</batchID><TransDate>20261201</TransDate>"));
        // The super online banking query sends D1 as OriginalBatchID and reads TransStatus 2 as
        // FAIL.
        Result superBank = run("TransferOtherBankQueryImpl", PAYMENT + reply("0000", status("2")));
        assertEquals(PaymentState.FAIL, payment(superBank).getState());
        assertTrue(superBank.sent.get(0).contains("<OriginalBatchID>D1</OriginalBatchID>"));
        // TransStatus 1 stays UNKNOWN. A head error also leaves the payment UNKNOWN, even when the
        // body says 0.
        assertEquals(PaymentState.UNKNOWN, payment(run("QueryPayImpl", PAYMENT + reply("0000", status("1")))).getState());
        assertEquals(PaymentState.UNKNOWN, payment(run("QueryPayImpl", PAYMENT + reply("E1", status("0")))).getState());
    }

    @Test
    void pretreatmentRoutesByConfigBankAndAmount() throws Exception {
        // With the in-bank/out-bank route selected, a cross-bank payment of 50000 goes to the
        // super online banking class and 50000.01 goes to the ordinary one. A same-bank salary
        // payment goes to the same-bank class. For payment 1, the amount line appended after
        // PAYMENT is the one that takes effect.
        String transfers = "property.pay_route_sel=B2eTransferInBank4UTF8/B2eTransferOutBank4UTF8\n" + PAYMENT
                + "payment.1.amount=50000\npayment.1.sameBank=false\n"
                + "payment.2.subBizType=pay\npayment.2.amount=50000.01\npayment.2.sameBank=false\n"
                + "payment.3.subBizType=pay_for_salary\npayment.3.amount=1\npayment.3.sameBank=true\n";
        List<String> classes = run("PretreatmentImpl", transfers).items.stream()
                .map(p -> ((PaymentInfo) p).getImplClassName()).collect(Collectors.toList());
        assertEquals(List.of(SUPER_BANK, OTHER_BANK, "kd.ebg.aqap.banks.gyb.dc.payment.samebank.TransferSameBankImpl"), classes);
        // Selecting B2eAggregatePayment sends the payment to the aggregate class instead.
        Result aggregate = run("PretreatmentImpl", "property.pay_route_sel=B2eAggregatePayment\n" + PAYMENT);
        assertEquals("kd.ebg.aqap.banks.gyb.dc.payment.aggregate.AggregatePayImpl", payment(aggregate).getImplClassName());
        // pay_for_other is refused with a message containing 不支持的业务类型.
        Result other = run("PretreatmentImpl", PAYMENT.replace("subBizType=pay", "subBizType=pay_for_other"));
        assertTrue(other.error.getMessage().contains("不支持的业务类型"));
    }

    @Test
    void aggregatePaymentIsSubmittedOnAcceptance() throws Exception {
        // Aggregate payments are SUBMITED on 0000 and UNKNOWN on E1.
        Result r = run("AggregatePayImpl", PAYMENT + reply("0000", ""));
        assertEquals(PaymentState.SUBMITED, payment(r).getState());
        assertTrue(r.sent.get(0).contains("<transName>B2eAggregatePayment</transName>") && r.sent.get(0).contains("<batchID>D1</batchID>"));
        assertEquals(PaymentState.UNKNOWN, payment(run("AggregatePayImpl", PAYMENT + reply("E1", ""))).getState());
    }

    @Test
    void aggregateQueryKeepsProcessingPaymentsSubmitted() throws Exception {
        // In the aggregate query, status 0 gives SUCCESS and Z keeps the payment SUBMITED with
        // TransMsg as bank message. Status 2 gives UNKNOWN here, unlike in the super online
        // banking query. A head error gives UNKNOWN with respondInfo.
        Result r = run("QueryAggregatePayImpl", PAYMENT + reply("0000", status("0")));
        assertEquals(PaymentState.SUCCESS, payment(r).getState());
        assertTrue(r.sent.get(0).contains("<transName>B2eQryAgrgtePayResult4UTF8</transName>")
                && r.sent.get(0).contains("<OriginalBatchID>D1</OriginalBatchID>"));
        PaymentInfo processing = payment(run("QueryAggregatePayImpl", PAYMENT + reply("0000", status("Z"))));
        assertEquals(PaymentState.SUBMITED, processing.getState());
        assertEquals("msg Z", processing.getBankMsg());
        assertEquals(PaymentState.UNKNOWN, payment(run("QueryAggregatePayImpl", PAYMENT + reply("0000", status("2")))).getState());
        PaymentInfo headError = payment(run("QueryAggregatePayImpl", PAYMENT + reply("E1", status("0"))));
        assertEquals(PaymentState.UNKNOWN, headError.getState());
        assertEquals("info E1", headError.getBankMsg());
    }
}
