/*
 * Drives each BJB_OPA service through ServiceRunner with a text request: login and payment
 * settings as key=value lines, then one "--- reply" block per round trip, which the run consumes
 * in order. The helpers build those replies as an XML status envelope whose data element holds
 * Base64 JSON, and decode the data or config element of each message the service sent. The keys
 * saved before all tests feed the config the services send, so the tests can check its decoded
 * text. Each test asserts the returned items, the error, and what was or was not sent.
 */
package kd.ebg.aqap.banks.bjb.opa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.CertInfo;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.model.repository.UserCertRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of BJB_OPA, run the platform's way against the front-end stand-in. */
class BjbOpaServicesTest {
    private static final String LOGIN = "bank.appId=APP01\nbank.openIp=127.0.0.1\nbank.openPort=8443\n";
    /**
     * One payment numbered 1; its amount 12.34 must be sent as "1234" (fen), as checked in the
     * payment test.
     */
    private static final String PAYMENT = LOGIN + "payment.1.batchSeqID=BATCH1\npayment.1.bankDetailSeqID=BD1\n"
            + "payment.1.subBizType=pay\npayment.1.accNo=0109001\npayment.1.accName=Payer\npayment.1.incomeAccNo=6222009\n"
            + "payment.1.incomeAccName=Receiver\npayment.1.amount=12.34\npayment.1.explanation=goods\n";

    /** The keys the customer uploaded for the bank login, as the platform keeps them. */
    @BeforeAll
    static void uploadKeys() {
        // Each key is stored as Base64 of its own name plus "-text", so the decoded config shows
        // for example keyStringA2 as "KeyStringA2-text".
        for (String key : new String[]{"publicKey", "appPublicKey", "merchantPrivate", "KeyStringA1", "KeyStringA2"}) {
            CertInfo cert = new CertInfo();
            cert.setFileContent(Base64.getEncoder().encodeToString((key + "-text").getBytes(StandardCharsets.UTF_8)));
            SpringContextUtil.getBean(UserCertRepository.class).save(key, null, null, null, cert);
        }
    }

    /**
     * The service name is looked up under the bank "BJB_OPA"; any reply blocks inside the request
     * text answer the sends in order.
     */
    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("BJB_OPA", service, Request.parse(request));
    }

    /**
     * The msg is always "proxy says " plus the code, so the tests can match the error text
     * exactly.
     */
    private static String reply(String code, String json) {
        // A null json gives an empty data element, which the non-success replies use.
        String data = json == null ? "" : Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        return "--- reply\n<simulator><body><rspPara><status><code>" + code + "</code><msg>proxy says " + code
                + "</msg><data>" + data + "</data></status></rspPara></body></simulator>\n";
    }

    /**
     * SUBMIT_SUCCESS is the only code under which these tests expect the data to be decoded and
     * read.
     */
    private static String ok(String json) {
        return reply("SUBMIT_SUCCESS", json);
    }

    /** The request's Base64 data or config, decoded. */
    private static String sent(Result r, int i, String part) {
        // The service's i-th sent message, counted from 0.
        String xml = r.sent.get(i);
        // The offset skips the opening tag: for "data" the tag "<data>" is 4 + 2 = 6 characters
        // long. If the tag is absent, indexOf gives -1 and substring throws.
        String text = xml.substring(xml.indexOf("<" + part + ">") + part.length() + 2, xml.indexOf("</" + part + ">"));
        return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }

    /**
     * Reads the first item as a PaymentInfo, so it only suits payment services.
     */
    private static PaymentState state(Result r) {
        return ((PaymentInfo) r.items.get(0)).getState();
    }

    @Test
    void balanceSendsTheAccountAndReadsCurBal() throws Exception {
        // curBal carries thousands separators, and "1,234,567.89" must come back as 1234567.89.
        Result r = run("TodayBalanceImpl", LOGIN + "account=0109001 CNY\n"
                + ok("{\"ret\":[{\"retCode\":\"0000\"}],\"curBal\":\"1,234,567.89\"}"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals("0109001", b.getBankAcnt().getAccNo());
        assertEquals(new BigDecimal("1234567.89"), b.getCurrentBalance());
        // subBizType sits in the plain XML, while opName and accountNo are only inside the Base64
        // data.
        assertTrue(r.sent.get(0).contains("<subBizType>balance</subBizType>"));
        assertTrue(sent(r, 0, "data").contains("\"opName\":\"CebankQueryBalanceOp\"") && sent(r, 0, "data").contains("\"accountNo\":\"0109001\""));
        String config = sent(r, 0, "config");
        assertTrue(config.contains("\"publicUrl\":\"https://127.0.0.1:8443\"") && config.contains("\"keyStringA2\":\"KeyStringA2-text\"")
                && config.contains("\"appID\":\"APP01\""), config);
    }

    @Test
    void bankCodeProxyCodeAndForeignCurrencyAreErrors() throws Exception {
        // The proxy reports success, but the bank's retCode E102 inside the JSON still makes an
        // error that carries both the code and the bank's message.
        Result bank = run("TodayBalanceImpl", LOGIN + "account=0109001 CNY\n"
                + ok("{\"ret\":[{\"retCode\":\"E102\",\"retMsg\":\"no such account\"}]}"));
        assertTrue(bank.error.getMessage().contains("E102") && bank.error.getMessage().contains("no such account"));
        // On a proxy-level failure the error message is the proxy's msg, unchanged.
        Result proxy = run("TodayBalanceImpl", LOGIN + "account=0109001 CNY\n" + reply("BEFORE_SUBMIT_FAIL", null));
        assertEquals("proxy says BEFORE_SUBMIT_FAIL", proxy.error.getMessage());
        // No reply block is given, and sent being empty shows that the USD request is refused
        // before anything is sent.
        Result usd = run("TodayDetailImpl", LOGIN + "account=0109001 USD\n");
        assertTrue(usd.error.getMessage().contains("只支持人民币"));
        assertTrue(usd.sent.isEmpty());
    }

    /**
     * Builds one statement line with a fixed date and balanceCurrent "1,000.00"; time, direction,
     * amount and core sequence number vary.
     */
    private static String row(String time, String dir, String amt, String seq) {
        return "{\"acctNo\":\"0109001\",\"tranDate\":\"20261201\",\"tranTime\":\"" + time + "\",\"tranSummary\":\"s\",\"tranDirection\":\""
                + dir + "\",\"balanceCurrent\":\"1,000.00\",\"tranAmt\":\"" + amt + "\",\"tranAcctNo\":\"6222009\",\"tranCoreSeqNo\":\"" + seq + "\"}";
    }

    @Test
    void detailPagesByTotalNumAndFailsOnUnreadableRows() throws Exception {
        // totalNum 101 makes the service ask for a second page (startPageNo 2), and after that
        // page it stops, for two sends in all. Page 1 holds two identical rows with the same
        // sequence S1.
        String page1 = "{\"ret\":[{\"retCode\":\"0000\"}],\"totalNum\":\"101\",\"opResultSet\":["
                + row("093015", "D", "1,500.00", "S1") + "," + row("093015", "D", "1,500.00", "S1") + "]}";
        String page2 = "{\"ret\":[{\"retCode\":\"0000\"}],\"totalNum\":\"101\",\"opResultSet\":["
                + row("101500", "C", "250.50", "S2") + "]}";
        String range = LOGIN + "account=0109001 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n";
        Result r = run("TodayDetailImpl", range + ok(page1) + ok(page2));
        assertNull(r.error);
        // Three items: two from page 1 and one from page 2.
        assertEquals(3, r.items.size());
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(2);
        assertEquals(new BigDecimal("1500.00"), debit.getDebitAmount());
        assertEquals(new BigDecimal("1000.00"), debit.getBalance());
        // tranDate and tranTime "093015" combine into a time of 09:30:15.
        assertEquals("2026-12-01T09:30:15", debit.getTransTime().toString());
        // The duplicate row gets the first row's receipt number plus "-0001", so the two stay
        // distinct.
        assertEquals(debit.getReceiptNo() + "-0001", ((DetailInfo) r.items.get(1)).getReceiptNo());
        assertEquals(new BigDecimal("250.50"), credit.getCreditAmount());
        assertEquals("S2", credit.getBankDetailNo());
        assertEquals(2, r.sent.size());
        assertTrue(sent(r, 0, "data").contains("\"startPageNo\":\"1\"") && sent(r, 0, "data").contains("\"startDate\":\"20261201\""));
        assertTrue(sent(r, 1, "data").contains("\"startPageNo\":\"2\""));
        // An unknown direction "X" fails the whole query with no items, rather than skipping the
        // row; an empty amount below does the same.
        Result badFlag = run("TodayDetailImpl", range + ok("{\"ret\":[{\"retCode\":\"0000\"}],\"opResultSet\":[" + row("110000", "X", "1", "S3") + "]}"));
        assertTrue(badFlag.error.getMessage().contains("借贷标识无法识别：X") && badFlag.items.isEmpty());
        Result noAmount = run("TodayDetailImpl", range + ok("{\"ret\":[{\"retCode\":\"0000\"}],\"opResultSet\":[" + row("120000", "D", "", "S4") + "]}"));
        assertTrue(noAmount.error.getMessage().contains("金额为空") && noAmount.items.isEmpty());
    }

    @Test
    void paymentIsSubmittedInFenAndKeepsTheOrderSerialNo() throws Exception {
        // resultCode "000000" gives SUBMITED, and orderSerialNo becomes the bank reference used
        // later by the payment query.
        Result r = run("PaymentImpl", PAYMENT + ok("{\"resultCode\":\"000000\",\"errMsg\":\"\",\"orderSerialNo\":\"ORD1\"}"));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        assertEquals(PaymentState.SUBMITED, p.getState());
        assertEquals("ORD1", p.getBankRefID());
        String data = sent(r, 0, "data");
        // serialNo is the batch sequence ID, not the detail sequence ID.
        assertTrue(data.contains("\"serialNo\":\"BATCH1\"") && data.contains("\"amount\":\"1234\"") && data.contains("\"opName\":\"CebankPayWithNewPrecontractOp\""), data);
        // With neither sameBank nor individual set, the route flags are transFlag 2, transmitType
        // 2 and recDepType 0.
        assertTrue(data.contains("\"transFlag\":\"2\"") && data.contains("\"transmitType\":\"2\"") && data.contains("\"recDepType\":\"0\""), data);
    }

    @Test
    void paymentStatesAndRouteFlags() throws Exception {
        // BEFORE_SUBMIT_FAIL gives FAIL, with the proxy msg kept as backErrorMsg.
        Result notSent = run("PaymentImpl", PAYMENT + reply("BEFORE_SUBMIT_FAIL", null));
        assertEquals(PaymentState.FAIL, state(notSent));
        assertEquals("proxy says BEFORE_SUBMIT_FAIL", ((PaymentInfo) notSent.items.get(0)).getBackErrorMsg());
        // SUBMIT_TIMEOUT gives UNKNOWN rather than FAIL.
        assertEquals(PaymentState.UNKNOWN, state(run("PaymentImpl", PAYMENT + reply("SUBMIT_TIMEOUT", null))));
        // sameBank and individual turn the flags to 0, 0 and 1. The non-zero resultCode "100001"
        // gives UNKNOWN, not FAIL, and ORD2 is still kept as the bank reference.
        Result refused = run("PaymentImpl", PAYMENT + "payment.1.sameBank=true\npayment.1.individual=true\n"
                + ok("{\"resultCode\":\"100001\",\"errMsg\":\"limit\",\"orderSerialNo\":\"ORD2\"}"));
        assertEquals(PaymentState.UNKNOWN, state(refused));
        assertEquals("ORD2", ((PaymentInfo) refused.items.get(0)).getBankRefID());
        String data = sent(refused, 0, "data");
        assertTrue(data.contains("\"transFlag\":\"0\"") && data.contains("\"transmitType\":\"0\"") && data.contains("\"recDepType\":\"1\""), data);
    }

    @Test
    void pretreatmentRoutesPlainPaymentsOnly() throws Exception {
        // No reply block is given, yet there is no error: routing completes without a round trip.
        Result r = run("PretreatmentImpl", PAYMENT);
        assertNull(r.error);
        assertEquals("kd.ebg.aqap.banks.bjb.opa.service.payment.PaymentImpl", ((PaymentInfo) r.items.get(0)).getImplClassName());
        // A salary payment is refused, with the subBizType named in the error.
        Result salary = run("PretreatmentImpl", PAYMENT.replace("subBizType=pay", "subBizType=pay_for_salary"));
        assertTrue(salary.error.getMessage().contains("pay_for_salary") && salary.items.isEmpty());
    }

    /**
     * Queries by bank reference ORD1, with a reply carrying the given ret code and result, and
     * errMsg "m".
     */
    private static Result query(String retCode, String result) throws Exception {
        return run("QueryPaymentImpl", PAYMENT + "payment.1.bankRefID=ORD1\n"
                + ok("{\"ret\":[{\"retCode\":\"" + retCode + "\"}],\"result\":\"" + result + "\",\"errMsg\":\"m\"}"));
    }

    @Test
    void queryPaymentAsksByOrderSerialNo() throws Exception {
        // Result "4" under retCode 0000 gives SUCCESS, and errMsg is copied to bankMsg.
        Result r = query("0000", "4");
        assertEquals(PaymentState.SUCCESS, state(r));
        assertEquals("m", ((PaymentInfo) r.items.get(0)).getBankMsg());
        assertTrue(r.sent.get(0).contains("<subBizType>queryPay</subBizType>"));
        assertTrue(sent(r, 0, "data").contains("\"orderSerialNo\":\"ORD1\"") && sent(r, 0, "data").contains("\"opName\":\"CebankQryOrderOp\""));
    }

    @Test
    void queryPaymentMapsResultsAndRefusesWithoutBankRef() throws Exception {
        // Under retCode 0000, "3" gives FAIL, "11" gives SUBMITED and "9" gives UNKNOWN; any other
        // retCode gives UNKNOWN even with result "4".
        assertEquals(PaymentState.FAIL, state(query("0000", "3")));
        assertEquals(PaymentState.SUBMITED, state(query("0000", "11")));
        assertEquals(PaymentState.UNKNOWN, state(query("0000", "9")));
        assertEquals(PaymentState.UNKNOWN, state(query("E001", "4")));
        // Without a bankRefID the query fails before sending anything.
        Result noRef = run("QueryPaymentImpl", PAYMENT);
        assertTrue(noRef.error.getMessage().contains("银行查询流水返回为空"));
        assertTrue(noRef.sent.isEmpty());
    }
}
