/*
 * Declares the configurable properties of the JSB_CMP bank version, adding an account-type choice
 * stored as normal or aggregators, and reads that stored type back so the balance queries can tell
 * aggregator accounts apart.
 */
package kd.ebg.aqap.banks.jsb.cmp.service;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return "JSB_CMP";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> propertyConfigItems = Lists.newArrayList();
        propertyConfigItems.addAll(getBankAddtionalPropertyConfigItems(true, false, false, false));
        //新增下账户类型
        specialAccNoTypeMl(propertyConfigItems, Lists.newArrayList(
                new MultiLangEnumBridge("普通类", "BankBusinessConfig_0", "ebg-aqap-banks-jsb-cmp"),
                new MultiLangEnumBridge("归集户", "BankBusinessConfig_1", "ebg-aqap-banks-jsb-cmp")),
                Lists.newArrayList("normal", "aggregators"));
        return propertyConfigItems;
    }

    //是否是归集户
    public static boolean isAggregatorsAcnt(String accNo) {
        // The comparison ignores case, so a stored AGGREGATORS also matches; any other value, or
        // null, gives false.
        return "aggregators".equalsIgnoreCase(BankPropertyConfig.getAccNoType(accNo));
    }
}
