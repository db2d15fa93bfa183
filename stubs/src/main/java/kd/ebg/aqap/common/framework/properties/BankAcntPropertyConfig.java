package kd.ebg.aqap.common.framework.properties;

/** Stand-in for the platform: the properties a customer sets per account. */
public class BankAcntPropertyConfig {
    /** The account's type (the item BankPropertyConfig.specialAccNoTypeMl adds), or null where it is not set. */
    public static String getAccType(String accNo) {
        return BankPropertyConfig.getAccNoType(accNo);
    }
}
