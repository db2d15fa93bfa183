/*
 * Supplies this bank version's property configuration items: the base class's additional items,
 * fetched with all three boolean flags false, and no others.
 */
package kd.ebg.aqap.banks.crbc.dc;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends BankPropertyConfig {
    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> baseInfo = getBankAddtionalPropertyConfigItems(false, false, false);
        return baseInfo;
    }
}
