/*
 * Declares the bank-specific settings for the KSRCB_DC version. The list handed to the framework
 * holds the inherited additional items followed by two items of its own. The first is a mandatory
 * choice of whether payment summaries carry a KD mark. The second is a hidden click-text item
 * stored under the key detail_note_select. isAddKDFlagToPay reads the first item's current value,
 * so callers can branch on it without handling the item itself.
 */
package kd.ebg.aqap.banks.ksrcb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        //银行版本号
        return "KSRCB_DC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Starts from the inherited additional items, passing false for both flags, and appends
        // this version's two items after them.
        List<PropertyConfigItem> lists = getBankAddtionalPropertyConfigItems(false, false);
        lists.addAll(Lists.newArrayList(ksrcb_dc_isAddKDFlagToPay, ksrcb_dc_DetailDesc));
        return lists;
    }

    /**
     * A mandatory choice stored as addKDFlag or normal, defaulting to normal, so summaries stay
     * unmarked unless a user switches it.
     */
    private static final PropertyConfigItem ksrcb_dc_isAddKDFlagToPay = PropertyConfigItem.builder()
            .key("ksrcb_dc_isAddKDFlagToPay")
            .mlName(new MultiLangEnumBridge("支付是否需要进行KD标记", "BankBusinessConfig_0", "ebg-aqap-banks-ksrcb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("支付是否需要进行KD标记(摘要中加入KD标记，区分付款是否银企发起):", "BankBusinessConfig_1", "ebg-aqap-banks-ksrcb-dc"),
                    new MultiLangEnumBridge("1)是：摘要加入KD标记", "BankBusinessConfig_2", "ebg-aqap-banks-ksrcb-dc"),
                    new MultiLangEnumBridge("2)否：摘要不加入KD标记，默认方式", "BankBusinessConfig_3", "ebg-aqap-banks-ksrcb-dc")
            ))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(Lists.newArrayList("addKDFlag", "normal"))
            .defaultValues(Lists.newArrayList("normal"))
            .mustInput(true)
            .build();

    /**
     * The stored key is detail_note_select, not the field name; the item is hidden and sets no
     * source or default values here.
     */
    private static final PropertyConfigItem ksrcb_dc_DetailDesc = PropertyConfigItem.builder()
            .key("detail_note_select")
            .mlName(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_4", "ebg-aqap-banks-ksrcb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_4", "ebg-aqap-banks-ksrcb-dc")))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .isHide(true)
            .build();

    public static boolean isAddKDFlagToPay() {
        // The match ignores case, so addKDFlag in any case gives true, while normal, an empty
        // value or null gives false.
        return "addKDFlag".equalsIgnoreCase(ksrcb_dc_isAddKDFlagToPay.getCurrentValue());
    }


}
