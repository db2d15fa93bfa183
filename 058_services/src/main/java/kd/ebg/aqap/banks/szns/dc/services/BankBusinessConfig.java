/*
 * Supplies this bank's property configuration items by taking the bank's additional property items
 * and dropping the payroll-payment switch from them.
 */
package kd.ebg.aqap.banks.szns.dc.services;

import java.util.List;
import java.util.stream.Collectors;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

/**
 * 适用于商业银行的属性配置
 */
public class BankBusinessConfig extends BankPropertyConfig {
    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // 去掉代发工资开关属性
        List<PropertyConfigItem> bankProps = this.getBankAddtionalPropertyConfigItems(false, false);
        // Removes every item whose key is IS_OPEN_PAY_FOR_SALARY; all other items keep their
        // original order.
        bankProps = bankProps.stream().filter(item -> !"IS_OPEN_PAY_FOR_SALARY".equals(item.getKey())).collect(Collectors.toList());
        return bankProps;
    }
}
