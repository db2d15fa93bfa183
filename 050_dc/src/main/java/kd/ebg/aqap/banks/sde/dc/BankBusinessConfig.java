/*
 * Declares the three business settings specific to bank version SDE_DC and exposes their current
 * values through static getters. getAllPropertyConfigItems appends the three items to the
 * framework's additional items so they show up for configuration. The static readers query those
 * same item objects at run time. So whatever an administrator saves for an item is what the
 * matching getter returns, falling back to the item's default values.
 */
package kd.ebg.aqap.banks.sde.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        // Must stay equal to the version ID set in SDEDCMetaDataImpl.metaDataInit, which ties
        // these settings to that bank version.
        return "SDE_DC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The returned list is extended in place below, so it has to be modifiable.
        List<PropertyConfigItem> bankProp = getBankAddtionalPropertyConfigItems(true, false);
        // Items are appended after the framework's own entries in this order.
        bankProp.addAll(Lists.newArrayList(SDE_NO_DETAIL_CODES, SDE_STANDBYTWO_AS_TIME, SDE_DC_isAddKDFlagToPay));

        return bankProp;
    }

    /**
     * Entered in a text area with one return code per line. With no configured value, the three
     * default codes apply.
     */
    private static final PropertyConfigItem SDE_NO_DETAIL_CODES = PropertyConfigItem.builder()
            .key("SDE_NO_DETAIL_CODES")
            .mlName(new MultiLangEnumBridge("无交易明细记录的返回码列表。", "BankBusinessConfig_0", "ebg-aqap-banks-sde-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("配置银行返回的没有交易明细的返回码列表。", "BankBusinessConfig_16", "ebg-aqap-banks-sde-dc"),
                    new MultiLangEnumBridge("当查询交易明细银行返回该列表中的返回码时，表示无交易明细。", "BankBusinessConfig_17", "ebg-aqap-banks-sde-dc"),
                    new MultiLangEnumBridge("配置多项时以换行分隔，默认配置值：D632 AO0229 BD2576。", "BankBusinessConfig_18", "ebg-aqap-banks-sde-dc")))
            .inputType(ConfigInputType.TEXTAREA.getInputType())
            .sourceNames(null)
            .sourceValues(null)
            .defaultValues(Lists.newArrayList("D632", "AO0229","BD2576"))
            .build();

    /**
     * Hidden setting with only "true" and "false" as choices; it defaults to "false".
     */
    private static final PropertyConfigItem SDE_STANDBYTWO_AS_TIME = PropertyConfigItem.builder()
            .key("SDE_STANDBYTWO_AS_TIME")
            .mlName(new MultiLangEnumBridge("备用字段1是否包含交易时间。", "BankBusinessConfig_4", "ebg-aqap-banks-sde-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("银行文档说明 部分企业此字段(StandbyOne)传入交易时间：。", "BankBusinessConfig_19", "ebg-aqap-banks-sde-dc"),
                    new MultiLangEnumBridge("1)包含交易时间", "BankBusinessConfig_20", "ebg-aqap-banks-sde-dc"),
                    new MultiLangEnumBridge("2)不包含交易时间，默认方式", "BankBusinessConfig_21", "ebg-aqap-banks-sde-dc")))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("包含交易时间", "BankBusinessConfig_8", "ebg-aqap-banks-sde-dc"),
                    new MultiLangEnumBridge("不包含交易时间。", "BankBusinessConfig_9", "ebg-aqap-banks-sde-dc")))
            .sourceValues(Lists.newArrayList("true", "false"))
            .defaultValues(Lists.newArrayList("false"))
            .isHide(true)
            .build();

    /**
     * Mandatory setting whose stored values are "addKDFlag" or "normal", defaulting to "normal".
     */
    private static final PropertyConfigItem SDE_DC_isAddKDFlagToPay = PropertyConfigItem.builder()
            .key("SDE_DC_isAddKDFlagToPay")
            .mlName(new MultiLangEnumBridge("支付是否需要进行KD标记", "BankBusinessConfig_10", "ebg-aqap-banks-sde-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("支付是否需要进行KD标记(摘要中加入KD标记,区分付款是否由银企发起):", "BankBusinessConfig_22", "ebg-aqap-banks-sde-dc"),
                    new MultiLangEnumBridge("1)是：摘要加入KD标记", "BankBusinessConfig_23", "ebg-aqap-banks-sde-dc"),
                    new MultiLangEnumBridge("2)否：摘要不加入KD标记，默认方式", "BankBusinessConfig_24", "ebg-aqap-banks-sde-dc")))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("是", "BankBusinessConfig_14", "ebg-aqap-banks-sde-dc"),
                    new MultiLangEnumBridge("否", "BankBusinessConfig_15", "ebg-aqap-banks-sde-dc")))
            .sourceValues(Lists.newArrayList("addKDFlag", "normal"))
            .defaultValues(Lists.newArrayList("normal"))
            .mustInput(true)
            .build();

    /**
     * Returns the configured code list as the item holds it, without trimming or splitting.
     * Callers compare a bank return code against these entries.
     */
    public static List<String> getNoDetailCodes() {
        List<String> configs = SDE_NO_DETAIL_CODES.getCurrentValues();
        return configs;
    }

    public static boolean isStandyTwoAsTime() {
        // Only the exact lowercase string "true" enables this. A null, blank or differently cased
        // value yields false, which matches the default.
        return "true".equals(SDE_STANDBYTWO_AS_TIME.getCurrentValue());
    }

    public static boolean isAddKDFlagToPay() {
        // The comparison ignores case, so "ADDKDFLAG" also returns true. "normal" or a null value
        // returns false.
        return "addKDFlag".equalsIgnoreCase(SDE_DC_isAddKDFlagToPay.getCurrentValue());
    }
}
