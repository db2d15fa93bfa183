/*
 * Holds the version ID and short name that the metadata class registers for this bank.
 */
package kd.ebg.aqap.banks.hsbcvnm.dc;

public class Constants {
    /**
     * 银行版本号
     */
    public static final String BANK_VERSION_ID = "HSBCVNM_DC";

    /**
     * 银行简称
     */
    public static final String BANK_SHORT_NAME = "HSBC";
}
