/*
 * Declares the property items for bank version NYB_DC, which NybDcMetaDateImpl returns from
 * getPropertyConfig.
 */
package kd.ebg.aqap.banks.nyb.dc.service;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends BankPropertyConfig {
    @Override
    public String getBankVersionID() {
        return "NYB_DC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> propertyConfigItems = Lists.newArrayList();
        // Only the inherited additional items are offered, built with the flags false, false,
        // false, true and placed in a fresh mutable list.
        propertyConfigItems.addAll(getBankAddtionalPropertyConfigItems(false, false, false, true));
        return propertyConfigItems;
    }

}
