package kd.ebg.aqap.business.detail.utils;

import kd.ebg.aqap.common.model.DetailInfo;

/** Stand-in for the platform: fields the platform keeps with a statement line (e.g. the match key). */
public class DetailSysFiled {
    public static void set(DetailInfo detailInfo, String key, String value) {
        detailInfo.getSysFields().put(key, value);
    }

    public static void delete(DetailInfo detailInfo, String key) {
        detailInfo.getSysFields().remove(key);
    }
}
