package kd.ebg.aqap.banks.bxw.opa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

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

/** Each registered service of BXW_OPA, run the platform's way through the SDK against the front-end stand-in. */
class BxwOpaServicesTest {
    /** A throw-away SM2 key, a certificate for the chain and the server's public point, uploaded as the platform keeps them. */
    private static final String USER_KEY = "-----BEGIN PRIVATE KEY-----\n"
            + "MIGHAgEAMBMGByqGSM49AgEGCCqBHM9VAYItBG0wawIBAQQgxbXII+r5i3Og5bku\n"
            + "tis9SiZjyOOn/VuLSxZz5aWOQbShRANCAARy9A0gb9dKvPaWvzyIwYUFM81XI57l\n"
            + "QNhJw3OsBtkM0hORQSZvSg23ol7JJ3TU4i1VkEg/94n/uE9eCcd9QZIw\n-----END PRIVATE KEY-----\n";
    private static final String CHAIN = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBcTCCARegAwIBAgIUMptFlbkMcB/2L8OzPgJw/0lyS9wwCgYIKoEcz1UBg3Uw\n"
            + "DTELMAkGA1UEAwwCY2EwIBcNMjYxMjEyMTQxMTIzWhgPMjEyNjExMTgxNDExMjNa\n"
            + "MA0xCzAJBgNVBAMMAmNhMFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAEcvQNIG/X\n"
            + "Srz2lr88iMGFBTPNVyOe5UDYScNzrAbZDNITkUEmb0oNt6JeySd01OItVZBIP/eJ\n"
            + "/7hPXgnHfUGSMKNTMFEwHQYDVR0OBBYEFP3NGUCIwMyBDNRXYQ/WNISBR+f3MB8G\n"
            + "A1UdIwQYMBaAFP3NGUCIwMyBDNRXYQ/WNISBR+f3MA8GA1UdEwEB/wQFMAMBAf8w\n"
            + "CgYIKoEcz1UBg3UDSAAwRQIhAJ98nc1D4Qltel4mTHqUPU3uN05PyxiM7Fjc8JSR\n"
            + "tEDVAiA4CkiLOQfo5aVRx/qlLGFf0TpCr/eA8hTAq6rkyErV1w==\n-----END CERTIFICATE-----\n";
    private static final String SERVER_PK = "0472f40d206fd74abcf696bf3c88c1850533cd57239ee540d849c373ac06d90c"
            + "d2139141266f4a0db7a25ec92774d4e22d5590483ff789ffb84f5e09c77d419230";
    private static final String LOGIN = "bank.ip=http://127.0.0.1:{port}/\nbank.appID=APP1\nbank.canal=CH1\nbank.cert_cipher=pw\n";
    private static final String PAYMENT = LOGIN + "payment.1.bankDetailSeqID=OPS20261212101010KD\n"
            + "payment.1.batchSeqID=B202612120001XYZ\npayment.1.accNo=A1\npayment.1.accName=Payer\n"
            + "payment.1.incomeAccNo=R1\npayment.1.incomeAccName=Receiver\npayment.1.amount=12.349\npayment.1.explanation=rent\n";
    private static final String SECOND = "payment.2.bankDetailSeqID=OPS20261212101011KD\npayment.2.batchSeqID=B202612120001XYZ\n"
            + "payment.2.accNo=A1\npayment.2.incomeAccNo=R2\npayment.2.amount=5\npayment.2.explanation=fee\n";

    @BeforeAll
    static void uploadCertificates() {
        UserCertRepository certs = SpringContextUtil.getBean(UserCertRepository.class);
        String[][] files = {{"user_cert", USER_KEY}, {"cert_chain", CHAIN}, {"server_pk", SERVER_PK}};
        for (String[] file : files) {
            CertInfo cert = new CertInfo();
            cert.setFileContent("0:" + Base64.getEncoder().encodeToString(file[1].getBytes(StandardCharsets.UTF_8)));
            certs.save(file[0], null, null, null, cert);
        }
    }

    private static Result run(String service, Request request) throws Exception {
        return ServiceRunner.run("BXW_OPA", service, request);
    }

    private static Result run(String service, String request) throws Exception {
        return run(service, Request.parse(request));
    }

    private static String reply(String data) {
        return "--- reply\n{\"returnCode\":\"000000\",\"returnMsg\":\"ok\",\"data\":" + data + "}\n";
    }

    /** The entity the SDK signed and sent, as JSON. */
    private static JSONObject sent(Result r, int i) {
        JSONObject request = JSON.parseObject(r.sent.get(i));
        assertTrue(request.getString("sign").length() > 0);
        return JSON.parseObject(request.getString("data")).fluentPut("serviceName", request.getString("serviceName"));
    }

    private static String causeOf(Result r) {
        return r.error.getCause().getMessage();
    }

    @Test
    void balanceAsksEachDayAndTheCurrentBalanceForTheLast() throws Exception {
        LocalDate today = LocalDate.now();
        Result r = run("BalanceImpl", LOGIN + "account=A1 CNY\nstartDate=" + today.minusDays(1) + "\nendDate=" + today + "\n"
                + reply("{\"deal_result\":\"0\",\"his_avail_bal\":\"1400.00\"}")
                + reply("{\"deal_result\":\"0\",\"cur_avail_bal\":\"1520.35\"}"));
        assertNull(r.error);
        BalanceInfo first = (BalanceInfo) r.items.get(0);
        BalanceInfo last = (BalanceInfo) r.items.get(1);
        assertEquals(new BigDecimal("1400.00"), first.getCurrentBalance());
        assertEquals(today.minusDays(1).atStartOfDay(), first.getBalanceDateTime());
        assertEquals(new BigDecimal("1520.35"), last.getCurrentBalance());
        JSONObject day = sent(r, 0);
        assertEquals("queryBalance", day.getString("serviceName"));
        assertEquals(today.minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE), day.getString("bal_date"));
        assertEquals("CH1", day.getString("mcht_no"));
        assertEquals("A1", day.getString("acct_no"));
        assertFalse(sent(r, 1).containsKey("bal_date"));
    }

    @Test
    void balanceOfAPastRangeAsksEveryDayByDateAndTheHistoricalBalanceForTheLast() throws Exception {
        LocalDate end = LocalDate.now().minusDays(1);
        Result r = run("BalanceImpl", LOGIN + "account=A1 CNY\nstartDate=" + end.minusDays(1) + "\nendDate=" + end + "\n"
                + reply("{\"deal_result\":\"0\",\"his_avail_bal\":\"1400.00\"}")
                + reply("{\"deal_result\":\"0\",\"his_avail_bal\":\"1380.00\",\"cur_avail_bal\":\"1520.35\"}"));
        assertNull(r.error);
        assertEquals(new BigDecimal("1380.00"), ((BalanceInfo) r.items.get(1)).getCurrentBalance());
        assertEquals(end.minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE), sent(r, 0).getString("bal_date"));
        assertEquals(end.format(DateTimeFormatter.BASIC_ISO_DATE), sent(r, 1).getString("bal_date"));
    }

    @Test
    void balanceRaisesTheBanksErrorFromReplyOrResult() throws Exception {
        Result result = run("BalanceImpl", LOGIN + "account=A1 CNY\n" + reply("{\"deal_result\":\"1\",\"return_message\":\"frozen\"}"));
        assertTrue(causeOf(result).contains("frozen"));
        Result code = run("BalanceImpl", LOGIN + "account=A1 CNY\n--- reply\n{\"returnCode\":\"E0001\",\"returnMsg\":\"bad sign\"}\n");
        assertEquals("bad sign", causeOf(code));
    }

    @Test
    void detailReadsEveryPageOfCreditsAndDebitsWithTheirSerialNumber() throws Exception {
        String row = "{\"SEQ_NO\":\"%s\",\"TRAN_DATE\":\"20261203\",\"TRAN_TIME\":\"09:15:30\",\"TRAN_AMT\":\"%s\",\"CR_DR_MAINT_IND\":\"%s\","
                + "\"ACTUAL_BAL_AMT\":\"100\",\"TFR_ACCT_NO\":\"O1\",\"TFR_ACCT_NAME\":\"Other\",\"NARRATIVE\":\"n\"}";
        Result r = run("DetailImpl", LOGIN + "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-11\n"
                + reply("{\"TRAN_HIST_DETAIL\":[" + String.format(row, "7", "20.5", "C") + "," + String.format(row, "8", "3", "D") + "]}")
                + reply("{\"TRAN_HIST_DETAIL\":[" + String.format(row, "9", "4", "D") + "]}") + reply("{}"));
        assertNull(r.error);
        assertEquals(3, r.items.size());
        assertEquals("3", sent(r, 1).getString("START_SEQ_NO"));
        assertEquals("4", sent(r, 2).getString("START_SEQ_NO"));
        DetailInfo credit = (DetailInfo) r.items.get(0);
        DetailInfo debit = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("20.5"), credit.getCreditAmount());
        assertEquals(BigDecimal.ZERO, credit.getDebitAmount());
        assertEquals(new BigDecimal("3"), debit.getDebitAmount());
        assertEquals(LocalDateTime.of(2026, 12, 3, 9, 15, 30), credit.getTransTime());
        assertEquals("{\"seq_no\":\"7\"}", credit.getJsonMap());
        JSONObject sent = sent(r, 0);
        assertEquals("accTransHistoryQuery", sent.getString("serviceName"));
        assertEquals("20261201", sent.getString("START_DATE"));
        assertEquals("A1", sent.getString("BASE_ACCT_NO"));
    }

    @Test
    void detailWithoutRowsIsEmpty() throws Exception {
        Result r = run("DetailImpl", LOGIN + "account=A1 CNY\n" + reply("{}"));
        assertNull(r.error);
        assertTrue(r.items.isEmpty());
    }

    @Test
    void paymentSendsTheCutAmountAndKeepsTheBanksState() throws Exception {
        Result r = run("PaymentImpl", PAYMENT + "payment.1.individual=true\n" + SECOND
                + reply("{\"deal_result\":\"2\",\"return_code\":\"P1\",\"return_message\":\"processing\"}")
                + reply("{\"deal_result\":\"1\",\"return_message\":\"closed\"}"));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        assertEquals(PaymentState.SUBMITED, p.getState());
        assertEquals("processing", p.getBankMsg());
        assertEquals(PaymentState.FAIL, ((PaymentInfo) r.items.get(1)).getState());
        assertEquals("closed", ((PaymentInfo) r.items.get(1)).getBankMsg());
        assertEquals(2, r.sent.size());
        assertEquals("OPS20261212101011KDB202612120001", sent(r, 1).getString("tran_no"));
        JSONObject sent = sent(r, 0);
        assertEquals("singlePayment", sent.getString("serviceName"));
        assertEquals("OPS20261212101010KDB202612120001", sent.getString("tran_no"));
        assertEquals("12.34", sent.getString("amt"));
        assertEquals("DEBIT", sent.getString("payee_acct_type"));
    }

    @Test
    void paymentStatesAndPayeeKinds() throws Exception {
        Result done = run("PaymentImpl", PAYMENT + "payment.1.incomeCnaps=313100000013\n" + reply("{\"deal_result\":\"0\"}"));
        assertEquals(PaymentState.SUCCESS, ((PaymentInfo) done.items.get(0)).getState());
        assertEquals("PUBLIC", sent(done, 0).getString("payee_acct_type"));
        assertEquals("313100000013", sent(done, 0).getString("payee_op_bank_code"));
        Result card = run("PaymentImpl", PAYMENT.replace("=rent", "=信用卡还款") + "payment.1.individual=true\n" + reply("{\"deal_result\":\"1\"}"));
        assertEquals(PaymentState.FAIL, ((PaymentInfo) card.items.get(0)).getState());
        assertEquals("CREDIT", sent(card, 0).getString("payee_acct_type"));
        Request blank = Request.parse(PAYMENT + reply("{\"return_code\":\"E9\",\"return_message\":\"timeout\"}"));
        Result unknown = run("PaymentImpl", blank);
        assertEquals(PaymentState.UNKNOWN, blank.payments.get("1").getState());
        assertTrue(causeOf(unknown).contains("E9"));
    }

    private static PaymentState query(String state) throws Exception {
        Result r = run("QryPaymentImpl", PAYMENT + reply("{\"orig_deal_result\":\"" + state + "\",\"return_message\":\"m\"}"));
        return ((PaymentInfo) r.items.get(0)).getState();
    }

    @Test
    void queryPaymentAsksForTheSentTransaction() throws Exception {
        Result r = run("QryPaymentImpl", PAYMENT + SECOND + reply("{\"orig_deal_result\":\"0\",\"return_code\":\"000000\",\"return_message\":\"done\"}")
                + reply("{\"orig_deal_result\":\"1\",\"return_message\":\"closed\"}"));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        assertEquals(PaymentState.SUCCESS, p.getState());
        assertEquals("done", p.getBankMsg());
        assertEquals(PaymentState.FAIL, ((PaymentInfo) r.items.get(1)).getState());
        assertEquals("closed", ((PaymentInfo) r.items.get(1)).getBankMsg());
        assertEquals(2, r.sent.size());
        assertEquals("OPS20261212101011KDB202612120001", sent(r, 1).getString("orig_tran_no"));
        JSONObject sent = sent(r, 0);
        assertEquals("singleTransStatusQuery", sent.getString("serviceName"));
        assertEquals("OPS20261212101010KDB202612120001", sent.getString("orig_tran_no"));
        assertEquals("01", sent.getString("biz_type"));
    }

    @Test
    void queryPaymentMapsTheOriginalStates() throws Exception {
        assertEquals(PaymentState.FAIL, query("1"));
        assertEquals(PaymentState.UNKNOWN, query("4"));
        assertEquals(PaymentState.UNKNOWN, query("3"));
        assertEquals(PaymentState.SUBMITED, query("9"));
        Result code = run("QryPaymentImpl", PAYMENT + "--- reply\n{\"returnCode\":\"E0002\",\"returnMsg\":\"busy\"}\n");
        assertTrue(causeOf(code).contains("busy"));
    }
}
