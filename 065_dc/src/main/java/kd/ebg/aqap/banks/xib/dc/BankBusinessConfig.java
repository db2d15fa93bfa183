/*
 * Declares the bank-specific settings for the XIB_DC bank version as static PropertyConfigItem
 * values. Each is built once, when the class loads, with a key, a multilingual label and
 * description, the allowed choices, a default, and flags such as mustInput, readonly or isHide.
 * getAllPropertyConfigItems returns the base class's extra items with four of these appended.
 * Callers read the KD-flag setting through the static isAddKDFlagToPay, and nothing is cached in
 * this class, so each call asks the item for its current value.
 */
package kd.ebg.aqap.banks.xib.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/**
 * The shared true/false lists used below (mlTrueFalseCN, trueFalseEN, defaultTrue, defaultFalse)
 * are inherited rather than declared here, so every yes/no item in this class offers the same
 * choices.
 */
public class BankBusinessConfig extends BankPropertyConfig {
    /**
     * Required yes/no setting, default false, that decides whether a KD marker is added to the
     * payment summary so that payments started through this channel can be told apart from others.
     * The label shown comes from mlTrueFalseCN and the stored value comes from trueFalseEN.
     */
    private static final PropertyConfigItem XIB_DC_isAddKDFlagToPay = PropertyConfigItem.builder()
            .key("XIB_DC_isAddKDFlagToPay")
            .mlName(new MultiLangEnumBridge("支付是否需要进行KD标记","BankBusinessConfig_31","ebg-aqap-banks-xib-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("支付是否需要进行KD标记(摘要中加入KD标记,区分付款是否由银企发起):","BankBusinessConfig_32","ebg-aqap-banks-xib-dc"),
                    new MultiLangEnumBridge("1)是：摘要加入KD标记","BankBusinessConfig_33","ebg-aqap-banks-xib-dc"),
                    new MultiLangEnumBridge("2)否：摘要不加入KD标记，默认方式","BankBusinessConfig_34","ebg-aqap-banks-xib-dc")))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultFalse)
            .mustInput(true).build();

    /**
     * Static, so callers need no BankBusinessConfig instance. getCurrentValueAsBoolean is called
     * on every use, so a changed setting is seen on the next call without restarting anything in
     * this class.
     */
    public static boolean isAddKDFlagToPay() {
        return XIB_DC_isAddKDFlagToPay.getCurrentValueAsBoolean();
    }

    /**
     * Returns the same XIB_DC identifier that XibDcMetaImpl sets as its bank version ID, which
     * links this configuration to that bank version.
     */
    public String getBankVersionID() {
        return "XIB_DC";
    }

    /*
        代发支持列表
    */
    private static final PropertyConfigItem XIB_DC_SALARY_SELECT = PropertyConfigItem.builder()
            .key("SALARY_SELECT")
            .mlName(new MultiLangEnumBridge("关联接口","BankBusinessConfig_0","ebg-aqap-banks-xib-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("已对接的代发业务接口:","BankBusinessConfig_1","ebg-aqap-banks-xib-dc"), new MultiLangEnumBridge("1)代发工资交易指令(IESI109010);","BankBusinessConfig_18","ebg-aqap-banks-xib-dc")))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("代发工资交易指令(IESI109010)","BankBusinessConfig_3","ebg-aqap-banks-xib-dc")))
            .sourceValues(Lists.newArrayList(ResManager.loadKDString("代发工资交易指令(IESI109010)", "BankBusinessConfig_3", "ebg-aqap-banks-xib-dc", new Object[0])))
            .defaultValues(Lists.newArrayList(ResManager.loadKDString("代发工资交易指令(IESI109010)", "BankBusinessConfig_3", "ebg-aqap-banks-xib-dc", new Object[0])))
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .mustInput(true).build();

    /*
       代发是否支持同行
    */
    private static final PropertyConfigItem XIB_DC_SALARY_SAME_BANK = PropertyConfigItem.builder()
            .key("SALARY_SAME_BANK")
            .mlName(new MultiLangEnumBridge("是否支持同行代发工资。","BankBusinessConfig_4","ebg-aqap-banks-xib-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("是否支持同行代发工资:","BankBusinessConfig_5","ebg-aqap-banks-xib-dc"), new MultiLangEnumBridge("1)是;","BankBusinessConfig_19","ebg-aqap-banks-xib-dc"), new MultiLangEnumBridge("2)否;","BankBusinessConfig_20","ebg-aqap-banks-xib-dc")))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultTrue)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /*
       代发是否支持跨行
    */
    private static final PropertyConfigItem XIB_DC_SALARY_OTHER_BANK = PropertyConfigItem.builder()
            .key("SALARY_OTHER_BANK")
            .mlName(new MultiLangEnumBridge("是否支持跨行代发工资","BankBusinessConfig_8","ebg-aqap-banks-xib-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("是否支持跨行代发工资:。","BankBusinessConfig_9","ebg-aqap-banks-xib-dc"), new MultiLangEnumBridge("1)是;","BankBusinessConfig_19","ebg-aqap-banks-xib-dc"), new MultiLangEnumBridge("2)否;","BankBusinessConfig_20","ebg-aqap-banks-xib-dc")))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultFalse)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /*
       代发每批支持笔数
    */
    private static final PropertyConfigItem XIB_DC_SALARY_BATCH_SIZE = PropertyConfigItem.builder()
            .key("SALARY_BATCH_SIZE")
            .mlName(new MultiLangEnumBridge("每批笔数","BankBusinessConfig_10","ebg-aqap-banks-xib-dc"))
            .mlDesc(new MultiLangEnumBridge("代发接口每个批次支持的笔数。","BankBusinessConfig_11","ebg-aqap-banks-xib-dc"))
            .sourceNames(Lists.newArrayList("50"))
            .sourceValues(Lists.newArrayList("50"))
            .defaultValues(Lists.newArrayList("50"))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /*
       交易明细是否汇总一条明细
    */
    private static final PropertyConfigItem XIB_DC_SALARY_DETAIL = PropertyConfigItem.builder()
            .key("SALARY_DETAIL")
            .mlName(new MultiLangEnumBridge("银企交易明细是否汇总一条明细。","BankBusinessConfig_12","ebg-aqap-banks-xib-dc"))
            .mlDesc(new MultiLangEnumBridge("银企交易明细是否汇总一条明细:。","BankBusinessConfig_13","ebg-aqap-banks-xib-dc"))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("待补充","BankBusinessConfig_14","ebg-aqap-banks-xib-dc")))
            .sourceValues(Lists.newArrayList(ResManager.loadKDString("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-xib-dc", new Object[0])))
            .defaultValues(Lists.newArrayList(ResManager.loadKDString("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-xib-dc", new Object[0])))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /*
       网银交易明细是否汇总一条明细
    */
    private static final PropertyConfigItem XIB_DC_SALARY_DETAIL_BANK = PropertyConfigItem.builder()
            .key("SALARY_DETAIL_BANK")
            .mlName(new MultiLangEnumBridge("网银交易明细是否汇总一条明细。","BankBusinessConfig_15","ebg-aqap-banks-xib-dc"))
            .mlDesc(new MultiLangEnumBridge("网银交易明细是否汇总一条明细:","BankBusinessConfig_16","ebg-aqap-banks-xib-dc"))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("待补充","BankBusinessConfig_14","ebg-aqap-banks-xib-dc")))
            .sourceValues(Lists.newArrayList(ResManager.loadKDString("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-xib-dc", new Object[0])))
            .defaultValues(Lists.newArrayList(ResManager.loadKDString("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-xib-dc", new Object[0])))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();


    /*
    交易明细摘要
    */
    private static final PropertyConfigItem XIB_DC_DetailDesc = PropertyConfigItem.builder()
            .key("detail_note_select")
            .mlName(new MultiLangEnumBridge("交易明细摘要取值。","BankBusinessConfig_17","ebg-aqap-banks-xib-dc"))
            .mlDesc(new MultiLangEnumBridge("交易明细摘要取值。","BankBusinessConfig_17","ebg-aqap-banks-xib-dc"))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .isHide(true).build();

    /**
     * Required yes/no setting, default true. It says whether repeated submissions of one payment
     * order, such as a retry after a failure, reuse the same bank serial number so that the bank
     * itself can reject the duplicate. Its description limits this to the single-payment
     * interface. Unlike XIB_DC_SALARY_SELECT it sets no type.
     */
    private static final PropertyConfigItem PAYMENT_FIX_SERIAL_NUM = PropertyConfigItem.builder()
            .key("payment_fix_serial_num")
            .mlName(new MultiLangEnumBridge("同笔付款单是否使用相同银行流水号。","BankBusinessConfig_22","ebg-aqap-banks-xib-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("仅支持单笔接口，同一笔付款单提交给银行的多次付款指令（例如失败重付）可以使用银行流水号加强重复付款检验，即使用相同流水号.提交给银行，由银行端进行重复付款校验。","BankBusinessConfig_23","ebg-aqap-banks-xib-dc")))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultTrue)
            .mustInput(true).build();

    /**
     * The returned list holds the base items followed by four of this class's items. These are the
     * salary-interface selector, whose only choice and default is the IESI109010 instruction; the
     * hidden click-text item for the detail summary; the KD-flag item; and the fixed-serial-number
     * item.
     */
    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The list from the base class is extended in place and handed back, so it has to be a
        // list that accepts addAll.
        List<PropertyConfigItem> bankProp = getBankAddtionalPropertyConfigItems();
        // Insertion order is kept, so these four items appear after the base items in exactly this
        // order.
        bankProp.addAll(Lists.newArrayList(XIB_DC_SALARY_SELECT,
                                           XIB_DC_DetailDesc
                                           ,XIB_DC_isAddKDFlagToPay
                                        ,PAYMENT_FIX_SERIAL_NUM));
        return bankProp;
    }
}
