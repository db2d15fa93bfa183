/*
 * Fetches three per-login secrets the bank SDK needs from the user-certificate repository: a
 * server public key, a certificate chain and a user certificate. Each is looked up by a fixed tag
 * plus the bank login ID and custom ID of the current request. Each getter throws a service
 * exception asking for setup on the front-end machine page when no record exists. Otherwise it
 * turns the stored text into bytes via getCipherInfo and decrypts them with DesUtil using the
 * record's custom ID, cert ID and cipher version. Only the server key is returned as a String.
 */
package kd.ebg.aqap.banks.bxw.opa.services.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;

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

public class KeyStoreUtil {

    /**
     * Must run inside a request context, since the login and custom IDs come from it;
     * XWUtil.buildPropFile writes the result into the SDK properties file.
     */
    public static String getServerPK() {
        UserCertRepository userCertRepository = SpringContextUtil.getBean(UserCertRepository.class);
        CertInfo certInfo = userCertRepository.findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(
                "server_pk",
                RequestContextUtils.getRequestContext().getBankLoginID(),
                RequestContextUtils.getRequestContext().getCustomID()
        );
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取服务端公钥失败，请先到前置机配置页面配置。", "KeyStoreUtil_0", "ebg-aqap-banks-bxw-opa"));
        }
        CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());
        byte[] fileContent = DesUtil.decryptProxyCert(
                cipherInfo.getFileBytes(),
                certInfo.getCustomID(),
                cipherInfo.getCipherVersion(),
                certInfo.getCertID()
        );
        return getKey(fileContent);
    }

    /**
     * Returns the decrypted bytes unchanged; XWUtil writes them to the certificate-chain file the
     * SDK is initialised with.
     */
    public static byte[] getCertChain() {
        UserCertRepository userCertRepository = SpringContextUtil.getBean(UserCertRepository.class);
        CertInfo certInfo = userCertRepository.findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(
                "cert_chain",
                RequestContextUtils.getRequestContext().getBankLoginID(),
                RequestContextUtils.getRequestContext().getCustomID()
        );
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取服务端证书链失败，请先到前置机配置页面配置。", "KeyStoreUtil_1", "ebg-aqap-banks-bxw-opa"));
        }
        CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());
        byte[] fileContent = DesUtil.decryptProxyCert(
                cipherInfo.getFileBytes(),
                certInfo.getCustomID(),
                cipherInfo.getCipherVersion(),
                certInfo.getCertID()
        );
        return fileContent;
    }

    /**
     * Same lookup and decryption as the other getters, under the user_cert tag; XWUtil writes the
     * bytes to user.sm2 for SDK init.
     */
    public static byte[] getUserCert() {
        UserCertRepository userCertRepository = SpringContextUtil.getBean(UserCertRepository.class);
        CertInfo certInfo = userCertRepository.findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(
                "user_cert",
                RequestContextUtils.getRequestContext().getBankLoginID(),
                RequestContextUtils.getRequestContext().getCustomID()
        );
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取用户证书失败，请先到前置机配置页面配置。", "KeyStoreUtil_2", "ebg-aqap-banks-bxw-opa"));
        }
        CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());
        byte[] fileContent = DesUtil.decryptProxyCert(
                cipherInfo.getFileBytes(),
                certInfo.getCustomID(),
                cipherInfo.getCipherVersion(),
                certInfo.getCertID()
        );
        return fileContent;
    }


    /**
     * The cipher version picks the Base64 decoder. Version 0 uses the JDK decoder, which rejects
     * characters outside the Base64 alphabet such as line breaks; any other version uses the
     * commons-codec decoder, which skips them. The decoded bytes are stored back into the same
     * CipherInfo, so callers pass the file bytes and the version to decryption together.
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

    private static String getKey(byte[] fileContent) {
        return StringUtils.byteToString(fileContent);
    }

    private static InputStream getInputStream(byte[] fileContent) {
        return new ByteArrayInputStream(fileContent);
    }

}
