/*
 * Exercises each ZSB_OPA service, which trades JSON with the bank under a token fetched once per
 * appid and then reused across runs. Setup writes the merchant certificate to a temporary folder
 * and builds the shared login settings. Each run adds its own appid, so every test controls
 * whether a token is already cached. Tests check the request paths in order, the JSON each request
 * carries and the parsed balances, statement lines and payment states.
 */
package kd.ebg.aqap.banks.zsb.opa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/**
 * Each registered service of ZSB_OPA, run the platform's way: the bank SDK stand-in signs each call with the
 * merchant's SM2 key and posts it to the address the connector builds from the login settings.
 */
class ZsbOpaServicesTest {
    /**
     * Private key text passed inline as cert.cfcafile.
     */
    private static final String KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqBHM9VAYItBG0wawIBAQQgpNRvWlYIvKtBrMloEaDHbrPkYX25gt4euxJg3K1HxKKh"
            + "RANCAARTB62nCbV5Yc+Yd0P9+72rqXrfBnXdRuEchByNk/Q8umQ2z5y5MtMj9zSdx/0sXdB+KxaC5n7k+oNI8NcvIXLJ";
    /**
     * Certificate body, wrapped in PEM lines and written to merchant.cer, which cert.cerfile names
     * with a leading @.
     */
    private static final String CERT = "MIIBfDCCASGgAwIBAgIULuBg6rt9vB0DfxO3W8gRUH9agxkwCgYIKoEcz1UBg3UwEzERMA8GA1UEAwwIbWVyY2hhbnQw"
            + "HhcNMjYxMjEyMTQ1MjM0WhcNMzYxMjA5MTQ1MjM0WjATMREwDwYDVQQDDAhtZXJjaGFudDBZMBMGByqGSM49AgEGCCqBHM9VAYItA0IABFMHracJtXlh"
            + "z5h3Q/37vaupet8Gdd1G4RyEHI2T9Dy6ZDbPnLky0yP3NJ3H/Sxd0H4rFoLmfuT6g0jw1y8hcsmjUzBRMB0GA1UdDgQWBBRPsOOwhFYd5eQJtUfnaW1t"
            + "y8bU6TAfBgNVHSMEGDAWgBRPsOOwhFYd5eQJtUfnaW1ty8bU6TAPBgNVHRMBAf8EBTADAQH/MAoGCCqBHM9VAYN1A0kAMEYCIQCfAzKDC0bS0MExscA9"
            + "f4X22SpZWrA9LlW4xmS6tXdqWwIhAMz1SWkvrrXFZRRHxmEtNm278LirPXQq/6LO/Es+JI4p";
    /**
     * A token reply, needed only by the first call of an appid.
     */
    private static final String TOKEN = "--- reply\n{\"resultcode\":\"000000\",\"token\":\"TK1\"}\n";
    /**
     * bankDetailSeqID HD1 is expected to become the traceno and the query serial. explanation rent
     * feeds the postscript.
     */
    private static final String PAYMENT = "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=HD1\npayment.1.subBizType=pay\n"
            + "payment.1.accNo=A1\npayment.1.accName=Payer\npayment.1.incomeAccNo=R1\npayment.1.incomeAccName=Payee\n"
            + "payment.1.incomeCnaps=313100000013\npayment.1.amount=200.00\npayment.1.explanation=rent\n";

    @TempDir
    static Path dir;
    /**
     * Built once in setUp and prefixed to every request.
     */
    private static String login;

    @BeforeAll
    static void setUp() throws Exception {
        // statement files are kept under the working folder
        System.setProperty("user.dir", dir.toString());
        // The certificate file must exist before the login text names it.
        Path cert = Files.writeString(dir.resolve("merchant.cer"), "-----BEGIN CERTIFICATE-----\n" + CERT + "\n-----END CERTIFICATE-----\n");
        // waiting4Data=0 and account A1 CNY apply to all runs.
        login = "bank.exchangeProtocol=HTTP\nbank.fileurl=127.0.0.1\nbank.filePort={port}\nbank.openid=O1\nbank.appkey=K1\n"
                + "bank.waiting4Data=0\ncert.cfcafile=" + KEY + "\ncert.cerfile=@" + cert + "\naccount=A1 CNY\n";
    }

    /** Each test its own app, so that the token one caches is not another's. */
    private static Result run(String app, String service, String request) throws Exception {
        // The appid goes last, after the shared login, and precedes each test's own lines.
        return ServiceRunner.run("ZSB_OPA", service, Request.parse(login + "bank.appid=" + app + "\n" + request));
    }

    /**
     * A bank reply with resultcode, resultdesc and a JSON body.
     */
    private static String reply(String code, String desc, String body) {
        return "--- reply\n{\"resultcode\":\"" + code + "\",\"resultdesc\":\"" + desc + "\",\"body\":" + body + "}\n";
    }

    @Test
    void balanceAsksForATokenOnceAndSendsItWithTheQuery() throws Exception {
        // The first run for app BAL needs both the token reply and the balance reply.
        Result r = run("BAL", "TodayBalanceImpl", TOKEN + reply("000000", "ok", "{\"bal\":\"8888.88\",\"availableBal\":\"8000\",\"yestodayBal\":\"7000\"}"));
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("8888.88"), b.getCurrentBalance());
        assertEquals(new BigDecimal("8000"), b.getAvailableBalance());
        assertEquals(new BigDecimal("7000"), b.getLastDayAvlBalance());
        // Two calls, token first, then the balance query.
        assertEquals(List.of("/api/getToken", "/api/yqwfw_qryAccBalance"), r.paths);
        // The inner payload is JSON carried as an escaped string, hence the backslash-quoted keys.
        assertTrue(r.sent.get(0).contains("\\\"appid\\\":\\\"BAL\\\"") && r.sent.get(0).contains("\\\"appkey\\\":\\\"K1\\\""));
        assertTrue(r.sent.get(1).contains("\\\"token\\\":\\\"TK1\\\"") && r.sent.get(1).contains("\\\"accNo\\\":\\\"A1\\\""));
        // The same appid again, and only one reply is supplied: the cached token is reused.
        Result again = run("BAL", "TodayBalanceImpl", reply("000000", "ok", "{\"bal\":\"1\"}"));
        assertEquals(List.of("/api/yqwfw_qryAccBalance"), again.paths);
    }

    @Test
    void anErrorNamingTheTokenDropsItSoTheNextCallAsksAgain() throws Exception {
        // The call fails with the bank's code in the message.
        Result expired = run("EXP", "TodayBalanceImpl", TOKEN + reply("E0401", "token expired", "{}"));
        assertTrue(expired.error.getMessage().contains("E0401"));
        // The next run of the same app starts with /api/getToken again, so the failed call
        // discarded the cached token.
        Result next = run("EXP", "TodayBalanceImpl", TOKEN + reply("000000", "ok", "{\"bal\":\"1\"}"));
        assertEquals("/api/getToken", next.paths.get(0));
        // A token reply with no token field fails the run.
        Result noToken = run("NOT", "TodayBalanceImpl", "--- reply\n{\"resultcode\":\"E1\",\"resultdesc\":\"bad appkey\"}\n");
        assertTrue(noToken.error.getMessage().contains("token"));
        // Only the token request went out; the balance query never did.
        assertEquals(1, noToken.sent.size());
    }

    @Test
    void detailDownloadsTheFileTheBankNamesAndReadsItsLines() throws Exception {
        // Three replies follow the token: the query naming file F1 with two records, then the
        // downloaded text. That text opens with a "Result" line and holds one quoted
        // comma-separated line per record.
        Result r = run("DET", "DetailImpl", "startDate=2026-12-01\nendDate=2026-12-02\n" + TOKEN
                + reply("000000", "ok", "{\"detailFileName\":\"F1\",\"totalNum\":2}") + "--- reply\n\"Result\",\"000000\"\n"
                + "\"A1\",\"x\",\"1000.00\",\"O1\",\"Opp\",\"\",\"OppBank\",\"1\",\"CNY\",\"200.00\",\"SN1\",\"20261201\",\"101112\",\"p\",\"HD1_KD_rent\",\"m\",\"\",\"\",\"a\"\n"
                + "\"A1\",\"x\",\"1100.00\",\"O2\",\"Opp2\",\"\",\"OppBank\",\"2\",\"CNY\",\"100.00\",\"SN2\",\"20261201\",\"111213\",\"\",\"note\",\"\",\"\",\"\",\"b\"\n");
        assertEquals(2, r.items.size());
        DetailInfo paid = (DetailInfo) r.items.get(0);
        DetailInfo received = (DetailInfo) r.items.get(1);
        // In the eighth column, 1 marks a debit and 2 a credit.
        assertEquals(new BigDecimal("200.00"), paid.getDebitAmount());
        // The postscript HD1_KD_rent splits at _KD_ into the payment's serial HD1 and the
        // explanation rent.
        assertEquals("HD1", paid.getPayBankDetailSeqID());
        assertEquals("rent", paid.getExplanation());
        assertEquals("SN1", paid.getBankDetailNo());
        assertEquals(new BigDecimal("100.00"), received.getCreditAmount());
        // The time 111213 gives hour 11.
        assertEquals(11, received.getTransTime().getHour());
        // The download is the third call, after the token and the query.
        assertEquals("/fgtw/downloadFile", r.paths.get(2));
        // The query sends the start date as yyyyMMdd, and the download asks by the fileid the bank
        // named.
        assertTrue(r.sent.get(1).contains("\\\"startDate\\\":\\\"20261201\\\"") && r.sent.get(2).contains("\\\"fileid\\\":\\\"F1\\\""));
    }

    @Test
    void detailWithoutRecordsDownloadsNothing() throws Exception {
        // Result code 10011 gives an empty list rather than an error.
        assertTrue(run("NIL", "DetailImpl", TOKEN + reply("10011", "no data", "{}")).items.isEmpty());
        // The token cached by the previous run is reused here.
        Result none = run("NIL", "DetailImpl", reply("000000", "ok", "{\"totalNum\":0}"));
        assertTrue(none.items.isEmpty());
        // totalNum 0 means no download call.
        assertEquals(1, none.sent.size());
    }

    @Test
    void payCarriesTheKdMarkAndReadsTheBanksStatus() throws Exception {
        // The property turns on the _KD_ postscript. Status 2 maps to SUBMITED.
        Result r = run("PAY", "PayImpl", "property.ZSB_OPA_isAddKDFlagToPay=true\n" + PAYMENT + TOKEN + reply("000000", "ok", "{\"status\":\"2\"}"));
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(0)).getState());
        String sent = r.sent.get(1);
        // traceno is the detail serial, and the postscript joins serial, _KD_ and explanation.
        assertTrue(sent.contains("\\\"traceno\\\":\\\"HD1\\\"") && sent.contains("\\\"postscript\\\":\\\"HD1_KD_rent\\\""));
        // Without sameBank, bankFlag is 1 and the payee bank number is the CNAPS code.
        assertTrue(sent.contains("\\\"bankFlag\\\":\\\"1\\\"") && sent.contains("\\\"payeeBankNo\\\":\\\"313100000013\\\""));
        // Without the property the postscript is the bare explanation. With sameBank the payee
        // bank number is empty. Status 3 maps to FAIL.
        Result failed = run("PAY", "PayImpl", PAYMENT + "payment.1.sameBank=true\n" + reply("000000", "ok", "{\"status\":\"3\"}"));
        assertEquals(PaymentState.FAIL, ((PaymentInfo) failed.items.get(0)).getState());
        // Index 0, because the PAY token is already cached.
        assertTrue(failed.sent.get(0).contains("\\\"postscript\\\":\\\"rent\\\"") && failed.sent.get(0).contains("\\\"payeeBankNo\\\":\\\"\\\""));
        // A non-success result code leaves the state UNKNOWN rather than FAIL.
        Result refused = run("PAY", "PayImpl", PAYMENT + reply("E9", "busy", "{}"));
        assertEquals(PaymentState.UNKNOWN, ((PaymentInfo) refused.items.get(0)).getState());
    }

    @Test
    void queryFindsThePaymentByItsSerialAndMapsTheStates() throws Exception {
        // tradeStatus 1 maps to SUCCESS, 2 to SUBMITED and 3 to FAIL.
        Result r = run("QRY", "QueryPayImpl", PAYMENT + TOKEN + reply("000000", "ok", "{\"tradeStatus\":\"1\"}"));
        assertEquals(PaymentState.SUCCESS, ((PaymentInfo) r.items.get(0)).getState());
        // The query finds the payment by its detail serial, HD1.
        assertTrue(r.sent.get(1).contains("\\\"tradeExSerial\\\":\\\"HD1\\\""));
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) run("QRY", "QueryPayImpl", PAYMENT
                + reply("000000", "ok", "{\"tradeStatus\":\"2\"}")).items.get(0)).getState());
        assertEquals(PaymentState.FAIL, ((PaymentInfo) run("QRY", "QueryPayImpl", PAYMENT
                + reply("000000", "ok", "{\"tradeStatus\":\"3\"}")).items.get(0)).getState());
    }

    @Test
    void pretreatmentSendsEveryAllowedKindToTheSinglePayment() throws Exception {
        // Payments 2 and 3 carry only a subBizType, which is all pretreatment reads.
        Result r = run("PRE", "PretreatmentImpl", PAYMENT + "payment.2.subBizType=pay_for_salary\n"
                + "payment.3.subBizType=pay_for_capital_allocation\n");
        assertEquals(Collections.nCopies(3, "kd.ebg.aqap.banks.zsb.opa.services.payment.PayImpl"),
                r.items.stream().map(p -> ((PaymentInfo) p).getImplClassName()).collect(Collectors.toList()));
        // Any other subBizType fails with its name in the message.
        assertTrue(run("PRE", "PretreatmentImpl", "payment.1.subBizType=pay_for_other\n").error.getMessage().contains("pay_for_other"));
    }
}
