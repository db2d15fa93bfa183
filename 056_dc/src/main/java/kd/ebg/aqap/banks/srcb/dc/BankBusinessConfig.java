/*
 * Supplies the property settings for the SRCB_DC bank version. It takes the inherited additional
 * property items with all three flags off, then passes that list to specialAccNoTypeMl with two
 * localized account-type labels and their code values.
 */
package kd.ebg.aqap.banks.srcb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return "SRCB_DC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> list = getBankAddtionalPropertyConfigItems(false, false, false);
        // The labels and the codes are given in the same order: the ordinary-account label goes
        // with normal and the fixed-term label goes with fixed.
        specialAccNoTypeMl(list, Lists.newArrayList(new MultiLangEnumBridge("普通类", "BankBusinessConfig_0","ebg-aqap-banks-srcb-dc"),
                new MultiLangEnumBridge("定期户", "BankBusinessConfig_1","ebg-aqap-banks-srcb-dc")), Lists.newArrayList("normal", "fixed"));
        return list;
    }
}
