package kd.ebg.aqap.common.model.repository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ebg.aqap.common.model.CertInfo;

/**
 * Stand-in for the platform: the certificates and keys of the platform itself for a bank version, by
 * the setting's key; kept in memory.
 */
public class CertRepository {
    private final Map<String, CertInfo> certs = new ConcurrentHashMap<>();

    public CertInfo findPlateFormCertByBankVersionIDAndBankConfigID(String bankVersionID, String bankConfigID) {
        return certs.get(bankVersionID + "|" + bankConfigID);
    }

    public void save(String bankVersionID, String bankConfigID, CertInfo cert) {
        certs.put(bankVersionID + "|" + bankConfigID, cert);
    }
}
