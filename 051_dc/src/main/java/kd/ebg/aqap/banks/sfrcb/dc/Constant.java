/*
 * Version identifiers, business codes sent in requests, and the bank's success result code.
 */
package kd.ebg.aqap.banks.sfrcb.dc;

public interface Constant {
    String BANK_VERSION_ID = "SFRCB_DC";
    String BANK_SHORT_NAME = "SFRCB";

    String BALANCE_CODE = "CBE002";
    String DETAIL_CODE = "CBE006";

    String SUCCESS_CODE = "0000";
}
