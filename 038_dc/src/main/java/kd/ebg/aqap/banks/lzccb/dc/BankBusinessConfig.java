/*
 * Defines the custom settings for the LZCCB_DC bank version. It takes the base additional payment
 * settings from the parent and appends one required yes/no payment setting that controls whether a
 * KD mark is added to the payment summary. A static accessor reads that setting's current value
 * for callers elsewhere.
 */
package kd.ebg.aqap.banks.lzccb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/**
 * 其他配置项
 *
 */
public class BankBusinessConfig extends BankPropertyConfig {
    @Override
    public String getBankVersionID() {
        // Same version ID that LzccbDcMetaDataImpl.metaDataInit sets, so the config and the
        // metadata describe one bank version.
        return "LZCCB_DC";
    }

    /**
     * 返回定义的所有自定义配置项
     *
     * @return 所有自定义配置项列表
     */
    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The list returned by the parent helper is extended in place, so the KD-mark item always
        // comes after the base items.
        List<PropertyConfigItem> list = getBankAddtionalPropertyConfigItems(false, false, false);// 加入基础的业务配置属性
        list.add(lzccb_dc_isAddKDFlagToPay);
        return list;
    }

    /**
     * Static and final, so every BankBusinessConfig instance and isAddKDFlagToPay share this one
     * item. Its choices come from the inherited false/true lists, and its default is the inherited
     * defaultTrue.
     */
    private static final PropertyConfigItem lzccb_dc_isAddKDFlagToPay = PropertyConfigItem.builder()
            .key("lzccb_dc_isAddKDFlagToPay")
            .mlName(new MultiLangEnumBridge("支付是否需要进行KD标记"
                    , "BankBusinessConfig_0"
                    , "ebg-aqap-banks-lzccb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("支付是否需要进行KD标记(用于智能对账和识别金蝶的付款):"
                            , "BankBusinessConfig_1"
                            , "ebg-aqap-banks-lzccb-dc"),
                    new MultiLangEnumBridge("1)否 ：摘要不加入KD标记，默认方式;"
                            , "BankBusinessConfig_2"
                            , "ebg-aqap-banks-lzccb-dc"),
                    new MultiLangEnumBridge("2)是 ：摘要加入KD标记."
                            , "BankBusinessConfig_3"
                            , "ebg-aqap-banks-lzccb-dc")))
            .mlSourceNames(mlFalseTrueCN)
            .sourceValues(falseTrueEN)
            .defaultValues(defaultTrue)
            .type(BankPropertyConfigType.PAY_BIZ_PARAM.getName())
            .mustInput(true)
            .build();

    /**
     * Reads the value when called rather than caching it, so a changed setting is seen on the next
     * call.
     */
    public static boolean isAddKDFlagToPay() {
        return lzccb_dc_isAddKDFlagToPay.getCurrentValueAsBoolean();
    }
}
