/*
 * Declares the configurable business parameters for the SDCS_DC bank version and exposes one of
 * them to payment code. Each parameter is a static PropertyConfigItem built once, when the class
 * is initialised. getAllPropertyConfigItems starts from the base class's additional items and
 * appends the KD-flag switch, the hidden detail-summary item and the salary interface selector, in
 * that order. Payment code reads the KD flag through the static isAddKDFlagToPay, without needing
 * an instance.
 */
package kd.ebg.aqap.banks.sdcs.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/**
 * The static items below use choice lists and defaults inherited from BankPropertyConfig, such as
 * mlFalseTrueCN and defaultFalse. The superclass is initialised first, so those values already
 * exist when these items are built.
 */
public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        // This is the same ID that SdcsMetaDataImpl.metaDataInit sets as the bank version, which
        // ties these parameters to that version.
        return "SDCS_DC";
    }

    /**
     * This is a required pay-business switch whose choices come from falseTrueEN and whose default
     * is defaultFalse. Per its description, choosing yes puts a KD marker string into the payment
     * summary, and the business system uses it to match payments with transaction details.
     */
    private static final PropertyConfigItem SDCS_DC_isAddKDFlagToPay = PropertyConfigItem.builder()
            .key("SDCS_DC_isAddKDFlagToPay")
            .mlName(new MultiLangEnumBridge("支付是否需要进行KD标记",
                    "BankBusinessConfig_0", "ebg-aqap-banks-sdcs-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("支付是否需要进行KD标记(摘要中加入KD标记,区分付款是否由银企发起):","BankBusinessConfig_5", "ebg-aqap-banks-sdcs-dc")
                    ,new MultiLangEnumBridge("1)是 ：支付时在付款摘要属性中加入KD标记，摘要中将显示KD标记字符串；业务系统将通过KD标记将付款单据与交易明细关联","BankBusinessConfig_6", "ebg-aqap-banks-sdcs-dc")
                    ,new MultiLangEnumBridge("2)否 ：在支付时不加入KD标记，默认方式","BankBusinessConfig_7", "ebg-aqap-banks-sdcs-dc")))
            .mlSourceNames(BankBusinessConfig.mlFalseTrueCN)
            .sourceValues(BankBusinessConfig.falseTrueEN)
            .defaultValues(BankBusinessConfig.defaultFalse)
            .type(BankPropertyConfigType.PAY_BIZ_PARAM.getName())
            .mustInput(true)
            .build();

    /**
     * 交易明细摘要取值参数配置
     */
    private static final PropertyConfigItem SDCS_DC_DetailDesc = PropertyConfigItem.builder()
            .key("detail_note_select")
            .mlName(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_4", "ebg-aqap-banks-sdcs-dc"))
            .mlDesc(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_4", "ebg-aqap-banks-sdcs-dc"))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .isHide(true)
            .build();


    /**
     * The returned list holds the inherited items first, then the KD flag, the detail-summary item
     * and the salary interface selector, in that order.
     */
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The meaning of the two boolean flags is decided inside the base method. The list it
        // returns must accept additions, because the next two statements append to it.
        List<PropertyConfigItem> bankProp = this.getBankAddtionalPropertyConfigItems(true, false);
        // SDCS_DC_DetailDesc is hidden and uses a click-text input. It is still listed, so its key
        // detail_note_select is part of this version's parameter set.
        bankProp.addAll(Lists.newArrayList(SDCS_DC_isAddKDFlagToPay,SDCS_DC_DetailDesc));
        //工资代发参数
        bankProp.add(SDCS_SALARY_SELECT);

        // The salary interface selector appended just above is required and offers a single
        // choice, which is also its default. That choice is the batch agency-pay interface, and
        // its text is loaded through ResManager.
        return bankProp;
    }

    /**
     * 支付是否需要添加KD标记
     */
    public static boolean isAddKDFlagToPay(){
        // This reads the value currently configured for the required switch. If nothing else has
        // been chosen, it follows defaultFalse, so the KD marker is not added.
        return SDCS_DC_isAddKDFlagToPay.getCurrentValueAsBoolean();
    }

    /**
     * 关联接口配置
     */
    private static final PropertyConfigItem SDCS_SALARY_SELECT = PropertyConfigItem.builder()
            .key("SALARY_SELECT")
            .mlName(new MultiLangEnumBridge("关联接口", "BankBusinessConfig_10", "ebg-aqap-banks-sdcs-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("已对接的代发业务接口:","BankBusinessConfig_11", "ebg-aqap-banks-sdcs-dc"),
                    new MultiLangEnumBridge("批量代发(agencyPay);","BankBusinessConfig_12", "ebg-aqap-banks-sdcs-dc")
            ))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("批量代发(agencyPay)","BankBusinessConfig_13", "ebg-aqap-banks-sdcs-dc")))
            .sourceValues(Lists.newArrayList(ResManager.loadKDString("批量代发(agencyPay)","BankBusinessConfig_13", "ebg-aqap-banks-sdcs-dc")))
            .defaultValues(Lists.newArrayList(ResManager.loadKDString("批量代发(agencyPay)","BankBusinessConfig_13", "ebg-aqap-banks-sdcs-dc")))
            .mustInput(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /**
     * 是否支持同行代发
     */
    private static final PropertyConfigItem SDCS_SALARY_SAME_BANK = PropertyConfigItem.builder()
            .key("SALARY_SAME_BANK")
            .mlName(new MultiLangEnumBridge("是否支持同行代发工资", "BankBusinessConfig_14", "ebg-aqap-banks-sdcs-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("是否支持同行代发工资:", "BankBusinessConfig_15", "ebg-aqap-banks-sdcs-dc"),
                    new MultiLangEnumBridge("1)是;", "BankBusinessConfig_16", "ebg-aqap-banks-sdcs-dc"),
                    new MultiLangEnumBridge("2)否;", "BankBusinessConfig_17", "ebg-aqap-banks-sdcs-dc")
            ))
            .mlSourceNames(BankBusinessConfig.mlTrueFalseCN)
            .sourceValues(BankBusinessConfig.trueFalseEN)
            .defaultValues(BankBusinessConfig.defaultTrue)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /**
     * 是否支持跨行代发
     */
    private static final PropertyConfigItem SDCS_SALARY_OTHER_BANK = PropertyConfigItem.builder()
            .key("SALARY_OTHER_BANK")
            .mlName(new MultiLangEnumBridge("是否支持跨行代发工资", "BankBusinessConfig_18", "ebg-aqap-banks-sdcs-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("是否支持跨行代发工资:", "BankBusinessConfig_19", "ebg-aqap-banks-sdcs-dc"),
                    new MultiLangEnumBridge("1)是;", "BankBusinessConfig_16", "ebg-aqap-banks-sdcs-dc"),
                    new MultiLangEnumBridge("2)否;", "BankBusinessConfig_17", "ebg-aqap-banks-sdcs-dc")
            ))
            .mlSourceNames(BankBusinessConfig.mlTrueFalseCN)
            .sourceValues(BankBusinessConfig.trueFalseEN)
            .defaultValues(BankBusinessConfig.defaultTrue)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * 每批笔数
     */
    private static final PropertyConfigItem SDCS_SALARY_BATCH_SIZE = PropertyConfigItem.builder()
            .key("SALARY_BATCH_SIZE")
            .mlName(new MultiLangEnumBridge("每批笔数", "BankBusinessConfig_20", "ebg-aqap-banks-sdcs-dc"))
            .mlDesc(new MultiLangEnumBridge("代发接口每个批次支持的笔数。", "BankBusinessConfig_21", "ebg-aqap-banks-sdcs-dc")
                    )
            .sourceNames(Lists.newArrayList(
                    "2000"
            ))
            .sourceValues(Lists.newArrayList(
                    "2000"
            ))
            .defaultValues(Lists.newArrayList(
                    "2000"
            ))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
}
