/*
 * Supplies this bank's configurable property items by passing false for both flags to the
 * inherited additional-property lookup.
 */
package kd.ebg.aqap.banks.jxnx.dc;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends BankPropertyConfig {

    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        return super.getBankAddtionalPropertyConfigItems( false,false );
    }

}
