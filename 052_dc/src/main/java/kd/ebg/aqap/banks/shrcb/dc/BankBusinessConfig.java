/*
 * Supplies this bank version's configurable properties: the base class's additional items,
 * requested with the flags true and false, plus one hidden click-text item keyed
 * detail_note_select whose label and description share a single multilingual resource.
 */
package kd.ebg.aqap.banks.shrcb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {
    /**
     * Built once as a static constant and reused on every call; isHide(true) keeps it off the
     * settings screen.
     */
    private static final PropertyConfigItem SHRCB_DC_DetailDesc = PropertyConfigItem.builder()
            .key("detail_note_select")
            .mlName(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_0",
                    "ebg-aqap-banks-shrcb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("交易明细摘要取值",
                    "BankBusinessConfig_0", "ebg-aqap-banks-shrcb-dc")))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType()).isHide(true).build();
    @Override
    public String getBankVersionID() {
        return "SHRCB_DC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> configItemList = this.getBankAddtionalPropertyConfigItems(true,false);
        // Appends to the list the base method returned, so that list must be modifiable.
        configItemList.addAll(Lists.newArrayList(SHRCB_DC_DetailDesc));
        return configItemList;
    }
}
