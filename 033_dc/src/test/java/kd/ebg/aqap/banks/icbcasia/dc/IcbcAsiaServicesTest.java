/*
 * Runs each of the bank's services through ServiceRunner and checks both the items it returns and
 * the forms it sent. Each test's request text is the shared login block followed by its own lines,
 * and then one scripted reply for each request the service is expected to send. run joins the two
 * texts, reply wraps a body the way the gateway answers, and biz pulls the business JSON out of a
 * sent form. Amounts cross the wire as integer cents. A payment's state depends on both
 * return_code and result.
 */
package kd.ebg.aqap.banks.icbcasia.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.LocalDateTime;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of ICBCSG_DC, run the platform's way against the front-end stand-in. */
class IcbcAsiaServicesTest {
    private static final String ACC = "0123000100000001";
    /**
     * Each run gets a fresh RSA key pair, Base64 of its encoded form, as the cert keys. The bank.*
     * lines give the app id, CIS and operator id that the sent forms are checked for.
     */
    private static final String LOGIN;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // A 1024-bit key is enough here, because only signing has to work; no reply signature
            // is checked against these keys.
            generator.initialize(1024);
            KeyPair keys = generator.generateKeyPair();
            LOGIN = "bank.ip=http://127.0.0.1:{port}/\nbank.appId=APP1\nbank.private_key=app.key\nbank.public_key=gw.pub\n"
                    + "bank.cis=CIS1\nbank.bankCode=102\nbank.certificateId=op01\n"
                    + "cert.private_key=" + Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()) + "\n"
                    + "cert.public_key=" + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()) + "\n";
        } catch (Exception e) {
            // LOGIN is final, so the initializer must either assign it or fail; wrapping the
            // checked exception makes class loading fail.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The property line keys the payer BIC by account number; the check for a missing BIC swaps
     * this key. An amount of 1500.50 must go out as 150050 cents.
     */
    private static final String PAYMENT = "property.ICBC_ASIA_BICCODE@" + ACC + "=ICBKSGSG\n"
            + "payment.1.subBizType=overseaPay\npayment.1.batchSeqID=BS1\npayment.1.bankBatchSeqID=BB1\n"
            + "payment.1.bankDetailSeqID=BD1\npayment.1.bankSerialNo=SN1\npayment.1.accNo=" + ACC + "\n"
            + "payment.1.accName=ACME\npayment.1.currency=SGD\npayment.1.isoCurrencyCode=SGD\npayment.1.amount=1500.50\n"
            + "payment.1.incomeAccNo=0456\npayment.1.incomeAccName=BETA LTD\npayment.1.incomeSwiftCode=DBSSSGSG\n"
            + "payment.1.incomeCountry=Singapore\n";

    private static Result run(String service, String request) throws Exception {
        // The login text comes first, so every test's request sees the same credentials.
        return ServiceRunner.run("ICBCSG_DC", service, Request.parse(LOGIN + request));
    }

    private static String reply(String content) {
        // Each "--- reply" block answers one sent request, in order; the detail test needs two
        // blocks because it pages once.
        return "--- reply\n{\"response_biz_content\":{" + content + "}}\n";
    }

    /** The business content of a sent form. */
    private static String biz(Result r, int i) {
        // Sent forms are URL-encoded, so they are decoded before any JSON text can be matched.
        String form = URLDecoder.decode(r.sent.get(i), StandardCharsets.UTF_8);
        // The offset 12 is the length of "biz_content="; this assumes biz_content comes before
        // charset in the form.
        return form.substring(form.indexOf("biz_content=") + 12, form.indexOf("&charset="));
    }

    @Test
    void balanceReadsTheCentAmountsOfTheAccount() throws Exception {
        Result r = run("BalanceImpl", "account=" + ACC + " SGD\n"
                + reply("\"return_code\":0,\"rd\":[{\"usableBalance\":123456,\"balance\":150000}]"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        // Cents are divided by 100 at scale 2, so 123456 gives 1234.56 and 150000 gives 1500.00.
        // BigDecimal equals is scale-sensitive, so "1500" would fail.
        assertEquals(new BigDecimal("1234.56"), b.getAvailableBalance());
        assertEquals(new BigDecimal("1500.00"), b.getCurrentBalance());
        assertEquals("SGD", b.getCurrency());
        String biz = biz(r, 0);
        // The balance request names the QACCBAL transaction and carries the CIS and operator id
        // from the login block.
        assertTrue(biz.contains("\"transCode\":\"QACCBAL\"") && biz.contains("\"cis\":\"CIS1\"") && biz.contains("\"loginId\":\"op01\""));
        assertTrue(biz.contains("\"accountNo\":\"" + ACC + "\"") && biz.contains("\"currency\":\"SGD\""));
        assertTrue(r.sent.get(0).contains("sign_type=RSA") && r.sent.get(0).contains("app_id=APP1"));
    }

    @Test
    void balanceAndDetailRaiseTheGatewaysError() throws Exception {
        // A non-zero return_code turns into an error whose message carries both the code and
        // return_msg, for balance and for detail alike.
        String error = reply("\"return_code\":500018,\"return_msg\":\"no such api\"");
        Result balance = run("BalanceImpl", "account=" + ACC + " SGD\n" + error);
        assertTrue(balance.error.getMessage().contains("500018") && balance.error.getMessage().contains("no such api"));
        Result detail = run("DetailImpl", "account=" + ACC + " SGD\n" + error);
        assertTrue(detail.error.getMessage().contains("500018"));
    }

    @Test
    void detailFollowsTheNextTagAndReadsEachLine() throws Exception {
        String head = "\"return_code\":0,\"account_no\":\"" + ACC + "\",\"account_name\":\"ACME\",";
        // The first reply has next_tag P2, so a second request is sent; the empty next_tag in the
        // second reply ends the paging.
        Result r = run("DetailImpl", "account=" + ACC + " SGD\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + reply(head + "\"next_tag\":\"P2\",\"rd\":[{\"date\":\"20261201\",\"tradeTime\":\"09:30:45\",\"thCurrency\":\"018\","
                        + "\"recipAccountNo\":\"0456\",\"recipName\":\"BETA\",\"creditAmount\":250000,\"balance\":1250000,"
                        + "\"mediaId\":\"M1\",\"onlySequence\":\"S1\"}]")
                + reply(head + "\"next_tag\":\"\",\"rd\":[{\"date\":\"20261202\",\"tradeTime\":\"153000\",\"thCurrency\":\"014\","
                        + "\"debitAmount\":1500,\"mediaId\":\"M1\",\"onlySequence\":\"S2\"},{\"date\":\"20261202\",\"tradeTime\":\"160000\","
                        + "\"thCurrency\":\"014\",\"debitAmount\":1500,\"creditAmount\":0,\"mediaId\":\"M1\",\"onlySequence\":\"S3\"}]"));
        assertNull(r.error);
        DetailInfo credit = (DetailInfo) r.items.get(0);
        DetailInfo debit = (DetailInfo) r.items.get(1);
        // Here 250000 cents is a credit of 2500.00 and 1250000 is a balance of 12500.00. Currency
        // code 018 maps to SGD through Constants.CURRENCYMAP.
        assertEquals(new BigDecimal("2500.00"), credit.getCreditAmount());
        assertEquals(new BigDecimal("12500.00"), credit.getBalance());
        assertEquals("SGD", credit.getCurrency());
        // tradeTime is read both with colons (hh:mm:ss) and as six plain digits (hhmmss); both
        // forms combine with the line's date.
        assertEquals(LocalDateTime.of(2026, 12, 1, 9, 30, 45), credit.getTransTime());
        assertEquals("S1", credit.getBankDetailNo());
        // The raw line is kept with snake_case keys, so onlySequence appears as only_sequence.
        assertTrue(credit.getJsonMap().contains("\"only_sequence\":\"S1\""));
        // The line has no creditAmount. Its 1500 cents is a debit of 15.00, and code 014 is USD.
        assertEquals(new BigDecimal("15.00"), debit.getDebitAmount());
        assertEquals("USD", debit.getCurrency());
        assertEquals(LocalDateTime.of(2026, 12, 2, 15, 30), debit.getTransTime());
        DetailInfo debitWithZeroCredit = (DetailInfo) r.items.get(2);
        assertEquals(new BigDecimal("15.00"), debitWithZeroCredit.getDebitAmount());
        // A zero creditAmount stays BigDecimal.ZERO at scale 0, rather than being scaled to 0.00
        // like the non-zero amounts.
        assertEquals(BigDecimal.ZERO, debitWithZeroCredit.getCreditAmount());
        assertTrue(biz(r, 0).contains("\"beginDate\":\"20261201\"") && biz(r, 0).contains("\"transCode\":\"QHISD\""));
        // The second page's request carries the next_tag value from the first reply as nextTag.
        assertTrue(biz(r, 1).contains("\"nextTag\":\"P2\""));
    }

    @Test
    void paymentIsSentInCentsWithTheAccountsBicAndKeepsTheMessageId() throws Exception {
        // With return_code 0 and result 0 the payment is only submitted. The gateway's msg_id is
        // stored under "msgid" in sysFields for later use.
        Result r = run("PaymentImpl", PAYMENT + reply("\"return_code\":0,\"return_msg\":\"ok\",\"msg_id\":\"MSG1\",\"result\":\"0\""));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        assertEquals(PaymentState.SUBMITED, p.getState());
        assertEquals("MSG1", p.getSysFields().get("msgid"));
        String biz = biz(r, 0);
        // fSeqNo is the batch sequence id. 1500.50 is sent as 150050 cents, both as the total and
        // as the line amount.
        assertTrue(biz.contains("\"fSeqNo\":\"BS1\"") && biz.contains("\"totalAmt\":150050") && biz.contains("\"amount\":150050"));
        // The payer BIC comes from the account property and not from the payment. The country name
        // Singapore is sent as its code, SG.
        assertTrue(biz.contains("\"payerBankBic\":\"ICBKSGSG\"") && biz.contains("\"payeeCountry\":\"SG\""));
        // iSeqNo is the bank serial number and uniBusiId the bank detail sequence id; the query
        // tests match on iSeqNo.
        assertTrue(biz.contains("\"iSeqNo\":\"SN1\"") && biz.contains("\"uniBusiId\":\"BD1\"") && biz.contains("\"sysIoFlag\":\"2\""));
    }

    @Test
    void paymentStatesFromTheResultAndTheGatewayCode() throws Exception {
        // With return_code 0, result 6 fails the payment and result 3 leaves it unknown.
        assertEquals(PaymentState.FAIL, state(run("PaymentImpl", PAYMENT + reply("\"return_code\":0,\"result\":\"6\""))));
        assertEquals(PaymentState.UNKNOWN, state(run("PaymentImpl", PAYMENT + reply("\"return_code\":0,\"result\":\"3\""))));
        // Gateway code 400017 fails the payment outright, but an unrecognised code such as 999
        // leaves it unknown, so it gets queried rather than paid again.
        assertEquals(PaymentState.FAIL, state(run("PaymentImpl", PAYMENT + reply("\"return_code\":400017,\"return_msg\":\"sign\""))));
        assertEquals(PaymentState.UNKNOWN, state(run("PaymentImpl", PAYMENT + reply("\"return_code\":999,\"return_msg\":\"busy\""))));
        Result noBic = run("PaymentImpl", PAYMENT.replace("ICBC_ASIA_BICCODE@", "OTHER@"));
        // Without the BIC property the service raises an error before sending anything.
        assertTrue(noBic.error.getMessage().contains("BIC") && noBic.sent.isEmpty());
    }

    private static PaymentState state(Result r) {
        return ((PaymentInfo) r.items.get(0)).getState();
    }

    @Test
    void queryPaymentMatchesItsLineByTheSerialNumber() throws Exception {
        // The reply lists several lines. Only the one whose iSeqNo equals this payment's serial
        // number, SN1, is used, and SN9 is ignored.
        Result r = run("QueryPayImpl", PAYMENT + reply("\"return_code\":0,\"rd\":[{\"iSeqNo\":\"SN9\",\"result\":\"6\"},"
                + "{\"iSeqNo\":\"SN1\",\"result\":\"7\",\"iRetMsg\":\"paid\"}]"));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        // Result 7 is success, and iRetMsg becomes the bank message.
        assertEquals(PaymentState.SUCCESS, p.getState());
        assertEquals("paid", p.getBankMsg());
        // The state query finds the batch by its batch sequence id and uses transaction QGLBPAY.
        assertTrue(biz(r, 0).contains("\"qryfSeqno\":\"BS1\"") && biz(r, 0).contains("\"transCode\":\"QGLBPAY\""));
    }

    @Test
    void queryPaymentMapsTheOtherResults() throws Exception {
        assertEquals(PaymentState.FAIL, state(run("QueryPayImpl", PAYMENT + reply("\"return_code\":0,\"rd\":[{\"iSeqNo\":\"SN1\",\"result\":\"6\"}]"))));
        assertEquals(PaymentState.SUBMITED, state(run("QueryPayImpl", PAYMENT + reply("\"return_code\":0,\"rd\":[{\"iSeqNo\":\"SN1\",\"result\":\"5\"}]"))));
        assertEquals(PaymentState.UNKNOWN, state(run("QueryPayImpl", PAYMENT + reply("\"return_code\":0,\"rd\":[{\"iSeqNo\":\"SN1\",\"result\":\"2\"}]"))));
        // Unlike a payment, a gateway error on the query (here 500031) leaves the state unknown
        // and does not fail it.
        assertEquals(PaymentState.UNKNOWN, state(run("QueryPayImpl", PAYMENT + reply("\"return_code\":500031,\"return_msg\":\"rate\""))));
    }

    @Test
    void checkAsksForAddressesAndAPayeeNameWithoutChinese() throws Exception {
        // Payment 1 carries both addresses and a Latin payee name. Payment 2 has no addresses and
        // a Chinese payee name.
        Result r = run("ICBCCheck", PAYMENT + "payment.1.incomeAddress=2 Bay Rd\npayment.1.bankAddress=1 Raffles Pl\n"
                + PAYMENT.replace("payment.1.", "payment.2.").replace("BETA LTD", "贝塔公司"));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        PaymentInfo chinese = (PaymentInfo) r.items.get(1);
        // A payment that passes the check keeps a null state.
        assertNull(p.getState());
        assertEquals(PaymentState.FAIL, chinese.getState());
        // A failing payment lists every problem in one message: the payee address, the payer
        // address and the payee account name.
        assertTrue(chinese.getStateMsg().contains("收款方地址") && chinese.getStateMsg().contains("付款方地址")
                && chinese.getStateMsg().contains("收款方户名"));
    }
}
