/*
 * Runs each MUFGB_CHN service through ServiceRunner with replies wrapped as GBK bytes,
 * Base64-encoded inside a SOAP invokeResponse. message() undoes that wrapping for a sent request,
 * so assertions look at the bank's XML. The tests cover balance, history balance, paged detail,
 * payment, payment query and pretreatment, checking both parsed results and error cases.
 */
package kd.ebg.aqap.banks.mufgb.chn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/**
 * Each registered service of MUFGB_CHN run the platform's way against the front-end stand-in: the
 * GBK message goes Base64-encoded in a SOAP envelope to the URI setting, and the reply comes back the
 * same way.
 */
class MufgbServicesTest {
    private static final Charset GBK = Charset.forName("GBK");
    /**
     * The check code CHK01 must come back in each request as clientCode.
     */
    private static final String ACC = "bank.check_code=CHK01\naccount=A1 CNY\n";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("MUFGB_CHN", service, Request.parse(request));
    }

    /** A reply: the bank's message, GBK and Base64, in the web service's envelope. */
    private static String reply(String acceptFlag, String code, String msg, String resp) {
        // A successful ok reply has acceptFlag "1" with respCode "0000"; a refusal passes
        // acceptFlag "0".
        String message = "<?xml version=\"1.0\" encoding=\"GBK\"?><h2h><respInfo><respCode>" + code + "</respCode><respMsg>" + msg
                + "</respMsg><acceptFlag>" + acceptFlag + "</acceptFlag></respInfo><resp>" + resp + "</resp></h2h>";
        // respMsg survives only if the Base64 is decoded back as GBK, which the Chinese messages
        // in the error tests depend on.
        return "--- reply\n<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ns2:invokeResponse "
                + "xmlns:ns2=\"http://ws.erp.bps.product.mind.com/\"><responseXML>" + Base64.getEncoder().encodeToString(message.getBytes(GBK))
                + "</responseXML></ns2:invokeResponse></soap:Body></soap:Envelope>\n";
    }

    private static String ok(String resp) {
        return reply("1", "0000", "成功", resp);
    }

    /** The bank's message inside a request sent. */
    private static String message(Result r, int i) {
        String sent = r.sent.get(i);
        // 12 is the length of "<requestXML>". trim removes any whitespace around the Base64 text.
        String base64 = sent.substring(sent.indexOf("<requestXML>") + 12, sent.indexOf("</requestXML>")).trim();
        return new String(Base64.getDecoder().decode(base64), GBK);
    }

    /**
     * initBalance is read as the last-day available balance, and the ISO balanceTime gives the
     * balance date and time.
     */
    private static final String BALANCE_ROW = "<row><currCode>CNY</currCode><balance>88000.00</balance><initBalance>90000.00</initBalance>"
            + "<availablBalance>87500.00</availablBalance><balanceTime>2026-12-01T15:30:00</balanceTime></row>";

    @Test
    void balanceReadsTheRowOfTheCurrencyAndMarksAnother() throws Exception {
        // The account is CNY, so the CNY row fills item 0 and the USD row becomes item 1 with an
        // error naming USD.
        Result r = run("BalanceImpl", ACC + ok("<statusFlag>1</statusFlag><accNo>A1</accNo>" + BALANCE_ROW
                + "<row><currCode>USD</currCode><balance>1</balance></row>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(List.of(new BigDecimal("88000.00"), new BigDecimal("87500.00"), new BigDecimal("90000.00"), LocalDateTime.of(2026, 12, 1, 15, 30)),
                List.of(b.getCurrentBalance(), b.getAvailableBalance(), b.getLastDayAvlBalance(), b.getBalanceDateTime()));
        assertTrue(((BalanceInfo) r.items.get(1)).getError().contains("USD"));
        // Requests are posted to this path.
        assertEquals("/bps/BPSService?wsdl", r.paths.get(0));
        String sent = message(r, 0);
        assertTrue(sent.contains("<transCode>h2h.001.001</transCode>") && sent.contains("<clientCode>CHK01</clientCode>"));
        assertTrue(sent.contains("</reqInfo><req><accNo>A1</accNo>"));
    }

    @Test
    void balanceRaisesTheBanksErrorReadInGbkAndAnotherAccount() throws Exception {
        // With acceptFlag 0, the error carries both respCode and the GBK-decoded respMsg.
        Result refused = run("BalanceImpl", ACC + reply("0", "E0102", "账号不存在", ""));
        assertTrue(refused.error.getMessage().contains("E0102") && refused.error.getMessage().contains("账号不存在"));
        // A reply for account A9 raises an error naming it.
        Result other = run("BalanceImpl", ACC + ok("<statusFlag>1</statusFlag><accNo>A9</accNo>" + BALANCE_ROW));
        assertTrue(other.error.getMessage().contains("A9"));
    }

    @Test
    void historyBalanceAsksForTheRange() throws Exception {
        // Dates go out as yyyy-MM-dd in beginDate and endDate.
        Result r = run("HisBalanceImpl", ACC + "startDate=2026-11-29\nendDate=2026-11-30\n"
                + ok("<statusFlag>1</statusFlag><accNo>A1</accNo>" + BALANCE_ROW));
        assertEquals(new BigDecimal("88000.00"), ((BalanceInfo) r.items.get(0)).getCurrentBalance());
        assertTrue(message(r, 0).contains("<beginDate>2026-11-29</beginDate><endDate>2026-11-30</endDate>"));
    }

    private static String detailRow(String date, String dc, String amount, String ref) {
        // info1 is padded with spaces, and the detail test expects them kept in the explanation.
        // info2 becomes the other side's name and bankRef the detail number.
        return "<row><bookDate>" + date + "</bookDate><currCode>CNY</currCode><dcFlag>" + dc + "</dcFlag><amount>" + amount
                + "</amount><opAccNo>O1</opAccNo><balance>10</balance><info1> 货款 </info1><info2>对方</info2><bankRef>" + ref + "</bankRef></row>";
    }

    @Test
    void detailFollowsThePageFlagTheBankGives() throws Exception {
        // The first request sends an empty pageFlag, and P2 from the first reply is sent back in
        // the second request. The empty pageFlag in the second reply ends the loop.
        Result r = run("DetailImpl", ACC + "startDate=2026-11-30\nendDate=2026-12-01\n"
                + ok("<statusFlag>1</statusFlag><accNo>A1</accNo><pageFlag>P2</pageFlag>" + detailRow("2026-11-30", "D", "1500.00", "R1"))
                + ok("<statusFlag>1</statusFlag><accNo>A1</accNo><pageFlag></pageFlag>" + detailRow("2026-12-01", "C", "500.00", "R2")));
        assertNull(r.error);
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        assertEquals(List.of(new BigDecimal("1500.00"), " 货款 ", "对方", "R1"),
                List.of(debit.getDebitAmount(), debit.getExplanation(), debit.getOppAccName(), debit.getBankDetailNo()));
        assertEquals(new BigDecimal("500.00"), credit.getCreditAmount());
        assertTrue(message(r, 0).contains("<transCode>h2h.001.002</transCode>") && message(r, 0).contains("<pageFlag />"));
        assertTrue(message(r, 1).contains("<pageFlag>P2</pageFlag>"));
    }

    @Test
    void detailIsEmptyOnStatusMinusOneAndFailsOnAnUnknownSide() throws Exception {
        // statusFlag -1 yields no items and no error.
        Result empty = run("DetailImpl", ACC + ok("<statusFlag>-1</statusFlag>"));
        assertNull(empty.error);
        assertTrue(empty.items.isEmpty());
        // A dcFlag other than the debit and credit codes raises an error quoting it.
        Result unknown = run("DetailImpl", ACC + ok("<statusFlag>1</statusFlag><accNo>A1</accNo>" + detailRow("2026-12-01", "X", "1", "R")));
        assertTrue(unknown.error.getMessage().contains("X"));
    }

    private static final String PAYMENT = "bank.check_code=CHK01\npayment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\n"
            + "payment.1.subBizType=pay\npayment.1.accNo=A1\npayment.1.currency=CNY\npayment.1.amount=1500.00\n"
            + "payment.1.incomeAccNo=R1\npayment.1.incomeAccName=收款方\npayment.1.explanation=货款\npayment.1.urgent=true\n";

    private static PaymentInfo paid(Result r) {
        return (PaymentInfo) r.items.get(0);
    }

    @Test
    void paymentInProgressIsSubmitted() throws Exception {
        // tranStatus 02 gives SUBMITED, and the bank message 等待授权 is supplied by the service since
        // the reply does not carry it. channelType, svsFlag and tranFlag are sent as fixed values.
        Result r = run("PaymentImpl", PAYMENT + ok("<row><corpSerial>D1</corpSerial><tranStatus>02</tranStatus></row>"));
        assertEquals(PaymentState.SUBMITED, paid(r).getState());
        assertEquals("等待授权", paid(r).getBankMsg());
        String sent = message(r, 0);
        assertTrue(sent.contains("<transCode>h2h.002.001</transCode>") && sent.contains("<corpSerial>D1</corpSerial>"));
        assertTrue(sent.contains("<channelType>0</channelType>") && sent.contains("<amount>1500.00</amount>"));
        assertTrue(sent.contains("<svsFlag>1</svsFlag><tranFlag>1</tranFlag>"));
    }

    @Test
    void paymentRefusedOrNotInProgressIsUnknown() throws Exception {
        // A refused payment is UNKNOWN with respMsg as its message. Status 14 is also UNKNOWN
        // here, although the query maps 14 to FAIL.
        Result refused = run("PaymentImpl", PAYMENT + reply("0", "E1", "余额不足", ""));
        assertEquals(List.of(PaymentState.UNKNOWN, "余额不足"), List.of(paid(refused).getState(), paid(refused).getBankMsg()));
        Result rejected = run("PaymentImpl", PAYMENT + ok("<row><tranStatus>14</tranStatus></row>"));
        assertEquals(PaymentState.UNKNOWN, paid(rejected).getState());
    }

    private static PaymentInfo query(String status) throws Exception {
        // Sends one query whose reply has statusFlag 1 and the given tranStatus.
        return paid(run("QueryPayImpl", PAYMENT + ok("<statusFlag>1</statusFlag><row><tranStatus>" + status + "</tranStatus></row>")));
    }

    @Test
    void queryPayMapsTheBanksStates() throws Exception {
        // Status 13 maps to SUCCESS, and the query sends only the corpSerial. 14 maps to FAIL with
        // 银行支付拒绝, 11 to SUBMITED and 99 to UNKNOWN.
        Result r = run("QueryPayImpl", PAYMENT + ok("<statusFlag>1</statusFlag><row><tranStatus>13</tranStatus></row>"));
        assertEquals(PaymentState.SUCCESS, paid(r).getState());
        assertTrue(message(r, 0).contains("<transCode>h2h.002.004</transCode>") && message(r, 0).contains("<req><corpSerial>D1</corpSerial></req>"));
        assertEquals(List.of(PaymentState.FAIL, "银行支付拒绝"), List.of(query("14").getState(), query("14").getBankMsg()));
        assertEquals(PaymentState.SUBMITED, query("11").getState());
        assertEquals(PaymentState.UNKNOWN, query("99").getState());
    }

    @Test
    void queryPayWithoutStatusIsUnknownAndARefusedQueryFails() throws Exception {
        // statusFlag 0 leaves the state UNKNOWN. A refused query raises an error instead, unlike a
        // refused payment.
        assertEquals(PaymentState.UNKNOWN, paid(run("QueryPayImpl", PAYMENT + ok("<statusFlag>0</statusFlag>"))).getState());
        Result refused = run("QueryPayImpl", PAYMENT + reply("0", "E9", "系统繁忙", ""));
        assertTrue(refused.error.getMessage().contains("E9") && refused.error.getMessage().contains("系统繁忙"));
    }

    @Test
    void pretreatmentRoutesYuanPaymentsAndRejectsOthers() throws Exception {
        Result r = run("PretreatmentImpl", PAYMENT);
        // A CNY pay is routed to PaymentImpl. USD is refused with 外币, and the salary subtype is
        // refused with an error naming it.
        assertEquals("kd.ebg.aqap.banks.mufgb.chn.payment.PaymentImpl", paid(r).getImplClassName());
        assertTrue(run("PretreatmentImpl", PAYMENT.replace("currency=CNY", "currency=USD")).error.getMessage().contains("外币"));
        assertTrue(run("PretreatmentImpl", PAYMENT.replace("subBizType=pay", "subBizType=pay_for_salary")).error.getMessage().contains("pay_for_salary"));
    }
}
