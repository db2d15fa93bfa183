/*
 * Supplies the property configuration items for this bank by delegating entirely to the shared
 * additional-item builder in BankPropertyConfig.
 */
package kd.ebg.aqap.banks.hlbrcb.cmp;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends BankPropertyConfig {
    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Both flags are passed as false and nothing is appended, so the returned list is exactly
        // what the base builder produces for these flags.
        List<PropertyConfigItem> propertyConfigItems = getBankAddtionalPropertyConfigItems(false, false);

        return propertyConfigItems;
    }
}
