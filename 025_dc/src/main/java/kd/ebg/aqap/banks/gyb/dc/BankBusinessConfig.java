/*
 * Declares the bank-level property set for this bank version. It combines the inherited additional
 * items, a required payment-route selector and an account-type option with the values normal and
 * fixed. The route item is static, and isB2eAggregatePayment reads it back so that payment code
 * can choose between the aggregate payment interface and the separate same-bank and other-bank
 * transfer interfaces.
 */
package kd.ebg.aqap.banks.gyb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/**
 * 属性配置文件
 *
 */
public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        // Same value as the version ID set in GybDcMetaDataImpl.metaDataInit.
        return "GYB_DC";
    }

    /**
     * Static, so one item is shared by every instance and by the static check below. sourceValues
     * pair by position with mlSourceNames. The default is the second value, so the separate
     * transfer interfaces are chosen unless the aggregate route is configured. mustInput(true)
     * marks the item as required.
     */
    private static final PropertyConfigItem pay_route_sel = PropertyConfigItem.builder()
            .key("pay_route_sel")
            .mlName(new MultiLangEnumBridge("付款接口选择",
                    "BankBusinessConfig_2",
                    "ebg-aqap-banks-gyb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("付款接口选择：",
                            "BankBusinessConfig_3",
                            "ebg-aqap-banks-gyb-dc"),
                    new MultiLangEnumBridge("1）统一支付（B2eAggregatePayment）；",
                            "BankBusinessConfig_4",
                            "ebg-aqap-banks-gyb-dc"),
                    new MultiLangEnumBridge("2）行内转账（B2eTransferInBank4UTF8）、跨行转账（B2eTransferOutBank4UTF8）；默认选项",
                            "BankBusinessConfig_5",
                            "ebg-aqap-banks-gyb-dc")))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("统一支付（B2eAggregatePayment）",
                            "BankBusinessConfig_6",
                            "ebg-aqap-banks-gyb-dc"),
                    new MultiLangEnumBridge("行内转账（B2eTransferInBank4UTF8）、跨行转账（B2eTransferOutBank4UTF8）",
                            "BankBusinessConfig_7",
                            "ebg-aqap-banks-gyb-dc")))
            .sourceValues(Lists.newArrayList("B2eAggregatePayment", "B2eTransferInBank4UTF8/B2eTransferOutBank4UTF8"))
            .defaultValues(Lists.newArrayList("B2eTransferInBank4UTF8/B2eTransferOutBank4UTF8"))
            .mustInput(true)
            .build();

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Builds on the inherited additional items and appends the route selector to the returned
        // list.
        List<PropertyConfigItem> list = getBankAddtionalPropertyConfigItems(true, false);
        list.add(pay_route_sel);

        // Adds an account-type item whose display names pair by position with the stored values
        // "normal" and "fixed". TodayBalancePacker compares an account's type against "fixed" to
        // choose the fixed-deposit balance code.
        specialAccNoTypeMl(list,
                Lists.newArrayList(
                        new MultiLangEnumBridge("普通类",
                                "BankBusinessConfig_0",
                                "ebg-aqap-banks-gyb-dc"),
                        new MultiLangEnumBridge("定期户",
                                "BankBusinessConfig_1",
                                "ebg-aqap-banks-gyb-dc")
                ),
                Lists.newArrayList("normal", "fixed")
        );
        return list;
    }

    public static boolean isB2eAggregatePayment() {
        // With the constant first, a null current value gives false, so an unset route falls back
        // to the transfer interfaces.
        return "B2eAggregatePayment".equals(pay_route_sel.getCurrentValue());
    }

}
