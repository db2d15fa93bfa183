/*
 * Runs each SXNXS_DC service through ServiceRunner. The input is text: key=value settings, then
 * one "--- reply" block per exchange expected. Each case checks both the framed messages the
 * service sent (Result.sent, in order) and what it produced (Result.items, or Result.error).
 * Amounts travel in fen both ways. The checks trace that through AmountUtil, e.g. 1050 fen read as
 * 10.50, and 12345.67 sent as 1234567.
 */
package kd.ebg.aqap.banks.sxnxs.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of SXNXS_DC, run the platform's way against the front-end stand-in. */
class SxnxsDcServicesTest {
    /**
     * A successful Head. Only RetStatus "S" decides success; RetCode and RetMsg feed the message
     * text.
     */
    private static final String OK = "<RetStatus>S</RetStatus><RetCode>000000</RetCode><RetMsg>ok</RetMsg>";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("SXNXS_DC", service, Request.parse(request));
    }

    /**
     * Each call builds one reply. A run with two requests needs two of them, as in the paging
     * case.
     */
    private static String reply(String head, String body) {
        return "--- reply\n<Response><Head>" + head + "</Head><Body>" + body + "</Body></Response>\n";
    }

    /**
     * Asserts no error first, so a failing run reports its own error rather than a cast or index
     * failure.
     */
    private static PaymentInfo payment(Result r) {
        assertNull(r.error);
        return (PaymentInfo) r.items.get(0);
    }

    @Test
    void balanceReadsTheBanksAmountsInFen() throws Exception {
        // 12345678 fen is 123456.78 and 12000000 fen is 120000.00. bank.CorpNo and bank.OpNo
        // become the Head's CorpNo and OpNo.
        Result r = run("BalanceImpl", "bank.CorpNo=E01\nbank.OpNo=OP1\naccount=A1 CNY\n"
                + reply(OK, "<AcctNo>A1</AcctNo><AcctBalance>12345678</AcctBalance><USEBAL>12000000</USEBAL>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(0, new BigDecimal("123456.78").compareTo(b.getCurrentBalance()));
        // The check uses equals, not compareTo, so the available balance must also have scale 2.
        assertEquals(new BigDecimal("120000.00"), b.getAvailableBalance());
        String sent = r.sent.get(0);
        // The first 8 characters must equal the UTF-8 byte count of the XML after them.
        assertEquals(sent.substring(8).getBytes(StandardCharsets.UTF_8).length, Integer.parseInt(sent.substring(0, 8)));
        assertTrue(sent.contains("<ServiceCode>S11510</ServiceCode><TransCode>YQBC03</TransCode>"));
        assertTrue(sent.contains("<CorpNo>E01</CorpNo><OpNo>OP1</OpNo></Head><Body><AcctNo>A1</AcctNo></Body>"));
    }

    @Test
    void balanceRaisesTheBanksErrorAndLeavesAnAbsentAvailableBalanceUnset() throws Exception {
        // The error text is the Head's RetStatus, RetCode and RetMsg joined by spaces.
        String error = run("BalanceImpl", "account=A1 CNY\n"
                + reply("<RetStatus>F</RetStatus><RetCode>ACT0001</RetCode><RetMsg>no account</RetMsg>", "")).error.getMessage();
        assertTrue(error.contains("F ACT0001 no account"), error);
        // Without USEBAL the available balance must be null, not zero.
        Result r = run("BalanceImpl", "account=A1 CNY\n" + reply(OK, "<AcctNo>A1</AcctNo><AcctBalance>100</AcctBalance>"));
        assertNull(((BalanceInfo) r.items.get(0)).getAvailableBalance());
    }

    /**
     * One record with amounts in fen. The balance of 100000 reads as 1000.00, and the bank serial
     * is "Q" followed by n.
     */
    private static String record(int n, String dr, String cr) {
        return "<Record><CCY>CNY</CCY><OaAcctNo>O" + n + "</OaAcctNo><OaAcctName>N" + n + "</OaAcctName><TransDate>2026-12-01</TransDate>"
                + "<DrAmount>" + dr + "</DrAmount><CrAmount>" + cr + "</CrAmount><AcctBalance>100000</AcctBalance><BankSeqNO>Q" + n
                + "</BankSeqNO><REM>m" + n + "</REM></Record>";
    }

    @Test
    void detailPagesByFiftyFromPositionOneUntilTheTotal() throws Exception {
        // Fifty records, a full page. Only the first is a debit, of 1050 fen.
        StringBuilder page1 = new StringBuilder();
        for (int n = 1; n <= 50; n++) {
            page1.append(record(n, n == 1 ? "1050" : "0", n == 1 ? "0" : "100"));
        }
        // RcrdTotNum 51 against 50 records read, so a second request is due, and the second reply
        // holds record 51.
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + reply(OK, "<RcrdTotNum>51</RcrdTotNum><RecordList>" + page1 + "</RecordList>")
                + reply(OK, "<RcrdTotNum>51</RcrdTotNum><RecordList>" + record(51, "0", "99999") + "</RecordList>"));
        assertNull(r.error);
        assertEquals(51, r.items.size());
        DetailInfo first = (DetailInfo) r.items.get(0);
        DetailInfo last = (DetailInfo) r.items.get(50);
        assertEquals(new BigDecimal("10.50"), first.getDebitAmount());
        assertEquals(new BigDecimal("1000.00"), first.getBalance());
        assertEquals(new BigDecimal("999.99"), last.getCreditAmount());
        assertEquals("Q51", last.getBankDetailNo());
        // A dashed date with no time is read as midnight of that day.
        assertEquals("2026-12-01T00:00", last.getTransTime().toString());
        // Request dates go out as yyyyMMdd. Paging starts at position 1 with 50 records a page,
        // and the next page starts at 51, one past the records already read.
        assertTrue(r.sent.get(0).contains("<StartDate>20261201</StartDate><EndDate>20261202</EndDate><TurnPgIttLo>1</TurnPgIttLo><PgDsplRcrdNum>50</PgDsplRcrdNum>"));
        assertTrue(r.sent.get(1).contains("<TurnPgIttLo>51</TurnPgIttLo>"));
    }

    @Test
    void detailOfNoDataIsEmptyAndOtherErrorsAreRaised() throws Exception {
        // DPS9000 under an "F" Head means no records and gives an empty result. Any other code,
        // such as DPS1001, is raised.
        Result none = run("DetailImpl", "account=A1 CNY\n" + reply("<RetStatus>F</RetStatus><RetCode>DPS9000</RetCode><RetMsg>no records</RetMsg>", ""));
        assertNull(none.error);
        assertTrue(none.items.isEmpty());
        Result error = run("DetailImpl", "account=A1 CNY\n" + reply("<RetStatus>F</RetStatus><RetCode>DPS1001</RetCode><RetMsg>bad date</RetMsg>", ""));
        assertTrue(error.error.getMessage().contains("DPS1001 bad date"));
    }

    /**
     * No sameBank or urgent setting, so both flags are sent as 0. 12345.67 yuan becomes 1234567
     * fen.
     */
    private static final String PAYMENT = "bank.CorpNo=E01\npayment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\n"
            + "payment.1.subBizType=pay\npayment.1.currency=CNY\npayment.1.accNo=A1\npayment.1.accName=Payer\n"
            + "payment.1.incomeAccNo=R1\npayment.1.incomeAccName=Payee\npayment.1.incomeCnaps=105161000017\n"
            + "payment.1.amount=12345.67\npayment.1.explanation=parts\n";

    @Test
    void paymentIsSentInFenUnderItsDetailSerialAndIsSubmittedOrUnknown() throws Exception {
        Result r = run("PaymentImpl", PAYMENT + reply(OK, ""));
        assertEquals(PaymentState.SUBMITED, payment(r).getState());
        String sent = r.sent.get(0);
        // The Head SeqNo is the payment's detail serial, D1, which the query later sends back as
        // OrgSeqNo.
        assertTrue(sent.contains("<ServiceCode>S21510</ServiceCode><TransCode>YQBC01</TransCode><SeqNo>D1</SeqNo>"));
        assertTrue(sent.contains("<AcctNo>A1</AcctNo><AcctName>Payer</AcctName><OaAcctNo>R1</OaAcctNo><OaAcctName>Payee</OaAcctName>"
                + "<OaBankNo>105161000017</OaBankNo>"));
        assertTrue(sent.contains("<SameBankFlag>0</SameBankFlag><UrgentFlag>0</UrgentFlag><CCY>CNY</CCY><TransAmt>1234567</TransAmt><REM>parts</REM>"));
        // A refusal is still UNKNOWN, not FAIL. The bank message is RetCode and RetMsg, without
        // the status letter.
        PaymentInfo refused = payment(run("PaymentImpl", PAYMENT
                + reply("<RetStatus>F</RetStatus><RetCode>PAY0031</RetCode><RetMsg>short of funds</RetMsg>", "")));
        assertEquals(PaymentState.UNKNOWN, refused.getState());
        assertEquals("PAY0031 short of funds", refused.getBankMsg());
    }

    /**
     * The Body carries TransStatus plus ErrCode "E" and ErrMsg "m", which parse joins into the
     * payment message.
     */
    private static PaymentInfo query(String head, String status) throws Exception {
        return payment(run("QryPaymentImpl", PAYMENT + reply(head, "<TransStatus>" + status + "</TransStatus><ErrCode>E</ErrCode><ErrMsg>m</ErrMsg>")));
    }

    @Test
    void queryMapsTheTransfersStatus() throws Exception {
        Result r = run("QryPaymentImpl", PAYMENT + reply(OK, "<TransStatus>S</TransStatus>"));
        assertEquals(PaymentState.SUCCESS, payment(r).getState());
        // The query Body holds the payer account and the original detail serial.
        assertTrue(r.sent.get(0).contains("<TransCode>YQBC02</TransCode>") && r.sent.get(0).contains("<Body><AcctNo>A1</AcctNo><OrgSeqNo>D1</OrgSeqNo></Body>"));
        assertEquals(PaymentState.FAIL, query(OK, "F").getState());
        assertEquals(PaymentState.SUBMITED, query(OK, "P").getState());
        assertEquals(PaymentState.UNKNOWN, query(OK, "X").getState());
        // The Head is "F", so the Body's "F" is never read and the state is UNKNOWN.
        assertEquals(PaymentState.UNKNOWN, query("<RetStatus>F</RetStatus><RetCode>Q1</RetCode>", "F").getState());
    }
}
