/*
 * Declares this bank's property settings. It reports the bank as foreign and exposes only the
 * additional property items, which are built with all three flags set to false.
 */
package kd.ebg.aqap.banks.mufgb.chn;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends BankPropertyConfig {
    /**
     * 是否外资银行
     *
     * @Return boolean
     */
    @Override
    public boolean isForeignBank() {
        return true;
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> list = getBankAddtionalPropertyConfigItems(false, false, false);
        return list;
    }


}
