/*
 * Supplies the bank-specific configuration items for the HRB_DC version: the framework's
 * additional items plus one hidden click-text item that selects how the transaction detail summary
 * is taken. The config name and description both load the same localized string.
 */
package kd.ebg.aqap.banks.hrb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/**
 *
 * 哈尔滨银行业务配置项
 */
public class BankBusinessConfig extends BankPropertyConfig {

    /**
     * Hidden click-text item stored under key "detail_note_select"; its name and its single
     * description entry share one resource key.
     */
    private static final PropertyConfigItem HRB_DC_DetailDesc = PropertyConfigItem
            .builder()
            .key("detail_note_select")
            .mlName(new MultiLangEnumBridge("交易明细摘要取值",
                    "BankBusinessConfig_0", "ebg-aqap-banks-hrb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge(
                            "交易明细摘要取值",
                            "BankBusinessConfig_0",
                            "ebg-aqap-banks-hrb-dc"
                    )
            ))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .isHide(true)
            .build();

    @Override
    public String getBankVersionID() {
        // Matches the version id set in HrbMetaDataImpl.metaDataInit.
        return "HRB_DC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The framework's base item list is fetched first and the detail summary item is appended,
        // so it always comes last.
        List<PropertyConfigItem> list = getBankAddtionalPropertyConfigItems(false, false);
        list.addAll(Lists.newArrayList(HRB_DC_DetailDesc));
        return list;
    }

    @Override
    public String getConfigName() {
        return ResManager.loadKDString("哈尔滨银行业务配置。", "BankBusinessConfig_1",
                "ebg-aqap-banks-hrb-dc");
    }

    @Override
    public String getConfigDesc() {
        return ResManager.loadKDString("哈尔滨银行业务配置。", "BankBusinessConfig_1",
                "ebg-aqap-banks-hrb-dc");
    }


}
