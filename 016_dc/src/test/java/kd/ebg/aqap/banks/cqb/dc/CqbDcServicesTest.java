/*
 * The tests check two sent messages per call. r.sent[0] is an HTTP POST that carries the trans
 * body, Content-Length in bytes, to the signing service. r.sent[1] is the bank message: its head
 * carries TransCode and MasterId, and its body carries only the returned signature. Each test
 * therefore scripts a sign reply before the bank reply, and a refused signature stops the call
 * before the bank is contacted.
 */
package kd.ebg.aqap.banks.cqb.dc;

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

/**
 * Each registered service of CQB_DC, run the platform's way against the front-end stand-in (TCP, GBK),
 * which also answers as the sign server: every request is first signed, then sent with the signature.
 */
class CqbDcServicesTest {
    /**
     * CUST_NO is sent as MasterId in every bank message.
     */
    private static final String LOGIN = "bank.CUST_NO=C300\nbank.signPort={port}\n";
    /**
     * A successful sign reply, with result 0 and signature SIG, reused by most tests.
     */
    private static final String SIGNED = sign("0", "ok", "SIG");

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("CQB_DC", service, Request.parse(request));
    }

    private static String sign(String result, String title, String signature) {
        return "--- reply\n<html><head><result>" + result + "</result><title>" + title + "</title></head><body><sign>"
                + signature + "</sign></body></html>\n";
    }

    private static String reply(String code, String body) {
        // A bank reply in GBK whose ErrorMsg is "msg " plus the code, so tests can tell which
        // message was surfaced.
        return "--- reply\n<?xml version=\"1.0\" encoding=\"GBK\"?><out><head><ErrorCode>" + code + "</ErrorCode><ErrorMsg>msg "
                + code + "</ErrorMsg></head><body>" + body + "</body></out>\n";
    }

    private static PaymentInfo pay(Result r) {
        return (PaymentInfo) r.items.get(0);
    }

    @Test
    void balanceSignsTheQueryAndReadsTheTrans() throws Exception {
        // Currency code 01 is expected as CNY, Amount as the current balance, and UseableAmt as
        // the available balance.
        Result r = run("BalanceImpl", LOGIN + "account=0101 CNY\n" + SIGNED + reply("0000",
                "<Trans><AccountNo>0101</AccountNo><CustomNm>重庆某公司</CustomNm><Currency>01</Currency><Amount>52000.50</Amount><UseableAmt>51000</UseableAmt></Trans>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals("CNY", b.getBankCurrency());
        assertEquals(new BigDecimal("52000.50"), b.getCurrentBalance());
        // compareTo checks only the numeric value, so a difference in scale from 51000 does not
        // fail the test.
        assertEquals(0, new BigDecimal("51000").compareTo(b.getAvailableBalance()));
        // Content-Length 55 is the byte count of the body that follows: 6 for <body>, 7 for
        // <trans>, 11 for <AccountNo>, 4 for 0101, 12 for </AccountNo>, 8 for </trans> and 7 for
        // </body>.
        assertTrue(r.sent.get(0).startsWith("POST /servlet/CQBANK.Trans HTTP/1.1\r\nContent-Type: INFOSEC_SIGN/1.0\r\nContent-Length: 55\r\n"));
        assertTrue(r.sent.get(0).endsWith("\r\n\r\n<body><trans><AccountNo>0101</AccountNo></trans></body>"));
        assertTrue(r.sent.get(1).startsWith("<in><head><TransCode>4402</TransCode>") && r.sent.get(1).contains("<MasterId>C300</MasterId>"));
        assertTrue(r.sent.get(1).endsWith("</head><body><signature>SIG</signature></body></in>"));
    }

    @Test
    void balanceFailsOnTheBanksCodeOrARefusedSignature() throws Exception {
        // A bank error surfaces both the code and its message.
        Result code = run("BalanceImpl", LOGIN + "account=0101 CNY\n" + SIGNED + reply("E102", ""));
        assertTrue(code.error.getMessage().contains("E102") && code.error.getMessage().contains("msg E102"));
        // A sign result of 1 raises the title as the error, and only the signing request is sent.
        Result refused = run("BalanceImpl", LOGIN + "account=0101 CNY\n" + sign("1", "certificate expired", ""));
        assertTrue(refused.error.getMessage().contains("certificate expired"));
        assertEquals(1, refused.sent.size());
    }

    /**
     * Format arguments: date, debit or credit mark, amount and sequence number. The time, balance,
     * counterparty and summary are fixed.
     */
    private static final String TRANS = "<Trans><TransDate>%s</TransDate><TransTime>101530</TransTime><TransMark>%s</TransMark>"
            + "<TransAmt>%s</TransAmt><AcctAmt>50000.50</AcctAmt><OppAcct>6222</OppAcct><OppName>供应商甲</OppName>"
            + "<Summary>货款</Summary><TransSeqNo>%s</TransSeqNo></Trans>";

    @Test
    void detailReadsSignedLinesOfTheDateRange() throws Exception {
        // The "-" line becomes a debit of 2000.00 and the "+" line a credit of 7.5. TransDate and
        // TransTime together give the transaction time, and TransSeqNo becomes bankDetailNo.
        Result r = run("DetailImpl", LOGIN + "account=0101 CNY\nstartDate=2026-12-01\nendDate=2026-12-31\n" + SIGNED
                + reply("0000", String.format(TRANS, "20261203", "-", "2000.00", "S1") + String.format(TRANS, "20261205", "+", "7.5", "S2")));
        assertNull(r.error);
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        assertEquals("0101", debit.getAccNo());
        assertEquals(new BigDecimal("2000.00"), debit.getDebitAmount());
        assertEquals(new BigDecimal("7.5"), credit.getCreditAmount());
        assertEquals("2026-12-05T10:15:30", credit.getTransTime().toString());
        assertEquals("S2", credit.getBankDetailNo());
        assertTrue(r.sent.get(0).endsWith("<AccountNo>0101</AccountNo><BgnDate>20261201</BgnDate><EndDate>20261231</EndDate></trans></body>"));
        assertTrue(r.sent.get(1).startsWith("<in><head><TransCode>4404</TransCode>"));
    }

    @Test
    void detailRangeTestDateAndBankErrors() throws Exception {
        String request = LOGIN + "account=0101 CNY\nstartDate=2026-12-01\n";
        // A range of more than thirty days is refused before the signing request is sent.
        Result tooLong = run("DetailImpl", request + "endDate=2027-01-01\n");
        assertTrue(tooLong.error.getMessage().contains("30天") && tooLong.sent.isEmpty());
        // TEST_TIME replaces both BgnDate and EndDate with its own value. An empty body gives no
        // details.
        Result testDay = run("DetailImpl", request + "endDate=2026-12-02\nbank.TEST_TIME=20200105\n" + SIGNED + reply("0000", ""));
        assertTrue(testDay.items.isEmpty());
        assertTrue(testDay.sent.get(0).contains("<BgnDate>20200105</BgnDate><EndDate>20200105</EndDate>"));
        assertTrue(run("DetailImpl", request + SIGNED + reply("E201", "")).error.getMessage().contains("msg E201"));
        // An unknown TransMark such as "*" fails the whole query, naming the mark in the error.
        assertTrue(run("DetailImpl", request + SIGNED + reply("0000", String.format(TRANS, "20261201", "*", "1", "S3")))
                .error.getMessage().contains("借贷标识：*"));
    }

    private static final String PAYMENT = LOGIN + "payment.1.bankBatchSeqID=B0001\npayment.1.bankDetailSeqID=D1\npayment.1.subBizType=pay\n"
            + "payment.1.accNo=0101\npayment.1.accName=重庆某公司\npayment.1.incomeAccNo=6222\npayment.1.incomeAccName=供应商甲\n"
            + "payment.1.incomeCnaps=1056\npayment.1.amount=2000.00\npayment.1.explanation=货款\n";

    @Test
    void paymentSignsTheBatchAndIsSubmitted() throws Exception {
        // The batch uses OrderId set to the batch sequence ID, with TotalCount and TotalAmount
        // over its lines. The payee's CNAPS goes to ToBankCode, and the batch is sent as
        // transaction 4409.
        Result r = run("PayImpl", PAYMENT + SIGNED + reply("0000", ""));
        assertEquals(PaymentState.SUBMITED, pay(r).getState());
        assertTrue(r.sent.get(0).contains("<FromAcctNo>0101</FromAcctNo><FromAcctName>重庆某公司</FromAcctName><OrderId>B0001</OrderId>"
                + "<TotalCount>1</TotalCount><TotalAmount>2000.00</TotalAmount><List><TransferInfo><ToAcctNo>6222</ToAcctNo>"
                + "<ToAcctName>供应商甲</ToAcctName><TransStyle>1</TransStyle><ToBankCode>1056</ToBankCode><Amount>2000.00</Amount><Summary>货款</Summary>"));
        assertTrue(r.sent.get(1).startsWith("<in><head><TransCode>4409</TransCode>") && r.sent.get(1).contains("<signature>SIG</signature>"));
        // A bank error leaves the payment UNKNOWN, not FAIL, and keeps ErrorMsg as the bank
        // message.
        PaymentInfo refused = pay(run("PayImpl", PAYMENT + SIGNED + reply("E409", "")));
        assertEquals(PaymentState.UNKNOWN, refused.getState());
        assertEquals("msg E409", refused.getBankMsg());
    }

    private static String query(String tstatus) {
        // A query reply with the given Tstatus and a FailureRea of "reason " plus that status.
        return PAYMENT + SIGNED + reply("0000", "<Trans><Tstatus>" + tstatus + "</Tstatus><FailureRea>reason " + tstatus + "</FailureRea></Trans>");
    }

    @Test
    void queryAsksByOrderIdAndSucceedsOnOne() throws Exception {
        Result r = run("QueryPayImpl", query("1"));
        assertEquals(PaymentState.SUCCESS, pay(r).getState());
        assertTrue(r.sent.get(0).endsWith("<body><trans><OrderId>B0001</OrderId></trans></body>"));
        assertTrue(r.sent.get(1).startsWith("<in><head><TransCode>4407</TransCode>"));
    }

    @Test
    void queryMapsFailedPendingAndUnknownStates() throws Exception {
        PaymentInfo failed = pay(run("QueryPayImpl", query("2")));
        assertEquals(PaymentState.FAIL, failed.getState());
        assertEquals("reason 2", failed.getBankMsg());
        assertEquals(PaymentState.SUBMITED, pay(run("QueryPayImpl", query("7"))).getState());
        assertEquals(PaymentState.UNKNOWN, pay(run("QueryPayImpl", query("9"))).getState());
        assertEquals(PaymentState.UNKNOWN, pay(run("QueryPayImpl", PAYMENT + SIGNED + reply("E407", ""))).getState());
    }

    @Test
    void pretreatmentSendsPaymentsAndSalariesToPayImpl() throws Exception {
        // Both ordinary payments and salary payments route to the same PayImpl.
        Result r = run("PretreatmentImpl", "payment.1.subBizType=pay\npayment.2.subBizType=pay_for_salary\n");
        assertEquals(List.of("kd.ebg.aqap.banks.cqb.dc.services.payment.PayImpl", "kd.ebg.aqap.banks.cqb.dc.services.payment.PayImpl"),
                r.items.stream().map(p -> ((PaymentInfo) p).getImplClassName()).collect(Collectors.toList()));
        // A capital allocation is refused, with its type named in the error.
        assertTrue(run("PretreatmentImpl", "payment.1.subBizType=pay_for_capital_allocation\n").error.getMessage()
                .contains("pay_for_capital_allocation"));
    }
}
