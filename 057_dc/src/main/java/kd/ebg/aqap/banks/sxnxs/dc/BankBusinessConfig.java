package kd.ebg.aqap.banks.sxnxs.dc;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

/**
 * The bank version's settings: only the platform's shared items, this bank adds none of its own.
 */
public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        // The bank version key; SxnxsDcServicesTest runs every service under this same name.
        return "SXNXS_DC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        return getBankAddtionalPropertyConfigItems();
    }
}
