package kd.ebg.aqap.common.model.repository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ebg.aqap.common.model.CertInfo;

/**
 * Stand-in for the platform: the certificates and keys a customer uploaded for a bank login (or for one
 * account of it), by the login setting's key; kept in memory.
 */
public class UserCertRepository {
    private final Map<String, CertInfo> certs = new ConcurrentHashMap<>();

    public CertInfo findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(String bankConfigID, String bankLoginID,
                                                                            String customID) {
        return certs.get(key(bankConfigID, bankLoginID, customID, null));
    }

    public CertInfo findAccCertByBankLoginIDAndBankConfigIDAndCustomID(String bankConfigID, String bankLoginID,
                                                                      String customID, String accNo) {
        return certs.get(key(bankConfigID, bankLoginID, customID, accNo));
    }

    /** Keeps a certificate of a bank login, or of one of its accounts where accNo is given. */
    public void save(String bankConfigID, String bankLoginID, String customID, String accNo, CertInfo cert) {
        certs.put(key(bankConfigID, bankLoginID, customID, accNo), cert);
    }

    private static String key(String bankConfigID, String bankLoginID, String customID, String accNo) {
        return bankConfigID + "|" + bankLoginID + "|" + customID + "|" + (accNo == null ? "" : accNo);
    }
}
