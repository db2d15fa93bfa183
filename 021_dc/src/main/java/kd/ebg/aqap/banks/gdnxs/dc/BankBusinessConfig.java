/*
 * Declares this bank's configurable business properties. It takes the inherited additional items
 * and adds one mandatory choice between the two transaction-detail query interfaces. A static
 * check reports which interface is currently selected.
 */
package kd.ebg.aqap.banks.gdnxs.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {
    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Starts from the base class's additional items, then appends the detail-interface choice
        // so the returned list carries both.
        List<PropertyConfigItem> propertyConfigItems = getBankAddtionalPropertyConfigItems(true, false, false);
        propertyConfigItems.add(gdnxs_dc_DetailChoose);
        return propertyConfigItems;
    }

    /**
     * Source names and values are identical, so the stored current value is the interface code
     * itself. The default is the group query, which the item's description says is required for
     * electronic receipts.
     */
    private static final PropertyConfigItem gdnxs_dc_DetailChoose =
            PropertyConfigItem.builder().key("gdnxs_dc_DetailChoose")
                    .mlName(new MultiLangEnumBridge("交易明细接口选择", "BankBusinessConfig_0", "ebg-aqap-banks-gdnxs-dc"))
                    .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("用电子回单需选择B2EGroupActTrsQry接口", "BankBusinessConfig_1", "ebg-aqap-banks-gdnxs-dc")))
                    .sourceNames(Lists.newArrayList("B2EGroupActTrsQry", "B2EActTrsQry"))
                    .sourceValues(Lists.newArrayList("B2EGroupActTrsQry", "B2EActTrsQry"))
                    .defaultValues(Lists.newArrayList("B2EGroupActTrsQry"))
                    .mustInput(true)
                    .build();


    /**
     * Calling equals on the literal means an unset (null) or other current value yields false
     * rather than an exception.
     */
    public static Boolean isChooseGroupDetail() {
        return "B2EGroupActTrsQry".equals(gdnxs_dc_DetailChoose.getCurrentValue());
    }
}
