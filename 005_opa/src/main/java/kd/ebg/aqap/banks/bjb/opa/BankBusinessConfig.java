/*
 * Supplies the business property settings for the BJB_OPA bank version, built entirely by the
 * inherited additional-property helper.
 */
package kd.ebg.aqap.banks.bjb.opa;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends  BankPropertyConfig{

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> result = getBankAddtionalPropertyConfigItems(true, false, false);
        return result;

    }

    @Override
    public String getBankVersionID() {
        // Must equal the version ID set in BjbOpaMetaDataImpl.metaDataInit, which hands out this
        // class from getPropertyConfig.
        return "BJB_OPA";
    }
}
