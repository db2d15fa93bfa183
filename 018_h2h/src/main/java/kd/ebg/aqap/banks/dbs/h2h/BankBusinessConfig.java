/*
 * Declares the bank-specific property items for this bank version. It appends one per-account sub
 * organization ID item to the shared additional items, and it offers a static lookup of that
 * item's value by account number.
 */
package kd.ebg.aqap.banks.dbs.h2h;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {
    //账号级的子机构ID
    public static final PropertyConfigItem dbs_h2h_sub_org_id = PropertyConfigItem.builder().key("dbs_h2h_sub_org_id")
            .mlName(new MultiLangEnumBridge(ResManager.loadKDString("sub Organization ID", "", ""), "", ""))
            .desc("sub Organization ID")
            .isAccNo(true)
            .build();
    public boolean isForeignBank(){
        return true;
    }
    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> configItemList = getBankAddtionalPropertyConfigItems(false, false, false);
        // The sub organization item goes after the shared items, so the returned list always keeps
        // the inherited items first.
        configItemList.addAll(Lists.newArrayList(dbs_h2h_sub_org_id));
        return configItemList;
    }
    public static String getSubOrgId(String accNo) {
        // Reads the value stored against this account number, because the item is built with
        // isAccNo(true).
        return dbs_h2h_sub_org_id.getCurrentValueWithObjectID(accNo);
    }
}
