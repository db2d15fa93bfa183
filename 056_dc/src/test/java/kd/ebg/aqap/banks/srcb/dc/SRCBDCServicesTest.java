/*
 * Runs SRCB_DC's balance and detail services end to end through ServiceRunner. Each reply is built
 * as the bank would: the XML is signed with the bank's SM2 key, prefixed by the signature's
 * length, encrypted to the customer's encryption key and hex-encoded. opened reverses the
 * customer's side of a sent request, so tests can assert on plain XML. Four key pairs are
 * generated per run. The tests cover the single login and token reuse, amounts in cents, the
 * bank's error codes, a reply signed with the wrong key, and an empty token.
 */
package kd.ebg.aqap.banks.srcb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.model.DetailInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/**
 * Each registered service of SRCB_DC, run the platform's way against the front-end stand-in, which
 * plays the bank: its replies are signed with the bank's key and encrypted to the customer's.
 */
class SRCBDCServicesTest {
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final ECNamedCurveParameterSpec SPEC = ECNamedCurveTable.getParameterSpec("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SPEC.getCurve(), SPEC.getG(), SPEC.getN(), SPEC.getH());
    // key pairs as {private hex, public hex}: the customer's signing and decryption keys, the bank's
    private static final String[] CUST_SIGN = keyPair(), BANK_SIGN = keyPair(), CUST_ENC = keyPair(), BANK_ENC = keyPair();
    private static final String ACC = "6222000011112222";

    private static String[] keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
            generator.initialize(SPEC);
            KeyPair pair = generator.generateKeyPair();
            // The private value is 64 zero-padded hex digits (32 bytes), so KeyUtil reads it as
            // the raw scalar. The public key is the 65-byte uncompressed point (130 hex digits),
            // which KeyUtil decodes as a point.
            return new String[] {String.format("%064x", ((ECPrivateKey) pair.getPrivate()).getD()),
                    Hex.toHexString(((ECPublicKey) pair.getPublic()).getQ().getEncoded(false))};
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Result run(String service, String customer, String request) throws Exception {
        // Each test uses its own customID. The tests expect a new customer to log in first, while
        // a second run for the same customer reuses the token. The four cert entries give the
        // customer's private keys and the bank's public keys in hex.
        return ServiceRunner.run("SRCB_DC", service, Request.parse("customID=" + customer + "\nbankLoginID=L01\nbank.InstId=I01\nbank.CertId=C01\n"
                + "bank.BankCertId=BK000001\nbank.AppId=APP\nbank.AppSecret=SECRET\nbank.exchangeUri=/login\n"
                + "cert.sm2_private_key=" + CUST_SIGN[0] + "\ncert.sm2_bank_public_key=" + BANK_SIGN[1] + "\n"
                + "cert.sm2_custom_key=" + CUST_ENC[0] + "\ncert.sm2_bank_key=" + BANK_ENC[1] + "\naccount=" + ACC + " CNY\n" + request));
    }

    /** The bank's reply: 8 characters, then the hex SM2 cipher text of (signature length, signature, XML). */
    private static String reply(String code, String body, String signingKey) throws Exception {
        String xml = "<BHpay><Envelope id=\"Envelope\"><Header><ResultCode>" + code + "</ResultCode><ResultMessage>msg " + code
                + "</ResultMessage></Header><Body>" + body + "</Body></Envelope></BHpay>";
        SM2Signer signer = new SM2Signer();
        // Signs with the bank's key by default; passing the customer's key makes a reply that must
        // fail verification.
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(new BigInteger(signingKey, 16), DOMAIN), new SecureRandom()));
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        signer.update(bytes, 0, bytes.length);
        String sign = Hex.toHexString(signer.generateSignature());
        Cipher cipher = Cipher.getInstance("SM2", BC);
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("EC", BC)
                .generatePublic(new ECPublicKeySpec(SPEC.getCurve().decodePoint(Hex.decode(CUST_ENC[1])), SPEC)));
        // An eight-digit count of the signature's hex characters comes first, then the signature
        // and the XML. This is the layout Parser.getRealResponseMsg strips: a DER signature of 72
        // bytes gives "00000144".
        String signed = String.format("%08d", sign.length()) + sign + xml;
        // Replies begin with an eight-character prefix before the hex cipher text. Requests begin
        // with the bank.BankCertId instead, as opened checks.
        return "--- reply\nBC000001" + Hex.toHexString(cipher.doFinal(signed.getBytes(StandardCharsets.UTF_8))) + "\n";
    }

    private static String reply(String code, String body) throws Exception {
        return reply(code, body, BANK_SIGN[0]);
    }

    /**
     * The login reply gives token TK1, which later requests must carry.
     */
    private static final String LOGIN = "<Token>TK1</Token><ExpiredIn>-1</ExpiredIn>";
    /**
     * Balances come in cents: 1050025 reads as 10500.25 and 1000000 as 10000.00.
     */
    private static final String BALANCE = "<AcctNo>" + ACC + "</AcctNo><Currency>CNY</Currency><LedgerBalance>1050025</LedgerBalance>"
            + "<UsableBalance>1000000</UsableBalance>";

    /** A request as the bank reads it: decrypted, its signature checked, the XML. */
    private static String opened(String sent) throws Exception {
        assertTrue(sent.startsWith("BK000001"));
        Cipher cipher = Cipher.getInstance("SM2", BC);
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("EC", BC)
                .generatePrivate(new ECPrivateKeySpec(new BigInteger(BANK_ENC[0], 16), SPEC)));
        // Skips the eight-character cert prefix, then decrypts the hex with the bank's private
        // encryption key.
        String signed = new String(cipher.doFinal(Hex.decode(sent.substring(8))), StandardCharsets.UTF_8);
        int len = Integer.parseInt(signed.substring(0, 8));
        // The same length, signature and XML layout as reply builds.
        String xml = signed.substring(8 + len);
        SM2Signer verifier = new SM2Signer();
        verifier.init(false, new ECPublicKeyParameters(SPEC.getCurve().decodePoint(Hex.decode(CUST_SIGN[1])), DOMAIN));
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        verifier.update(bytes, 0, bytes.length);
        // The request must verify under the customer's signing public key, as the bank would check
        // it.
        assertTrue(verifier.verifySignature(Hex.decode(signed.substring(8, 8 + len))));
        return xml;
    }

    @Test
    void balanceLogsInOnceAndSendsTheToken() throws Exception {
        // Two replies are queued in order: the login first, then the balance.
        Result r = run("BalanceImpl", "B1", reply("000000", LOGIN) + reply("000000", BALANCE));
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("10500.25"), b.getCurrentBalance());
        assertEquals(new BigDecimal("10000.00"), b.getAvailableBalance());
        // The login goes to the configured exchangeUri path.
        assertEquals("/login", r.paths.get(0));
        assertTrue(opened(r.sent.get(0)).contains("<TranId>10001</TranId>") && opened(r.sent.get(0)).contains("<AppSecret>SECRET</AppSecret>"));
        String query = opened(r.sent.get(1));
        assertTrue(query.contains("<TranId>21001</TranId>") && query.contains("<Token>TK1</Token>"));
        // With no acc_no_type property the query sends AcctType 20. The second run sets that
        // property to fixed for this account and expects 30.
        assertTrue(query.contains("<AcctNo>" + ACC + "</AcctNo><AcctType>20</AcctType><Currency>CNY</Currency>"));
        // the token is kept: the next query of the customer goes without a login
        Result again = run("BalanceImpl", "B1", "property.acc_no_type@" + ACC + "=fixed\n" + reply("000000", BALANCE));
        assertNull(again.error, () -> again.lines().toString());
        // Only one message is sent, so the cached token served without a new login.
        assertEquals(1, again.sent.size());
        assertTrue(opened(again.sent.get(0)).contains("<AcctType>30</AcctType>"));
    }

    @Test
    void balanceRaisesTheBanksErrorAndRejectsAnUnsignedReply() throws Exception {
        Result error = run("BalanceImpl", "B2", reply("000000", LOGIN) + reply("E100", ""));
        // The error must carry both the ResultCode and the ResultMessage.
        assertTrue(error.error.getMessage().contains("E100") && error.error.getMessage().contains("msg E100"));
        // B2 already holds a token, so only the balance reply is queued. It is signed with the
        // customer's key, and the expected message is the verification-failure text.
        Result forged = run("BalanceImpl", "B2", reply("000000", BALANCE, CUST_SIGN[0]));
        assertTrue(forged.error.getMessage().contains("验签失败"), forged.lines().toString());
    }

    @Test
    void loginWithoutATokenFails() throws Exception {
        Result r = run("DetailImpl", "L1", reply("000000", "<Token></Token><ExpiredIn>60</ExpiredIn>"));
        // An empty Token must raise the empty-token error, with only the login sent.
        assertTrue(r.error.getMessage().contains("token为空"));
        assertEquals(1, r.sent.size());
    }

    private static String row(String time, String debited, String credited, String amount, String flag) {
        // DbtAcct is the debited side and CrtAcct the credited side, with each account's name
        // prefixed "N-".
        return "<row><TranDate>20261201</TranDate><TranTime>" + time + "</TranTime><DbtAcct>" + debited + "</DbtAcct><DbtAcctName>N-"
                + debited + "</DbtAcctName><CrtAcct>" + credited + "</CrtAcct><CrtAcctName>N-" + credited + "</CrtAcctName><Amount>"
                + amount + "</Amount><Currency>CNY</Currency><LoanFlag>" + flag + "</LoanFlag><Balance>100</Balance><Remark>r</Remark></row>";
    }

    @Test
    void detailReadsRowsInCentsWithTheAccountOnItsSide() throws Exception {
        // The first row credits ACC from R9 with 30000 cents, which reads as 300.00. The second
        // debits ACC to R8 with 2975 cents, which reads as 29.75. In each row the other side
        // becomes the counterparty.
        Result r = run("DetailImpl", "D1", "startDate=2026-12-01\nendDate=2026-12-02\n" + reply("000000", LOGIN) + reply("000000",
                "<rowset>" + row("20261201093005", "R9", ACC, "30000", "C") + row("20261201101500", ACC, "R8", "2975", "D") + "</rowset>"));
        assertNull(r.error);
        DetailInfo credit = (DetailInfo) r.items.get(0);
        DetailInfo debit = (DetailInfo) r.items.get(1);
        assertEquals(ACC, credit.getAccNo());
        assertEquals("R9", credit.getOppAccNo());
        assertEquals(new BigDecimal("300.00"), credit.getCreditAmount());
        assertEquals("2026-12-01T09:30:05", credit.getTransTime().toString());
        assertEquals(ACC, debit.getAccNo());
        assertEquals("N-R8", debit.getOppAccName());
        assertEquals(new BigDecimal("29.75"), debit.getDebitAmount());
        // The second message, after the login, is the detail query, with its dates in yyyyMMdd.
        assertTrue(opened(r.sent.get(1)).contains("<TranId>21002</TranId>")
                && opened(r.sent.get(1)).contains("<BeginDate>20261201</BeginDate><EndDate>20261202</EndDate>"));
    }

    @Test
    void detailRaisesTheBanksError() throws Exception {
        Result r = run("DetailImpl", "D2", reply("000000", LOGIN) + reply("E200", ""));
        assertTrue(r.error.getMessage().contains("E200"));
    }
}
