package kd.ebg.aqap.common.framework.properties;

import java.util.List;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import lombok.Builder;
import lombok.Getter;

/**
 * Stand-in for the platform: one bank property. Its current value is the one set in the request
 * context (per account under "key@accNo"), else its first default value.
 */
@Getter
@Builder
public class PropertyConfigItem {
    private String key;
    private MultiLangEnumBridge mlName;
    private List<MultiLangEnumBridge> mlDesc;
    private List<MultiLangEnumBridge> mlSourceNames;
    private List<String> sourceValues;
    private List<String> defaultValues;
    private boolean mustInput;
    private int minValueNum;
    private int maxValueNum;
    private boolean isAccNo;

    public String getCurrentValue() {
        return valueOf(key);
    }

    public String getCurrentValueWithObjectID(String objectID) {
        return valueOf(key + "@" + objectID);
    }

    private String valueOf(String name) {
        String value = EBContext.getContext().getPropertyValues().get(name);
        if (value == null && defaultValues != null && !defaultValues.isEmpty()) {
            return defaultValues.get(0);
        }
        return value;
    }
}
