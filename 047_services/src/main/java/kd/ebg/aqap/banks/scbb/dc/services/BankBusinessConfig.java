/*
 * Declares the property settings for the SCBB_DC bank version: its additional property items and
 * its one link-pay mode, allocation and pay.
 */
package kd.ebg.aqap.banks.scbb.dc.services;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.LinkPayConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends BankPropertyConfig {
    @Override
    public String getBankVersionID() {
        return "SCBB_DC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Items come from the inherited helper with flags true, false, false; what each flag
        // selects is decided by the parent class.
        List<PropertyConfigItem> list = getBankAddtionalPropertyConfigItems(true, false, false);
        return list;
    }

    @Override
    public List<LinkPayConfig> getLinkPayConfigs() {
        return Lists.newArrayList(LinkPayConfig.ALLOCATION_AND_PAY);
    }
}
