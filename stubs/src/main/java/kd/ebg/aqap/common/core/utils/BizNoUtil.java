package kd.ebg.aqap.common.core.utils;

/**
 * Stand-in for the platform: carries a payment's sequence ID in the remark sent to the bank, so the
 * statement line the payment makes can be matched back to it. The remark is the ID, the marker
 * "_KD_" and the text.
 */
public class BizNoUtil {
    private static final String MARK = "_KD_";

    /** The ID and the text joined with the marker, e.g. "P0001_KD_rent". */
    public static String cont(String id, String msg) {
        return (id == null ? "" : id) + MARK + (msg == null ? "" : msg);
    }

    /** The ID before the marker, or null when the remark holds none. */
    public static String getId(String remark) {
        if (remark == null || !remark.contains(MARK)) {
            return null;
        }
        return remark.substring(0, remark.indexOf(MARK)).trim();
    }

    /** The text after the marker; the whole remark when it holds no marker. */
    public static String getMsg(String remark) {
        if (remark == null || !remark.contains(MARK)) {
            return remark;
        }
        return remark.substring(remark.indexOf(MARK) + MARK.length());
    }
}
