/*
 * Drives each balance, detail and payment service of one bank channel through ServiceRunner with a
 * text request. The request's header lines set accounts, dates or payments, and its '--- reply'
 * blocks are the bank's XML answers, used one per request the service sends, in order. Each test
 * checks three things: the items the service produced (r.items), any error it raised (r.error),
 * and the XML it sent (r.sent), so both sides of the exchange are covered. The reply helpers wrap
 * a body in the bank's envelope with a head code and message. states() unwraps payment results
 * after asserting that no error was raised.
 */
package kd.ebg.aqap.banks.crbc.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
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

/** Each registered service of CRBC_DC, run the platform's way against the front-end stand-in. */
class CrbcDcServicesTest {
    /**
     * Every test goes through here, so the channel key is fixed in one place and the request text
     * is parsed by Request.parse before the runner starts.
     */
    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("CRBC_DC", service, Request.parse(request));
    }

    /**
     * Success reply with head code "000000" and message "ok". In the today-balance and same-bank
     * payment tests, any other code comes back in r.error with both the code and the message.
     */
    private static String reply(String body) {
        return reply("000000", "ok", body);
    }

    /**
     * Each call yields one complete '--- reply' block ending in a newline, so several can be
     * concatenated and are consumed one per sent request.
     */
    private static String reply(String code, String msg, String body) {
        return "--- reply\n<CRBANK><HEAD><RET_CODE>" + code + "</RET_CODE><RET_MSG>" + msg + "</RET_MSG></HEAD><BODY>" + body + "</BODY></CRBANK>\n";
    }

    /**
     * Asserts no error first, because items from a failed run would prove nothing. It then maps
     * each item, which must be a PaymentInfo, to its state and keeps the item order.
     */
    private static List<PaymentState> states(Result r) {
        assertNull(r.error);
        return r.items.stream().map(p -> ((PaymentInfo) p).getState()).collect(Collectors.toList());
    }

    @Test
    void todayBalanceKeepsOnlyTheAccountsRowAndRaisesTheBanksError() throws Exception {
        // Two accounts make two requests. The first reply has rows for A1 and B9, and the second
        // reply carries a bank error code instead of rows.
        Result r = run("TodayBalanceImpl", "account=A1 CNY\naccount=A2 CNY\n"
                + reply("<ARRAY><STRUCT><ACC_NO>A1</ACC_NO><LEDGER_BAL>1000.50</LEDGER_BAL><AVAIL_BAL>900.50</AVAIL_BAL><PLEDGED_AMT>100</PLEDGED_AMT>"
                        + "<LASTDAY_BAL>800</LASTDAY_BAL></STRUCT><STRUCT><ACC_NO>B9</ACC_NO><LEDGER_BAL>5</LEDGER_BAL></STRUCT></ARRAY>")
                + reply("E10001", "account not signed", ""));
        // B9 was never requested, so its row is dropped; the failing account adds an error rather
        // than an item, which leaves one item.
        assertEquals(1, r.items.size());
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("1000.50"), b.getCurrentBalance());
        assertEquals(new BigDecimal("900.50"), b.getAvailableBalance());
        // PLEDGED_AMT becomes the freeze balance, and LEDGER_BAL and AVAIL_BAL become the current
        // and available balances.
        assertEquals(new BigDecimal("100"), b.getFreezeBalance());
        assertTrue(r.error.getMessage().contains("E10001") && r.error.getMessage().contains("account not signed"));
        // The first request carries the account and the currency as adjacent ACCT_NO and CCY
        // elements.
        assertTrue(r.sent.get(0).contains("<TRAN_CODE>200001</TRAN_CODE>") && r.sent.get(0).contains("<ACCT_NO>A1</ACCT_NO><CCY>CNY</CCY>"));
    }

    @Test
    void historyBalanceGivesOneBalancePerDayAndKeepsABadDaysError() throws Exception {
        // The second row's BAL_DATE cannot be parsed, which tests that one bad day does not stop
        // the other days.
        Result r = run("HistoryBalanceImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + reply("<ARRAY><STRUCT><BAL_DATE>20261201</BAL_DATE><LEDGER_BAL>1200.00</LEDGER_BAL></STRUCT>"
                        + "<STRUCT><BAL_DATE>2026-12-0x</BAL_DATE><LEDGER_BAL>1</LEDGER_BAL></STRUCT></ARRAY>"));
        BalanceInfo first = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("1200.00"), first.getCurrentBalance());
        // A compact yyyyMMdd BAL_DATE becomes midnight of that day in getBalanceDateTime.
        assertEquals("2026-12-01T00:00", first.getBalanceDateTime().toString());
        BalanceInfo bad = (BalanceInfo) r.items.get(1);
        // The unparsable day still yields its own BalanceInfo, carrying the error and naming the
        // requested account A1.
        assertTrue(bad.getError() != null && "A1".equals(bad.getBankAcnt().getAccNo()));
        // The request date range is sent in compact yyyyMMdd form as FROM_DATE and TO_DATE.
        assertTrue(r.sent.get(0).contains("<TRAN_CODE>200002</TRAN_CODE>")
                && r.sent.get(0).contains("<FROM_DATE>20261201</FROM_DATE><TO_DATE>20261202</TO_DATE>"));
    }

    /**
     * Builds one detail row in which seq sets SEQ_NO, the counterparty account "O"+seq and the
     * bank detail number "S"+seq, so rows stay distinct. The date and balance are the same in
     * every row.
     */
    private static String row(int seq, String cd, String amount, String time) {
        return "<STRUCT><SEQ_NO>" + seq + "</SEQ_NO><CR_DR_MAINT_IND>" + cd + "</CR_DR_MAINT_IND><TRAN_AMT>" + amount
                + "</TRAN_AMT><CCY>CNY</CCY><TRAN_TIME>" + time + "</TRAN_TIME><TRAN_DATE>20261201</TRAN_DATE><ACTUAL_BAL_AMT>10</ACTUAL_BAL_AMT>"
                + "<TFR_ACCT_NO>O" + seq + "</TFR_ACCT_NO><TFR_ACCT_NAME>Opp</TFR_ACCT_NAME><SEQ_ACC_NO>S" + seq + "</SEQ_ACC_NO></STRUCT>";
    }

    @Test
    void historyDetailAsksForTheNextPageWhileFullPagesLeaveRowsOver() throws Exception {
        // Twenty rows fill the first page while TOTALROWS says 21, and that gap is what makes the
        // service ask for a second page, which holds the 21st row alone.
        StringBuilder full = new StringBuilder();
        for (int i = 1; i <= 20; i++) {
            full.append(row(i, "C", i + ".00", "093000"));
        }
        Result r = run("HistoryDetailImpl", "account=A1 CNY\nacnt.accName=Co\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + reply("<TOTALROWS>21</TOTALROWS><ARRAY>" + full + "</ARRAY>")
                + reply("<TOTALROWS>21</TOTALROWS><ARRAY>" + row(21, "D", "21.50", "101010") + "</ARRAY>"));
        assertNull(r.error);
        // Both pages are merged in page order: 20 + 1 = 21 items, with the last at index 20.
        assertEquals(21, r.items.size());
        DetailInfo last = (DetailInfo) r.items.get(20);
        // Flag "D" puts the amount in the debit amount, and SEQ_ACC_NO becomes the bank detail
        // number.
        assertEquals(new BigDecimal("21.50"), last.getDebitAmount());
        assertEquals("S21", last.getBankDetailNo());
        // TRAN_TIME 101010 is joined with TRAN_DATE to give 10:10:10 on that day.
        assertEquals("2026-12-01T10:10:10", last.getTransTime().toString());
        // The account name comes from the request's acnt.accName line, not from the reply.
        assertEquals("Co", last.getAccName());
        // CURRENT_PAGE starts at 1 and rises by one with each follow-up request.
        assertTrue(r.sent.get(0).contains("<TRAN_CODE>200005</TRAN_CODE>") && r.sent.get(0).contains("<CURRENT_PAGE>1</CURRENT_PAGE>"));
        assertTrue(r.sent.get(1).contains("<CURRENT_PAGE>2</CURRENT_PAGE>"));
    }

    @Test
    void todayDetailSkipsRowsWithoutAmountOrWithAnUnknownFlag() throws Exception {
        // Row 1 has an empty time, row 2 an empty amount, and row 3 the unknown flag X.
        Result r = run("TodayDetailImpl", "account=A1 CNY\n"
                + reply("<ARRAY>" + row(1, "C", "88.80", "") + row(2, "D", "", "101010") + row(3, "X", "1", "101010") + "</ARRAY>"));
        assertNull(r.error);
        // Only row 1 is kept; the missing time alone does not drop a row.
        assertEquals(1, r.items.size());
        DetailInfo d = (DetailInfo) r.items.get(0);
        assertEquals(new BigDecimal("88.80"), d.getCreditAmount());
        // An empty TRAN_TIME falls back to midnight of TRAN_DATE.
        assertEquals("2026-12-01T00:00", d.getTransTime().toString());
        assertTrue(r.sent.get(0).contains("<TRAN_CODE>200004</TRAN_CODE>"));
    }

    /**
     * One payment under index 1. Its bankDetailSeqID D1 is what the payment and query requests
     * carry as their serial number.
     */
    private static final String PAYMENT = "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\npayment.1.accNo=A1\n"
            + "payment.1.accName=Co\npayment.1.currency=CNY\npayment.1.amount=2500.00\npayment.1.incomeAccNo=R1\n"
            + "payment.1.incomeAccName=Receiver\npayment.1.incomeBankName=ICBC\npayment.1.incomeCnaps=102584000002\n";

    @Test
    void otherBankPaymentIsSubmittedWithTheCnaps() throws Exception {
        // A reply STATUS of 50 is expected to give SUBMITED, and RETMSG becomes the payment's bank
        // message.
        Result r = run("OtherBankCompanyPayImpl", PAYMENT + reply("<STATUS>50</STATUS><RETMSG>accepted</RETMSG>"));
        assertEquals(List.of(PaymentState.SUBMITED), states(r));
        assertEquals("accepted", ((PaymentInfo) r.items.get(0)).getBankMsg());
        String sent = r.sent.get(0);
        // incomeCnaps goes into PAYEEACCBANK, and the amount is sent with its two decimals as
        // given.
        assertTrue(sent.contains("<TRAN_CODE>300002</TRAN_CODE>") && sent.contains("<PAYEEACCBANK>102584000002</PAYEEACCBANK>"));
        assertTrue(sent.contains("<AMOUNT>2500.00</AMOUNT>") && sent.contains("<SERIALNO>D1</SERIALNO>"));
        // r.paths records the path each request was sent to, in order.
        assertEquals("/presystem/access", r.paths.get(0));
    }

    @Test
    void sameBankPaymentIsSubmittedAndABankErrorIsRaised() throws Exception {
        // A same-bank payment sends D1 as SEQ_NO directly followed by TRAN_AMT.
        Result r = run("SameBankCompanyPayImpl", PAYMENT + reply("<STATUS>50</STATUS>"));
        assertEquals(List.of(PaymentState.SUBMITED), states(r));
        assertTrue(r.sent.get(0).contains("<TRAN_CODE>300001</TRAN_CODE>") && r.sent.get(0).contains("<SEQ_NO>D1</SEQ_NO><TRAN_AMT>2500.00</TRAN_AMT>"));
        // A failing head code is raised as an error carrying the bank's message, not turned into a
        // payment state.
        Result failed = run("SameBankCompanyPayImpl", PAYMENT + reply("E20001", "balance not enough", ""));
        assertTrue(failed.error.getMessage().contains("balance not enough"));
    }

    @Test
    void companyQueryMapsTheBanksStates() throws Exception {
        // Each pair is a TRAN_STATE and the expected PaymentState name. "77" is outside the mapped
        // codes and must come out UNKNOWN.
        String[][] cases = {{"95", "SUCCESS"}, {"92", "FAIL"}, {"44", "SUBMITED"}, {"77", "UNKNOWN"}};
        for (String[] c : cases) {
            Result r = run("CompanyQueryPayImpl", PAYMENT + reply("<TRAN_STATE>" + c[0] + "</TRAN_STATE><STATE_DESC>d</STATE_DESC>"));
            // The TRAN_STATE is passed as the assertion message, so a failure names the case that
            // broke.
            assertEquals(List.of(PaymentState.valueOf(c[1])), states(r), c[0]);
            assertTrue(r.sent.get(0).contains("<TRAN_CODE>400001</TRAN_CODE>") && r.sent.get(0).contains("<SERIALNO>D1</SERIALNO>"));
        }
    }

    /**
     * Two payments in batch B2 with amounts 100.00 and 250.00, whose sum matches totalAmount
     * 350.00. The first is same-bank and the second is not.
     */
    private static final String BATCH = "payment.1.bankBatchSeqID=B2\npayment.1.bankDetailSeqID=D11\npayment.1.accNo=A1\npayment.1.currency=CNY\n"
            + "payment.1.amount=100.00\npayment.1.totalAmount=350.00\npayment.1.sameBank=true\npayment.1.incomeAccNo=R1\n"
            + "payment.2.bankBatchSeqID=B2\npayment.2.bankDetailSeqID=D12\npayment.2.accNo=A1\npayment.2.currency=CNY\n"
            + "payment.2.amount=250.00\npayment.2.totalAmount=350.00\npayment.2.sameBank=false\npayment.2.incomeAccNo=R2\n";

    @Test
    void individualBatchIsSubmittedInOneRequest() throws Exception {
        Result r = run("IndividualPayImpl", BATCH + reply("<STATUS>50</STATUS><RETMSG>batch accepted</RETMSG>"));
        // One STATUS in the single reply sets the state of every payment in the batch.
        assertEquals(List.of(PaymentState.SUBMITED, PaymentState.SUBMITED), states(r));
        String sent = r.sent.get(0);
        // The whole batch goes up in exactly one request.
        assertEquals(1, r.sent.size());
        // TOTAL_NUM counts the payments (2), and TOTAL_AMT copies totalAmount.
        assertTrue(sent.contains("<TRAN_CODE>300005</TRAN_CODE>") && sent.contains("<BATCH_NO>B2</BATCH_NO><TOTAL_NUM>2</TOTAL_NUM><TOTAL_AMT>350.00</TOTAL_AMT>"));
        // The two sameBank values give the two different BANK_FLAG values, 0 and 1, and both must
        // appear.
        assertTrue(sent.contains("<BANK_FLAG>0</BANK_FLAG>") && sent.contains("<BANK_FLAG>1</BANK_FLAG>"));
    }

    @Test
    void individualQueryMatchesRowsBySerialNoAndIsUnknownWithoutRows() throws Exception {
        // The rows come back in a different order from the payments and include D9, which matches
        // no payment. Matching is by SERIALNO, so D11 takes state 90 and D12 takes 99.
        Result r = run("IndividualQueryPayImpl", BATCH + reply("<ARRAY><STRUCT><SERIALNO>D12</SERIALNO><TRAN_STATE>99</TRAN_STATE><HOST_MSG>closed</HOST_MSG></STRUCT>"
                + "<STRUCT><SERIALNO>D11</SERIALNO><TRAN_STATE>90</TRAN_STATE></STRUCT><STRUCT><SERIALNO>D9</SERIALNO><TRAN_STATE>92</TRAN_STATE></STRUCT></ARRAY>"));
        // Results follow payment order, D11 then D12, and D9's row is ignored.
        assertEquals(List.of(PaymentState.SUCCESS, PaymentState.FAIL), states(r));
        // HOST_MSG of the matched row becomes the bank message of D12's payment.
        assertEquals("closed", ((PaymentInfo) r.items.get(1)).getBankMsg());
        // The query names the batch and, as BSN_CODE, the transaction code used to submit it.
        assertTrue(r.sent.get(0).contains("<TRAN_CODE>400002</TRAN_CODE>") && r.sent.get(0).contains("<BATCH_NO>B2</BATCH_NO><BSN_CODE>300005</BSN_CODE>"));
        // An empty reply body leaves every payment UNKNOWN.
        assertEquals(List.of(PaymentState.UNKNOWN, PaymentState.UNKNOWN), states(run("IndividualQueryPayImpl", BATCH + reply(""))));
    }

    @Test
    void pretreatmentRoutesIndividualSameBankAndOtherBankPayments() throws Exception {
        // The first payment is individual, the second same-bank, and the third neither, so each
        // must route to a different class.
        Result r = run("PretreatmentImpl", "payment.1.subBizType=pay\npayment.1.individual=true\n"
                + "payment.2.subBizType=pay\npayment.2.sameBank=true\npayment.3.subBizType=pay\n");
        // The route chosen for each payment is read back from its implementation class name.
        List<String> routes = r.items.stream().map(p -> ((PaymentInfo) p).getImplClassName()).collect(Collectors.toList());
        String base = "kd.ebg.aqap.banks.crbc.dc.service.payment.";
        assertEquals(List.of(base + "individual.IndividualPayImpl", base + "company.SameBankCompanyPayImpl",
                base + "company.OtherBankCompanyPayImpl"), routes);
        // An unsupported subBizType raises an error whose message contains the not-supported text.
        assertTrue(run("PretreatmentImpl", "payment.1.subBizType=pay_for_salary\n").error.getMessage().contains("不支持"));
    }
}
