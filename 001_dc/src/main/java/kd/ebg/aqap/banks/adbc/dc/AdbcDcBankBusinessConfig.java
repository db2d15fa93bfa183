/*
 * Describes the bank-specific settings for the ADBC_DC version. It reports the version ID and
 * lists the configurable items: the framework's additional items, followed by one hidden
 * click-text item keyed detail_note_select that holds the choice for the transaction-detail
 * summary value.
 */
package kd.ebg.aqap.banks.adbc.dc;

import com.google.common.collect.Lists;

import kd.ebg.aqap.banks.adbc.dc.constants.Constants;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class AdbcDcBankBusinessConfig extends BankPropertyConfig {


    @Override
    public String getBankVersionID() {
        return Constants.BANK_VERSION_ID;
    }

    /**
     * Built once for the class, and marked hidden with isHide(true), so it is registered under its
     * key but flagged not to be shown.
     */
    private static final PropertyConfigItem adbc_dc_detail_choose =
            PropertyConfigItem.builder()
                    .key("detail_note_select")
                    .mlName(new MultiLangEnumBridge("交易明细摘要取值", "AdbcDcBankBusinessConfig_0", "ebg-aqap-banks-adbc-dc"))
                    .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("交易明细摘要取值", "AdbcDcBankBusinessConfig_0", "ebg-aqap-banks-adbc-dc")
                    ))
                    .inputType(ConfigInputType.CLICK_TEXT.getInputType())
                    .isHide(true)
                    .build();


    @Override
    public java.util.List<PropertyConfigItem> getAllPropertyConfigItems() {
        java.util.List<PropertyConfigItem> list  = getBankAddtionalPropertyConfigItems(true,false);
        // Appended after the framework items, so the detail-summary item always comes last in the
        // returned list.
        list.addAll(Lists.newArrayList(adbc_dc_detail_choose));
        return list;
    }

}
