package kd.ebg.aqap.banks.uob.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Signature;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/**
 * Each registered service of UOBCN_DC run the platform's way. The connector opens its own mutual-TLS
 * connection to the bank's API gateway, so the gateway here is a loopback HTTPS server (certificate
 * for 127.0.0.1 in uob-test.p12, trusted through trust.p12) that answers in order and keeps each
 * request as "METHOD path" and the JWT's payload.
 */
class UOBCNDCServicesTest {
    private static final Queue<String> REPLIES = new ConcurrentLinkedQueue<>();
    private static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> TOKENS = Collections.synchronizedList(new ArrayList<>());
    private static HttpsServer gateway;
    private static KeyStore keys;
    private static String settings;

    @BeforeAll
    static void startGateway() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", resource("trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = UOBCNDCServicesTest.class.getResourceAsStream("/uob-test.p12")) {
            keys.load(in, new char[0]);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        gateway = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.setHttpsConfigurator(new HttpsConfigurator(tls));
        gateway.createContext("/", exchange -> {
            String jwt = exchange.getRequestHeaders().getFirst("Authorization");
            TOKENS.add(jwt);
            RECEIVED.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
                    + new String(Base64.getDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8)
                    + "\n" + exchange.getRequestHeaders().getFirst("Application-ID") + "," + exchange.getRequestHeaders().getFirst("Client-ID"));
            byte[] reply = REPLIES.remove().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        gateway.start();
        String p12 = resource("uob-test.p12").toString();
        settings = "bank.ip=127.0.0.1:" + gateway.getAddress().getPort() + "\nbank.appid=APP1\nbank.apikey=KEY1\nbank.clientid=CLI1\n"
                + "cert.sslkey=@" + p12 + "\ncert.signkey=@" + p12 + "\nproperty.acc_no_type@A1=D\n";
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop(0);
    }

    private static Path resource(String name) throws Exception {
        return Path.of(UOBCNDCServicesTest.class.getResource("/" + name).toURI());
    }

    /** Runs the service with the login settings and the bank's replies in order; what it sent is in RECEIVED. */
    private static Result run(String service, String request, String... replies) throws Exception {
        REPLIES.clear();
        RECEIVED.clear();
        TOKENS.clear();
        Collections.addAll(REPLIES, replies);
        return ServiceRunner.run("UOBCN_DC", service, Request.parse(settings + request));
    }

    @Test
    void balanceReadsTheAccountsBalancesWithASignedRequest() throws Exception {
        Result r = run("BalanceImpl", "account=A1 CNY\n", "{\"accounts\":[{\"accountNumber\":\"A1\","
                + "\"availableBalance\":{\"amount\":900.50},\"accountBalance\":{\"amount\":1000.75}}]}");
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(List.of(new BigDecimal("1000.75"), new BigDecimal("900.50")), List.of(b.getCurrentBalance(), b.getAvailableBalance()));
        String sent = RECEIVED.get(0);
        assertTrue(sent.startsWith("GET /accounts/balance\n") && sent.endsWith("\nAPP1,CLI1"));
        assertTrue(sent.contains("\"accounts\":[{\"accountType\":\"D\",\"accountCurrency\":\"CNY\",\"accountNumber\":\"A1\"}]"));
        String[] jwt = TOKENS.get(0).split("\\.");
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initVerify(keys.getCertificate("uob"));
        rsa.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.UTF_8));
        assertTrue(rsa.verify(Base64.getDecoder().decode(jwt[2])));
    }

    @Test
    void balanceRaisesTheBanksErrorOrNoAccount() throws Exception {
        Result error = run("BalanceImpl", "account=A1 CNY\n", "{\"code\":\"E401\",\"description\":\"JWT signature invalid\"}");
        assertTrue(error.error.getCause().getMessage().contains("JWT signature invalid"));
        Result none = run("BalanceImpl", "account=A1 CNY\n", "{\"accounts\":[]}");
        assertTrue(none.error.getCause().getMessage().contains("未查询到当前账户余额信息"));
    }

    @Test
    void detailFollowsTheBanksCursorOverTheWholeEndDate() throws Exception {
        String page1 = "{\"account\":{\"nextRecords\":\"CUR-2\",\"transactions\":[{\"creditDebitCode\":\"C\",\"creditAmount\":{\"amount\":300.00},"
                + "\"ledgerBalance\":{\"amount\":1300.00},\"transactionDateTime\":\"02-12-2026T09:15:00\",\"remarks\":\"INV 42\"}]}}";
        String page2 = "{\"account\":{\"transactions\":[{\"creditDebitCode\":\"D\",\"debitAmount\":{\"amount\":120.25},"
                + "\"ledgerBalance\":{\"amount\":1179.75},\"transactionDateTime\":\"05-12-2026T16:40:05\",\"remarks\":\"RENT\"}]}}";
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-05\n", page1, page2);
        assertNull(r.error);
        DetailInfo credit = (DetailInfo) r.items.get(0);
        DetailInfo debit = (DetailInfo) r.items.get(1);
        assertEquals(List.of(new BigDecimal("300.00"), BigDecimal.ZERO, "INV 42"), List.of(credit.getCreditAmount(), credit.getDebitAmount(), credit.getExplanation()));
        assertEquals(List.of(new BigDecimal("120.25"), new BigDecimal("1179.75"), LocalDateTime.of(2026, 12, 5, 16, 40, 5)),
                List.of(debit.getDebitAmount(), debit.getBalance(), debit.getTransTime()));
        String query = "GET /accounts/transactions?fromDate=01122026&toDate=06122026&fromTime=00:00&toTime=00:00";
        assertTrue(RECEIVED.get(0).startsWith(query + "\n"));
        assertTrue(RECEIVED.get(1).startsWith(query + "&nextRecords=CUR-2\n"));
    }

    private static final String PAYMENT = "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\npayment.1.subBizType=pay\n"
            + "payment.1.accNo=A1\npayment.1.currency=CNY\npayment.1.amount=250.00\npayment.1.incomeAccNo=R1\n"
            + "payment.1.incomeAccName=Receiver\npayment.1.incomeCnaps=102290000011\npayment.1.explanation=INV 88\n";

    private static String status(String code) {
        return "{\"transactionStatus\":{\"code\":\"" + code + "\",\"description\":\"d" + code + "\"}}";
    }

    @Test
    void paymentIsSubmittedOnlyOnTheBanksAcceptance() throws Exception {
        Result r = run("PaymentImpl", PAYMENT, status("000000"));
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(0)).getState());
        String sent = RECEIVED.get(0);
        assertTrue(sent.startsWith("POST /payments\n") && sent.contains("\"transactionReference\":\"D1\"") && sent.contains("\"endToEndId\":\"D1\""));
        assertTrue(sent.contains("\"receiverDetails\":{\"bankCode\":\"102290000011\",\"accountName\":\"Receiver\",\"account\":{\"accountType\":\"D\""));
        assertTrue(sent.contains("\"paymentAmount\":{\"amount\":250.00,\"currency\":\"CNY\"}"));
        PaymentInfo other = (PaymentInfo) run("PaymentImpl", PAYMENT, status("E100")).items.get(0);
        assertEquals(List.of(PaymentState.UNKNOWN, "dE100"), List.of(other.getState(), other.getBankMsg()));
        assertEquals(PaymentState.UNKNOWN, ((PaymentInfo) run("PaymentImpl", PAYMENT, "{}").items.get(0)).getState());
    }

    @Test
    void queryPaymentAsksForEachPaymentByItsReferenceAndSubmissionDate() throws Exception {
        String query = PAYMENT + "payment.1.insertTime=2026-12-11 18:30:00\n" + PAYMENT.replace("payment.1", "payment.2").replace("D1", "D2")
                + "payment.2.insertTime=2026-12-12 09:00:00\n";
        Result r = run("QueryPayImpl", query, status("000000"), status("RJ01"));
        assertNull(r.error);
        assertEquals(List.of(PaymentState.SUCCESS, PaymentState.UNKNOWN),
                List.of(((PaymentInfo) r.items.get(0)).getState(), ((PaymentInfo) r.items.get(1)).getState()));
        assertTrue(RECEIVED.get(0).startsWith("GET /payments/status\n{\"transaction\":{\"transactionReference\":\"D1\",\"transactionDate\":\"11122026\""));
        assertTrue(RECEIVED.get(1).contains("\"transactionReference\":\"D2\",\"transactionDate\":\"12122026\""));
    }
}
