/*
 * Defines the bank property settings for this bank connection: a required pay-business flag that
 * controls whether a KD mark is added to payment summaries, and a hidden click-text item for
 * choosing the detail summary. isAddKDFlagToPay reads the flag's current value as a boolean.
 * getAllPropertyConfigItems returns the base class's additional items followed by these two items.
 */
package kd.ebg.aqap.banks.hbb.dc;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {
    //支付摘要是否加入KD标记
    private static final PropertyConfigItem hbb_dc_isAddKDFlagToPay = PropertyConfigItem.builder()
            .key("abc_dc_isAddKDFlagToPay")
            .mlName(new MultiLangEnumBridge("支付是否需要进行KD标记。", "BankBusinessConfig_0", "ebg-aqap-banks-hbb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("支付是否需要进行KD标记(用于智能对账和识别金蝶的付款，影响:电子回单摘要会附带KD标记，付款摘要长度增加):。"
                            , "BankBusinessConfig_23", "ebg-aqap-banks-hbb-dc"),
                    new MultiLangEnumBridge("1)否 ：摘要不加入KD标记，默认方式;", "BankBusinessConfig_24", "ebg-aqap-banks-hbb-dc"),
                    new MultiLangEnumBridge("2)是 ：摘要加入KD标记.", "BankBusinessConfig_25", "ebg-aqap-banks-hbb-dc")
            ))
            .mlSourceNames(mlFalseTrueCN)
            .sourceValues(falseTrueEN)
            .defaultValues(defaultFalse)
            .type(BankPropertyConfigType.PAY_BIZ_PARAM.getName())
            .mustInput(true)
            .build();

    /**
     * Returns true only when the stored value equals "true" ignoring case, so any other value,
     * including null, reads as false.
     */
    public static boolean isAddKDFlagToPay() throws EBServiceException {
        return "true".equalsIgnoreCase(hbb_dc_isAddKDFlagToPay.getCurrentValue());
    }

    /**
     * A hidden item with click-text input. Unlike the flag above, it sets no type, choices,
     * default or required marker, and nothing in this class reads its value.
     */
    private static final PropertyConfigItem HBB_DC_DetailDesc = PropertyConfigItem.builder()
            .key("detail_note_select")
            .mlName(new MultiLangEnumBridge("交易明细摘要取值","BankBusinessConfig_21","ebg-aqap-banks-hbb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("交易明细摘要取值","BankBusinessConfig_21","ebg-aqap-banks-hbb-dc")
            ))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .isHide(true).build();

    @Override
    public String getBankVersionID() {
        // The version ID that ties this config to the bank connection.
        return "HBB_DC";
    }

    @Override
    public String getConfigName() {
        return ResManager.loadKDString("河北银行直连配置", "BankBusinessConfig_22","ebg-aqap-banks-hbb-dc");

    }

    @Override
    public String getConfigDesc() {
        return ResManager.loadKDString("河北银行直连配置", "BankBusinessConfig_22","ebg-aqap-banks-hbb-dc");
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        ArrayList<PropertyConfigItem> propertyConfigItems = Lists.newArrayList(
                hbb_dc_isAddKDFlagToPay,HBB_DC_DetailDesc);
        // addAll mutates the list this base method returns, so that list must be modifiable. The
        // base items come first and the two items above follow them.
        List<PropertyConfigItem> bankProp = getBankAddtionalPropertyConfigItems();
        bankProp.addAll(propertyConfigItems);
        return bankProp;
    }
}
