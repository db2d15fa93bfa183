/*
 * Runs each service registered for HBB_DC through ServiceRunner, using a parsed request text and
 * scripted front-end replies. It then checks the items returned, the error raised and each request
 * sent. Request lines give bank parameters, accounts, dates, payments and properties. Each "---
 * reply" section is one answer, and the tests show replies used in order, one per sent message.
 * reply builds a Message whose head holds the return code and a message of "msg " plus that code,
 * so error tests can look for both.
 */
package kd.ebg.aqap.banks.hbb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of HBB_DC, run the platform's way against the front-end stand-in. */
class HBBDCServicesTest {
    /**
     * Payment services are run by full class name because the single and salary classes share
     * simple names.
     */
    private static final String PKG = "kd.ebg.aqap.banks.hbb.dc.service.payment.";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("HBB_DC", service, Request.parse(request));
    }

    private static String reply(String code, String body) {
        return "--- reply\n<Message><Head><IBSReturnCode>" + code + "</IBSReturnCode><IBSReturnMsg>msg " + code
                + "</IBSReturnMsg></Head>" + body + "</Message>\n";
    }

    /**
     * The runner's items are untyped, so payment tests cast them back to PaymentInfo by position.
     */
    private static PaymentInfo pay(Result r, int i) {
        return (PaymentInfo) r.items.get(i);
    }

    @Test
    void balanceReadsTheAccountsBalances() throws Exception {
        Result r = run("BalanceImpl", "bank.userPassword=pw\naccount=A1 CNY\n" + reply("00000000",
                "<Body><acNo>A1</acNo><currencyCode>CNY</currencyCode><balance>10.50</balance><availBal>9</availBal></Body>"));
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals("A1", b.getBankAcnt().getAccNo());
        assertEquals(new BigDecimal("10.50"), b.getCurrentBalance());
        assertEquals(new BigDecimal("9"), b.getAvailableBalance());
        // The balance request carries the account number in its body and the query's transaction
        // id in its head.
        assertTrue(r.sent.get(0).contains("<_TransactionId>eb2e-acmgmt.AccountBalanceQuery</_TransactionId>")
                && r.sent.get(0).contains("<acNo>A1</acNo>"));
        // A non-success code surfaces as an error whose message holds both the code and its text.
        Result error = run("BalanceImpl", "account=A1 CNY\n" + reply("E0001", ""));
        assertTrue(error.error.getMessage().contains("E0001") && error.error.getMessage().contains("msg E0001"));
    }

    /**
     * One detail row. The format slots are time, journal number, amount, debit/credit flag and
     * remark; balance and opposite account are fixed.
     */
    private static final String ROW = "<list><oppAcNo>O1</oppAcNo><transDate>20261201</transDate><transTime>%s</transTime>"
            + "<jnlNo>%s</jnlNo><amount>%s</amount><dcFlag>%s</dcFlag><balance>90</balance><remark>%s</remark></list>";

    @Test
    void detailSplitsDebitAndCreditAndTheKdFlag() throws Exception {
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n" + reply("00000000",
                "<Body><recordNumber>3</recordNumber>" + String.format(ROW, "93015", "J1", "10", "D", "rent KD@D0001")
                        + String.format(ROW, "101500", "J2", "5", "C", "goods") + String.format(ROW, "1", "J3", "1", "X", "") + "</Body>"));
        // Three rows come back as two items, because the row flagged X is not returned.
        assertEquals(2, r.items.size());
        DetailInfo debit = (DetailInfo) r.items.get(0);
        assertEquals(new BigDecimal("10"), debit.getDebitAmount());
        // The five-digit time 93015 is read as 09:30:15.
        assertEquals(LocalDateTime.of(2026, 12, 1, 9, 30, 15), debit.getTransTime());
        // The explanation keeps the text before KD@, trailing space included, and the part after
        // KD@ becomes the KDRetFlag system field.
        assertEquals("rent ", debit.getExplanation());
        assertEquals("D0001", debit.getSysFields().get("KDRetFlag"));
        assertEquals(new BigDecimal("5"), ((DetailInfo) r.items.get(1)).getCreditAmount());
        // Dates go out as yyyyMMdd, and the first request asks for page 1.
        assertTrue(r.sent.get(0).contains("<startDate>20261201</startDate><endDate>20261202</endDate><pageIndex>1</pageIndex>"));
    }

    @Test
    void detailAsksForTheNextPageWhileAFullPageLeavesRecords() throws Exception {
        // With recordNumber 101, a full page of 100 rows leaves one record, so a second request
        // follows; 100 + 1 gives 101 items.
        StringBuilder full = new StringBuilder("<Body><recordNumber>101</recordNumber>");
        for (int i = 0; i < 100; i++) {
            full.append(String.format(ROW, "120000", "J" + i, "1", "C", ""));
        }
        Result r = run("DetailImpl", "account=A1 CNY\n" + reply("00000000", full + "</Body>")
                + reply("00000000", "<Body><recordNumber>101</recordNumber>" + String.format(ROW, "120000", "J100", "1", "C", "") + "</Body>"));
        assertEquals(101, r.items.size());
        assertTrue(r.sent.get(1).contains("<pageIndex>2</pageIndex>"));
    }

    @Test
    void detailWithoutRecordsIsEmptyAndABankErrorIsRaised() throws Exception {
        // The code BDP0538 means no records: no error and an empty list.
        Result none = run("DetailImpl", "account=A1 CNY\n" + reply("BDP0538", ""));
        assertNull(none.error);
        assertTrue(none.items.isEmpty());
        // Any other code, such as BDP0101, is raised with both its code and text.
        Result error = run("DetailImpl", "account=A1 CNY\n" + reply("BDP0101", ""));
        assertTrue(error.error.getMessage().contains("BDP0101") && error.error.getMessage().contains("msg BDP0101"));
    }

    /**
     * One cross-bank payment with serial D1 and explanation rent. Tests swap its subBizType with
     * replace to reach the other routes.
     */
    private static final String PAYMENT = "bank.userPassword=pw\npayment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\n"
            + "payment.1.subBizType=pay\npayment.1.accNo=A1\npayment.1.incomeAccNo=R1\npayment.1.incomeAccName=Receiver\n"
            + "payment.1.incomeCnaps=313100000013\npayment.1.sameBank=false\npayment.1.amount=12.30\npayment.1.explanation=rent\n";

    @Test
    void pretreatmentRoutesPaymentsAndSalariesAndRejectsOtherTypes() throws Exception {
        // The pretreatment sets each payment's implementation class name. subBizType pay picks the
        // single PaymentImpl and pay_for_salary the salary one. Any other type fails with the type
        // named in the message.
        assertEquals(PKG + "single.PaymentImpl", pay(run("PaymentPretment", PAYMENT), 0).getImplClassName());
        assertEquals(PKG + "salary.PaymentImpl",
                pay(run("PaymentPretment", PAYMENT.replace("=pay\n", "=pay_for_salary\n")), 0).getImplClassName());
        assertTrue(run("PaymentPretment", PAYMENT.replace("=pay\n", "=pay_for_x\n")).error.getMessage().contains("pay_for_x"));
    }

    @Test
    void paymentIsSubmittedWithItsJournalNumber() throws Exception {
        Result r = run(PKG + "single.PaymentImpl", PAYMENT + reply("00000000", "<Body/>"));
        assertEquals(PaymentState.SUBMITED, pay(r, 0).getState());
        String sent = r.sent.get(0);
        // The transfer's head carries the detail serial D1 as ERPJnlNo, the key the query later
        // sends.
        assertTrue(sent.contains("<_TransactionId>eb2e-transfer.Transfer</_TransactionId>") && sent.contains("<ERPJnlNo>D1</ERPJnlNo>"));
        assertTrue(sent.contains("<transferType>1</transferType><payeeBankNo>313100000013</payeeBankNo>")
                && sent.contains("<amount>12.30</amount><remark>rent</remark>"));
    }

    @Test
    void paymentNotAcceptedIsUnknownAndTheKdFlagGoesInTheRemark() throws Exception {
        // With the KD-flag property on, the remark becomes rentKD@D1, and the reply code E1 leaves
        // the payment UNKNOWN.
        Result r = run(PKG + "single.PaymentImpl", PAYMENT + "property.abc_dc_isAddKDFlagToPay=true\n" + reply("E1", ""));
        assertEquals(PaymentState.UNKNOWN, pay(r, 0).getState());
        assertTrue(r.sent.get(0).contains("<remark>rentKD@D1</remark>"));
    }

    /**
     * Runs the single query against an accepted reply with the given trsState and returns the
     * resulting state.
     */
    private static PaymentState query(String state) throws Exception {
        return pay(run(PKG + "single.QueryPayImpl", PAYMENT
                + reply("00000000", "<Body><trsState>" + state + "</trsState><errMsg>m</errMsg></Body>")), 0).getState();
    }

    @Test
    void queryPaymentMapsTheBanksStates() throws Exception {
        Result r = run(PKG + "single.QueryPayImpl", PAYMENT + reply("00000000", "<Body><trsState>C</trsState></Body>"));
        assertEquals(PaymentState.SUCCESS, pay(r, 0).getState());
        // The query body names the payer account and the transfer's serial D1.
        assertTrue(r.sent.get(0).contains("<Body><payerAcNo>A1</payerAcNo><ERPJnlNo>D1</ERPJnlNo></Body>"));
        assertEquals(PaymentState.FAIL, query("F"));
        assertEquals(PaymentState.SUBMITED, query("BH"));
        assertEquals(PaymentState.UNKNOWN, query("Z"));
        assertEquals(PaymentState.UNKNOWN, pay(run(PKG + "single.QueryPayImpl", PAYMENT + reply("E1", "")), 0).getState());
    }

    /**
     * Two salary lines in batch S1, for 100.50 and 200, which go up as one request.
     */
    private static final String SALARY = "bank.userPassword=pw\n"
            + "payment.1.bankBatchSeqID=S1\npayment.1.bankDetailSeqID=S1-1\npayment.1.subBizType=pay_for_salary\n"
            + "payment.1.accNo=A1\npayment.1.incomeAccNo=P1\npayment.1.incomeAccName=Li\npayment.1.amount=100.50\n"
            + "payment.2.bankBatchSeqID=S1\npayment.2.bankDetailSeqID=S1-2\npayment.2.subBizType=pay_for_salary\n"
            + "payment.2.accNo=A1\npayment.2.incomeAccNo=P2\npayment.2.incomeAccName=Han\npayment.2.amount=200\n";

    @Test
    void salaryIsUploadedAsOneBatch() throws Exception {
        Result r = run(PKG + "salary.PaymentImpl", SALARY + reply("00000000", "<Body/>"));
        assertEquals(PaymentState.SUBMITED, pay(r, 1).getState());
        String sent = r.sent.get(0);
        // The batch serial S1 is the head's ERPJnlNo; totalNum counts lines and totalAmount is
        // 100.50 + 200 = 300.50.
        assertTrue(sent.contains("<ERPJnlNo>S1</ERPJnlNo>") && sent.contains("<totalNum>2</totalNum>")
                && sent.contains("<purpose>代发</purpose>") && sent.contains("<totalAmount>300.50</totalAmount>"));
        // Lines are numbered from 1 in key1Seq, so the second line, P2, has seq 2.
        assertTrue(sent.contains("<key1Seq>2</key1Seq><key2AcNo>P2</key2AcNo><key3AcName>Han</key3AcName><key4NetSalary>200</key4NetSalary>"));
        assertEquals(PaymentState.UNKNOWN, pay(run(PKG + "salary.PaymentImpl", SALARY + reply("E1", "")), 0).getState());
    }

    @Test
    void salaryQueryFindsTheBatchNumberFirst() throws Exception {
        // Without a joinno, the query lists the batch by payer and serial S1 and stores the bank's
        // batchNo BN7 as the joinno system field. The second line is checked for BN7, and no state
        // is set: the first line's state is null.
        Result r = run(PKG + "salary.QueryPayImpl", SALARY + reply("00000000", "<Body><list><batchNo>BN7</batchNo></list></Body>"));
        assertEquals("BN7", pay(r, 1).getSysFields().get("joinno"));
        assertNull(pay(r, 0).getState());
        assertTrue(r.sent.get(0).contains("PaySalaryListQry") && r.sent.get(0).contains("<Body><payerAcNo>A1</payerAcNo><ERPJnlNo>S1</ERPJnlNo>"));
    }

    @Test
    void salaryQueryWithTheBatchNumberReadsEachLinesState() throws Exception {
        String line = "<detailList><key2AcNo>%s</key2AcNo><key3AcName>x</key3AcName><key4NetSalary>%s</key4NetSalary>"
                + "<trsState>%s</trsState><errMsg>%s</errMsg></detailList>";
        // Once joinno is set, the query asks by batchNo. The reply lines for P1 and P2 give the
        // first payment SUCCESS and the second FAIL, with errMsg as its bank message.
        Result r = run(PKG + "salary.QueryPayImpl", SALARY + "payment.1.sys.joinno=BN7\npayment.2.sys.joinno=BN7\n"
                + reply("00000000", "<Body>" + String.format(line, "P1", "100.50", "C", "") + String.format(line, "P2", "200", "F", "name mismatch") + "</Body>"));
        assertEquals(PaymentState.SUCCESS, pay(r, 0).getState());
        assertEquals(PaymentState.FAIL, pay(r, 1).getState());
        assertEquals("name mismatch", pay(r, 1).getBankMsg());
        assertTrue(r.sent.get(0).contains("PaySalaryDetailQry") && r.sent.get(0).contains("<batchNo>BN7</batchNo>"));
        // A body with no detail lines leaves the payment UNKNOWN.
        Result empty = run(PKG + "salary.QueryPayImpl", SALARY + "payment.1.sys.joinno=BN7\n" + reply("00000000", "<Body/>"));
        assertEquals(PaymentState.UNKNOWN, pay(empty, 0).getState());
    }
}
