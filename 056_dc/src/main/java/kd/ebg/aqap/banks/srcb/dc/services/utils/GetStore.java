/*
 * Loads the stored SM2 key material for the current bank login and customer. Four getters share
 * one pattern, differing only in the certificate type string they look up and their error message.
 * Each getter looks up the certificate record through the Spring-managed UserCertRepository. It
 * unwraps the stored content into bytes with getCipherInfo, decrypts those bytes with
 * DesUtil.decryptProxyCert, and returns them as text. SmUtil uses the signing and verifying keys;
 * EncryUtil and DecryUtil use the encryption and decryption keys.
 */
package kd.ebg.aqap.banks.srcb.dc.services.utils;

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

public class GetStore {


    /**
     * Returns the customer's signing private key as text, which SmUtil.sign hex-decodes.
     */
    public static String getSm2PrivateKey() {
        UserCertRepository userCertRepository = SpringContextUtil.getBean(UserCertRepository.class);
        CertInfo certInfo = userCertRepository.findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(
                "sm2_private_key",
                RequestContextUtils.getRequestContext().getBankLoginID(),
                RequestContextUtils.getCustomId());
        // A missing record throws a service exception telling the user to configure the
        // certificate first; null is never returned.
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取国密私钥证书失败，请先到前置机配置页面配置私钥证书。","GetStore_0","ebg-aqap-banks-srcb-dc"));
        } else {
            CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());
            // decryptProxyCert is given the record's customer ID, certificate ID and the cipher
            // version parsed from the stored content.
            byte[] fileContent = DesUtil.decryptProxyCert(cipherInfo.getFileBytes(), certInfo.getCustomID(), cipherInfo.getCipherVersion(), certInfo.getCertID());
            return getKey(fileContent);
        }
    }

    /**
     * Returns the bank's verification public key as text, which SmUtil.verify uses.
     */
    public static String getSm2BankPublicKey() {
        UserCertRepository userCertRepository = SpringContextUtil.getBean(UserCertRepository.class);
        CertInfo certInfo = userCertRepository.findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(
                "sm2_bank_public_key",
                RequestContextUtils.getRequestContext().getBankLoginID(),
                RequestContextUtils.getCustomId());
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取银行国密公钥证书失败，请先到前置机配置页面配置公钥证书。","GetStore_1","ebg-aqap-banks-srcb-dc"));
        } else {
            CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());
            byte[] fileContent = DesUtil.decryptProxyCert(cipherInfo.getFileBytes(), certInfo.getCustomID(), cipherInfo.getCipherVersion(), certInfo.getCertID());
            return getKey(fileContent);
        }
    }


    /**
     * Returns the bank's encryption public key as text, which EncryUtil uses.
     */
    public static String getBankEncryKey() {
        UserCertRepository userCertRepository = SpringContextUtil.getBean(UserCertRepository.class);
        CertInfo certInfo = userCertRepository.findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(
                "sm2_bank_key",
                RequestContextUtils.getRequestContext().getBankLoginID(),
                RequestContextUtils.getCustomId());
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取银行加密公钥证书失败，请先到前置机配置页面配置银行加密公钥。","GetStore_2","ebg-aqap-banks-srcb-dc"));
        } else {
            CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());
            byte[] fileContent = DesUtil.decryptProxyCert(cipherInfo.getFileBytes(), certInfo.getCustomID(), cipherInfo.getCipherVersion(), certInfo.getCertID());
            return getKey(fileContent);
        }
    }

    /**
     * Returns the customer's decryption private key as text, which DecryUtil uses.
     */
    public static String getCustomDecryKey() {
        UserCertRepository userCertRepository = SpringContextUtil.getBean(UserCertRepository.class);
        CertInfo certInfo = userCertRepository.findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(
                "sm2_custom_key",
                RequestContextUtils.getRequestContext().getBankLoginID(),
                RequestContextUtils.getCustomId());
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取客户解密私钥失败，请先到前置机配置页面配置客户解密私钥。","GetStore_3","ebg-aqap-banks-srcb-dc"));
        } else {
            CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());
            byte[] fileContent = DesUtil.decryptProxyCert(cipherInfo.getFileBytes(), certInfo.getCustomID(), cipherInfo.getCipherVersion(), certInfo.getCertID());
            return getKey(fileContent);
        }
    }

    /**
     * Parses the stored string with the AES cipher helper, then Base64-decodes the cipher data
     * into file bytes.
     */
    private static CipherInfo getCipherInfo(String data) {
        AESCipherSecurity security = SpringContextUtil.getBean(AESCipherSecurity.class);
        CipherInfo cipherInfo = security.getCipherInfo(data);
        // Version 0 is decoded with the JDK strict Base64 decoder. Every other version uses the
        // commons-codec decoder, which skips characters outside the Base64 alphabet.
        if (cipherInfo.getCipherVersion() == 0) {
            cipherInfo.setFileBytes(Base64.getDecoder().decode(cipherInfo.getCipherData()));
        } else {
            cipherInfo.setFileBytes(org.apache.commons.codec.binary.Base64.decodeBase64(cipherInfo.getCipherData()));
        }
        return cipherInfo;
    }

    private static String getKey(byte[] fileContent) {
        // The decrypted bytes are turned back into the key text that the callers hex-decode.
        return StringUtils.byteToString(fileContent);
    }

}
