package kd.ebg.aqap.common.framework.properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.ShowByFieldAndVal;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Tolerate;

/**
 * Stand-in for the platform: one bank property. Its current value is the one set in the request
 * context (per account under "key@accNo"), else its first default value.
 */
@Getter
@Builder
public class PropertyConfigItem {
    private String key;
    /** The group it is shown in (BankPropertyConfigType's name). */
    private String type;
    /** How it is entered (ConfigInputType's input type). */
    private String inputType;
    private MultiLangEnumBridge mlName;
    private List<MultiLangEnumBridge> mlDesc;
    private String desc;
    private List<MultiLangEnumBridge> mlSourceNames;
    private List<String> sourceNames;
    private List<String> sourceValues;
    private List<String> defaultValues;
    private boolean mustInput;
    private boolean readonly;
    private boolean isHide;
    private int minValueNum;
    private int maxValueNum;
    private boolean isAccNo;
    /** Shown only while another property has a given value. */
    @Setter
    private ShowByFieldAndVal showByFieldAndVal;

    public String getCurrentValue() {
        return valueOf(key);
    }

    public String getCurrentValueWithObjectID(String objectID) {
        return valueOf(key + "@" + objectID);
    }

    public boolean getCurrentValueAsBoolean() {
        return Boolean.parseBoolean(getCurrentValue());
    }

    public int getCurrentValueAsInt() {
        return Integer.parseInt(getCurrentValue().trim());
    }

    /** The values of a property that takes several: the set value cut at commas, else the default values. */
    public List<String> getCurrentValues() {
        String value = EBContext.getContext().getPropertyValues().get(key);
        if (value == null) {
            return defaultValues == null ? new ArrayList<>() : new ArrayList<>(defaultValues);
        }
        return Arrays.stream(value.split(",")).map(String::trim).filter(v -> !v.isEmpty())
                .collect(Collectors.toList());
    }

    private String valueOf(String name) {
        String value = EBContext.getContext().getPropertyValues().get(name);
        if (value == null && defaultValues != null && !defaultValues.isEmpty()) {
            return defaultValues.get(0);
        }
        return value;
    }

    /** The builder, with the marks the connectors chain besides the fields. */
    public static class PropertyConfigItemBuilder {
        /** One description line. */
        @Tolerate
        public PropertyConfigItemBuilder mlDesc(MultiLangEnumBridge desc) {
            this.mlDesc = new ArrayList<>(List.of(desc));
            return this;
        }

        /** Entered as an integer. */
        public PropertyConfigItemBuilder set2Integer() {
            this.inputType = ConfigInputType.INTEGER.getInputType();
            return this;
        }

        public PropertyConfigItemBuilder set2MinValueNum(int minValueNum) {
            this.minValueNum = minValueNum;
            return this;
        }
    }
}
