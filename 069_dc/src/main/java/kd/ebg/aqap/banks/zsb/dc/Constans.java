/*
 * String constants for the ZSB_DC version ID, short name and explanation prefix.
 */
package kd.ebg.aqap.banks.zsb.dc;

public class Constans {
    public final static String bankVersionId = "ZSB_DC";
    public final static String bankShortName = "ZSB";
    public final static String EXPLANATION_PREFIX = "KD@";
}
