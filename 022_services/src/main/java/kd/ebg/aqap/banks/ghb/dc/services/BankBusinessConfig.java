/*
 * Lists this bank's configurable properties: only the parent's additional items, built with both
 * of its options passed as false.
 */
package kd.ebg.aqap.banks.ghb.dc.services;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        return getBankAddtionalPropertyConfigItems(false, false);
    }
}
