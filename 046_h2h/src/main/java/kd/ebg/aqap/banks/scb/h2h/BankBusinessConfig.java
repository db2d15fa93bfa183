/*
 * Declares the bank-specific settings for version SCB_H2H and marks it as a foreign bank. It adds
 * one required choice on top of the shared additional items: where balances come from.
 * isUseNewBalance exposes that choice to request builders, so balance requests can be switched to
 * the balance-file variant.
 */
package kd.ebg.aqap.banks.scb.h2h;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig
        extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return "SCB_H2H";
    }


    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Starts from the shared additional property items and then appends the balance-source
        // choice, so that choice appears after the shared items.
        List<PropertyConfigItem> propertyConfigItems = getBankAddtionalPropertyConfigItems(false, false, false, false);
        propertyConfigItems.addAll(Lists.newArrayList(QUERY_NEW_BALANCE));
        return propertyConfigItems;
    }

    @Override
    public boolean isForeignBank() {
        return true;
    }

    /**
     * Offers two source values. "old" reads balances from transaction detail files and is the
     * default; it only updates when a transaction happens. "new" reads the bank's balance file,
     * which is produced every half hour and so can lag by up to that long.
     */
    private final static PropertyConfigItem QUERY_NEW_BALANCE = PropertyConfigItem.builder()
            .key("query_new_balance")
            .mlName(new MultiLangEnumBridge("余额查询接口选择", "BankBusinessConfig_2", "ebg-aqap-banks-scb-h2h"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("旧接口只有发生交易时才能获取到，体现的是交易后余额；新接口余额文件，银行每半小时生成一次，余额会存在半小时误差；",
                            "BankBusinessConfig_3", "ebg-aqap-banks-scb-h2h")))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("1）通过交易明细文件获取余额，默认选项；", "BankBusinessConfig_4", "ebg-aqap-banks-scb-h2h"),
                    new MultiLangEnumBridge("2）通过余额文件获取余额；", "BankBusinessConfig_5", "ebg-aqap-banks-scb-h2h")))
            .sourceValues(Lists.newArrayList("old", "new"))
            .defaultValues(Lists.newArrayList("old"))
            .type(BankPropertyConfigType.BAL_DETAIL_PARAM.getName())
            .mustInput(true)
            .build();

    public static boolean isUseNewBalance() {
        // Returns true only when the current value is exactly "new". Calling equals on the literal
        // means a null or "old" value yields false instead of throwing.
        return "new".equals(QUERY_NEW_BALANCE.getCurrentValue());
    }
}
