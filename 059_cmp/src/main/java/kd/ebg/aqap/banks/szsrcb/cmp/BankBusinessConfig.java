/*
 * Supplies the bank's configuration items, taken wholly from the base class's additional bank
 * properties with all three flags false.
 */
package kd.ebg.aqap.banks.szsrcb.cmp;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends BankPropertyConfig
{
    public List<PropertyConfigItem> getAllPropertyConfigItems()
    {
        List<PropertyConfigItem> bankProp = getBankAddtionalPropertyConfigItems(false, false, false);
        return bankProp;
    }
}
