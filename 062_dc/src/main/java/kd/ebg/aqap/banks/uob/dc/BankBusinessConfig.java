/*
 * Builds this bank channel's property configuration: it starts from the framework's additional
 * property items with all three flags off, then adds an account-type choice whose two localized
 * labels, current account and savings account, are paired in order with the codes "D" and "S".
 */
package kd.ebg.aqap.banks.uob.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {
    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> bankProp = getBankAddtionalPropertyConfigItems(false, false, false);
        //账号类型配置
        specialAccNoTypeMl(bankProp , Lists.newArrayList(new MultiLangEnumBridge("活期账户", "BankBusinessConfig_0", "ebg-aqap-banks-uob-dc"),
                new MultiLangEnumBridge("储蓄账户", "BankBusinessConfig_1", "ebg-aqap-banks-uob-dc")) , Lists.newArrayList("D", "S"));


        return bankProp;
    }
}
