/*
 * Runs each BOC_OPA service through ServiceRunner with scripted bank replies, and checks both the
 * parsed results and what was sent. Before any test, the platform's and the bank's SM2 keys go
 * into CertRepository. reply() builds a bank answer the way the tests expect the platform to read
 * it: data Base64-encoded, SM4-encrypted under a fresh key, that key SM2-encrypted to the
 * platform, and the head plus data SM2-signed by the bank. opened() reverses that for each
 * captured request and asserts the platform's signature. Each test appends its replies to the
 * request properties, then asserts items, error and sent.
 */
package kd.ebg.aqap.banks.boc.opa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.ebg.aqap.banks.boc.opa.services.utils.GmUtil;
import kd.ebg.aqap.business.apply.bank.EBBankApplyResponse;
import kd.ebg.aqap.business.apply.bank.EBBankQueryApplyResponse;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.CertInfo;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.model.repository.CertRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of BOC_OPA, run the platform's way against the front-end stand-in playing the bank. */
class BocOpaServicesTest {
    /**
     * One transformation serves both reply() and opened(), so both directions must pad and chain
     * the same way.
     */
    private static final String SM4 = "SM4/ECB/PKCS7Padding";
    /**
     * Signer ID for SM3-with-SM2, used when signing and when verifying; if the two sides differ,
     * verification fails.
     */
    private static final byte[] USER_ID = "1234567812345678".getBytes(StandardCharsets.UTF_8);
    // the platform's signing and decryption keys, and the bank's
    private static final BigInteger P_SIGN = BigInteger.valueOf(0x1111), P_ENC = BigInteger.valueOf(0x2222);
    /**
     * The bank's private scalars; the platform is given only their public points, through xy().
     */
    private static final BigInteger B_SIGN = BigInteger.valueOf(0x3333), B_ENC = BigInteger.valueOf(0x4444);
    /**
     * One account plus the triSignId property for it. The detail test without this property
     * expects an error before anything is sent.
     */
    private static final String ACC = "account=6222000011112222 CNY\nproperty.triSignId@6222000011112222=TS1\n";
    /**
     * One payment: BB1 is expected back as businessId and TS1 as triSignId in the request body.
     */
    private static final String PAYMENT = "property.triSignId@6222000011112222=TS1\npayment.1.bankBatchSeqID=BB1\n"
            + "payment.1.bankDetailSeqID=BD1\npayment.1.accNo=6222000011112222\npayment.1.incomeAccNo=6217000099998888\n"
            + "payment.1.incomeAccName=Supplier\npayment.1.amount=12.30\npayment.1.currency=CNY\n";

    /**
     * Runs once before every test, so the services find both key sets under BOC_OPA.
     */
    @BeforeAll
    static void platformKeys() {
        // Private entry: the two platform scalars in hex under s (signing) and e (encryption).
        // Public entry: the bank's points as x then y.
        save("plateForm_private_certInfo", "{\"s\":\"" + P_SIGN.toString(16) + "\",\"e\":\"" + P_ENC.toString(16) + "\"}");
        save("plateForm_public_certInfo", "{\"s\":\"" + xy(B_SIGN) + "\",\"e\":\"" + xy(B_ENC) + "\"}");
    }

    /**
     * Content is "0:" followed by the Base64 of the JSON, stored under the bank code and the given
     * key.
     */
    private static void save(String key, String json) {
        CertInfo cert = new CertInfo();
        cert.setFileContent("0:" + Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
        SpringContextUtil.getBean(CertRepository.class).save("BOC_OPA", key, cert);
    }

    /**
     * d·G on sm2p256v1. normalize() is needed because BouncyCastle will only give affine
     * coordinates of a normalized point.
     */
    private static ECPoint point(BigInteger d) {
        return GMNamedCurves.getByName("sm2p256v1").getG().multiply(d).normalize();
    }

    /**
     * Each coordinate is zero-padded to 64 hex digits, so the result is always 128 characters, x
     * first.
     */
    private static String xy(BigInteger d) {
        return String.format("%064x%064x", point(d).getAffineXCoord().toBigInteger(), point(d).getAffineYCoord().toBigInteger());
    }

    /**
     * A JCA key for the public point of d, used to encrypt to the platform and to verify its
     * signature.
     */
    private static PublicKey publicKey(BigInteger d) {
        return GmUtil.getPublickeyFromXY(point(d).getAffineXCoord().toBigInteger(), point(d).getAffineYCoord().toBigInteger());
    }

    /** A bank reply: data under a new SM4 key sent under the platform's key, signed with the bank's. */
    private static String reply(String code, String data) throws Exception {
        // These head values must match the signature source built below:
        // appId&requestId&timestamp&signId&signMethod&encryptType&data, in this order.
        String head = "\"appId\":\"100062\",\"requestId\":\"R1\",\"timestamp\":\"20261211 10:00:00\",\"signId\":\"1\","
                + "\"signMethod\":\"SM2\",\"encryptType\":\"SM4\",\"responseCode\":\"" + code + "\",\"responseMessage\":\"bank says no\"";
        // With no data, the body is empty and the head carries neither encryptKey nor sign. This
        // is how the error-code replies are built.
        if (data == null) {
            return "--- reply\n{\"msgHead\":{" + head + "},\"msgBody\":{}}\n";
        }
        // A new SM4 key for every reply, so two replies with the same data still differ in
        // ciphertext.
        byte[] key = GmUtil.generateSM4Key();
        // The data is Base64-encoded before encryption; opened() decodes Base64 again after
        // decrypting.
        byte[] body = GmUtil.sm4Encrypt(key, Base64.getEncoder().encode(data.getBytes(StandardCharsets.UTF_8)), SM4);
        // The SM4 key is encrypted to the platform's encryption point, so only P_ENC can recover
        // it.
        byte[] encKey = GmUtil.sm2Encrypt(key, publicKey(P_ENC));
        // Signed over the plaintext data with the bank's signing key; the signature does not
        // depend on the SM4 key.
        byte[] sign = GmUtil.signSm3WithSm2Asn1Rs(("100062&R1&20261211 10:00:00&1&SM2&SM4&" + data).getBytes(StandardCharsets.UTF_8),
                USER_ID, GmUtil.getPrivatekeyFromD(B_SIGN));
        Base64.Encoder b64 = Base64.getEncoder();
        // The first byte of the SM2 ciphertext is dropped here; opened() puts it back as 4.
        return "--- reply\n{\"msgHead\":{" + head + ",\"encryptKey\":\"" + b64.encodeToString(Arrays.copyOfRange(encKey, 1, encKey.length))
                + "\",\"sign\":\"" + b64.encodeToString(sign) + "\"},\"msgBody\":{\"data\":\"" + b64.encodeToString(body) + "\"}}\n";
    }

    /**
     * RT0000 is the code the tests treat as success.
     */
    private static String reply(String data) throws Exception {
        return reply("RT0000", data);
    }

    /** What the bank reads from a request: its data, once the platform's signature over head and data is checked. */
    private static JSONObject opened(String sent) {
        // Reverses reply() for a request the platform sent to the bank.
        JSONObject request = JSONObject.parseObject(sent);
        JSONObject head = request.getJSONObject("msgHead");
        byte[] encKey = Base64.getDecoder().decode(head.getString("encryptKey"));
        // The encryptKey arrives without its leading byte. A 4, the uncompressed-point marker, is
        // prepended before SM2 decryption.
        byte[] c1c3c2 = new byte[encKey.length + 1];
        c1c3c2[0] = 4;
        System.arraycopy(encKey, 0, c1c3c2, 1, encKey.length);
        // Decrypted with the bank's encryption scalar, so this works only if the platform
        // encrypted to B_ENC's point.
        byte[] key = GmUtil.sm2Decrypt(c1c3c2, GmUtil.getPrivatekeyFromD(B_ENC));
        // SM4 gives back Base64 text, which is decoded once more into the UTF-8 data.
        byte[] b64 = GmUtil.sm4Decrypt(key, Base64.getDecoder().decode(request.getJSONObject("msgBody").getString("data")), SM4);
        String data = new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
        // Rebuilds the signed string from the head fields joined by "&", with the decrypted data
        // last.
        String source = String.join("&", head.getString("appId"), head.getString("requestId"), head.getString("timestamp"),
                head.getString("signId"), head.getString("signMethod"), head.getString("encryptType"), data);
        // Verifies against the platform's signing point; a request signed with any other key fails
        // the test here.
        assertTrue(GmUtil.verifySm3WithSm2Asn1Rs(source.getBytes(StandardCharsets.UTF_8), USER_ID,
                Base64.getDecoder().decode(head.getString("sign")), publicKey(P_SIGN)));
        assertEquals("100062", head.getString("appId"));
        return JSONObject.parseObject(data);
    }

    /**
     * customID=C0001 is prepended to every request.
     */
    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("BOC_OPA", service, Request.parse("customID=C0001\n" + request));
    }

    /**
     * The platform asks for bsnStr 3,1,2; the request must list the functions sorted as
     * "1","2","3". validDate must be today plus 364 days in yyyyMMdd form.
     */
    @Test
    void applySendsTheFunctionsInOrderAndReturnsTheSigning() throws Exception {
        Result r = run("ApplyImpl", ACC + "bsnStr=3,1,2\n" + reply("{\"triSignId\":\"TS9\",\"triSignUrl\":\"https://sign/TS9\"}"));
        EBBankApplyResponse applied = (EBBankApplyResponse) r.items.get(0);
        assertEquals("TS9", applied.getThirdVoucher());
        assertEquals("https://sign/TS9", applied.getUrl());
        JSONObject sent = opened(r.sent.get(0));
        assertEquals("[\"1\",\"2\",\"3\"]", sent.getJSONArray("functionList").toJSONString());
        assertEquals("6222000011112222", sent.getString("accountNum"));
        assertEquals(LocalDate.now().plusDays(364).toString().replace("-", ""), sent.getString("validDate"));

        // With no bsnStr, the service fails before any request reaches the bank.
        Result none = run("ApplyImpl", ACC);
        assertTrue(none.error.getMessage().contains("请选择要开通的功能"));
        assertTrue(none.sent.isEmpty());
    }

    /**
     * Each bank reply returns triSignId TS9 with the given status.
     */
    private static Result queryApply(String status) throws Exception {
        return run("QryApplyImpl", ACC + "thirdVoucher=TS9\n" + reply("{\"triSignId\":\"TS9\",\"status\":\"" + status + "\"}"));
    }

    @Test
    void queryApplyReportsAValidSigning() throws Exception {
        // Status V maps to platform status "1" with the description 签约成功.
        Result r = queryApply("V");
        EBBankQueryApplyResponse state = (EBBankQueryApplyResponse) r.items.get(0);
        assertEquals("1", state.getStatus());
        assertEquals("签约成功", state.getDesc());
        assertEquals("TS9", state.getThirdVoucher());
        assertEquals("TS9", opened(r.sent.get(0)).getString("triSignId"));
    }

    @Test
    void queryApplyMapsPendingFailedAndCancelledAndRejectsOtherStates() throws Exception {
        // W gives "2". Lowercase f gives "3", so the mapping accepts that case. T is described as
        // 已解约, and an unlisted X raises an error.
        assertEquals("2", ((EBBankQueryApplyResponse) queryApply("W").items.get(0)).getStatus());
        assertEquals("3", ((EBBankQueryApplyResponse) queryApply("f").items.get(0)).getStatus());
        assertEquals("已解约", ((EBBankQueryApplyResponse) queryApply("T").items.get(0)).getDesc());
        assertTrue(queryApply("X").error.getMessage().contains("银行返回了错误的状态码"));
    }

    /**
     * Format arguments in order: vchnum index, amount, D/C flag, payer index, payee index,
     * postscript.
     */
    private static final String ROW = "{\"vchnum\":\"V%d\",\"amount\":\"%s\",\"postTransBalance\":\"900.00\",\"currency\":\"CNY\","
            + "\"transDate\":\"20261203\",\"transTime\":\"09:15:30\",\"creditDebitFlag\":\"%s\",\"payerAcctNum\":\"P%d\","
            + "\"payerAccountName\":\"Payer\",\"payeeAcctNum\":\"R%d\",\"payeeAccountName\":\"Payee\",\"payeeCnapsName\":\"Bank Z\","
            + "\"summary\":\"货款\",\"transPostscript\":\"%s\"}";

    @Test
    void detailReadsDebitsAndCreditsWithTheirCounterparty() throws Exception {
        // Row 1 is a 100.00 debit with postscript INV-7; row 2 is a 30.50 credit with an empty
        // postscript.
        Result r = run("DetaIlImpl", ACC + "startDate=2026-12-01\nendDate=2026-12-10\n" + reply("{\"recordCount\":\"2\",\"transList\":["
                + String.format(ROW, 1, "100.00", "D", 1, 1, "INV-7") + "," + String.format(ROW, 2, "30.50", "C", 2, 2, "") + "]}"));
        assertNull(r.error);
        // The counterparty depends on the flag. A debit takes the payee (R1) and a credit the
        // payer (P2). The explanation is postscript-summary, or the summary alone when the
        // postscript is empty.
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("100.00"), debit.getDebitAmount());
        assertEquals(new BigDecimal("900.00"), debit.getBalance());
        assertEquals("R1", debit.getOppAccNo());
        assertEquals("INV-7-货款", debit.getExplanation());
        // transDate and transTime are joined into one LocalDateTime.
        assertEquals("2026-12-03T09:15:30", debit.getTransTime().toString());
        assertEquals(new BigDecimal("30.50"), credit.getCreditAmount());
        assertEquals("P2", credit.getOppAccNo());
        assertEquals("货款", credit.getExplanation());
        assertEquals("V2", credit.getBankDetailNo());
        JSONObject sent = opened(r.sent.get(0));
        // ISO dates in the request are sent as yyyyMMdd, and the first request asks for begNum 1.
        assertEquals("TS1", sent.getString("triSignId"));
        assertEquals("20261201", sent.getString("startDate"));
        assertEquals("20261210", sent.getString("endDate"));
        assertEquals("1", sent.getString("begNum"));
    }

    @Test
    void detailAsksForMoreAfterAFullPageAndTakesAnErrorBodyAsNoRecords() throws Exception {
        // 50 rows are treated as a full page, which makes the service ask again.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 50; i++) {
            rows.append(i == 0 ? "" : ",").append(String.format(ROW, i, "1.00", "C", i, i, ""));
        }
        // The second reply is RT0003 with an empty body. It must end paging without an error,
        // leaving exactly the first 50 items.
        Result r = run("DetaIlImpl", ACC + reply("{\"recordCount\":\"50\",\"transList\":[" + rows + "]}") + reply("RT0003", null));
        assertNull(r.error);
        assertEquals(50, r.items.size());
        // The follow-up asks for begNum 2, so begNum counts pages, not records.
        assertEquals("2", opened(r.sent.get(1)).getString("begNum"));

        // Without a triSignId for the account, the query stops before sending.
        Result unsigned = run("DetaIlImpl", "account=6222000011112222 CNY\n");
        assertTrue(unsigned.error.getMessage().contains("三方签约ID为空"));
        assertTrue(unsigned.sent.isEmpty());
    }

    @Test
    void companyPaymentIsSubmittedOrFailsOnStatus7D() throws Exception {
        // Status 2 is SUBMITED. businessId comes from bankBatchSeqID, and a company payment sends
        // bocFla 0.
        Result r = run("lca0005Impl", PAYMENT + reply("{\"status\":\"2\"}"));
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(0)).getState());
        JSONObject sent = opened(r.sent.get(0));
        assertEquals("BB1", sent.getString("businessId"));
        assertEquals("TS1", sent.getString("triSignId"));
        assertEquals("6217000099998888", sent.getString("payeeAcctNum"));
        assertEquals(new BigDecimal("12.30"), sent.getBigDecimal("amount"));
        assertEquals(0, sent.getIntValue("bocFla"));
        // Status 7D is FAIL for this service.
        assertEquals(PaymentState.FAIL, ((PaymentInfo) run("lca0005Impl", PAYMENT + reply("{\"status\":\"7D\"}")).items.get(0)).getState());
    }

    @Test
    void individualPaymentToTheSameBankFailsOnStatusB() throws Exception {
        // An individual payee at the same bank sends bocFla 1, and for this service status B means
        // FAIL.
        Result r = run("lca0006Impl", PAYMENT + "payment.1.individual=true\npayment.1.sameBank=true\n" + reply("{\"status\":\"B\"}"));
        assertEquals(PaymentState.FAIL, ((PaymentInfo) r.items.get(0)).getState());
        JSONObject sent = opened(r.sent.get(0));
        assertEquals(1, sent.getIntValue("bocFla"));
        assertEquals("Supplier", sent.getString("payeeAccountName"));
    }

    /**
     * Asserts no error, so only the mapped states are passed in.
     */
    private static PaymentInfo queryPay(String status, String message) throws Exception {
        Result r = run("lca0007Impl", PAYMENT + reply("{\"status\":\"" + status + "\",\"returnRemitMsg\":\"" + message + "\"}"));
        assertNull(r.error);
        return (PaymentInfo) r.items.get(0);
    }

    @Test
    void queryPaymentReportsSuccess() throws Exception {
        // Status A is SUCCESS. The query identifies the payment by businessId BB1 and triSignId
        // TS1.
        Result r = run("lca0007Impl", PAYMENT + reply("{\"status\":\"A\"}"));
        assertEquals(PaymentState.SUCCESS, ((PaymentInfo) r.items.get(0)).getState());
        JSONObject sent = opened(r.sent.get(0));
        assertEquals("BB1", sent.getString("businessId"));
        assertEquals("TS1", sent.getString("triSignId"));
    }

    @Test
    void queryPaymentMapsUnknownFailedAndPendingStatesAndRejectsOthers() throws Exception {
        // K and F both map to UNKNOWN; K carries the bank message 交易未名.
        PaymentInfo unknown = queryPay("K", "");
        assertEquals(PaymentState.UNKNOWN, unknown.getState());
        assertEquals("交易未名", unknown.getBankMsg());
        assertEquals(PaymentState.UNKNOWN, queryPay("F", "").getState());
        // For status 4 the returned remittance message is wrapped: "账户不符" becomes "复核退回,账户不符！".
        PaymentInfo failed = queryPay("4", "账户不符");
        assertEquals(PaymentState.FAIL, failed.getState());
        assertEquals("复核退回,账户不符！", failed.getBankMsg());
        PaymentInfo pending = queryPay("G", "");
        assertEquals(PaymentState.SUBMITED, pending.getState());
        assertEquals("银行处理中", pending.getBankMsg());
        // An unlisted status raises an error that names the status.
        assertTrue(run("lca0007Impl", PAYMENT + reply("{\"status\":\"Z\"}")).error.getMessage().contains("银行返回未知的交易状态Z"));
    }

    @Test
    void aBankErrorCodeOrABadSignatureIsRaised() throws Exception {
        // The error text must contain both the response code and the response message.
        Result error = run("lca0007Impl", PAYMENT + reply("RT9999", null));
        assertTrue(error.error.getMessage().contains("RT9999") && error.error.getMessage().contains("bank says no"));
        // Takes the signature from a valid reply with status B and puts it into a reply with
        // status A. The signed data differs, so verification must fail.
        String forged = reply("{\"status\":\"A\"}").replaceFirst("\"sign\":\"[^\"]+\"", "\"sign\":\"" + reply("{\"status\":\"B\"}")
                .replaceFirst("(?s).*\"sign\":\"([^\"]+)\".*", "$1") + "\"");
        assertTrue(run("lca0007Impl", PAYMENT + forged).error.getMessage().contains("验签不通过"));
    }
}
