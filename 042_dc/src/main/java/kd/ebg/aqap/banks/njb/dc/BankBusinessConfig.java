/*
 * Declares the configurable properties for the NJB_DC bank version. getAllPropertyConfigItems
 * starts from the framework's additional items and appends two items: a hidden click-text item for
 * the detail summary, and a required true/false payment flag. It then registers the special
 * account-type choices on the same list. The static isAddKDFlag accessor reads that payment flag's
 * current value, so callers need no instance.
 */
package kd.ebg.aqap.banks.njb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {

    /**
     * Hidden item that is set by clicking, not typing. Its name and its single description line
     * reuse the same resource key, so both show the same text.
     */
    private static final PropertyConfigItem NJB_DC_DetailDesc = PropertyConfigItem.builder()
            .key("detail_note_select")
            .mlName(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_0", "ebg-aqap-banks-njb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_0", "ebg-aqap-banks-njb-dc")))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .isHide(true)
            .build();


    @Override
    public String getBankVersionID() {
        return "NJB_DC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> list = getBankAddtionalPropertyConfigItems(true, false, false, false);
        list.addAll(Lists.newArrayList(NJB_DC_DetailDesc, ISADDKDFLAGTOPAY
        ));

        // The two labels are paired by position with the two values, so "普通类" maps to "normal" and
        // "实体现金池" to "cashpool". Both lists must keep the same length and order.
        specialAccNoTypeMl(list,
                Lists.newArrayList(
                        new MultiLangEnumBridge("普通类", "BankBusinessConfig_1", "ebg-aqap-banks-njb-dc"),
                        new MultiLangEnumBridge("实体现金池", "BankBusinessConfig_2", "ebg-aqap-banks-njb-dc")
                ),
                Lists.newArrayList("normal", "cashpool"));
        return list;
    }

    /**
     * Declared below getAllPropertyConfigItems, but static fields are initialised when the class
     * loads, before any instance method runs. The list therefore receives a built item, not null.
     * The item is required and defaults to false, with choices taken from the inherited true/false
     * lists.
     */
    private static final PropertyConfigItem ISADDKDFLAGTOPAY = PropertyConfigItem.builder()
            .key("ISADDKDFLAGTOPAY")
            .mlName(new MultiLangEnumBridge("支付是否需要进行KD标记", "BankBusinessConfig_30", "ebg-aqap-banks-njb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("支付是否需要进行KD标记(摘要中加入KD标记,区分付款是否由银企发起):",
                            "BankBusinessConfig_49", "ebg-aqap-banks-njb-dc"),
                    new MultiLangEnumBridge("1)否 ：摘要不加入KD标记，默认方式;",
                            "BankBusinessConfig_50", "ebg-aqap-banks-njb-dc"),
                    new MultiLangEnumBridge("2)是 ：摘要加入KD标记。",
                            "BankBusinessConfig_51", "ebg-aqap-banks-njb-dc")
            ))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultFalse)
            .type(BankPropertyConfigType.PAY_BIZ_PARAM.getName())
            .mustInput(true)
            .build();

    /**
     * Converts the item's current value to a Boolean.
     */
    public static Boolean isAddKDFlag() {
        return ISADDKDFLAGTOPAY.getCurrentValueAsBoolean();
    }
}
