package kd.ebg.aqap.common.framework.services;

/**
 * Stand-in for the platform: maps an account to the bank's account for one currency, where the customer
 * set such a mapping up on the platform. The stand-in holds no mappings, so every account is its own.
 */
public class MappingAcctService {
    private static final MappingAcctService INSTANCE = new MappingAcctService();

    public static MappingAcctService getInstance() {
        return INSTANCE;
    }

    public boolean isExist(String accNo) {
        return false;
    }

    public String mapping(String accNo, String isoCurrency) {
        return accNo;
    }
}
