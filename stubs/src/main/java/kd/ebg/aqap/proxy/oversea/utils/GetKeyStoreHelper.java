package kd.ebg.aqap.proxy.oversea.utils;

import kd.ebg.aqap.common.model.CertInfo;
import kd.ebg.aqap.common.model.repository.UserCertRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.CipherInfoUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

/**
 * Stand-in for the platform's key store of a bank login: a PGP key is the (ASCII-armoured) text
 * in the bank login parameter of that name, else the file uploaded for that login setting.
 */
public class GetKeyStoreHelper {

    public static String getPgpPublicKey(String name) {
        return key(name);
    }

    public static String getPgpPrivateKey(String name) {
        return key(name);
    }

    private static String key(String name) {
        String key = RequestContextUtils.getBankParameterValue(name);
        if (StringUtils.isEmpty(key)) {
            EBContext context = EBContext.getContext();
            CertInfo cert = SpringContextUtil.getBean(UserCertRepository.class)
                    .findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(name, context.getBankLoginID(), context.getCustomID());
            key = cert == null ? null : CipherInfoUtil.getKey(CipherInfoUtil.getCipherInfo(cert.getFileContent()).getFileBytes());
        }
        if (StringUtils.isEmpty(key)) {
            throw EBExceiptionUtil.serviceException("no PGP key in bank parameter " + name);
        }
        return key;
    }
}
