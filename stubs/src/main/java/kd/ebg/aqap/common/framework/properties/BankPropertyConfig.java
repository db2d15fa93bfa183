package kd.ebg.aqap.common.framework.properties;

import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.Lists;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/** Stand-in for the platform: a bank version's property items, with the shared choice lists. */
public abstract class BankPropertyConfig {
    protected static final List<MultiLangEnumBridge> mlTrueFalseCN = Lists.newArrayList(
            new MultiLangEnumBridge("是", "BankPropertyConfig_0", "ebg-aqap-common"),
            new MultiLangEnumBridge("否", "BankPropertyConfig_1", "ebg-aqap-common"));
    protected static final List<String> trueFalseEN = Lists.newArrayList("true", "false");
    protected static final List<String> defaultTrue = Lists.newArrayList("true");

    public abstract List<PropertyConfigItem> getAllPropertyConfigItems();

    /** The platform's shared additional items; the stand-in has none, so a connector's own items stand alone. */
    protected List<PropertyConfigItem> getBankAddtionalPropertyConfigItems(boolean a, boolean b, boolean c) {
        return new ArrayList<>();
    }
}
