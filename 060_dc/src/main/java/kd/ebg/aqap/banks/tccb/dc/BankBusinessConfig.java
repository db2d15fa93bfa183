/*
 * Ties the version ID TCCB_DC to the platform's property configuration and offers only the shared
 * additional items, built with all three helper flags set to false.
 */
package kd.ebg.aqap.banks.tccb.dc;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

/**
 * 天津银行附加属性：只有平台共有的附加属性。
 */
public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return "TCCB_DC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        return getBankAddtionalPropertyConfigItems(false, false, false);
    }
}
