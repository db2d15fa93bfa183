package com.icbc.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import standin.SdkSupport;

/**
 * Stand-in for the bank's open-API SDK: the client that signs a request, posts it as a form to the request's
 * service URL and reads the reply into the request's response type.
 * <p>Form fields: app_id, msg_id, format (json), charset (UTF-8), sign_type (RSA, RSA2 or CA), timestamp,
 * biz_content (the business content as JSON), for CA also ca (the certificate, Base64 DER), and sign: Base64 of
 * the signature over the other fields as name=value sorted by name and joined with '&amp;'. RSA signs with
 * SHA1withRSA, RSA2 with SHA256withRSA, both with the app's PKCS#8 private key (Base64 or PEM); CA signs with
 * SHA256 and the certificate key (PKCS#12 or PKCS#8, encrypted under the CA password or plain).
 * <p>Reply: {"response_biz_content": {...}, "sign": "..."}. A sign, when present, must come after the content and
 * verify with the gateway public key (X.509 key or certificate, Base64 or PEM) over the exact text of
 * response_biz_content (SHA1withRSA for RSA, SHA256withRSA otherwise); the content is read into the response.
 */
public class DefaultIcbcClient {
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final int TIMEOUT_MILLIS = 60_000;

    private final String appId;
    private final String signType;
    private final String privateKey;
    private final String publicKey;
    private final String caPublic;
    private final String caPassword;

    /** Signs with RSA. */
    public DefaultIcbcClient(String appId, String privateKey, String publicKey) {
        this(appId, "RSA", privateKey, publicKey);
    }

    public DefaultIcbcClient(String appId, String signType, String privateKey, String publicKey) {
        this(appId, signType, privateKey, publicKey, null, null);
    }

    /** Signs with the CA certificate's key: caPrivate and caPublic are the Base64 of the key and certificate files. */
    public DefaultIcbcClient(String appId, String caPrivate, String publicKey, String caPublic, String caPassword) {
        this(appId, "CA", caPrivate, publicKey, caPublic, caPassword);
    }

    private DefaultIcbcClient(String appId, String signType, String privateKey, String publicKey, String caPublic,
                              String caPassword) {
        this.appId = appId;
        this.signType = signType;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.caPublic = caPublic;
        this.caPassword = caPassword;
    }

    public <T extends IcbcResponse> T execute(AbstractIcbcRequest<T> request) throws IcbcApiException {
        if (request.getServiceUrl() == null || request.getServiceUrl().isEmpty()) {
            throw new IcbcApiException("request has no service URL");
        }
        Map<String, String> params = new TreeMap<>();
        params.put("app_id", appId);
        params.put("msg_id", UUID.randomUUID().toString().replace("-", ""));
        params.put("format", "json");
        params.put("charset", "UTF-8");
        params.put("sign_type", signType);
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        params.put("biz_content", request.getBizContent() == null ? "{}" : JSON.toJSONString(request.getBizContent()));
        if ("CA".equals(signType)) {
            params.put("ca", certificate());
        }
        params.put("sign", sign(join(params)));
        String reply = post(request.getServiceUrl(), params);
        return read(reply, request.getResponseClass());
    }

    private static String join(Map<String, String> params) {
        return params.entrySet().stream().filter(e -> e.getValue() != null)
                .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
    }

    private String sign(String content) throws IcbcApiException {
        try {
            PrivateKey key;
            String algorithm;
            if ("RSA".equals(signType) || "RSA2".equals(signType)) {
                key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(SdkSupport.decodeText(privateKey)));
                algorithm = "RSA".equals(signType) ? "SHA1withRSA" : "SHA256withRSA";
            } else if ("CA".equals(signType)) {
                key = SdkSupport.readKey(Base64.getMimeDecoder().decode(privateKey), caPassword == null ? new char[0] : caPassword.toCharArray()).privateKey();
                algorithm = "EC".equals(key.getAlgorithm()) || "ECDSA".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
            } else {
                throw new IcbcApiException("unsupported sign type: " + signType);
            }
            Signature signature = Signature.getInstance(algorithm, BC);
            signature.initSign(key);
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            throw new IcbcApiException("cannot sign the request: " + e.getMessage(), e);
        }
    }

    private String certificate() throws IcbcApiException {
        try {
            return Base64.getEncoder().encodeToString(x509(Base64.getMimeDecoder().decode(caPublic)).getEncoded());
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            throw new IcbcApiException("cannot read the CA certificate: " + e.getMessage(), e);
        }
    }

    private static X509Certificate x509(byte[] data) throws GeneralSecurityException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
    }

    private PublicKey gatewayKey() throws GeneralSecurityException {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(SdkSupport.decodeText(publicKey)));
        } catch (GeneralSecurityException | IllegalArgumentException notAKey) {
            return x509(publicKey.getBytes(StandardCharsets.ISO_8859_1)).getPublicKey();
        }
    }

    private static String post(String serviceUrl, Map<String, String> params) throws IcbcApiException {
        String url = serviceUrl.matches("(?i)https?://.*") ? serviceUrl : "http://" + serviceUrl;
        String form = params.entrySet().stream().filter(e -> e.getValue() != null)
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        try {
            return new String(SdkSupport.post(url, "application/x-www-form-urlencoded; charset=UTF-8",
                    form.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IcbcApiException("cannot reach " + url + ": " + e.getMessage(), e);
        }
    }

    private <T extends IcbcResponse> T read(String reply, Class<T> type) throws IcbcApiException {
        JSONObject root;
        try {
            root = JSON.parseObject(reply);
        } catch (RuntimeException e) {
            throw new IcbcApiException("reply is not JSON: " + reply, e);
        }
        if (root == null || !(root.get("response_biz_content") instanceof JSONObject)) {
            throw new IcbcApiException("reply has no response_biz_content object: " + reply);
        }
        String content = root.getJSONObject("response_biz_content").toJSONString();
        String sign = root.getString("sign");
        if (sign != null) {
            content = rawContent(reply);
            verify(content, sign);
        }
        try {
            return JSON.parseObject(content, type);
        } catch (RuntimeException e) {
            throw new IcbcApiException("cannot read the reply: " + e.getMessage(), e);
        }
    }

    /** The text between "response_biz_content": and the comma before "sign". */
    private static String rawContent(String reply) throws IcbcApiException {
        int key = reply.indexOf("\"response_biz_content\"");
        int start = reply.indexOf(':', key) + 1;
        int end = reply.lastIndexOf(',', reply.lastIndexOf("\"sign\""));
        if (end < start) {
            throw new IcbcApiException("reply's sign does not follow response_biz_content: " + reply);
        }
        return reply.substring(start, end).trim();
    }

    private void verify(String content, String sign) throws IcbcApiException {
        try {
            Signature signature = Signature.getInstance("RSA".equals(signType) ? "SHA1withRSA" : "SHA256withRSA", BC);
            signature.initVerify(gatewayKey());
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            if (!signature.verify(Base64.getMimeDecoder().decode(sign))) {
                throw new IcbcApiException("reply's sign does not verify with the gateway public key");
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IcbcApiException("cannot verify the reply's sign: " + e.getMessage(), e);
        }
    }
}
