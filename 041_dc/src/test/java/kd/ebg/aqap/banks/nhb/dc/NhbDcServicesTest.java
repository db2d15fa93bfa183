/*
 * Runs each NHB_DC service through ServiceRunner with a text request. Key=value lines set bank
 * parameters, accounts and payments. Each "--- reply" block supplies one front-end reply, in the
 * order the service sends its messages. The Result exposes the produced items, any error and the
 * messages sent. Most checks are substring matches on the sent XML and value checks on the
 * returned items.
 */
package kd.ebg.aqap.banks.nhb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of NHB_DC, run the platform's way against the front-end stand-in. */
class NhbDcServicesTest {
    /**
     * This head means success, because Parser.parseHead reads IBSReturnCode and 000000 is the
     * success code.
     */
    private static final String OK = "<IBSReturnCode>000000</IBSReturnCode><IBSReturnMsg>ok</IBSReturnMsg>";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("NHB_DC", service, Request.parse(request));
    }

    /**
     * Wraps a head and a body in the Message/Head/Body frame that Parser.parseHead reads.
     */
    private static String reply(String head, String body) {
        return "--- reply\n<Message><Head>" + head + "</Head><Body>" + body + "</Body></Message>\n";
    }

    /**
     * Fails the test if the run raised an error, then returns the first item as a payment.
     */
    private static PaymentInfo payment(Result r) {
        assertNull(r.error);
        return (PaymentInfo) r.items.get(0);
    }

    @Test
    void balanceReadsTheAccountsMap() throws Exception {
        // One account, A1, is asked for, and the bank's balance record answers for it. CifNo=C01
        // comes from the bank parameters and must appear in the sent head.
        Result r = run("TodayBalanceImpl", "bank.CifNo=C01\naccount=A1 CNY\n" + reply(OK,
                "<List><Map><ReturnCode>000000</ReturnCode><AcNo>A1</AcNo><Currency>01</Currency><Balance>20500.75</Balance><AvailBal>20000</AvailBal></Map></List>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("20500.75"), b.getCurrentBalance());
        assertEquals(new BigDecimal("20000"), b.getAvailableBalance());
        assertTrue(r.sent.get(0).contains("<TrsCode>B2EActBalQry</TrsCode>") && r.sent.get(0).contains("<CifNo>C01</CifNo>"));
        assertTrue(r.sent.get(0).contains("<Body><List><Map><AcNo>A1</AcNo></Map></List></Body>"));
    }

    @Test
    void balanceFailsOnTheHeadTheRecordOrAnotherAccount() throws Exception {
        // Three separate ways to fail: a head code other than 000000, a record-level ReturnCode,
        // and a record for an account that was not asked for. Each error message must carry the
        // code and text, or the foreign account number.
        String head = run("TodayBalanceImpl", "account=A1 CNY\n" + reply("<IBSReturnCode>E1</IBSReturnCode><IBSReturnMsg>down</IBSReturnMsg>", ""))
                .error.getMessage();
        assertTrue(head.contains("E1") && head.contains("down"), head);
        String record = run("TodayBalanceImpl", "account=A1 CNY\n"
                + reply(OK, "<List><Map><ReturnCode>E2</ReturnCode><ReturnMsg>no account</ReturnMsg></Map></List>")).error.getMessage();
        assertTrue(record.contains("E2") && record.contains("no account"), record);
        String other = run("TodayBalanceImpl", "account=A1 CNY\n"
                + reply(OK, "<List><Map><ReturnCode>000000</ReturnCode><AcNo>B9</AcNo><Balance>1</Balance></Map></List>")).error.getMessage();
        assertTrue(other.contains("B9"), other);
    }

    /**
     * Builds one statement line. Its signed Amount is what the test uses to decide the debit or
     * credit side.
     */
    private static String row(int n, String amount) {
        return "<Map><FromAcNo>O" + n + "</FromAcNo><TransactionDate>20261201</TransactionDate><Amount>" + amount
                + "</Amount><Balance>100</Balance><Describe>d" + n + "</Describe><InAcName>N" + n + "</InAcName><SerialNo>S" + n + "</SerialNo></Map>";
    }

    @Test
    void detailPagesByAHundredRecordsFromRecordOneAndSignsGiveTheSide() throws Exception {
        StringBuilder page1 = new StringBuilder();
        // Exactly 100 rows fill a page, so the service must ask again. Only row 1 is negative
        // (-12.50) and becomes a debit, while the rest are credits.
        for (int n = 1; n <= 100; n++) {
            page1.append(row(n, n == 1 ? "-12.50" : "1.00"));
        }
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + reply(OK, "<List>" + page1 + "</List>") + reply(OK, "<List>" + row(101, "300.00") + "</List>"));
        assertNull(r.error);
        assertEquals(101, r.items.size());
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo last = (DetailInfo) r.items.get(100);
        assertEquals(new BigDecimal("12.50"), debit.getDebitAmount());
        // compareTo is used because the untouched side may be a zero at a different scale, and
        // equals would then fail.
        assertEquals(0, BigDecimal.ZERO.compareTo(debit.getCreditAmount()));
        assertEquals(new BigDecimal("300.00"), last.getCreditAmount());
        assertEquals("S101", last.getBankDetailNo());
        assertEquals("O101", last.getOppAccNo());
        // The first page starts at record 1 and asks for 100 records. The second starts at 1 + 100
        // = 101.
        assertTrue(r.sent.get(0).contains("<BeginDate>20261201</BeginDate><EndDate>20261202</EndDate><AcSub /><BeginNo>1</BeginNo><RecordNum>100</RecordNum>"));
        assertTrue(r.sent.get(1).contains("<BeginNo>101</BeginNo>"));
    }

    @Test
    void detailOfNoLinesIsEmptyAndTheBanksErrorIsRaised() throws Exception {
        // An empty body is a valid reply with no lines. It must give no items and no error.
        Result empty = run("DetailImpl", "account=A1 CNY\n" + reply(OK, ""));
        assertNull(empty.error);
        assertTrue(empty.items.isEmpty());
        Result error = run("DetailImpl", "account=A1 CNY\n" + reply("<IBSReturnCode>E3</IBSReturnCode><IBSReturnMsg>bad range</IBSReturnMsg>", ""));
        // The raised message joins the code and the text with a space, as "E3 bad range".
        assertTrue(error.error.getMessage().contains("E3 bad range"));
    }

    /**
     * One 5000.00 payment, with detail serial D1 in batch B1, shared by the transfer and query
     * tests.
     */
    private static final String PAYMENT = "bank.CifNo=C01\npayment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\n"
            + "payment.1.subBizType=pay\npayment.1.currency=CNY\npayment.1.accNo=A1\npayment.1.accName=Payer\n"
            + "payment.1.incomeAccNo=R1\npayment.1.incomeAccName=Payee\npayment.1.amount=5000.00\npayment.1.explanation=goods\n";

    @Test
    void innerTransferIsSubmittedUnderItsDetailSerial() throws Exception {
        // With sameBank=true the inner transfer puts the detail serial D1 in ERPJnlNo, while the
        // salary batch below puts the batch serial B1 there.
        Result r = run("InnerBankPaymentImpl", PAYMENT + "payment.1.sameBank=true\n" + reply(OK, ""));
        assertEquals(PaymentState.SUBMITED, payment(r).getState());
        String sent = r.sent.get(0);
        assertTrue(sent.contains("<TrsCode>B2EInnerTransfer</TrsCode>") && sent.contains("<ERPJnlNo>D1</ERPJnlNo></Head>"));
        assertTrue(sent.contains("<PayerAcNo>A1</PayerAcNo><PayerAcName>Payer</PayerAcName><PayeeAcNo>R1</PayeeAcNo><PayeeAcName>Payee</PayeeAcName>"
                + "<Currency>CNY</Currency><Amount>5000.00</Amount><Remark>goods</Remark></Body>"));
    }

    @Test
    void outerTransferTheBankDoesNotAcceptIsUnknownAndOneWithoutClearingNumberIsNotSent() throws Exception {
        // A non-success head after sending leaves the payment UNKNOWN, not FAIL, and keeps the
        // code E4 as its bank status. urgent=true is expected to appear as Priority 1.
        Result r = run("OuterBankPaymentImpl", PAYMENT + "payment.1.urgent=true\npayment.1.incomeCnaps=105100000017\npayment.1.incomeBankName=Other\n"
                + reply("<IBSReturnCode>E4</IBSReturnCode><IBSReturnMsg>timeout</IBSReturnMsg>", ""));
        assertEquals(PaymentState.UNKNOWN, payment(r).getState());
        assertEquals("E4", payment(r).getBankStatus());
        assertTrue(r.sent.get(0).contains("<TrsCode>B2EOuterTransfer</TrsCode>")
                && r.sent.get(0).contains("<UnionDeptId>105100000017</UnionDeptId><PayeeBankName>Other</PayeeBankName><Priority>1</Priority>"));
        // Without a clearing number the service raises an error before sending, so nothing is
        // sent.
        Result noCnaps = run("OuterBankPaymentImpl", PAYMENT + reply(OK, ""));
        assertTrue(noCnaps.error.getMessage().contains("联行号"));
        assertTrue(noCnaps.sent.isEmpty());
    }

    /**
     * Wraps the given Map records in a List only when some are given, so an empty string yields an
     * empty body.
     */
    private static Result transferQuery(String head, String maps) throws Exception {
        return run("CompanyQueryImpl", PAYMENT + reply(head, maps.isEmpty() ? "" : "<List>" + maps + "</List>"));
    }

    @Test
    void transferQueryTakesTheRecordsCodeAndLeavesNoAnswerUnknown() throws Exception {
        // Record code 000000 gives SUCCESS and any other record code gives FAIL. No record gives
        // UNKNOWN, and a failed head gives UNKNOWN even when the record says E5.
        Result success = transferQuery(OK, "<Map><ReturnCode>000000</ReturnCode><ReturnMsg>done</ReturnMsg></Map>");
        assertEquals(PaymentState.SUCCESS, payment(success).getState());
        assertTrue(success.sent.get(0).contains("<TrsCode>B2ETrsResQry</TrsCode>") && success.sent.get(0).contains("<HistoryERPJnlNo>D1</HistoryERPJnlNo>"));
        assertEquals(PaymentState.FAIL, payment(transferQuery(OK, "<Map><ReturnCode>E5</ReturnCode><ReturnMsg>closed</ReturnMsg></Map>")).getState());
        assertEquals(PaymentState.UNKNOWN, payment(transferQuery(OK, "")).getState());
        assertEquals(PaymentState.UNKNOWN, payment(transferQuery("<IBSReturnCode>E6</IBSReturnCode>", "<Map><ReturnCode>E5</ReturnCode></Map>")).getState());
    }

    /**
     * Two payroll payments in batch B1: D1 for 5000.00 and D2 for 300.50. They share payer A1 and
     * carry the business number and project name as bank parameters.
     */
    private static final String SALARY = PAYMENT.replace("subBizType=pay", "subBizType=pay_for_salary")
            + "bank.salaryBusiNo=BZ01\nbank.salaryProjectName=wages\n"
            + "payment.2.bankBatchSeqID=B1\npayment.2.bankDetailSeqID=D2\npayment.2.subBizType=pay_for_salary\npayment.2.currency=CNY\n"
            + "payment.2.accNo=A1\npayment.2.accName=Payer\npayment.2.incomeAccNo=R2\npayment.2.incomeAccName=Other\npayment.2.amount=300.50\n";

    @Test
    void salaryBatchIsSubmittedOnceWithTheRegisteredBusinessAndTotals() throws Exception {
        // Both payments become SUBMITED from a single sent message and a single reply.
        Result r = run("SalaryPaymentImpl", SALARY + reply(OK, ""));
        assertEquals(PaymentState.SUBMITED, payment(r).getState());
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(1)).getState());
        assertEquals(1, r.sent.size());
        String sent = r.sent.get(0);
        assertTrue(sent.contains("<TrsCode>B2EAgentSubmit</TrsCode>") && sent.contains("<ERPJnlNo>B1</ERPJnlNo></Head>"));
        // TotalNum is 2 and TotalAmount is 5000.00 + 300.50 = 5300.50, both placed ahead of the
        // Map list.
        assertTrue(sent.contains("<BusiNo>BZ01</BusiNo><ProjectName>wages</ProjectName><PayerAcNo>A1</PayerAcNo><PayerAcName>Payer</PayerAcName>"
                + "<TotalNum>2</TotalNum><TotalAmount>5300.50</TotalAmount><List><Map><TransferJnlNo>D1</TransferJnlNo>"));
        assertTrue(sent.contains("<Map><TransferJnlNo>D2</TransferJnlNo><PayeeAcNo>R2</PayeeAcNo><PayeeAcName>Other</PayeeAcName><Amount>300.50</Amount>"));
    }

    @Test
    void salaryQueryAsksForTheBatchOnceAndGivesEachPaymentItsRecord() throws Exception {
        // The records come back in reverse order (D2 first), so the expected states prove that
        // pairing goes by TransferJnlNo and not by position.
        Result r = run("SalaryQueryImpl", SALARY + reply(OK, "<List><Map><TransferJnlNo>D2</TransferJnlNo><ReturnCode>000000</ReturnCode></Map>"
                + "<Map><TransferJnlNo>D1</TransferJnlNo><ReturnCode>E7</ReturnCode><ReturnMsg>name mismatch</ReturnMsg></Map></List>"));
        PaymentInfo p = payment(r);
        assertEquals(PaymentState.FAIL, p.getState());
        assertEquals("name mismatch", p.getBankMsg());
        assertEquals(PaymentState.SUCCESS, ((PaymentInfo) r.items.get(1)).getState());
        assertEquals(1, r.sent.size());
        assertTrue(r.sent.get(0).contains("<TrsCode>B2EAgentResQry</TrsCode>") && r.sent.get(0).contains("<HistoryERPJnlNo>B1</HistoryERPJnlNo>"));
    }

    @Test
    void pretreatmentRoutesByTypeAndPayeeBank() throws Exception {
        // A pay payment with sameBank goes to the inner transfer. Capital allocation without
        // sameBank goes to the outer transfer, and payroll goes to SalaryPaymentImpl. An income
        // payment is rejected with its type named in the error.
        Result r = run("PretreatmentImpl", "payment.1.subBizType=pay\npayment.1.sameBank=true\n"
                + "payment.2.subBizType=pay_for_capital_allocation\npayment.3.subBizType=pay_for_salary\n");
        assertTrue(((PaymentInfo) r.items.get(0)).getImplClassName().endsWith("inner.InnerBankPaymentImpl"));
        assertTrue(((PaymentInfo) r.items.get(1)).getImplClassName().endsWith("outer.OuterBankPaymentImpl"));
        assertTrue(((PaymentInfo) r.items.get(2)).getImplClassName().endsWith("salary.SalaryPaymentImpl"));
        assertTrue(run("PretreatmentImpl", "payment.1.subBizType=income\n").error.getMessage().contains("income"));
    }
}
