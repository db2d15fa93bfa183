package kd.ebg.aqap.common.framework.properties;

import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.Lists;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/** Stand-in for the platform: a bank version's property items, with the shared choice lists. */
public abstract class BankPropertyConfig {
    /** The key of the account-level item that specialAccNoTypeMl adds: the type of each account. */
    public static final String ACC_NO_TYPE = "acc_no_type";

    protected static final List<MultiLangEnumBridge> mlTrueFalseCN = Lists.newArrayList(
            new MultiLangEnumBridge("是", "BankPropertyConfig_0", "ebg-aqap-common"),
            new MultiLangEnumBridge("否", "BankPropertyConfig_1", "ebg-aqap-common"));
    protected static final List<MultiLangEnumBridge> mlFalseTrueCN = Lists.newArrayList(
            new MultiLangEnumBridge("否", "BankPropertyConfig_1", "ebg-aqap-common"),
            new MultiLangEnumBridge("是", "BankPropertyConfig_0", "ebg-aqap-common"));
    protected static final List<String> trueFalseEN = Lists.newArrayList("true", "false");
    protected static final List<String> falseTrueEN = Lists.newArrayList("false", "true");
    protected static final List<String> defaultTrue = Lists.newArrayList("true");
    protected static final List<String> defaultFalse = Lists.newArrayList("false");

    /** Per account: the SWIFT (BIC) code of the bank that keeps the account. */
    protected static final PropertyConfigItem BANK_SWIFT_CODE = PropertyConfigItem.builder()
            .key("bank_swift_code")
            .mlName(new MultiLangEnumBridge("开户行SWIFT代码", "BankPropertyConfig_2", "ebg-aqap-common"))
            .mlDesc(new MultiLangEnumBridge("账户开户行的SWIFT代码（BIC）。", "BankPropertyConfig_3", "ebg-aqap-common"))
            .isAccNo(true)
            .build();

    public abstract List<PropertyConfigItem> getAllPropertyConfigItems();

    /** The bank version these items belong to; null where a connector does not say. */
    public String getBankVersionID() {
        return null;
    }

    public String getConfigName() {
        return null;
    }

    public String getConfigDesc() {
        return null;
    }

    public boolean isForeignBank() {
        return false;
    }

    /** The linked payments the bank version supports; none unless a connector says. */
    public List<LinkPayConfig> getLinkPayConfigs() {
        return new ArrayList<>();
    }

    /**
     * The platform's shared additional items, which the flags choose among; the stand-in has none, so a
     * connector's own items stand alone.
     */
    protected List<PropertyConfigItem> getBankAddtionalPropertyConfigItems() {
        return new ArrayList<>();
    }

    protected List<PropertyConfigItem> getBankAddtionalPropertyConfigItems(boolean a, boolean b) {
        return new ArrayList<>();
    }

    protected List<PropertyConfigItem> getBankAddtionalPropertyConfigItems(boolean a, boolean b, boolean c) {
        return new ArrayList<>();
    }

    protected List<PropertyConfigItem> getBankAddtionalPropertyConfigItems(boolean a, boolean b, boolean c, boolean d) {
        return new ArrayList<>();
    }

    protected List<PropertyConfigItem> getBankAddtionalPropertyConfigItems(boolean a, boolean b, boolean c, boolean d,
                                                                          boolean e) {
        return new ArrayList<>();
    }

    /** Adds the account-level item that gives each account's type, with the types to choose from (the first the default). */
    protected void specialAccNoTypeMl(List<PropertyConfigItem> items, List<MultiLangEnumBridge> typeNames,
                                      List<String> typeValues) {
        items.add(PropertyConfigItem.builder()
                .key(ACC_NO_TYPE)
                .mlName(new MultiLangEnumBridge("账户类型", "BankPropertyConfig_4", "ebg-aqap-common"))
                .mlDesc(new MultiLangEnumBridge("账户在银行的类型。", "BankPropertyConfig_5", "ebg-aqap-common"))
                .mlSourceNames(typeNames)
                .sourceValues(typeValues)
                .defaultValues(typeValues.isEmpty() ? new ArrayList<>() : Lists.newArrayList(typeValues.get(0)))
                .isAccNo(true)
                .build());
    }

    /** The type the account is set to (see specialAccNoTypeMl), or null where it is not set. */
    public static String getAccNoType(String accNo) {
        return EBContext.getContext().getPropertyValues().get(ACC_NO_TYPE + "@" + accNo);
    }
}
