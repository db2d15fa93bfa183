package kd.ebg.aqap.banks.hsbcind.dc;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

/**
 * @Description: bank properties configuration
 */
public class BankBusinessConfig extends BankPropertyConfig {


    /**
     * Passes false, false to the framework getter and adds no bank-specific items, so only the
     * framework's built-in additional items are shown.
     */
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Obtain the bank framework's built-in configurable items that need to be displayed externally
        List<PropertyConfigItem> bankProps = this.getBankAddtionalPropertyConfigItems(false, false);
        return bankProps;
    }

    /**
     * Returning true marks this bank as foreign to the framework.
     */
    @Override
    public boolean isForeignBank() {
        return true;
    }
}
