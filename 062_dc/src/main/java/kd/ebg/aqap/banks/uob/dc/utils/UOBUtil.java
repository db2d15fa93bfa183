/*
 * Prepares and sends mutual-TLS JSON calls to the bank. getKeyFromDB loads a stored certificate
 * for the current request context, unwraps it through getCipherInfo and decrypts it into a Cert.
 * generateJWT signs with the "signkey" certificate, and getClient presents the "sslkey"
 * certificate as TLS client key material. request builds a new client on each call, adds
 * credential headers taken from bank parameters, and returns the response text. Every public
 * method reads the current request context, so callers must run inside one.
 */
package kd.ebg.aqap.banks.uob.dc.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;

import javax.net.ssl.SSLContext;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.model.CertInfo;
import kd.ebg.aqap.common.model.repository.UserCertRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.security.manage.AESCipherSecurity;
import kd.ebg.egf.common.framework.security.manage.CipherInfo;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.DesUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

public class UOBUtil {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(UOBUtil.class);

    /**
     * Fetches the record stored under propertyID (here "signkey" or "sslkey") for the context's
     * bank login and custom IDs. It turns that record into keystore bytes plus password. If there
     * is no record, it throws a service exception that asks for the channel configuration.
     */
    public static Cert getKeyFromDB(String propertyID) {
        UserCertRepository userCertRepository = SpringContextUtil.getBean(UserCertRepository.class);
        CertInfo certInfo = userCertRepository.findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(propertyID
                , RequestContextUtils.getRequestContext().getBankLoginID()
                , RequestContextUtils.getRequestContext().getCustomID()
        );
        if (certInfo == null) {
            logger.info(propertyID);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取证书失败，请先到连接通道配置页面配置。", "UOBUtil_0", "ebg-aqap-banks-uob-dc", new Object[0]));
        } else {
            // The stored text is first decoded to raw bytes by getCipherInfo, then decrypted by
            // DesUtil using the record's custom ID, cipher version and cert ID.
            CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());
            byte[] bytes = DesUtil.decryptProxyCert(cipherInfo.getFileBytes(),
                    certInfo.getCustomID(),
                    cipherInfo.getCipherVersion(),
                    certInfo.getCertID());
            // A password that StringUtils.isEmpty treats as empty becomes an empty char array and
            // is not converted directly.
            return new Cert(bytes, (StringUtils.isEmpty(certInfo.getCertPassword()) ? "" : certInfo.getCertPassword()).toCharArray());
        }
    }

    /**
     * Parses the stored string and fills the file bytes by Base64-decoding the cipher data.
     * Version 0 uses the JDK decoder, which rejects characters outside the alphabet. Other
     * versions use commons-codec, which skips such characters.
     */
    private static CipherInfo getCipherInfo(String data) {
        AESCipherSecurity security = SpringContextUtil.getBean(AESCipherSecurity.class);
        CipherInfo cipherInfo = security.getCipherInfo(data);
        if (cipherInfo.getCipherVersion() == 0) {
            cipherInfo.setFileBytes(Base64.getDecoder().decode(cipherInfo.getCipherData()));
        } else {
            cipherInfo.setFileBytes(org.apache.commons.codec.binary.Base64.decodeBase64(cipherInfo.getCipherData()));
        }
        return cipherInfo;
    }

    /**
     * Builds an RS256 token from data: header.payload.signature. Each part is encoded with
     * commons-codec standard Base64. The signature is SHA256withRSA over the first two parts, made
     * with the private key from the "signkey" PKCS12 certificate.
     */
    public static String generateJWT(String data) {
        JSONObject header = new JSONObject();
        header.put("alg", "RS256");
        header.put("typ", "JWT");

        String Header = org.apache.commons.codec.binary.Base64.encodeBase64String(header.toJSONString().getBytes(StandardCharsets.UTF_8));
        String Payload = org.apache.commons.codec.binary.Base64.encodeBase64String(data.getBytes(StandardCharsets.UTF_8));

        Cert cert = getKeyFromDB("signkey");
        String alias = RequestContextUtils.getBankParameterValue("sign_key_alias");
        String signature;

        try (InputStream is = new ByteArrayInputStream(cert.getStream())) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // The single certificate password opens both the keystore and the key entry below.
            keyStore.load(is, cert.getPwd());
            // without a configured alias, use the first entry of the keystore
            if (StringUtils.isEmpty(alias)) {
                ArrayList<String> aliasesList = Collections.list(keyStore.aliases());
                // An empty keystore makes get(0) throw, and the generic catch below turns that
                // into a service exception.
                alias = aliasesList.get(0);
            }
            Key key = keyStore.getKey(alias, cert.getPwd());
            // getKey returns null for an unknown alias and a non-private key for a
            // certificate-only entry, so both cases are rejected here.
            if (!(key instanceof PrivateKey)) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取私钥失败，请检查配置的别名是否有误。", "", "ebg-aqap-banks-uob-dc", new Object[0]));
            }
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign((PrivateKey) key);

            // The signed text must equal the first two segments of the returned token byte for
            // byte.
            String beSigned = Header + "." + Payload;

            s.update(beSigned.getBytes(StandardCharsets.UTF_8));

            signature = org.apache.commons.codec.binary.Base64.encodeBase64String(s.sign());
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException | IOException e) {
            logger.info("签名异常{}", e.getClass().getName(), e);
            throw EBExceiptionUtil.serviceException(e);
        } catch (Exception e) {
            logger.info("签名其他异常{}", e);
            throw EBExceiptionUtil.serviceException(e);
        }

        return String.join(".", Lists.newArrayList(Header, Payload, signature));
    }

    /**
     * Puts the same credential headers that request uses onto a ConnectionFactory, plus a "Request
     * Method" header carrying method. authorization is passed through unchanged.
     */
    public static void setReqHeader(ConnectionFactory factory, String method, String authorization) {
        String appID = RequestContextUtils.getBankParameterValue("appid");
        String apiKey = RequestContextUtils.getBankParameterValue("apikey");
        String clientID = RequestContextUtils.getBankParameterValue("clientid");
        factory.setHttpHeader("Request Method", method);
        factory.setHttpHeader("Application-ID", appID);
        factory.setHttpHeader("API-Key", apiKey);
        factory.setHttpHeader("Client-ID", clientID);
        factory.setHttpHeader("Authorization", authorization);
        factory.setHttpHeader("Country", "CN");
        factory.setHttpHeader("Content-Type", "application/json");
    }

    /**
     * Because getClient runs on each call, the sslkey certificate is decrypted and loaded again
     * every time. msg becomes the Authorization value. The HTTP status is only logged: success is
     * judged by the JSON alone.
     */
    public static String request(HttpRequestBase request, String msg) throws IOException {
        try (CloseableHttpClient client = getClient()) {

            String appID = RequestContextUtils.getBankParameterValue("appid");
            String apiKey = RequestContextUtils.getBankParameterValue("apikey");
            String clientID = RequestContextUtils.getBankParameterValue("clientid");
            request.setHeader("Application-ID", appID);
            request.setHeader("API-Key", apiKey);
            request.setHeader("Client-ID", clientID);
            request.setHeader("Authorization", msg);
            request.setHeader("Country", "CN");
            request.setHeader("Content-Type", "application/json");


            // The response and the client are closed when this method returns or throws.
            try (CloseableHttpResponse response = client.execute(request)) {
                int statusCode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                String resp = EntityUtils.toString(entity);
                logger.info("响应码{} 响应的报文->{}",
                        statusCode, resp);
                JSONObject root = JSONObject.parseObject(resp);
                // A non-empty "code" field marks a bank-side error, and the message of the thrown
                // service exception quotes the "description" field.
                if (!StringUtils.isEmpty(root.getString("code"))) {
                    throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString(
                            "银行业务异常，响应信息：%s。"
                            , ""
                            , "ebg-aqap-banks-uob-dc"
                            , new Object[0]), root.getString("description")));
                }
                return resp;
            }
        }
    }

    /**
     * Builds an HttpClient that allows only TLSv1.2, presents the "sslkey" certificate and checks
     * host names with DefaultHostnameVerifier. No trust material is loaded, so server certificates
     * are checked against the JVM default trust store. Any failure, including a missing or
     * non-numeric timeout parameter, is logged and rethrown as a service exception.
     */
    public static CloseableHttpClient getClient() {
        Cert cert = getKeyFromDB("sslkey");
        try (InputStream is = new ByteArrayInputStream(cert.getStream())) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(is, cert.getPwd());
            SSLContext sslcontext = SSLContextBuilder
                    .create()
                    .loadKeyMaterial(keyStore, cert.getPwd())
                    .build();
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                    sslcontext, new String[]{"TLSv1.2"}, null, new DefaultHostnameVerifier());
            // the timeout parameter is given in minutes
            int timeOut = Integer.parseInt(RequestContextUtils.getBankParameterValue("timeout"));
            // The connect timeout is fixed at 2000 ms. Socket timeout 3 gives 3*60*1000 = 180000
            // ms, and int arithmetic overflows for values above 35791.
            RequestConfig config = RequestConfig.custom().setConnectTimeout(2000).setSocketTimeout(timeOut * 60 * 1000).build();
            return HttpClients.custom().setDefaultRequestConfig(config).setSSLSocketFactory(sslsf).build();
        } catch (Exception e) {
            logger.info("获取HttpClient异常 {}", e);
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    public static String url(String uri) {
        String IP = RequestContextUtils.getBankParameterValue("ip");
        if (IP.startsWith("https://")) {
            IP = IP.substring("https://".length());
        }
        return "https://" + IP + uri;
    }
}
