/*
 * Supplies this bank's configurable property items by returning the inherited additional-item
 * list, built with all three boolean arguments set to false.
 */
package kd.ebg.aqap.banks.ncb.dc;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends BankPropertyConfig {


    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> allPropertyConfigItems
                = getBankAddtionalPropertyConfigItems(false, false, false);
        return allPropertyConfigItems;
    }
}
