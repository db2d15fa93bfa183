/*
 * Builds DefaultIcbcClient instances from the bank parameters and stored certificates of the
 * current request context. createClient2 takes appId and both keys straight from bank parameters.
 * createClient reads the public key from the certificate store and then, depending on signType,
 * either CA material or a private key. getCA finds the stored record, unwraps it through
 * getCipherInfo and decrypts it with DesUtil. getKey turns the bytes into text, and checkData
 * rejects empty values before any client is built.
 */
package kd.ebg.aqap.banks.icbcasia.dc.utils;

import com.icbc.api.DefaultIcbcClient;
import com.icbc.api.internal.util.codec.Base64;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.model.CertInfo;
import kd.ebg.aqap.common.model.repository.UserCertRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.conf.IParameter;
import kd.ebg.egf.common.framework.security.manage.AESCipherSecurity;
import kd.ebg.egf.common.framework.security.manage.CipherInfo;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.DesUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

public class RequestUtil {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(RequestUtil.class);

    /**
     * Reads every value from bank parameters and never touches the certificate store, unlike
     * createClient. If any of the three values is empty, it throws one generic service exception
     * that does not name the missing field.
     */
    public static DefaultIcbcClient createClient2(String accNo) throws Exception {
        IParameter parameter = RequestContextUtils.getParameter();
        String appId = parameter.getBankParameter("appId");
        String privateKey = parameter.getBankParameter("private_key");
        String publicKey = parameter.getBankParameter("public_key");

        if (StringUtils.isEmpty(appId)
                || StringUtils.isEmpty(privateKey)
                || StringUtils.isEmpty(publicKey)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("普通公钥方式实例化客户端异常", "RequestUtil_4", "ebg-aqap-banks-icbcasia-dc", new Object[0]));
        }

        // 客户端实例化

        return new DefaultIcbcClient(appId, privateKey, publicKey);
    }

    public static DefaultIcbcClient createClient(String accNo) {

        IParameter parameter = RequestContextUtils.getParameter();

        String appId = parameter.getBankParameter("appId");

        // 公钥
        String publicKey = getKey(getCA("public_key"));
        // Only the exact value "CA" selects the CA branch; any other value takes the key-pair
        // branch and is passed on to the client unchanged.
        String signType = parameter.getBankParameter("signType");

        DefaultIcbcClient client = null;

        if (signType.equals("CA")) {
            logger.info("签名类型为ca:" + signType);
            //客户端实例化
            String msg = "signType-0, appId-1, publicKey-2, caPrivateStr-3, caPublicStr-4,caPassword-5";
            String caPrivateStr, caPublicStr;
            String caPassword = parameter.getBankParameter("capassword");
            try {
                // Both CA files are Base64-encoded before being turned into text, whereas the
                // public and private keys are converted directly. Any failure while loading them
                // is rethrown as a service exception.
                caPrivateStr = getKey(Base64.encodeBase64(getCA("caprivatestr")));
                caPublicStr = getKey(Base64.encodeBase64(getCA("capublicstr")));
            } catch (Exception e) {
                throw EBExceiptionUtil.serviceException(e);
            }
            // In this branch appId, publicKey, both CA strings and the password must all be
            // non-empty before the five-argument client constructor runs.
            checkData(signType, msg, appId, publicKey, caPrivateStr, caPublicStr, caPassword);
            client = new DefaultIcbcClient(appId, caPrivateStr, publicKey, caPublicStr, caPassword);
        } else {
            String msg = "signType-0, appId-1, PrivateKey-2";

            // Like the public key, the private key comes from the certificate store under the id
            // private_key, not from bank parameters.
            String privateKey = getKey(getCA("private_key"));
            checkData(signType, msg, appId, publicKey, privateKey);
            logger.info("签名类型为:" + signType);
            client = new DefaultIcbcClient(appId, signType, privateKey, publicKey);
        }
        return client;
    }

    /**
     * Looks up the record by certificate id, the request's bank login id and the custom id. If
     * none is found it throws at once. Otherwise it decrypts the unwrapped bytes using the
     * record's custom id, its certificate id and the cipher version.
     */
    public static byte[] getCA(String id) {
        UserCertRepository userCertRepository = SpringContextUtil.getBean(UserCertRepository.class);
        CertInfo certInfo = userCertRepository.findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(id, RequestContextUtils.getRequestContext().getBankLoginID(), RequestContextUtils.getCustomId());
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取证书、秘钥失败，请先配置证书与秘钥。", "RequestUtil_1", "ebg-aqap-banks-icbcasia-dc", new Object[0]));
        }
        CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());
        byte[] fileContent = DesUtil.decryptProxyCert(cipherInfo.getFileBytes(), certInfo.getCustomID(), cipherInfo.getCipherVersion(),certInfo.getCertID());
        return fileContent;
    }

    private static CipherInfo getCipherInfo(String data) {
        AESCipherSecurity security = SpringContextUtil.getBean(AESCipherSecurity.class);
        CipherInfo cipherInfo = security.getCipherInfo(data);
        // Version 0 data is decoded with the JDK Base64 decoder. Every other version goes through
        // the commons-codec decoder.
        if (cipherInfo.getCipherVersion() == 0) {
            cipherInfo.setFileBytes(java.util.Base64.getDecoder().decode(cipherInfo.getCipherData()));
        } else {
            cipherInfo.setFileBytes(org.apache.commons.codec.binary.Base64.decodeBase64(cipherInfo.getCipherData()));
        }
        return cipherInfo;
    }


    private static String getKey(byte[] fileContent) {
        return StringUtils.byteToString(fileContent);
    }


    /**
     * Records the zero-based position of each empty entry in data, followed by a comma. For
     * example, with data holding three values where only the second is empty, sb becomes "1,".
     */
    private static void checkData(String signType, String msg, String... data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (StringUtils.isEmpty(data[i])) {
                sb.append(i).append(",");
            }
        }

        if (!StringUtils.isEmpty(sb.toString())) {
            // Each insert goes at position 0, so the final text reads: the RequestUtil_3 message,
            // then msg, then the RequestUtil_2 message, then the collected positions, such as
            // "1,".
            throw EBExceiptionUtil.serviceException(sb.insert(0, ResManager.loadKDString("中不能为空的是:", "RequestUtil_2", "ebg-aqap-banks-icbcasia-dc", new Object[0])).insert(0, msg).insert(0, ResManager.loadKDString("实例化客户端异常", "RequestUtil_3", "ebg-aqap-banks-icbcasia-dc", new Object[0])).toString());
        }
    }

}
