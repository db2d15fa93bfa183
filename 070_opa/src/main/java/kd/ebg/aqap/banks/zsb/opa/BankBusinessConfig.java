/*
 * Declares this bank version's one extra payment setting, a required yes/no switch that defaults
 * to false. The setting decides whether a KD mark goes into the payment summary so payment orders
 * can be matched with transaction details. Its value is read through a static accessor, and the
 * item is registered after the parent's shared items.
 */
package kd.ebg.aqap.banks.zsb.opa;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {
    /**
     * Built once at class load from inherited yes/no source values and default, and typed as a
     * payment business parameter.
     */
    private static final PropertyConfigItem ZSB_OPA_isAddKDFlagToPay = PropertyConfigItem.builder()
            .key("ZSB_OPA_isAddKDFlagToPay")
            .mlName(new MultiLangEnumBridge("支付是否需要KD标记", "BankBusinessConfig_0", "ebg-aqap-banks-zsb-opa"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("支付是否需要KD标记，用于付款单与交易明细进行匹配：", "BankBusinessConfig_1", "ebg-aqap-banks-zsb-opa"),
                    new MultiLangEnumBridge("1)是：摘要加入KD标记；", "BankBusinessConfig_2", "ebg-aqap-banks-zsb-opa"),
                    new MultiLangEnumBridge("2)否：摘要不加入KD标记，默认方式。", "BankBusinessConfig_3", "ebg-aqap-banks-zsb-opa"),
                    new MultiLangEnumBridge("此配置使用接口有：yqwfw_autoPay。", "BankBusinessConfig_4", "ebg-aqap-banks-zsb-opa")))
            .mlSourceNames(mlFalseTrueCN).sourceValues(falseTrueEN)
            .type(BankPropertyConfigType.PAY_BIZ_PARAM.getName()).defaultValues(defaultFalse).mustInput(Boolean.TRUE)
            .build();

    /**
     * Returns the currently configured value as a boolean, so payment code can check it without
     * holding an instance of this config.
     */
    public static boolean isAddKDFlagToPay() {
        return ZSB_OPA_isAddKDFlagToPay.getCurrentValueAsBoolean();
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The parent's additional items come first, chosen by the five flags, and the KD-flag item
        // is appended to the end of that list.
        List<PropertyConfigItem> propertyConfigItems = getBankAddtionalPropertyConfigItems(true, false, false, true, true);
        propertyConfigItems.addAll(Lists.newArrayList(ZSB_OPA_isAddKDFlagToPay));
        return propertyConfigItems;
    }
}
