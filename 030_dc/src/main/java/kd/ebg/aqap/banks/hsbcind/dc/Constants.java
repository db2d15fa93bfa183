/*
 * Holds the version identifier and short name that the bank metadata registers.
 */
package kd.ebg.aqap.banks.hsbcind.dc;

public class Constants {

    public static final String BANK_VERSION_ID = "HSBCIND_DC";
    public static final String BANK_SHORT_NAME = "HSBC";

}
