/*
 * Declares the bank's own business settings and hands them to the framework together with the
 * common ones. Three static items are built once when the class loads: two mandatory payment
 * switches and a hidden clickable text item for the detail summary source.
 * getAllPropertyConfigItems appends them to the common list. isAddKDFlagToPay exposes the current
 * value of the KD-mark switch as a boolean.
 */
package kd.ebg.aqap.banks.bbgb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {

    //----------------------------------支付系列------------------------------------
    // 是否固定流水号
    private static final PropertyConfigItem PAYMENT_FIX_SERIAL_NUM =
            PropertyConfigItem.builder()
                    .key("payment_fix_serial_num")
                    .mlName(new MultiLangEnumBridge("同笔付款单是否使用相同银行流水号。", "BankBusinessConfig_0", "ebg-aqap-banks-bbgb-dc"))
                    .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("仅支持单笔接口，同一笔付款单提交给银行的多次付款指令（例如失败重付）可以使用银行流水号加强重复付款检验，即使用相同流水号.提交给银行，由银行端进行重复付款校验。", "BankBusinessConfig_1", "ebg-aqap-banks-bbgb-dc")))
                    .mlSourceNames(mlTrueFalseCN)
                    .sourceValues(trueFalseEN)
                    .defaultValues(defaultTrue)
                    .type(BankPropertyConfigType.PAY_BIZ_PARAM.getName())
                    .mustInput(true)
                    .build();
    /**
     * Option names and values run false first, matching the false default. PAYMENT_FIX_SERIAL_NUM
     * above lists true first and defaults to true.
     */
    private static final PropertyConfigItem bbgb_dc_isAddKDFlagToPay =
            PropertyConfigItem.builder()
                    .key("bbgb_dc_isAddKDFlagToPay")
                    .mlName(new MultiLangEnumBridge("支付是否需要进行KD标记", "BankBusinessConfig_2", "ebg-aqap-banks-bbgb-dc"))
                    .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("支付是否需要进行KD标记(用于智能对账和识别金蝶的付款，影响:电子回单摘要会附带KD标记，付款摘要长度增加):", "BankBusinessConfig_3", "ebg-aqap-banks-bbgb-dc"),
                            new MultiLangEnumBridge("1)否 ：摘要不加入KD标记，默认方式;", "BankBusinessConfig_4", "ebg-aqap-banks-bbgb-dc"),
                            new MultiLangEnumBridge("2)是 ：摘要加入KD标记.", "BankBusinessConfig_5", "ebg-aqap-banks-bbgb-dc")))
                    .mlSourceNames(mlFalseTrueCN)
                    .sourceValues(falseTrueEN)
                    .defaultValues(defaultFalse)
                    .type(BankPropertyConfigType.PAY_BIZ_PARAM.getName())
                    .mustInput(true)
                    .build();

    //----------------------------------明细系列------------------------------------
    // 交易明细摘要取值规则
    private static final PropertyConfigItem BBGB_DC_SUMMARY_FORMART =
            PropertyConfigItem.builder()
                    .key("detail_note_select")
                    .mlName(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_6", "ebg-aqap-banks-bbgb-dc"))
                    .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_6", "ebg-aqap-banks-bbgb-dc")))
                    .inputType(ConfigInputType.CLICK_TEXT.getInputType())
                    .isHide(true)
                    .build();

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {

        // The common items come first and the three bank items are appended after them. addAll
        // needs the returned list to be mutable.
        List<PropertyConfigItem> bankProps = getBankAddtionalPropertyConfigItems(true, false);
        bankProps.addAll(Lists.newArrayList(
                PAYMENT_FIX_SERIAL_NUM,
                bbgb_dc_isAddKDFlagToPay,
                BBGB_DC_SUMMARY_FORMART
        ));
        return bankProps;
    }

    public static boolean isAddKDFlagToPay() {
        // Reads the shared static item on every call, so the result follows whatever value the
        // item currently holds, with false as its default.
        return bbgb_dc_isAddKDFlagToPay.getCurrentValueAsBoolean();
    }


}
