/*
 * Builds signed, encrypted request messages for the bank's open API and unpacks its responses with
 * SM2, SM3 and SM4 through GmUtil. goRequest fills the message head, signs the request with the
 * private cert's s key, encrypts the body under a fresh SM4 key and wraps that key with the public
 * cert's e point. handleResponse reverses this: it decrypts with the private cert's e key and
 * verifies the signature with the public cert's s point. The SM4 key passes from encrypt to
 * encryptKeyWithOppPubKey through the shared static sm4Key, so the two must run back to back under
 * the class lock. Each key is loaded from the cert repository for the current request context on
 * every call.
 */
package kd.ebg.aqap.banks.boc.opa.services.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.boc.opa.BankBussinessConfig;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.model.CertInfo;
import kd.ebg.aqap.common.model.repository.CertRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.security.manage.CipherInfo;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.CipherInfoUtil;
import kd.ebg.egf.common.utils.DesUtil;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.util.encoders.Base64;

public class BOCUtil {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(BOCUtil.class);
    public static final String SM4_ECB_PKCS7PADDING = "SM4/ECB/PKCS7Padding";
    /**
     * Holds the SM4 key from the latest encrypt call until encryptKeyWithOppPubKey wraps it. Each
     * encrypt overwrites it, so a correct pairing depends on holding the BOCUtil class lock across
     * both calls.
     */
    protected static byte[] sm4Key;
    /**
     * Timestamp pattern for the request head: an eight-digit date, a space, then 24-hour time to
     * the second.
     */
    public static final String DATE_FORMAT = "yyyyMMdd HH:mm:ss";
    /**
     * Separator that joins the response head fields and the plaintext into the string whose
     * signature handleResponse checks.
     */
    public static final String GAP = "&";


    /**
     * 组包
     *
     * @param req 入参
     * @return 请求包
     */
    public static String goRequest(final BOCRequest req, final String customId) {
        // A new head is built on each call, so every request gets a fresh timestamp and a request
        // id from Sequence.
        final BOCRequest.MsgHead msgHead = new BOCRequest.MsgHead();
        msgHead.setAppId(BankBussinessConfig.getAppId(customId));
        msgHead.setTimestamp(LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern(DATE_FORMAT)));
        msgHead.setRequestId(Sequence.genSequence());
        req.setMsgHead(msgHead);
        // The sign source is captured after the head fields are set but before the sign, the
        // encrypted data and encryptKey are filled in. The signature therefore covers
        // req.toString() while the body is still plaintext.
        final String signSourceStr = req.toString();
        try {
            msgHead.setSign(sign(signSourceStr));
            final BOCRequest.MsgBody msgBody = req.getMsgBody();
            // encrypt is static synchronized on this same monitor. Holding the lock here stops
            // another thread from generating a new sm4Key between encrypting this body and
            // wrapping its key, which would send a key that cannot decrypt the data.
            synchronized (BOCUtil.class) {
                msgBody.setData(encrypt(msgBody.getData()));
                msgHead.setEncryptKey(encryptKeyWithOppPubKey());
            }
        } catch (Exception e) {
            // Any failure in signing, key loading or encryption surfaces as one service exception
            // with the cause attached.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名加密过程出现异常", "BOCUtil_0", "ebg-aqap-banks-boc-opa", new Object[0]), e);
        }
        // Serialised after encryption, so data holds the Base64 SM4 ciphertext and the head
        // carries the wrapped key.
        return JSON.toJSONString(req);
    }


    /**
     * 验签及获取响应数据
     *
     * @param json 待验签报文
     * @return 返回 json
     */
    public static JSONObject handleResponse(final String json) {
        final JSONObject response = JSONObject.parseObject(json);
        final JSONObject msgHead = response.getJSONObject("msgHead");
        final JSONObject msgBody = response.getJSONObject("msgBody");
        final String appId = msgHead.getString("appId");
        final String requestId = msgHead.getString("requestId");
        final String signId = msgHead.getString("signId");
        final String signMethod = msgHead.getString("signMethod");
        final String encryptType = msgHead.getString("encryptType");
        final String timestamp = msgHead.getString("timestamp");
        final String signStr = msgHead.getString("sign");
        final String encryptKey = msgHead.getString("encryptKey");
        String code = msgHead.getString("responseCode");
        String responseMessage = msgHead.getString("responseMessage");
        // RT0003 returns a kdExt error object without decrypting or verifying anything. Any code
        // other than RT0000 throws inside checkCodes.
        if (!checkCodes(code, responseMessage)) {
            return responseBody(code, responseMessage);
        }
        final String data = msgBody.getString("data");
        StringBuilder sb = new StringBuilder();
        try {
            // Decryption comes first because the string that is verified contains the plaintext,
            // not the ciphertext.
            String sourceData = decrypt(data, encryptKey);
            // Head fields go in this fixed order, each followed by &, then the plaintext. For
            // example, appId A, requestId R, timestamp T, signId S, signMethod M, encryptType E
            // and data {} give A&R&T&S&M&E&{}. A null field appends the text null.
            sb.append(appId).append(GAP)
                    .append(requestId).append(GAP)
                    .append(timestamp).append(GAP)
                    .append(signId).append(GAP)
                    .append(signMethod).append(GAP)
                    .append(encryptType).append(GAP)
                    .append(sourceData);
            logger.info("银行响应的待验签报文->{}", sb.toString());

            final PublicKey bocVPK = getPlateFormPublicKeyForSign();
            // A failed check throws, so only verified plaintext is parsed and returned.
            if (!verify(signStr, sb.toString(), bocVPK)) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("验签不通过", "BOCUtil_1", "ebg-aqap-banks-boc-opa", new Object[0]));
            } else {
                return JSON.parseObject(sourceData);
            }
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * Wraps a bank error in the shape callers read under Constants.KD_EXT. For example, code
     * RT0003 with message m yields {"kdExt":{"code":"RT0003","msg":"m"}}.
     */
    public static JSONObject responseBody(String code, String responseMessage) {
        JSONObject resData = new JSONObject();
        JSONObject kdExt = new JSONObject();
        kdExt.put("code", code);
        kdExt.put("msg", responseMessage);
        resData.put(Constants.KD_EXT, kdExt);
        logger.info("响应错误码{}", resData.toJSONString());
        return resData;
    }

    // RT0000 请求成功; RT0003 返回错误信息体; 其余响应码直接抛出异常
    public static boolean checkCodes(final String code, final String responseMessage) {
        if ("RT0003".equalsIgnoreCase(code)) {
            return false;
        } else if ("RT0000".equalsIgnoreCase(code)) {
            return true;
        } else {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("本次业务请求银行反馈未成功,交易码【%1$s】，响应信息【%2$s】",
                            "BOCUtil_7",
                            "ebg-aqap-banks-boc-opa", new Object[0]), code, responseMessage)
            );
        }
    }

    /**
     * Generates a new SM4 key on every call and leaves it in sm4Key for encryptKeyWithOppPubKey.
     * The SM4 ciphertext is Base64 encoded again. For example, ab becomes YWI= (4 bytes), PKCS7
     * pads that to one 16-byte block, and the result is 24 Base64 characters.
     */
    public static synchronized String encrypt(final String msg) throws UnsupportedEncodingException {
        logger.info("待加密串->" + msg);
        sm4Key = GmUtil.generateSM4Key();
        // 入参先做base64，再进行sm4加密
        String b64Body = Base64.toBase64String(msg.getBytes("UTF-8"));
        byte[] result = GmUtil.sm4Encrypt(sm4Key, b64Body.getBytes(StandardCharsets.UTF_8), SM4_ECB_PKCS7PADDING);
        return Base64.toBase64String(result);
    }

    /**
     * 用平台私钥拆密文加密密钥,平台私钥对密文解密
     * 银行加密的 密文为公钥e加密的
     *
     * @param msg 待解密串
     * @return 解密后返回原始报文
     */
    public static String decrypt(final String msg, final String encryptKey) throws UnsupportedEncodingException {
        // Uses the e value of the private cert, unlike sign, which uses s.
        BCECPrivateKey privateKey = getPlateFormPrivateKeyForEncryption();

        byte[] symmKeyCipher = Base64.decode(encryptKey);
        byte[] bodyCipher = Base64.decode(msg);
        // 密钥密文前补 0x04 前缀后再做sm2解密
        byte[] data = new byte[]{(byte) 0x04};

        // The wrapped key arrives without a leading byte, the same convention
        // encryptKeyWithOppPubKey applies when sending. A one-byte 0x04 prefix is restored so
        // sm2Decrypt receives the full ciphertext length.
        byte[] decryptedText = new byte[symmKeyCipher.length + 1];
        System.arraycopy(data, 0, decryptedText, 0, data.length);
        System.arraycopy(symmKeyCipher, 0, decryptedText, data.length, symmKeyCipher.length);

        byte[] symmKey = GmUtil.sm2Decrypt(decryptedText, privateKey);
        // The SM4 output is itself Base64 text, mirroring encrypt, so it is decoded once more
        // before the UTF-8 string is built.
        byte[] b64Body = GmUtil.sm4Decrypt(symmKey, bodyCipher, SM4_ECB_PKCS7PADDING);
        return new String(Base64.decode(b64Body), "UTF-8");
    }

    /**
     * Signs with the s key of the private cert, reloaded from the repository on each call, and
     * returns the signature Base64 encoded.
     */
    public static String sign(final String msg) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchProviderException, SignatureException {
        logger.info("待签名串->" + msg);
        BCECPrivateKey privateKey = getPlateFormPrivateKeyForSign();
        // Fixed SM2 user id. verify uses the same bytes; a different id changes the digest that
        // SM2 signs, so signatures would no longer match.
        byte[] userId = "1234567812345678".getBytes();
        byte[] sig = GmUtil.signSm3WithSm2Asn1Rs(msg.getBytes("UTF-8"),
                userId,
                privateKey);
        return Base64.toBase64String(sig);
    }

    /**
     * Returns whatever GmUtil reports; handleResponse turns a false result into an exception.
     */
    public static boolean verify(final String b64Sign, final String signSourceData, final PublicKey key) throws UnsupportedEncodingException {
        final byte[] userId = "1234567812345678".getBytes();
        final byte[] sign = Base64.decode(b64Sign);
        return GmUtil.verifySm3WithSm2Asn1Rs(signSourceData.getBytes("UTF-8"),
                userId,
                sign,
                key);

    }

    /**
     * Must follow encrypt under the same class lock, since it wraps whatever sm4Key currently
     * holds. If encrypt has never run, that field is null.
     */
    public static String encryptKeyWithOppPubKey() {
        PublicKey bocPK1 = getPlateFormPublicKeyForEncryption();
        byte[] encryptKey = GmUtil.sm2Encrypt(sm4Key, bocPK1);
        // 去掉sm2密文的首字节
        byte[] res = Arrays.copyOfRange(encryptKey, 1, encryptKey.length);
        return Base64.toBase64String(res);
    }


    /**
     * Requires a request context with a bank version ID. Looks up the plateForm_private_certInfo
     * cert, DES-decrypts its stored file with the cert's customID, cipher version and certID, and
     * reads a JSON key string whose s field is the private value in hex.
     */
    private static BCECPrivateKey getPlateFormPrivateKeyForSign() {
        final CertRepository certRepository = SpringContextUtil.getBean(CertRepository.class);
        CertInfo certInfo = certRepository.findPlateFormCertByBankVersionIDAndBankConfigID(
                RequestContextUtils.getRequestContext().getBankVersionID(),
                "plateForm_private_certInfo");
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取用户私钥证书失败，请先配置用户私钥证书", "BOCUtil_4", "ebg-aqap-banks-boc-opa", new Object[0]));
        }
        CipherInfo cipherInfo = CipherInfoUtil.getCipherInfo(certInfo.getFileContent());
        byte[] fileContent = DesUtil.decryptProxyCert(cipherInfo.getFileBytes(), certInfo.getCustomID(), cipherInfo.getCipherVersion(), certInfo.getCertID());
        String privateKeyStr = CipherInfoUtil.getKey(fileContent);
        JSONObject ePair = JSONObject.parseObject(privateKeyStr);
        privateKeyStr = ePair.getString("s");
        try {
            // A missing or non-hex value is reported as the same generic service exception.
            BigInteger bi = new BigInteger(privateKeyStr, 16);
            return GmUtil.getPrivatekeyFromD(bi);
        } catch (Exception ex) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取用户私钥证书失败，获取秘钥失败", "BOCUtil_5", "ebg-aqap-banks-boc-opa", new Object[0]));
        }
    }


    /**
     * Same lookup and decryption as getPlateFormPrivateKeyForSign on the same cert; only the JSON
     * field differs, e instead of s.
     */
    private static BCECPrivateKey getPlateFormPrivateKeyForEncryption() {
        final CertRepository certRepository = SpringContextUtil.getBean(CertRepository.class);
        CertInfo certInfo = certRepository.findPlateFormCertByBankVersionIDAndBankConfigID(
                RequestContextUtils.getRequestContext().getBankVersionID(),
                "plateForm_private_certInfo");
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("获取用户私钥证书失败，请先配置用户私钥证书",
                            "BOCUtil_4",
                            "ebg-aqap-banks-boc-opa", new Object[0])
            );
        }
        CipherInfo cipherInfo = CipherInfoUtil.getCipherInfo(certInfo.getFileContent());
        byte[] fileContent = DesUtil.decryptProxyCert(cipherInfo.getFileBytes(), certInfo.getCustomID(), cipherInfo.getCipherVersion(), certInfo.getCertID());
        String privateKeyStr = CipherInfoUtil.getKey(fileContent);
        JSONObject ePair = JSONObject.parseObject(privateKeyStr);
        privateKeyStr = ePair.getString("e");
        try {
            BigInteger bi = new BigInteger(privateKeyStr, 16);
            return GmUtil.getPrivatekeyFromD(bi);
        } catch (Exception ex) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("获取用户私钥证书失败，获取秘钥失败",
                            "BOCUtil_5", "ebg-aqap-banks-boc-opa", new Object[0]
                    )
            );
        }
    }


    /**
     * Reads the plateForm_public_certInfo cert, whose e field must hold at least 128 hex
     * characters. The first 64 are the point's x coordinate and the next 64 its y, so a 128-char
     * string splits into chars 0 to 63 and 64 to 127. A shorter value throws
     * StringIndexOutOfBoundsException, which is not wrapped.
     */
    private static PublicKey getPlateFormPublicKeyForEncryption() {
        final CertRepository certRepository = SpringContextUtil.getBean(CertRepository.class);
        CertInfo certInfo = certRepository.findPlateFormCertByBankVersionIDAndBankConfigID(
                RequestContextUtils.getRequestContext().getBankVersionID(),
                "plateForm_public_certInfo");
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取证书失败，联系银企云管理员配置银行公钥证书", "BOCUtil_6", "ebg-aqap-banks-boc-opa", new Object[0]));
        }
        CipherInfo cipherInfo = CipherInfoUtil.getCipherInfo(certInfo.getFileContent());
        byte[] fileContent = DesUtil.decryptProxyCert(cipherInfo.getFileBytes(), certInfo.getCustomID(), cipherInfo.getCipherVersion(), certInfo.getCertID());
        String publicKeyStr = CipherInfoUtil.getKey(fileContent);
        JSONObject ePair = JSONObject.parseObject(publicKeyStr);
        publicKeyStr = ePair.getString("e");
        String x = publicKeyStr.substring(0, 64);
        String y = publicKeyStr.substring(64, 128);
        return GmUtil.getPublickeyFromXY(new BigInteger(x, 16), new BigInteger(y, 16));
    }

    /**
     * Same parsing as getPlateFormPublicKeyForEncryption, but takes the point from the s field.
     * handleResponse uses this key to verify bank signatures.
     */
    private static PublicKey getPlateFormPublicKeyForSign() {
        final CertRepository certRepository = SpringContextUtil.getBean(CertRepository.class);
        CertInfo certInfo = certRepository.findPlateFormCertByBankVersionIDAndBankConfigID(
                RequestContextUtils.getRequestContext().getBankVersionID(),
                "plateForm_public_certInfo");
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取证书失败，联系银企云管理员配置银行公钥证书", "BOCUtil_6", "ebg-aqap-banks-boc-opa", new Object[0]));
        }
        CipherInfo cipherInfo = CipherInfoUtil.getCipherInfo(certInfo.getFileContent());
        byte[] fileContent = DesUtil.decryptProxyCert(cipherInfo.getFileBytes(), certInfo.getCustomID(), cipherInfo.getCipherVersion(), certInfo.getCertID());
        String publicKeyStr = CipherInfoUtil.getKey(fileContent);
        JSONObject ePair = JSONObject.parseObject(publicKeyStr);
        publicKeyStr = ePair.getString("s");
        String x = publicKeyStr.substring(0, 64);
        String y = publicKeyStr.substring(64, 128);
        return GmUtil.getPublickeyFromXY(new BigInteger(x, 16), new BigInteger(y, 16));
    }

    /**
     * Production appId for each access prefix, read only by getExclusiveAppID.
     */
    private final static Map<String, String> prod = new HashMap<>(2);

    static {
        prod.put("JDY", "100301");
        prod.put("YKJ", "100342");
        prod.put("PRO", "100361");
    }

    /**
     * 获取银行分配的 appId,
     * 生产环境下按接入方前缀取对应的 appId, 其余环境统一返回测试 appId
     *
     * @param access 接入方标识
     * @return appId
     */
    public static String getExclusiveAppID(final String access) {
        // access must not be null. Only the three known prefixes are reduced, so JDY123 becomes
        // JDY; any other value stays as given and so misses the map.
        String realAccess = access;
        // 按前缀截取接入方标识
        if (realAccess.startsWith("JDY")) {
            realAccess = "JDY";
        } else if (realAccess.startsWith("YKJ")) {
            realAccess = "YKJ";
        } else if (realAccess.startsWith("PRO")) {
            realAccess = "PRO";
        }
        // The ebg.server.env system property decides the result. Under prod, JDY123 maps to 100301
        // and an unknown ABC falls back to the default 100301. Any other or absent setting returns
        // 100062 whatever access is.
        if ("prod".equals(System.getProperty("ebg.server.env"))) {
            return prod.getOrDefault(realAccess, "100301");
        } else {
            return "100062";
        }
    }

}
