package kd.ebg.aqap.proxy.oversea.utils;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

/**
 * Stand-in for the platform's key store of a bank login: a PGP key is the (ASCII-armoured) text
 * uploaded into the bank login parameter of that name.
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
            throw EBExceiptionUtil.serviceException("no PGP key in bank parameter " + name);
        }
        return key;
    }
}
