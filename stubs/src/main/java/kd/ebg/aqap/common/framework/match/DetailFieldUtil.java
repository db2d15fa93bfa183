package kd.ebg.aqap.common.framework.match;

import kd.ebg.aqap.common.model.DetailFieldConf;

/**
 * Stand-in for the platform: the templates (kept as the platform's basic data) that name the fields of
 * a bank version's unstructured statement lines. The stand-in holds none, so connectors take their
 * "no template" path.
 */
public class DetailFieldUtil {
    private static final DetailFieldUtil INSTANCE = new DetailFieldUtil();

    public static DetailFieldUtil getInstance() {
        return INSTANCE;
    }

    /** The template of the bank version for the business code, or null where none is set. */
    public DetailFieldConf getDetailField(String bankVersionID, String bizCode) {
        return null;
    }
}
