package com.xwbank.sdk;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xwbank.sdk.entity.acctranshistoryquery.AccTransHistoryQueryInfo;
import com.xwbank.sdk.entity.querybalance.QueryBalanceInfo;
import com.xwbank.sdk.entity.singlepayment.SinglePaymentInfo;
import com.xwbank.sdk.entity.singletransstatusquery.SingleTransStatusQueryInfo;
import com.xwbank.sdk.exception.SDKException;
import com.xwbank.sdk.http.entity.InitParam;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import standin.SdkSupport;

/**
 * Stand-in for the bank's open-platform SDK: one shared client, set up by init from the files InitParam names,
 * that signs each call with the user's SM2 key and posts it as JSON to open.sdk.url + "/" + the call's name
 * (queryBalance, accTransHistoryQuery, singlePayment, singleTransStatusQuery).
 * <p>init reads the user's key file (PKCS#12, or PKCS#8 encrypted under open.sdk.pwd or plain; PEM or DER), the CA
 * chain (X.509, PEM or DER; a certificate stored with the user's key must be issued by one of them) and the
 * server's SM2 public key (Base64 X.509 key or hex point); it runs once until isInit is cleared.
 * <p>Request: {"appId", "serviceName", "timestamp", "data": the call's entity as JSON text, "sign": Base64
 * SM3withSM2 signature over data}. Reply: {"returnCode", "returnMsg", "data": object or JSON text, "sign"}; a sign,
 * when present, must verify with the server key over data given as text. The call returns the reply as a map with
 * data read as an object; returnCode "000000" is success.
 */
public class XWBankSDK {
    private static final Logger logger = LoggerFactory.getLogger(XWBankSDK.class);
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final int TIMEOUT_MILLIS = 60_000;
    private static final XWBankSDK INSTANCE = new XWBankSDK();

    private static boolean isInit = false;

    private String url;
    private String appId;
    private PrivateKey userKey;
    private PublicKey serverKey;

    private XWBankSDK() {
    }

    public static XWBankSDK getInstance() {
        return INSTANCE;
    }

    /** Loads the settings, keys and chain; false (with the reason logged) when one of them cannot be used. */
    public synchronized boolean init(InitParam param) {
        if (isInit) {
            return true;
        }
        try {
            Properties config = new Properties();
            try (InputStream in = Files.newInputStream(Paths.get(param.getConfigPath()))) {
                config.load(in);
            }
            String pwd = config.getProperty("open.sdk.pwd", "");
            List<X509Certificate> chain = readCertificates(Files.readAllBytes(Paths.get(param.getCertChainPath())));
            this.userKey = readUserKey(Files.readAllBytes(Paths.get(param.getUserCertPath())), pwd.toCharArray(), chain);
            this.serverKey = readServerKey(required(config, "open.sdk.publicKey"));
            this.url = required(config, "open.sdk.url");
            this.appId = config.getProperty("open.sdk.appId");
            isInit = true;
            return true;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            logger.error("SDK init failed", e);
            return false;
        }
    }

    public Map<String, Object> queryBalance(QueryBalanceInfo info) throws SDKException {
        return call("queryBalance", info);
    }

    public Map<String, Object> accTransHistoryQuery(AccTransHistoryQueryInfo info) throws SDKException {
        return call("accTransHistoryQuery", info);
    }

    public Map<String, Object> singlePayment(SinglePaymentInfo info) throws SDKException {
        return call("singlePayment", info);
    }

    public Map<String, Object> singleTransStatusQuery(SingleTransStatusQueryInfo info) throws SDKException {
        return call("singleTransStatusQuery", info);
    }

    private synchronized Map<String, Object> call(String serviceName, Object entity) throws SDKException {
        if (!isInit) {
            throw new SDKException("SDK is not initialised");
        }
        // toJSON keeps upper-case field names (BASE_ACCT_NO) as they are
        String data = JSON.toJSON(entity).toString();
        JSONObject request = new JSONObject(true);
        request.put("appId", appId);
        request.put("serviceName", serviceName);
        request.put("timestamp", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
        request.put("data", data);
        request.put("sign", sign(data));
        String target = (url.matches("(?i)https?://.*") ? url : "http://" + url).replaceAll("/+$", "") + "/" + serviceName;
        String text = post(target, request.toJSONString());
        JSONObject reply;
        try {
            reply = JSON.parseObject(text);
        } catch (RuntimeException e) {
            throw new SDKException("reply is not JSON: " + text, e);
        }
        if (reply == null) {
            throw new SDKException("empty reply from " + target);
        }
        Object replyData = reply.get("data");
        String sign = reply.getString("sign");
        if (sign != null) {
            if (!(replyData instanceof String)) {
                throw new SDKException("signed reply must carry data as text: " + text);
            }
            verify((String) replyData, sign);
        }
        if (replyData instanceof String) {
            try {
                reply.put("data", JSON.parseObject((String) replyData));
            } catch (RuntimeException e) {
                throw new SDKException("reply data is not JSON: " + replyData, e);
            }
        }
        reply.remove("sign");
        return reply;
    }

    private String sign(String data) throws SDKException {
        try {
            Signature signature = Signature.getInstance("SM3withSM2", BC);
            signature.initSign(userKey);
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new SDKException("cannot sign the request: " + e.getMessage(), e);
        }
    }

    private void verify(String data, String sign) throws SDKException {
        try {
            Signature signature = Signature.getInstance("SM3withSM2", BC);
            signature.initVerify(serverKey);
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            if (!signature.verify(Base64.getMimeDecoder().decode(sign))) {
                throw new SDKException("reply's sign does not verify with the server public key");
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SDKException("cannot verify the reply's sign: " + e.getMessage(), e);
        }
    }

    private static String post(String target, String body) throws SDKException {
        try {
            return new String(SdkSupport.post(target, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SDKException("cannot reach " + target + ": " + e.getMessage(), e);
        }
    }

    private static String required(Properties config, String name) throws GeneralSecurityException {
        String value = config.getProperty(name);
        if (value == null || value.trim().isEmpty()) {
            throw new GeneralSecurityException(name + " is not set");
        }
        return value.trim();
    }

    private static List<X509Certificate> readCertificates(byte[] file) throws GeneralSecurityException {
        Collection<? extends Certificate> certificates = CertificateFactory.getInstance("X.509", BC)
                .generateCertificates(new ByteArrayInputStream(file));
        List<X509Certificate> chain = new ArrayList<>();
        for (Certificate certificate : certificates) {
            chain.add((X509Certificate) certificate);
        }
        if (chain.isEmpty()) {
            throw new GeneralSecurityException("no certificate in the chain file");
        }
        return chain;
    }

    /** The user's key; a PKCS#12 store's certificate must be issued by the chain. */
    private static PrivateKey readUserKey(byte[] file, char[] password, List<X509Certificate> chain)
            throws GeneralSecurityException, IOException {
        SdkSupport.Key key = SdkSupport.readKey(file, password);
        if (key.certificate() != null) {
            checkIssued((X509Certificate) key.certificate(), chain);
        }
        return key.privateKey();
    }

    private static void checkIssued(X509Certificate certificate, List<X509Certificate> chain) throws GeneralSecurityException {
        for (X509Certificate issuer : chain) {
            try {
                certificate.verify(issuer.getPublicKey(), BC);
                return;
            } catch (GeneralSecurityException notThisOne) {
                // try the next certificate of the chain
            }
        }
        throw new GeneralSecurityException("the user's certificate is not issued by the chain: "
                + certificate.getSubjectX500Principal());
    }

    /** Base64 of an X.509 key, or the hex of an uncompressed point on the SM2 curve. */
    private static PublicKey readServerKey(String text) throws GeneralSecurityException {
        KeyFactory factory = KeyFactory.getInstance("EC", BC);
        if (text.matches("(?i)04[0-9a-f]{128}")) {
            try {
                ECNamedCurveParameterSpec curve = ECNamedCurveTable.getParameterSpec("sm2p256v1");
                return factory.generatePublic(new ECPublicKeySpec(curve.getCurve().decodePoint(Hex.decodeHex(text)), curve));
            } catch (Exception e) {
                throw new GeneralSecurityException("bad server public key point: " + e.getMessage(), e);
            }
        }
        String body = text.replaceAll("-----[A-Z0-9 ]+-----", "").replaceAll("\\s", "");
        return factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body)));
    }
}
