/*
 * Declares the bank-level settings for the OCBC_DC version. It offers the additional property
 * items built by the base class, plus one payment-business switch that decides whether payment
 * summaries carry a KD marker. It also reports the bank as foreign. The static isAddKDFlagToPay
 * reads the switch's current value, so payment code can query it without holding an instance of
 * this class.
 */
package kd.ebg.aqap.banks.ocbc.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {

    /**
     * Returns the same literal that OcbcDcMetaDataImpl registers as BANK_VERSION_ID.
     */
    public String getBankVersionID() {
        return "OCBC_DC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Starts from the base-class list built with all three flags false, then appends the
        // KD-flag item, so that item always comes last.
        List<PropertyConfigItem> allPropertyConfigItems = this.getBankAddtionalPropertyConfigItems(false, false, false);
        allPropertyConfigItems.addAll(Lists.newArrayList(OCBC_DC_isAddKDFlagToPay));
        return allPropertyConfigItems;
    }


    /**
     * Reads the stored value as a boolean. Its default is defaultFalse, which per the description
     * means no KD marker is added to the summary.
     */
    public static boolean isAddKDFlagToPay() {
        return OCBC_DC_isAddKDFlagToPay.getCurrentValueAsBoolean();
    }

    /**
     * 支付是否需要进行KD标记
     */
    private static final PropertyConfigItem OCBC_DC_isAddKDFlagToPay = PropertyConfigItem.builder().key("OCBC_DC_isAddKDFlagToPay")
            .mlName(new MultiLangEnumBridge("支付是否需要进行KD标记", "BankBusinessConfig_2", "ebg-aqap-banks-ocbc-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("支付是否需要进行KD标记(用于智能对账和识别金蝶的付款，影响:电子回单摘要会附带KD标记，付款摘要长度增加):", "BankBusinessConfig_3", "ebg-aqap-banks-ocbc-dc"), new MultiLangEnumBridge("1)否 ：摘要不加入KD标记.默认方式;", "BankBusinessConfig_4", "ebg-aqap-banks-ocbc-dc"), new MultiLangEnumBridge("2)是 ：摘要加入KD标记", "BankBusinessConfig_5", "ebg-aqap-banks-ocbc-dc")))
            .mlSourceNames(mlFalseTrueCN).sourceValues(falseTrueEN).type(BankPropertyConfigType.PAY_BIZ_PARAM.getName())
            .defaultValues(defaultFalse).mustInput(Boolean.TRUE)
            .build();

    @Override
    public boolean isForeignBank() {
        return true;
    }

}
