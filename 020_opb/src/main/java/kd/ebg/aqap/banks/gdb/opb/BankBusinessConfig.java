/*
 * Declares this bank version's business settings. Three property items are built once as static
 * constants: a choice to mark payment summaries, a switch to reuse the serial number for repeated
 * payments, and a hidden selector for the transaction detail summary. getAllPropertyConfigItems
 * appends them to the common additional items. The static isAddKDFlagToPay lets payment code read
 * the current marking choice without holding an instance.
 */
package kd.ebg.aqap.banks.gdb.opb;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return GdbOpbMetaDataImpl.BANK_VERSION_ID;
    }

    /**
     * The stored value is one of the two sourceValues, and the display names match them by
     * position. Because "normal" is the default, marking stays off until someone picks the first
     * option.
     */
    private static final PropertyConfigItem isAddKDFlagToPay = PropertyConfigItem.builder()
            .key("isAddKDFlagToPay")
            .mlName(new MultiLangEnumBridge("支付是否需要进行KD标记", "BankBusinessConfig_0", "ebg-aqap-banks-gdb-opb"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("支付是否需要进行KD标记(摘要中加入KD标记,区分付款是否由银企发起，影响:电子回单摘要会附带KD标记，付款摘要长度增加):", "BankBusinessConfig_1", "ebg-aqap-banks-gdb-opb"),
                    new MultiLangEnumBridge("1)是 ：摘要加入KD标记", "BankBusinessConfig_2", "ebg-aqap-banks-gdb-opb"),
                    new MultiLangEnumBridge("2)否 ：摘要不加入KD标记，默认方式", "BankBusinessConfig_3", "ebg-aqap-banks-gdb-opb")))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("是", "BankBusinessConfig_4", "ebg-aqap-banks-gdb-opb"),
                    new MultiLangEnumBridge("否", "BankBusinessConfig_5", "ebg-aqap-banks-gdb-opb")))
            .sourceValues(Lists.newArrayList("addKDFlag", "normal"))
            .defaultValues(Lists.newArrayList("normal"))
            .mustInput(Boolean.TRUE).build();

    /**
     * Options come from the shared true/false lists and default to false. mustInput forces a value
     * to be kept, so a blank choice is not accepted.
     */
    private static final PropertyConfigItem PAYMENT_FIX_SERIAL_NUM = PropertyConfigItem.builder()
            .key("payment_fix_serial_num")
            .mlName(new MultiLangEnumBridge("同笔付款单是否使用相同银行流水号。", "BankBusinessConfig_6", "ebg-aqap-banks-gdb-opb"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("仅支持单笔接口，同一笔付款单提交给银行的多次付款指令（例如失败重付）可以使用银行流水号加强重复付款检验，即使用相同流水号.提交给银行，由银行端进行重复付款校验。", "BankBusinessConfig_7", "ebg-aqap-banks-gdb-opb")))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultFalse)
            .mustInput(true).build();

    /**
     * Hidden click-text item with no source or default values. Its name and its single description
     * line use the same resource key.
     */
    private static final PropertyConfigItem detailDesc = PropertyConfigItem.builder()
            .key("detail_note_select")
            .mlName(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_8", "ebg-aqap-banks-gdb-opb"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_8", "ebg-aqap-banks-gdb-opb")))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .isHide(true)
            .build();
    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Items are appended to the list the parent returns, so that list must accept additions.
        // The resulting order is the common items first, then the marking, detail summary and
        // fixed serial number items.
        List<PropertyConfigItem> propertyConfigItems = getBankAddtionalPropertyConfigItems(false, false, false);
        propertyConfigItems.add(isAddKDFlagToPay);
        propertyConfigItems.add(detailDesc);
        propertyConfigItems.add(PAYMENT_FIX_SERIAL_NUM);
        return propertyConfigItems;
    }
    public static boolean isAddKDFlagToPay() {
        // The literal is the receiver, so a null current value gives false instead of throwing.
        // Matching ignores case, so "ADDKDFLAG" also turns marking on.
        return "addKDFlag".equalsIgnoreCase(isAddKDFlagToPay.getCurrentValue());
    }

}
