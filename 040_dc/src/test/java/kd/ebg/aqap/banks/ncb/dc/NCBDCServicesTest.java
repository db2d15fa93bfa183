/*
 * Runs each NCB_DC service through ServiceRunner with a request text of key=value lines followed
 * by canned bank replies, then checks the parsed items, the error raised and the XML actually
 * sent. The helpers build replies with a given ret_code, detail records and pages, and a single
 * payment whose batch sequence B1 becomes the request's EntReqSeqNo. The tests cover balance,
 * paged detail, payment submission and result query, each with its error paths.
 */
package kd.ebg.aqap.banks.ncb.dc;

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

/** Each registered service of NCB_DC, run the platform's way against the front-end stand-in. */
class NCBDCServicesTest {
    /**
     * The ret_code the bank uses for success; any other code takes the error paths.
     */
    private static final String OK = "000000";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("NCB_DC", service, Request.parse(request));
    }

    /**
     * Wraps a body in the reply envelope; ret_msg is "msg " plus the code, so tests can check that
     * both the code and the message reach the raised error.
     */
    private static String reply(String code, String body) {
        return "--- reply\n<root><head><ret_code>" + code + "</ret_code><ret_msg>msg " + code + "</ret_msg></head><body>"
                + body + "</body></root>\n";
    }

    @Test
    void balanceReadsTheAccountsBalances() throws Exception {
        Result r = run("BalanceImpl", "account=A1 CNY\n" + reply(OK, "<acct_no>A1</acct_no><acct_curr>CNY</acct_curr>"
                + "<balance>100.50</balance><available_balance>90</available_balance>"));
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals("A1", b.getBankAcnt().getAccNo());
        assertEquals(new BigDecimal("100.50"), b.getCurrentBalance());
        assertEquals(new BigDecimal("90"), b.getAvailableBalance());
        assertTrue(r.sent.get(0).contains("<head><TranCode>0001</TranCode><EntReqSeqNo>"));
        assertTrue(r.sent.get(0).contains("<body><AcctNo>A1</AcctNo><AcctCurr>CNY</AcctCurr></body>"));
    }

    @Test
    void balanceRaisesTheBanksError() throws Exception {
        Result r = run("BalanceImpl", "account=A1 CNY\n" + reply("SE10001", ""));
        assertTrue(r.error.getMessage().contains("SE10001") && r.error.getMessage().contains("msg SE10001"));
    }

    private static String record(int i, String flag) {
        // Record i has core sequence Ci, a time of 0900 followed by 10+i (i=1 gives 090011, read
        // as 09:00:11), an amount of i.5 and the given debit/credit flag.
        return "<record><core_seq_no>C" + i + "</core_seq_no><tran_date>20261201</tran_date><tran_time>0900" + (10 + i)
                + "</tran_time><tran_amount>" + i + ".5</tran_amount><cd_flag>" + flag + "</cd_flag><curbal>100</curbal>"
                + "<payee_account_no>B" + i + "</payee_account_no></record>";
    }

    private static String page(int from, int total, String records) {
        // current_count is the offset of the page's first record, and total_count is the full
        // count; page(1, 11, ...) with ten records makes the service ask again from CurrentCount
        // 11.
        return reply(OK, "<acct_no>A1</acct_no><acct_name>Payer</acct_name><current_count>" + from + "</current_count><total_count>"
                + total + "</total_count><tran_record_list>" + records + "</tran_record_list>");
    }

    @Test
    void detailPagesByRecordOffsetAndFailsOnABadRecord() throws Exception {
        StringBuilder first = new StringBuilder();
        // Ten debits on the first page against a total of eleven force a second request starting
        // at offset 11.
        for (int i = 1; i <= 10; i++) {
            first.append(record(i, "D"));
        }
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + page(1, 11, first.toString()) + page(11, 11, record(11, "C")));
        assertNull(r.error);
        assertEquals(11, r.items.size());
        DetailInfo debit = (DetailInfo) r.items.get(0);
        assertEquals(new BigDecimal("1.5"), debit.getDebitAmount());
        assertEquals("2026-12-01T09:00:11", debit.getTransTime().toString());
        DetailInfo credit = (DetailInfo) r.items.get(10);
        assertEquals(new BigDecimal("11.5"), credit.getCreditAmount());
        assertEquals("C11", credit.getBankDetailNo());
        assertTrue(r.sent.get(0).contains("<StartDate>20261201</StartDate><EndDate>20261202</EndDate><CurrentCount>1</CurrentCount>"));
        assertTrue(r.sent.get(1).contains("<CurrentCount>11</CurrentCount>"));
        // A flag other than D or C fails the whole query, and the message names the unknown flag.
        Result bad = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + page(1, 2, record(1, "D") + record(3, "X")));
        assertTrue(bad.error.getMessage().contains("无法识别：X"), bad.error.getMessage());
    }

    @Test
    void detailIsEmptyOnNoRecordsCodeAndRaisesOtherErrors() throws Exception {
        // SE50043 is treated as no records, giving an empty result rather than an error; other
        // codes such as SE99999 are raised.
        Result none = run("DetailImpl", "account=A1 CNY\n" + reply("SE50043", ""));
        assertNull(none.error);
        assertTrue(none.items.isEmpty());
        Result error = run("DetailImpl", "account=A1 CNY\n" + reply("SE99999", ""));
        assertTrue(error.error.getMessage().contains("SE99999"));
    }

    /**
     * One payment in the request format; bankBatchSeqID B1 is sent as EntReqSeqNo and is later the
     * key of the result query.
     */
    private static final String PAYMENT = "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\npayment.1.accNo=A1\n"
            + "payment.1.currency=CNY\npayment.1.incomeAccNo=R1\npayment.1.incomeAccName=Receiver\npayment.1.amount=12.30\n"
            + "payment.1.explanation=goods\n";

    @Test
    void payIsSubmittedUnderTheBatchSequence() throws Exception {
        // pay_status 4 leaves the payment submitted, and the raw status is kept as the bank
        // status.
        Result r = run("PayImpl", PAYMENT + reply(OK, "<pay_status>4</pay_status>"));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        assertEquals(PaymentState.SUBMITED, p.getState());
        assertEquals("4", p.getBankStatus());
        assertTrue(r.sent.get(0).contains("<TranCode>0100</TranCode><EntReqSeqNo>B1</EntReqSeqNo>"));
        assertTrue(r.sent.get(0).contains("<PayerAcctNo>A1</PayerAcctNo><PayeeFlag>0</PayeeFlag><PayeeAcctNo>R1</PayeeAcctNo>"
                + "<PayeeAcctName>Receiver</PayeeAcctName><PayCurr>CNY</PayCurr><PayAmount>12.30</PayAmount><PayUsage>goods</PayUsage>"));
    }

    @Test
    void payIsUnknownOnAnUnlistedStatusOrTheBanksError() throws Exception {
        // After a payment, status 2 is taken as unknown rather than failed, and a bank error code
        // becomes the bank status with the state unknown.
        assertEquals(PaymentState.UNKNOWN, ((PaymentInfo) run("PayImpl", PAYMENT + reply(OK, "<pay_status>2</pay_status>")).items.get(0)).getState());
        PaymentInfo error = (PaymentInfo) run("PayImpl", PAYMENT + reply("SE1", "")).items.get(0);
        assertEquals(PaymentState.UNKNOWN, error.getState());
        assertEquals("SE1", error.getBankStatus());
    }

    /**
     * Builds a query reply for payment B1 with the given status; the payee name lets a test make
     * the reply describe another payment.
     */
    private static Result query(String status, String payeeName) throws Exception {
        return run("QueryPayImpl", PAYMENT + reply(OK, "<pay_status>" + status + "</pay_status><pay_amount>12.3</pay_amount>"
                + "<payer_acct_no>A1</payer_acct_no><payee_acct_no>R1</payee_acct_no><payee_acct_name>" + payeeName + "</payee_acct_name>"));
    }

    @Test
    void queryPayMapsTheBanksStates() throws Exception {
        Result success = query("1", "Receiver");
        assertEquals(PaymentState.SUCCESS, ((PaymentInfo) success.items.get(0)).getState());
        assertTrue(success.sent.get(0).contains("<TranCode>0004</TranCode>") && success.sent.get(0).contains("<body><EntReqSeqNo>B1</EntReqSeqNo></body>"));
        assertEquals(PaymentState.FAIL, ((PaymentInfo) query("2", "Receiver").items.get(0)).getState());
        // Among the in-progress codes, 17 stays submitted and 3 gives unknown. The query sends
        // TranCode 0004 with only EntReqSeqNo in its body.
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) query("17", "Receiver").items.get(0)).getState());
        assertEquals(PaymentState.UNKNOWN, ((PaymentInfo) query("3", "Receiver").items.get(0)).getState());
    }

    @Test
    void queryPayRejectsAnotherPaymentAndRaisesTheBanksError() throws Exception {
        // A reply whose payee name differs from the payment's is raised as an error naming that
        // payee.
        assertTrue(query("1", "Other").error.getMessage().contains("Other"));
        assertTrue(run("QueryPayImpl", PAYMENT + reply("SE2", "")).error.getMessage().contains("msg SE2"));
    }
}
