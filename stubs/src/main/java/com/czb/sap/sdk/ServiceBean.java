package com.czb.sap.sdk;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.czb.sap.sdk.config.EntAppConfig;
import com.czb.sap.sdk.exception.SdkException;
import com.czb.sap.sdk.inf.ApiHeader;
import com.czb.sap.sdk.inf.ApiRspData;
import com.czb.sap.sdk.inf.DownloadFileIn;
import com.czb.sap.sdk.inf.DownloadFileOut;
import com.czb.sap.sdk.inf.GetTokenIn;
import com.czb.sap.sdk.inf.GetTokenOut;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import standin.SdkSupport;

/**
 * Stand-in for the bank's open-API SDK: one merchant app's client, registered per tenant key, that signs each
 * call with the merchant's SM2 key and posts it as JSON.
 * <p>Registering reads the private key file (PKCS#12, or PKCS#8 encrypted under the password or plain; PEM or DER)
 * and the certificate, and fails unless the certificate's key verifies what the private key signs.
 * <p>Every request: {"message": JSON text of {"header": {msgtype, traceno, appid, openid, timestamp, and token or,
 * for getToken, appkey}, "body": {...}}, "sign": Base64 SM3withSM2 (SHA256withRSA for an RSA key) signature over
 * message, "cert": Base64 DER certificate}. invoke posts to baseurl + msgtype and reads {"resultcode", "resultdesc",
 * "body"}; getToken posts to baseurl + "getToken" and reads {"resultcode", "resultdesc", "token"}; downloadFile posts
 * to fileurl (baseurl when empty) + "downloadFile" with body {"fileid"} and returns the reply's bytes.
 */
public class ServiceBean {
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final int TIMEOUT_MILLIS = 60_000;
    private static final Map<String, ServiceBean> SERVICES = new ConcurrentHashMap<>();

    private final EntAppConfig config;
    private final PrivateKey key;
    private final String algorithm;
    private final String certificate;

    private ServiceBean(EntAppConfig config, PrivateKey key, String algorithm, String certificate) {
        this.config = config;
        this.key = key;
        this.algorithm = algorithm;
        this.certificate = certificate;
    }

    /** Builds the client for config and registers it under tenantKey, replacing an earlier one. */
    public static ServiceBean getService(EntAppConfig config, String tenantKey) throws SdkException {
        if (config.getBaseurl() == null || config.getBaseurl().trim().isEmpty()) {
            throw new SdkException("CONFIG_ERROR", "baseurl is not set");
        }
        if (config.getCfcafile() == null || config.getCerfile() == null) {
            throw new SdkException("CONFIG_ERROR", "private key file or certificate file is not set");
        }
        try {
            char[] password = config.getCfcapwd() == null ? new char[0] : config.getCfcapwd().toCharArray();
            PrivateKey key = SdkSupport.readKey(config.getCfcafile(), password).privateKey();
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                    .generateCertificate(new ByteArrayInputStream(config.getCerfile()));
            String algorithm = "RSA".equals(key.getAlgorithm()) ? "SHA256withRSA" : "SM3withSM2";
            byte[] probe = "key check".getBytes(StandardCharsets.UTF_8);
            Signature signer = Signature.getInstance(algorithm, BC);
            signer.initSign(key);
            signer.update(probe);
            Signature verifier = Signature.getInstance(algorithm, BC);
            verifier.initVerify(cert.getPublicKey());
            verifier.update(probe);
            if (!verifier.verify(signer.sign())) {
                throw new SdkException("CERT_ERROR", "the certificate does not match the private key");
            }
            ServiceBean service = new ServiceBean(config, key, algorithm, Base64.getEncoder().encodeToString(cert.getEncoded()));
            SERVICES.put(tenantKey, service);
            return service;
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            throw new SdkException("CERT_ERROR", "cannot read the key or certificate: " + e.getMessage(), e);
        }
    }

    /** The client registered under tenantKey. */
    public static ServiceBean getService(String tenantKey) throws SdkException {
        ServiceBean service = SERVICES.get(tenantKey);
        if (service == null) {
            throw new SdkException("NOT_INIT", "no SDK service registered for " + tenantKey);
        }
        return service;
    }

    public ApiRspData invoke(ApiHeader header, Map<String, Object> body) throws SdkException {
        JSONObject head = head(header.getMsgtype(), header.getTraceno());
        head.put("token", header.getToken());
        String reply = new String(post(join(config.getBaseurl(), header.getMsgtype()), head, body), StandardCharsets.UTF_8);
        ApiRspData data = parse(reply, ApiRspData.class);
        if (data.getResultcode() == null) {
            throw new SdkException("RSP_ERROR", "reply has no resultcode: " + reply);
        }
        return data;
    }

    public GetTokenOut getToken(GetTokenIn in) throws SdkException {
        JSONObject head = head("getToken", in.getTraceno());
        head.put("appkey", config.getAppkey());
        String reply = new String(post(join(config.getBaseurl(), "getToken"), head, new JSONObject()), StandardCharsets.UTF_8);
        GetTokenOut out = parse(reply, GetTokenOut.class);
        if (out.getResultcode() == null) {
            throw new SdkException("RSP_ERROR", "reply has no resultcode: " + reply);
        }
        return out;
    }

    public DownloadFileOut downloadFile(DownloadFileIn in) throws SdkException {
        JSONObject body = new JSONObject();
        body.put("fileid", in.getFileid());
        String base = config.getFileurl() == null || config.getFileurl().trim().isEmpty() ? config.getBaseurl() : config.getFileurl();
        DownloadFileOut out = new DownloadFileOut();
        out.setBody(post(join(base, "downloadFile"), head("downloadFile", in.getTraceno()), body));
        return out;
    }

    private JSONObject head(String msgtype, String traceno) {
        JSONObject head = new JSONObject(true);
        head.put("msgtype", msgtype);
        head.put("traceno", traceno);
        head.put("appid", config.getAppid());
        head.put("openid", config.getOpenid());
        head.put("timestamp", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        return head;
    }

    private static String join(String base, String name) {
        String url = base.trim().matches("(?i)https?://.*") ? base.trim() : "http://" + base.trim();
        return url + (url.endsWith("/") ? "" : "/") + name;
    }

    private static <T> T parse(String reply, Class<T> type) throws SdkException {
        try {
            T value = JSON.parseObject(reply, type);
            if (value == null) {
                throw new SdkException("RSP_ERROR", "empty reply");
            }
            return value;
        } catch (RuntimeException e) {
            throw new SdkException("RSP_ERROR", "reply is not JSON: " + reply, e);
        }
    }

    private byte[] post(String target, JSONObject head, Map<String, Object> body) throws SdkException {
        JSONObject message = new JSONObject(true);
        message.put("header", head);
        message.put("body", body);
        String text = message.toJSONString();
        JSONObject request = new JSONObject(true);
        request.put("message", text);
        request.put("sign", sign(text));
        request.put("cert", certificate);
        try {
            return SdkSupport.post(target, "application/json; charset=UTF-8", request.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SdkException("NET_ERROR", "cannot reach " + target + ": " + e.getMessage(), e);
        }
    }
    private String sign(String text) throws SdkException {
        try {
            Signature signature = Signature.getInstance(algorithm, BC);
            signature.initSign(key);
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new SdkException("SIGN_ERROR", e.getMessage(), e);
        }
    }

}
