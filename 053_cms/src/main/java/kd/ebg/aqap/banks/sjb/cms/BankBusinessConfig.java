/*
 * Bank parameter config with no items of its own. It returns only the platform's additional items,
 * with both boolean options passed as false.
 */
package kd.ebg.aqap.banks.sjb.cms;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

/**
 * 银行业务参数：本银行没有自己的参数项。
 */
public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        return getBankAddtionalPropertyConfigItems(false, false);
    }
}
