/*
 * Declares the property items for this bank version: the framework's common additional items, a
 * special account-number type setting with the single value "normal", and one hidden item for how
 * the transaction detail summary is taken. Its version ID comes from the same constant the
 * metadata class sets, and that class returns an instance of it.
 */
package kd.ebg.aqap.banks.sfrcb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {

    /**
     * Hidden click-text item; being static, it is built once and shared by every instance of this
     * config.
     */
    private static final PropertyConfigItem SFRCB_DC_DetailDesc = PropertyConfigItem.builder()
            .key("detail_note_select").mlName(new MultiLangEnumBridge("交易明细摘要取值",
                    "BankBusinessConfig_0", "ebg-aqap-banks-sfrcb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("交易明细摘要取值",
                    "BankBusinessConfig_0", "ebg-aqap-banks-sfrcb-dc")))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .isHide(true).build();

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> bankProp = getBankAddtionalPropertyConfigItems(false, true);
        // Supplies one multilingual label together with the single value "normal" for the special
        // account-number type setting.
        specialAccNoTypeMl(bankProp, Lists.newArrayList(new MultiLangEnumBridge(
                "普通类", "BankBusinessConfig_102", "ebg-aqap-banks-boc-net")), Lists.newArrayList("normal"));
        bankProp.addAll(Lists.newArrayList(SFRCB_DC_DetailDesc));
        return bankProp;
    }

    @Override
    public String getBankVersionID() {
        return Constant.BANK_VERSION_ID;
    }
}
