/*
 * Runs each UOBCN_DC service through ServiceRunner against an HTTPS front-end and checks the
 * parsed items, the errors and what each request carried. The connector signs a JWT with the key
 * store's key, sends the request as its payload and adds the Application-ID and Client-ID headers;
 * sent() turns a captured request back into path, payload and headers. run() appends the replies
 * in order, so a service that makes several calls, such as detail paging or the per-payment query,
 * gets one reply for each call.
 */
package kd.ebg.aqap.banks.uob.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.Headers;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/**
 * Each registered service of UOBCN_DC run the platform's way. The connector opens its own mutual-TLS
 * connection to the bank's API gateway, so the front-end serves HTTPS with the certificate for 127.0.0.1
 * in the start's example key store, which the run trusts; the request is the JWT's payload.
 */
class UOBCNDCServicesTest {
    /**
     * One PKCS#12 file serves as the TLS key store, the SSL key and the signing key; the balance
     * test also reads its certificate to check the signature.
     */
    private static final String KEYS = "../gateway/example/loopback.p12";
    /**
     * bank.appid and bank.clientid come back as the Application-ID and Client-ID headers.
     * property.acc_no_type@A1 sets account A1's type, which the balance and payment bodies carry
     * as accountType D.
     */
    private static final String SETTINGS = "frontEnd.keyStore=@" + KEYS + "\nfrontEnd.trustStore=@../gateway/example/loopback-trust.p12\n"
            + "bank.ip=127.0.0.1:{port}\nbank.appid=APP1\nbank.apikey=KEY1\nbank.clientid=CLI1\n"
            + "cert.sslkey=@" + KEYS + "\ncert.signkey=@" + KEYS + "\nproperty.acc_no_type@A1=D\n";

    /** Runs the service with the login settings and the bank's replies in order. */
    private static Result run(String service, String request, String... replies) throws Exception {
        StringBuilder text = new StringBuilder(SETTINGS + request);
        for (String reply : replies) {
            text.append("--- reply\n").append(reply).append('\n');
        }
        return ServiceRunner.run("UOBCN_DC", service, Request.parse(text.toString()));
    }

    /** The request as "path", the JWT's payload and "Application-ID,Client-ID", one a line. */
    private static String sent(Result r, int i) {
        Headers headers = r.headers.get(i);
        // The payload is the second dot-separated segment of the Authorization value,
        // Base64-decoded as UTF-8.
        return r.paths.get(i) + "\n" + new String(Base64.getDecoder().decode(headers.getFirst("Authorization").split("\\.")[1]),
                StandardCharsets.UTF_8) + "\n" + headers.getFirst("Application-ID") + "," + headers.getFirst("Client-ID");
    }

    @Test
    void balanceReadsTheAccountsBalancesWithASignedRequest() throws Exception {
        // accountBalance becomes the current balance and availableBalance the available one, so
        // 1000.75 and 900.50 come back in that order.
        Result r = run("BalanceImpl", "account=A1 CNY\n", "{\"accounts\":[{\"accountNumber\":\"A1\","
                + "\"availableBalance\":{\"amount\":900.50},\"accountBalance\":{\"amount\":1000.75}}]}");
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(List.of(new BigDecimal("1000.75"), new BigDecimal("900.50")), List.of(b.getCurrentBalance(), b.getAvailableBalance()));
        String sent = sent(r, 0);
        assertTrue(sent.startsWith("/accounts/balance\n") && sent.endsWith("\nAPP1,CLI1"));
        assertTrue(sent.contains("\"accounts\":[{\"accountType\":\"D\",\"accountCurrency\":\"CNY\",\"accountNumber\":\"A1\"}]"));
        // The third JWT segment must verify with SHA256withRSA over header.payload against the
        // certificate in KEYS, which is loaded with an empty password.
        String[] jwt = r.headers.get(0).getFirst("Authorization").split("\\.");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYS)) {
            keys.load(in, new char[0]);
        }
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initVerify(keys.getCertificate("uob"));
        rsa.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.UTF_8));
        assertTrue(rsa.verify(Base64.getDecoder().decode(jwt[2])));
    }

    @Test
    void balanceRaisesTheBanksErrorOrNoAccount() throws Exception {
        // A code/description body is an error, and the description appears in the cause's message,
        // one level below the raised error.
        Result error = run("BalanceImpl", "account=A1 CNY\n", "{\"code\":\"E401\",\"description\":\"JWT signature invalid\"}");
        assertTrue(error.error.getCause().getMessage().contains("JWT signature invalid"));
        // An empty accounts array is also an error, carrying the message that no balance was
        // found.
        Result none = run("BalanceImpl", "account=A1 CNY\n", "{\"accounts\":[]}");
        assertTrue(none.error.getCause().getMessage().contains("未查询到当前账户余额信息"));
    }

    @Test
    void detailFollowsTheBanksCursorOverTheWholeEndDate() throws Exception {
        // The first page carries nextRecords CUR-2, which the service must send back as a query
        // parameter; the second page has none, and that ends the paging.
        String page1 = "{\"account\":{\"nextRecords\":\"CUR-2\",\"transactions\":[{\"creditDebitCode\":\"C\",\"creditAmount\":{\"amount\":300.00},"
                + "\"ledgerBalance\":{\"amount\":1300.00},\"transactionDateTime\":\"02-12-2026T09:15:00\",\"remarks\":\"INV 42\"}]}}";
        String page2 = "{\"account\":{\"transactions\":[{\"creditDebitCode\":\"D\",\"debitAmount\":{\"amount\":120.25},"
                + "\"ledgerBalance\":{\"amount\":1179.75},\"transactionDateTime\":\"05-12-2026T16:40:05\",\"remarks\":\"RENT\"}]}}";
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-05\n", page1, page2);
        assertNull(r.error);
        DetailInfo credit = (DetailInfo) r.items.get(0);
        DetailInfo debit = (DetailInfo) r.items.get(1);
        // A credit line's debit amount is zero, not null, and remarks becomes the explanation.
        assertEquals(List.of(new BigDecimal("300.00"), BigDecimal.ZERO, "INV 42"), List.of(credit.getCreditAmount(), credit.getDebitAmount(), credit.getExplanation()));
        // transactionDateTime is read day-first as dd-MM-yyyy'T'HH:mm:ss, and ledgerBalance
        // becomes the balance.
        assertEquals(List.of(new BigDecimal("120.25"), new BigDecimal("1179.75"), LocalDateTime.of(2026, 12, 5, 16, 40, 5)),
                List.of(debit.getDebitAmount(), debit.getBalance(), debit.getTransTime()));
        // Dates go out as ddMMyyyy, and toDate is the day after endDate, so an end on the 5th is
        // sent as the 6th; with both times at 00:00 the whole end date is covered.
        String query = "/accounts/transactions?fromDate=01122026&toDate=06122026&fromTime=00:00&toTime=00:00";
        assertTrue(sent(r, 0).startsWith(query + "\n"));
        // The second call repeats the same query with the cursor appended.
        assertTrue(sent(r, 1).startsWith(query + "&nextRecords=CUR-2\n"));
    }

    /**
     * bankDetailSeqID D1 is sent as both transactionReference and endToEndId, and incomeCnaps
     * becomes the receiver's bankCode.
     */
    private static final String PAYMENT = "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\npayment.1.subBizType=pay\n"
            + "payment.1.accNo=A1\npayment.1.currency=CNY\npayment.1.amount=250.00\npayment.1.incomeAccNo=R1\n"
            + "payment.1.incomeAccName=Receiver\npayment.1.incomeCnaps=102290000011\npayment.1.explanation=INV 88\n";

    private static String status(String code) {
        // The description is "d" plus the code, so a bankMsg can be traced back to the reply it
        // came from.
        return "{\"transactionStatus\":{\"code\":\"" + code + "\",\"description\":\"d" + code + "\"}}";
    }

    @Test
    void paymentIsSubmittedOnlyOnTheBanksAcceptance() throws Exception {
        // Only status 000000 means submitted. E100 or an empty object leaves the payment unknown,
        // with the description as bankMsg when the reply has one.
        Result r = run("PaymentImpl", PAYMENT, status("000000"));
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(0)).getState());
        String sent = sent(r, 0);
        assertTrue(sent.startsWith("/payments\n") && sent.contains("\"transactionReference\":\"D1\"") && sent.contains("\"endToEndId\":\"D1\""));
        assertTrue(sent.contains("\"receiverDetails\":{\"bankCode\":\"102290000011\",\"accountName\":\"Receiver\",\"account\":{\"accountType\":\"D\""));
        assertTrue(sent.contains("\"paymentAmount\":{\"amount\":250.00,\"currency\":\"CNY\"}"));
        PaymentInfo other = (PaymentInfo) run("PaymentImpl", PAYMENT, status("E100")).items.get(0);
        assertEquals(List.of(PaymentState.UNKNOWN, "dE100"), List.of(other.getState(), other.getBankMsg()));
        assertEquals(PaymentState.UNKNOWN, ((PaymentInfo) run("PaymentImpl", PAYMENT, "{}").items.get(0)).getState());
    }

    @Test
    void queryPaymentAsksForEachPaymentByItsReferenceAndSubmissionDate() throws Exception {
        // Two payments, the second copied from the first with D2 and a later insertTime; each one
        // is queried in its own call.
        String query = PAYMENT + "payment.1.insertTime=2026-12-11 18:30:00\n" + PAYMENT.replace("payment.1", "payment.2").replace("D1", "D2")
                + "payment.2.insertTime=2026-12-12 09:00:00\n";
        // In a query, 000000 means success, while RJ01 gives unknown rather than failure.
        Result r = run("QueryPayImpl", query, status("000000"), status("RJ01"));
        assertNull(r.error);
        assertEquals(List.of(PaymentState.SUCCESS, PaymentState.UNKNOWN),
                List.of(((PaymentInfo) r.items.get(0)).getState(), ((PaymentInfo) r.items.get(1)).getState()));
        // transactionDate is the date of insertTime, written as ddMMyyyy.
        assertTrue(sent(r, 0).startsWith("/payments/status\n{\"transaction\":{\"transactionReference\":\"D1\",\"transactionDate\":\"11122026\""));
        assertTrue(sent(r, 1).contains("\"transactionReference\":\"D2\",\"transactionDate\":\"12122026\""));
    }
}
