/*
 * Declares the property settings for the BJRCB_CMP version. It reports the same version ID literal
 * that the metadata class sets. It lists the configurable items: the base additional items plus
 * one hidden item keyed detail_note_select.
 */
package kd.ebg.aqap.banks.bjrcb.cmp;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {
    @Override
    public String getBankVersionID() {
        return "BJRCB_CMP";
    }

    /**
     * Hidden item with a click-text input type. Its localized name and its description use the
     * same resource key.
     */
    private static final PropertyConfigItem BJRCB_CMP_DetailDesc = PropertyConfigItem.builder()
            .key("detail_note_select")
            .mlName(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_0","ebg-aqap-banks-bjrcb-cmp"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_0","ebg-aqap-banks-bjrcb-cmp")))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .isHide(true)
            .build();

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The three false flags are passed to the base method as they stand. The detail-note item
        // is then appended at the end of the returned list.
        List<PropertyConfigItem> list = this.getBankAddtionalPropertyConfigItems(false, false, false);
        list.addAll(Lists.newArrayList(BJRCB_CMP_DetailDesc));
        return list;
    }
}
