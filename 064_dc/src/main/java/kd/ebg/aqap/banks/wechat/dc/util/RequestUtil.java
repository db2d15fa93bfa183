/*
 * Builds request signatures and loads per-account secrets for the WeChat bank channel. Both
 * signing methods share one path: paraFilter drops empty values and any sign entry,
 * createLinkString joins the rest as sorted key=value pairs, and "&key=" plus the secret is
 * appended before hashing. getCertInfo and getKey look up a stored CertInfo for the current
 * request's bank login and custom ID plus an account number. Both then pass its content through
 * getCipherInfo and DesUtil.decryptProxyCert, and they differ only in the config ID and in how the
 * decrypted bytes are returned.
 */
package kd.ebg.aqap.banks.wechat.dc.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.model.CertInfo;
import kd.ebg.aqap.common.model.repository.UserCertRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.security.manage.AESCipherSecurity;
import kd.ebg.egf.common.framework.security.manage.CipherInfo;
import kd.ebg.egf.common.utils.DesUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * @Description 请求工具类
 */
public class RequestUtil {


    /**
     * Encoding for the MD5 input in sign only; SHA256_HAMC declares a local variable of the same
     * name that hides this field.
     */
    public static final String charset = "GBK";

    /**
     * Resolved once, when the class is first loaded; getKey looks the repository up again on each
     * call instead of using this field.
     */
    private static UserCertRepository userCertRepository = (UserCertRepository) SpringContextUtil.getBean(UserCertRepository.class);

    /**
     * Config ID that getCertInfo passes to the certificate lookup.
     */
    private static final String cert_param_key = "wechat_cert";

    /**
     * 签名
     *
     * @param parameter
     * @param secrect
     * @return
     */
    public static String sign(Map<String, String> parameter, String secrect) {
        // Example: {b=2, a=1, sign=x, c=""} becomes "a=1&b=2"; with secret S the MD5 input is
        // "a=1&b=2&key=S", and the hex digest is uppercased.
        String stringA = createLinkString(RequestUtil.paraFilter(parameter));
        String stringSignTemp = stringA + "&key=" + secrect;
        try {
            return DigestUtils.md5Hex(stringSignTemp.getBytes(charset)).toUpperCase(Locale.ENGLISH);
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString(
                    "待签名字符串转换时发生异常。", "RequestUtil_0", "ebg-aqap-banks-wechat-dc"), e);
        }
    }

    /**
     * Builds the same "...&key=secret" string as sign, but hashes it with HMAC-SHA256 keyed by
     * that same secret, so the secret is both key and data.
     */
    public static String signBySHA256(Map<String, String> parameter, String secrect) {
        String stringA = createLinkString(RequestUtil.paraFilter(parameter));
        String stringSignTemp = stringA + "&key=" + secrect;
        try {
            return SHA256_HAMC(stringSignTemp, secrect);
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString(
                    "待签名字符串转换时发生异常。", "RequestUtil_0", "ebg-aqap-banks-wechat-dc"), e);
        }

    }


    /**
     * @param data
     * @param secret（ApiKey）
     * @return
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     * @throws InvalidKeyException
     */
    public static String SHA256_HAMC(String data, String secret) throws

            NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeyException {
        // The charset comes from the request context, not the GBK field, so both key and data
        // bytes follow the current request's encoding.
        String charset = RequestContextUtils.getCharset();
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes(charset), "HmacSHA256");
        sha256_HMAC.init(secret_key);
        byte[] array = sha256_HMAC.doFinal(data.getBytes(charset));
        // A 32-byte HMAC gives 64 hex characters, uppercased to match the MD5 form from sign.
        return Hex.encodeHexString(array).toUpperCase();
    }


    /**
     * 除去数组中的空值和签名参数
     *
     * @param sArray 签名参数组
     * @return 去掉空值与签名参数后的新签名参数组
     */
    public static Map<String, String> paraFilter(Map<String, String> sArray) {
        Map<String, String> result = new HashMap<>(16);

        // A null or empty input yields an empty map, which createLinkString turns into "", so the
        // signed string starts with "&key=".
        if (sArray == null || sArray.size() <= 0) {
            return result;
        }

        for (Iterator<Map.Entry<String, String>> it = sArray.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            String key = entry.getKey();
            String value = entry.getValue();
            // The "sign" key is matched ignoring case, so "SIGN" is also dropped; empty-string
            // values are dropped too.
            if (value == null || value.equalsIgnoreCase("") || key.equalsIgnoreCase("sign")) {
                continue;
            }
            result.put(key, value);
        }

        return result;
    }

    public static String createLinkString(final Map<String, String> params) {

        // Keys sort in natural String order, which is case-sensitive (uppercase first), and values
        // are appended as-is with no URL encoding.
        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);

        String prestr = "";
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = params.get(key);

            if (i == keys.size() - 1) {// 拼接时，不包括最后一个&字符
                buffer.append(key);
                buffer.append('=');
                buffer.append(value);
            } else {
                buffer.append(key);
                buffer.append('=');
                buffer.append(value);
                buffer.append('&');
            }
        }
        prestr = buffer.toString();
        return prestr;
    }

    public static Map<String, Object> getCertInfo(String accNo) {

        // Throws if the current request context has no stored certificate for this account.
        CertInfo certInfo = (CertInfo) userCertRepository.findAccCertByBankLoginIDAndBankConfigIDAndCustomID(cert_param_key, RequestContextUtils.getRequestContext().getBankLoginID(), RequestContextUtils.getCustomId(), accNo);
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString(
                    "获取API证书内容失败", "RequestUtil_1", "ebg-aqap-banks-wechat-dc"));
        }
        CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());
        byte[] fileContent = DesUtil.decryptProxyCert(cipherInfo.getFileBytes(), certInfo.getCustomID(), cipherInfo
                .getCipherVersion(), certInfo.getCertID());

        Map<String, Object> result = new HashMap<>(2);
        result.put("key", fileContent);
        // A missing certificate password is returned as "" rather than null.
        result.put("pwd", StringUtils.isEmpty(certInfo.getCertPassword()) ? "" : certInfo.getCertPassword());

        return result;
    }

    public static CipherInfo getCipherInfo(String data) {
        AESCipherSecurity security = (AESCipherSecurity) SpringContextUtil.getBean(AESCipherSecurity.class);
        CipherInfo cipherInfo = security.getCipherInfo(data);
        // Version 0 uses the JDK basic decoder, which rejects characters outside the Base64
        // alphabet; other versions use commons-codec, which skips them.
        if (cipherInfo.getCipherVersion() == 0) {
            cipherInfo.setFileBytes(Base64.getDecoder().decode(cipherInfo.getCipherData()));
        } else {
            cipherInfo.setFileBytes(org.apache.commons.codec.binary.Base64.decodeBase64(cipherInfo.getCipherData()));
        }
        return cipherInfo;
    }

    /**
     * id selects which stored configuration is read; the decrypted bytes are returned as a string
     * rather than as raw bytes.
     */
    public static String getKey(String id, String accNo) {
        UserCertRepository userCertRepository = (UserCertRepository) SpringContextUtil.getBean(UserCertRepository.class);
        CertInfo certInfo = (CertInfo) userCertRepository.findAccCertByBankLoginIDAndBankConfigIDAndCustomID(id, RequestContextUtils.getRequestContext().getBankLoginID(), RequestContextUtils.getCustomId(), accNo);
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString(
                    "获取API KEY失败，请先进行配置", "RequestUtil_2", "ebg-aqap-banks-wechat-dc"));
        }
        CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());
        byte[] fileContent = DesUtil.decryptProxyCert(cipherInfo.getFileBytes(), certInfo.getCustomID(), cipherInfo
                .getCipherVersion(), certInfo.getCertID());
        return StringUtils.byteToString(fileContent);
    }

}
