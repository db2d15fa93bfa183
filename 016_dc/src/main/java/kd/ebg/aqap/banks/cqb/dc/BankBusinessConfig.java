/*
 * Supplies this bank's property configuration items by asking the inherited BankPropertyConfig
 * helper for its additional items with three fixed flags and returning that list unchanged.
 */
package kd.ebg.aqap.banks.cqb.dc;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {

        List<PropertyConfigItem> propertyConfigItems = getBankAddtionalPropertyConfigItems(true, false, true);
        return propertyConfigItems;
    }
}
