/*
 * Supplies this bank version's property configuration items by delegating to the inherited
 * additional-item builder with all three flags false, adding no items of its own.
 */
package kd.ebg.aqap.banks.xjnx.dc;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends BankPropertyConfig {
    public BankBusinessConfig() {
    }

    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> bankProp = this.getBankAddtionalPropertyConfigItems(false, false, false);
        return bankProp;
    }
}
