/*
 * Supplies this bank's property settings by building the inherited additional items with
 * serial-detail support and division both off, and marks the bank as foreign.
 */
package kd.ebg.aqap.banks.hsbcvnm.dc;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

/**
 * 银行配置参数
 */
public class BankBusinessConfig extends BankPropertyConfig {
    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        boolean serialDetailSupport = false;
        boolean isDivide = false;

        // Both flags are passed as false, and the inherited builder's list is returned unchanged.
        List<PropertyConfigItem> bankProps = getBankAddtionalPropertyConfigItems(serialDetailSupport, isDivide);

        return bankProps;
    }

    /**
     * 境外银行特殊设置
     */
    @Override
    public boolean isForeignBank() {
        return true;
    }
}
