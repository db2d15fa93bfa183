/*
 * Declares the HZYQ_DC connector's bank-specific settings as static PropertyConfigItem definitions
 * built with a fluent builder. They fall into salary-payment parameters and payment business
 * parameters. getAllPropertyConfigItems gives the framework the inherited additional items plus
 * the eight defined here. Two static accessors read the current values of the online-review and
 * KD-flag settings for payment code. Five of the six salary items are hidden and read-only, so
 * users cannot change them. The version ID returned here matches the one set in
 * HzyqMetaDataImpl.metaDataInit.
 */
package kd.ebg.aqap.banks.hzyq.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {

    /**
     * Returns the raw stored string rather than a boolean, because IS_NEED_CHECK uses the codes
     * "1" and "2" as its values; its default is "2".
     */
    public static String isNeedCheck(){
        return IS_NEED_CHECK.getCurrentValue();
    }

    /**
     * Converts the stored value through getCurrentValueAsBoolean; the item's values come from the
     * inherited falseTrueEN list and its default from the inherited defaultFalse list.
     */
    public static boolean isAddKDFlagToPay(){
        return HZYQ_DC_isAddKDFlagToPay.getCurrentValueAsBoolean();
    }

    /**
     * Selects the salary interface. The shown label, the only option value and the default all
     * come from resource key BankBusinessConfig_3, so BY0008 is the single choice. Because
     * mustInput is true, the item cannot be left empty.
     */
    private static final PropertyConfigItem HZYQ_DC_SALARY_SELECT = PropertyConfigItem.builder()
            .key("SALARY_SELECT")
            .mlName(new MultiLangEnumBridge("关联接口", "BankBusinessConfig_0", "ebg-aqap-banks-hzyq-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("已对接的代发业务接口:","BankBusinessConfig_1","ebg-aqap-banks-hzyq-dc"),
                    new MultiLangEnumBridge("1)代发工资(BY0008);","BankBusinessConfig_20","ebg-aqap-banks-hzyq-dc")))
            .mlSourceNames(
                    Lists.newArrayList(new MultiLangEnumBridge("代发工资(BY0008)","BankBusinessConfig_3","ebg-aqap-banks-hzyq-dc")))
            .sourceValues(Lists.newArrayList(ResManager.loadKDString("代发工资(BY0008)", "BankBusinessConfig_3", "ebg-aqap-banks-hzyq-dc")))
            .defaultValues(Lists.newArrayList(ResManager.loadKDString("代发工资(BY0008)", "BankBusinessConfig_3", "ebg-aqap-banks-hzyq-dc")))
            .mustInput(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Same-bank salary support is offered as a true/false choice but is hidden and read-only, so
     * it stays at the inherited defaultTrue value.
     */
    private static final PropertyConfigItem HZYQ_DC_SALARY_SAME_BANK = PropertyConfigItem.builder()
            .key("SALARY_SAME_BANK")
            .mlName(new MultiLangEnumBridge("是否支持同行代发工资", "BankBusinessConfig_4", "ebg-aqap-banks-hzyq-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("是否支持同行代发工资:","BankBusinessConfig_5","ebg-aqap-banks-hzyq-dc"),
                    new MultiLangEnumBridge("1)是;","BankBusinessConfig_21","ebg-aqap-banks-hzyq-dc"),
                    new MultiLangEnumBridge("2)否;","BankBusinessConfig_22","ebg-aqap-banks-hzyq-dc")))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultTrue)
            .isHide(true)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Cross-bank counterpart of HZYQ_DC_SALARY_SAME_BANK with the same options, default and
     * hidden, read-only flags; only its key and labels differ.
     */
    private static final PropertyConfigItem HZYQ_DC_SALARY_OTHER_BANK = PropertyConfigItem.builder()
            .key("SALARY_OTHER_BANK")
            .mlName(new MultiLangEnumBridge("是否支持跨行代发工资", "BankBusinessConfig_8", "ebg-aqap-banks-hzyq-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("是否支持跨行代发工资:","BankBusinessConfig_9","ebg-aqap-banks-hzyq-dc"),
                    new MultiLangEnumBridge("1)是;","BankBusinessConfig_21","ebg-aqap-banks-hzyq-dc"),
                    new MultiLangEnumBridge("2)否;","BankBusinessConfig_22","ebg-aqap-banks-hzyq-dc")))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultTrue)
            .isHide(true)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Batch size is fixed: the name, value and default lists each hold only "20", and the item is
     * hidden and read-only. The value is kept as a string, so whoever reads it gets "20" as text
     * rather than a number.
     */
    private static final PropertyConfigItem HZYQ_DC_SALARY_BATCH_SIZE = PropertyConfigItem.builder()
            .key("SALARY_BATCH_SIZE")
            .mlName(new MultiLangEnumBridge("每批笔数", "BankBusinessConfig_10", "ebg-aqap-banks-hzyq-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("代发接口每个批次支持的笔数。", "BankBusinessConfig_11", "ebg-aqap-banks-hzyq-dc")))
            .sourceNames(Lists.newArrayList("20"))
            .sourceValues(Lists.newArrayList("20"))
            .isHide(true)
            .defaultValues(Lists.newArrayList("20"))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * The only value and the default are the placeholder text loaded under BankBusinessConfig_14.
     * Note that sourceValues and defaultValues hold the string ResManager loads for that key, not
     * a fixed code.
     */
    private static final PropertyConfigItem HZYQ_DC_SALARY_DETAIL = PropertyConfigItem.builder()
            .key("SALARY_DETAIL")
            .mlName(new MultiLangEnumBridge("银企交易明细是否汇总一条明细", "BankBusinessConfig_12", "ebg-aqap-banks-hzyq-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("银企交易明细是否汇总一条明细:", "BankBusinessConfig_13", "ebg-aqap-banks-hzyq-dc")))
            .mlSourceNames(Lists
                    .newArrayList(new MultiLangEnumBridge("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-hzyq-dc")))
            .sourceValues(Lists.newArrayList(ResManager.loadKDString("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-hzyq-dc")))
            .defaultValues(Lists.newArrayList(ResManager.loadKDString("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-hzyq-dc")))
            .readonly(true)
            .isHide(true)
            .isHide(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Mirrors HZYQ_DC_SALARY_DETAIL for the online-banking side and reuses the same placeholder
     * key for its only value and default.
     */
    private static final PropertyConfigItem HZYQ_DC_SALARY_DETAIL_BANK = PropertyConfigItem.builder()
            .key("SALARY_DETAIL_BANK")
            .mlName(new MultiLangEnumBridge("网银交易明细是否汇总一条明细", "BankBusinessConfig_15", "ebg-aqap-banks-hzyq-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("网银交易明细是否汇总一条明细:", "BankBusinessConfig_16", "ebg-aqap-banks-hzyq-dc")))
            .mlSourceNames(Lists
                    .newArrayList(new MultiLangEnumBridge("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-hzyq-dc")))
            .sourceValues(Lists.newArrayList(ResManager.loadKDString("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-hzyq-dc")))
            .defaultValues(Lists.newArrayList(ResManager.loadKDString("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-hzyq-dc")))
            .readonly(true)
            .isHide(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();



    /**
     * Public, so other code can reach the item itself as well as through isNeedCheck. Unlike the
     * true/false items, its values are "1" and "2", shown with the mlTrueFalseCN labels. The
     * description lists 1 as needing review in online banking after submission and 2 as needing
     * none.
     */
    public final static PropertyConfigItem IS_NEED_CHECK = PropertyConfigItem.builder()
            .key("IS_NEED_CHECK")
            .mlName(new MultiLangEnumBridge("付款是否需要在网银再审核","BankBusinessConfig_17","ebg-aqap-banks-hzyq-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("1)是：提交后需要在网银端进行审核 ","BankBusinessConfig_23","ebg-aqap-banks-hzyq-dc"),
                    new MultiLangEnumBridge("2)否：无需网银审核，默认方式  ","BankBusinessConfig_24","ebg-aqap-banks-hzyq-dc")))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(Lists.newArrayList("1","2"))
            .mustInput(true)
            .defaultValues(Lists.newArrayList("2"))
            .type(BankPropertyConfigType.PAY_BIZ_PARAM.getName())
            .build();

    /**
     * Unlike the salary keys, this key carries the HZYQ_DC prefix, and each label wraps a string
     * already loaded by ResManager. The options use the false-first lists, matching the
     * description that lists 1 as no and 2 as yes, and input is mandatory.
     */
    private static final PropertyConfigItem HZYQ_DC_isAddKDFlagToPay = PropertyConfigItem.builder()
            .key("HZYQ_DC_isAddKDFlagToPay")
            .mlName(new MultiLangEnumBridge(ResManager.loadKDString("支付是否需要进行KD标记", "BankBusinessConfig_25", "ebg-aqap-banks-hzyq-dc"),"BankBusinessConfig_25","ebg-aqap-banks-hzyq-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge(ResManager.loadKDString("支付是否需要进行KD标记(用于智能对账和识别金蝶的付款，影响:电子回单摘要会附带KD标记，付款摘要长度增加):", "BankBusinessConfig_26", "ebg-aqap-banks-hzyq-dc"),"BankBusinessConfig_26","ebg-aqap-banks-hzyq-dc"),
                    new MultiLangEnumBridge(ResManager.loadKDString("1)否 ：摘要不加入KD标记.默认方式;", "BankBusinessConfig_27", "ebg-aqap-banks-hzyq-dc"),"BankBusinessConfig_27","ebg-aqap-banks-hzyq-dc"),
                    new MultiLangEnumBridge(ResManager.loadKDString("2)是 ：摘要加入KD标记.", "BankBusinessConfig_28", "ebg-aqap-banks-hzyq-dc"),"BankBusinessConfig_28","ebg-aqap-banks-hzyq-dc")))
            .mlSourceNames(mlFalseTrueCN)
            .sourceValues(falseTrueEN)
            .type(BankPropertyConfigType.PAY_BIZ_PARAM.getName())
            .defaultValues(defaultFalse)
            .mustInput(Boolean.TRUE)
            .build();


    /**
     * Matches the version ID set in HzyqMetaDataImpl.metaDataInit, so both classes identify the
     * same connector.
     */
    @Override
    public String getBankVersionID() {
        return "HZYQ_DC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Starts from the inherited additional items and appends the eight items defined here
        // after them. Since addAll changes the list that was returned, that list has to be
        // modifiable.
        List<PropertyConfigItem> bankProp = getBankAddtionalPropertyConfigItems();
        bankProp.addAll(Lists.newArrayList(HZYQ_DC_SALARY_SELECT,
                HZYQ_DC_SALARY_SAME_BANK,
                HZYQ_DC_SALARY_OTHER_BANK,
                HZYQ_DC_SALARY_BATCH_SIZE,
                HZYQ_DC_SALARY_DETAIL,
                HZYQ_DC_SALARY_DETAIL_BANK,
                IS_NEED_CHECK,
                HZYQ_DC_isAddKDFlagToPay));
        return bankProp;
    }
}
