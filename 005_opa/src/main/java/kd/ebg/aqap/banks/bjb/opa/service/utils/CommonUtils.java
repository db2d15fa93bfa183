/*
 * Shared helpers for this bank channel: decrypted key lookup, the per-request configuration block,
 * success checks, base64 text coding and a currency check. `configInit` reads connection and
 * certificate settings from the bank parameters, fetches five key values through `getKeyValue`,
 * and serializes the result to JSON. `getConfig` then base64-encodes that JSON for the request
 * envelope. `getKeyValue` keeps each decrypted key in a cache for 60 seconds, so a burst of
 * requests decrypts each key once. The base64 helpers always use UTF-8 on both sides and turn
 * empty input or coding errors into service exceptions.
 */
package kd.ebg.aqap.banks.bjb.opa.service.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjb.opa.service.config.ConfigProperty;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.framework.utils.CurrencyUtils;
import kd.ebg.aqap.common.model.CertInfo;
import kd.ebg.aqap.common.model.repository.UserCertRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.egf.common.cache.CosmicCache;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.security.manage.AESCipherSecurity;
import kd.ebg.egf.common.framework.security.manage.CipherInfo;
import kd.ebg.egf.common.utils.DesUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.apache.commons.codec.binary.Base64;

public class CommonUtils {
    public static String getKeyValue(String keyId) {
        // The cache key is built only from `keyId`, e.g. "publicKey" becomes
        // "publicKey_BJB_OPA_certifyKey".
        String key = keyId + "_BJB_OPA_certifyKey";
        String secretKey = CosmicCache.get(key);
        // On a cache miss, the certificate stored under `keyId` for the current bank login and
        // customer is loaded. Its content is unwrapped into AES cipher info, and the base64
        // payload is decrypted with the customer id and cipher version to get the key text.
        if (StringUtils.isEmpty(secretKey)) {
            UserCertRepository userCertRepository = SpringContextUtil.getBean(UserCertRepository.class);
            CertInfo certInfo = userCertRepository.findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID
                    (keyId, RequestContextUtils.getRequestContext().getBankLoginID(),
                            RequestContextUtils.getCustomId());
            AESCipherSecurity security = SpringContextUtil.getBean(AESCipherSecurity.class);
            CipherInfo cipherInfo = security.getCipherInfo(certInfo.getFileContent());
            int version = cipherInfo.getCipherVersion();
            byte[] certBytes = Base64.decodeBase64(cipherInfo.getCipherData());
            byte[] plainData = DesUtil.decryptProxyCert(certBytes, RequestContextUtils.getCustomId(), version, "");
            secretKey = StringUtils.byteToString(plainData);
            // `putIfAbsent` keeps an entry another thread stored first, but this call still
            // returns its own decrypted value; the entry expires after 60 seconds, forcing a fresh
            // load.
            CosmicCache.putIfAbsentWithExpire(key, secretKey, 60, TimeUnit.SECONDS);
        }

        return secretKey;
    }

    public static String getConfig() {
        // Base64 of the config JSON, placed in the envelope's "config" element by `CommonPacker`.
        return encodeBase64Mes(configInit());
    }

    public static String configInit() {
        ConfigProperty configProperty = new ConfigProperty();

        configProperty.setAppID(RequestContextUtils.getBankParameterValue("appId"));

        configProperty.setCaName(RequestContextUtils.getBankParameterValue("caName"));
        configProperty.setCaPrefix(RequestContextUtils.getBankParameterValue("caPrefix"));
        configProperty.setCaPawd(RequestContextUtils.getBankParameterValue("caPawd"));
        configProperty.setCaTopic(RequestContextUtils.getBankParameterValue("caTopic"));
        configProperty.setLoginUserID(RequestContextUtils.getBankParameterValue("loginUserID"));
        configProperty.setLoginUserPWD(RequestContextUtils.getBankParameterValue("loginUserPWD"));
        configProperty.setOpenCaDir(RequestContextUtils.getBankParameterValue("openCaDir"));
        configProperty.setOpenCaName(RequestContextUtils.getBankParameterValue("openCaName"));

        String openIp = RequestContextUtils.getBankParameterValue("openIp");
        String openPort = RequestContextUtils.getBankParameterValue("openPort");
        String openProtocol = RequestContextUtils.getBankParameterValue("openProtocol").toLowerCase(Locale.ROOT);
        String publicUrl = openProtocol + "://" + openIp + ":" + openPort;
        configProperty.setPublicUrl(publicUrl);

        // Each of these five lookups may hit the cache or go to the certificate repository and
        // decrypt.
        configProperty.setAppPublicKey(getKeyValue("appPublicKey"));
        configProperty.setKeyStringA1(getKeyValue("KeyStringA1"));
        configProperty.setKeyStringA2(getKeyValue("KeyStringA2"));
        configProperty.setPublicKey(getKeyValue("publicKey"));
        configProperty.setMerchantPrivateKey(getKeyValue("merchantPrivate"));

        return JSON.toJSON(configProperty).toString();
    }

    /**
     * Throws a service exception built from the first `ret` entry's code and message unless that
     * code is "0000"; on success it returns nothing.
     */
    public static void checkSuccess(String res) {
        JSONObject response = JSONObject.parseObject(res);
        JSONArray ret = response.getJSONArray("ret");
        JSONObject jsonObject = ret.getJSONObject(0);
        String retCode = jsonObject.getString("retCode");
        String retMsg = jsonObject.getString("retMsg");

        if (!"0000".equals(retCode)) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(retCode, retMsg));
        }
    }

    public static String decodeBase64Mes(String text) {
        // Null or empty input is rejected before decoding, with the same message as for encoding.
        if (StringUtils.isEmpty(text)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("编码内容不能为空",
                    "CommonUtils_0", "ebg-aqap-banks-bjb-opa", new Object[0]));
        }

        try {

            java.util.Base64.Decoder decoder = java.util.Base64.getDecoder();
            // Invalid base64 makes the decoder throw `IllegalArgumentException`, which is rethrown
            // below as a service exception with its message.
            byte[] decodedBytes = decoder.decode(text.getBytes("UTF-8"));
            return new String(decodedBytes, "UTF-8");

        } catch (Exception e) {

            throw EBExceiptionUtil.serviceException(e.getMessage());
        }
    }

    public static String encodeBase64Mes(String text) {
        if (StringUtils.isEmpty(text)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("编码内容不能为空",
                    "CommonUtils_0", "ebg-aqap-banks-bjb-opa", new Object[0]));
        }

        try {

            java.util.Base64.Encoder encoder = java.util.Base64.getEncoder();
            // Standard base64 with padding, e.g. "abc" encodes to "YWJj".
            byte[] encode = encoder.encode(text.getBytes("UTF-8"));
            return new String(encode, "UTF-8");

        } catch (Exception e) {

            throw EBExceiptionUtil.serviceException(e.getMessage());
        }
    }

    public static void checkSingleCurrency(String currency) {
        // A code that is already ISO is compared as is; otherwise it is first converted, and only
        // a result of "CNY" passes.
        if (!CurrencyUtils.isISOCurrency(currency)) {
            currency = CurrencyUtils.convert2Iso(currency);
        }
        if (!("CNY".equals(currency))) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("北京银行开发平台版只支持人民币业务",
                    "CommonUtils_1", "ebg-aqap-banks-bjb-opa", new Object[0]));
        }
    }
}
