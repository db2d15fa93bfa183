/*
 * Declares the ZSB_DC bank's business settings. There are three property items: how returned files
 * are fetched, a hidden detail-summary option, and whether payments carry a KD flag.
 * getAllPropertyConfigItems joins these with the inherited additional items, and a single link-pay
 * mode is also declared. The items are static, so the static getters read the current values no
 * matter which instance was built.
 */
package kd.ebg.aqap.banks.zsb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.LinkPayConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return Constans.bankVersionId;
    }

    /**
     * Hidden click-text item keyed detail_note_select; unlike the other two items, it sets no
     * source values, defaults or mandatory flag here.
     */
    private static final PropertyConfigItem ZSB_DC_DetailDesc = PropertyConfigItem.builder()
            .key("detail_note_select")
            .mlName(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_0","ebg-aqap-banks-zsb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("交易明细摘要取值",  "BankBusinessConfig_0","ebg-aqap-banks-zsb-dc")))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .isHide(true)
            .build();
    /**
     * Two allowed values, "addKDFlag" and "normal", with "normal" as the default, so the summary
     * gets no KD flag unless that value is chosen explicitly.
     */
    private static final PropertyConfigItem zsb_dc_isAddKDFlagToPay = PropertyConfigItem.builder()
            .key("zsb_dc_isAddKDFlagToPay")
            .mlName(new MultiLangEnumBridge("支付是否需要进行KD标记。", "BankBusinessConfig_1", "ebg-aqap-banks-zsb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge( "支付是否需要进行KD标记(影响:付款时KD标识字符串会占用摘要空间，交易明细与回单的摘要属性会包含KD标记字符串):",
                            "BankBusinessConfig_10","ebg-aqap-banks-zsb-dc"),
                    new MultiLangEnumBridge("1)是：摘要加入KD标记", "BankBusinessConfig_11","ebg-aqap-banks-zsb-dc"),
                    new MultiLangEnumBridge("2)否：摘要不加入KD标记，默认方式", "BankBusinessConfig_12","ebg-aqap-banks-zsb-dc")
            ))
            .mlSourceNames(mlTrueFalseCN)
            .mustInput(true)
            .sourceValues(Lists.newArrayList("addKDFlag", "normal"))
            .defaultValues(Lists.newArrayList("normal"))
            .build();


    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // ZSB_DC_GET_FILE_METHOD is declared further down, but static fields are initialised
        // before any instance method can run, so it is not null here.
        List<PropertyConfigItem> items = Lists.newArrayList(ZSB_DC_GET_FILE_METHOD, ZSB_DC_DetailDesc, zsb_dc_isAddKDFlagToPay);
        // The three flags go to the inherited helper, which decides which extra standard items are
        // appended after the bank's own three.
        items.addAll(getBankAddtionalPropertyConfigItems(true, false, false));
        return items;
    }

    /**
     * Value "1" means fetching through the proxy program and "2" means HTTP; input is mandatory
     * and defaults to "1".
     */
    private static final PropertyConfigItem ZSB_DC_GET_FILE_METHOD = PropertyConfigItem.builder()
            .key("ZSB_DC_GET_FILE_METHOD")
            .mlName(new MultiLangEnumBridge("获取银行返回的文件方式。", "BankBusinessConfig_5", "ebg-aqap-banks-zsb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("获取银行返回的文件方式。", "BankBusinessConfig_5","ebg-aqap-banks-zsb-dc"),
                    new MultiLangEnumBridge("可以使用代理程序或者HTTP获取。", "BankBusinessConfig_7", "ebg-aqap-banks-zsb-dc")))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("代理程序获取",  "BankBusinessConfig_8","ebg-aqap-banks-zsb-dc"),
                    new MultiLangEnumBridge("HTTP获取",   "BankBusinessConfig_9","ebg-aqap-banks-zsb-dc")))
            .sourceValues(Lists.newArrayList("1", "2"))
            .defaultValues(Lists.newArrayList("1"))
            .mustInput(Boolean.TRUE)
            .isAccNo(false)
            .build();

    @Override
    public List<LinkPayConfig> getLinkPayConfigs() {
        // Only the allocation-and-pay link mode is offered for this bank.
        return Lists.newArrayList(LinkPayConfig.ALLOCATION_AND_PAY);
    }

    /**
     * Returns the raw stored value, "1" or "2", so callers compare strings rather than an enum.
     */
    public static String getFileMethod() {
        return ZSB_DC_GET_FILE_METHOD.getCurrentValue();
    }

    public static boolean isAddKDFlagToPay(){
        // The comparison is case-insensitive and is called on the literal, so "normal", null or
        // any other value yields false.
        return "addKDFlag".equalsIgnoreCase(zsb_dc_isAddKDFlagToPay.getCurrentValue()) ;
    }
}
