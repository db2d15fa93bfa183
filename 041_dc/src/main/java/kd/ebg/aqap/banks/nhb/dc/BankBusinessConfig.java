/*
 * Declares the Nanhai Rural Commercial Bank direct-link business settings as static
 * PropertyConfigItem constants built with the framework builder, mostly grouped under the
 * PAY_FOR_SALARY_PARAM type. getAllPropertyConfigItems starts from the base class's additional
 * items and appends five of these constants in a fixed order. Most of the appended salary items
 * are read-only and hidden, so their defaults act as fixed values rather than user choices. The
 * lists from Guava's Lists.newArrayList are built once, when the class loads.
 */
package kd.ebg.aqap.banks.nhb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/**
 * 南海农商银行的直联配置
 */
public class BankBusinessConfig extends BankPropertyConfig {

    /**
     * Salary interface selection: the only option and its default are the literal
     * "(B2EAgentSubmit)", parentheses included, and mustInput(true) marks it as required.
     */
    private static final PropertyConfigItem NHB_DC_SALARY_SELECT = PropertyConfigItem.builder()
            .key("SALARY_SELECT")
            .mlName(new MultiLangEnumBridge("关联接口", "BankBusinessConfig_0","ebg-aqap-banks-nhb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("已对接的代发业务接口:", "BankBusinessConfig_1", "ebg-aqap-banks-nhb-dc"),
                    new MultiLangEnumBridge("1)代发工资(B2EAgentSubmit);", "BankBusinessConfig_18", "ebg-aqap-banks-nhb-dc")))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("代发工资(B2EAgentSubmit)", "BankBusinessConfig_3", "ebg-aqap-banks-nhb-dc")))
            .sourceValues(Lists.newArrayList("(B2EAgentSubmit)"))
            .defaultValues(Lists.newArrayList("(B2EAgentSubmit)"))
            .mustInput(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Same-bank salary support takes its options, values and default from the true/false lists
     * inherited from BankPropertyConfig; readonly plus isHide keeps the default from being changed
     * on the settings page.
     */
    private static final PropertyConfigItem NHB_DC_SALARY_SAME_BANK = PropertyConfigItem.builder()
            .key("SALARY_SAME_BANK")
            .mlName(new MultiLangEnumBridge( "是否支持同行代发工资","BankBusinessConfig_4", "ebg-aqap-banks-nhb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("是否支持同行代发工资:", "BankBusinessConfig_5", "ebg-aqap-banks-nhb-dc"),
                    new MultiLangEnumBridge("1)是;", "BankBusinessConfig_19", "ebg-aqap-banks-nhb-dc"),
                    new MultiLangEnumBridge("2)否;", "BankBusinessConfig_20", "ebg-aqap-banks-nhb-dc")))
            .mlSourceNames(BankBusinessConfig.mlTrueFalseCN)
            .sourceValues(BankBusinessConfig.trueFalseEN)
            .defaultValues(BankBusinessConfig.defaultTrue)
            .readonly(true)
            .isHide(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Built like the same-bank item but keyed SALARY_OTHER_BANK; builder call order (isHide before
     * readonly) has no effect on the result.
     */
    private static final PropertyConfigItem NHB_DC_SALARY_OTHER_BANK = PropertyConfigItem.builder()
            .key("SALARY_OTHER_BANK")
            .mlName(new MultiLangEnumBridge("是否支持跨行代发工资", "BankBusinessConfig_8", "ebg-aqap-banks-nhb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("是否支持跨行代发工资:", "BankBusinessConfig_9", "ebg-aqap-banks-nhb-dc"),
                    new MultiLangEnumBridge("1)是;", "BankBusinessConfig_19", "ebg-aqap-banks-nhb-dc"),
                    new MultiLangEnumBridge("2)否;", "BankBusinessConfig_20", "ebg-aqap-banks-nhb-dc")))
            .mlSourceNames(BankBusinessConfig.mlTrueFalseCN)
            .sourceValues(BankBusinessConfig.trueFalseEN)
            .defaultValues(BankBusinessConfig.defaultTrue)
            .isHide(true)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /**
     * Batch size is fixed at one record per batch, stored as the string "1"; it uses plain
     * sourceNames because the label is just the number and needs no translation.
     */
    private static final PropertyConfigItem NHB_DC_SALARY_BATCH_SIZE = PropertyConfigItem.builder()
            .key("SALARY_BATCH_SIZE")
            .mlName(new MultiLangEnumBridge("每批笔数", "BankBusinessConfig_10", "ebg-aqap-banks-nhb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("代发接口每个批次支持的笔数。", "BankBusinessConfig_11", "ebg-aqap-banks-nhb-dc")))
            .sourceNames(Lists.newArrayList("1"))
            .sourceValues(Lists.newArrayList("1"))
            .defaultValues(Lists.newArrayList("1"))
            .readonly(true)
            .isHide(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    private static final PropertyConfigItem NHB_DC_SALARY_DETAIL = PropertyConfigItem.builder()
            .key("SALARY_DETAIL")
            .mlName(new MultiLangEnumBridge("银企交易明细是否汇总一条明细","BankBusinessConfig_12", "ebg-aqap-banks-nhb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("银企交易明细是否汇总一条明细:", "BankBusinessConfig_13", "ebg-aqap-banks-nhb-dc")))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-nhb-dc")))
            .sourceValues(Lists.newArrayList("tobeAdd"))
            .defaultValues(Lists.newArrayList("tobeAdd"))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    private static final PropertyConfigItem NHB_DC_SALARY_DETAIL_BANK = PropertyConfigItem.builder()
            .key("SALARY_DETAIL_BANK")
            .mlName(new MultiLangEnumBridge( "网银交易明细是否汇总一条明细","BankBusinessConfig_15", "ebg-aqap-banks-nhb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("网银交易明细是否汇总一条明细:", "BankBusinessConfig_16", "ebg-aqap-banks-nhb-dc")))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-nhb-dc")))
            .sourceValues(Lists.newArrayList("tobeAdd"))
            .defaultValues(Lists.newArrayList("tobeAdd"))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Unlike the salary items, this one sets no type, options or defaults; it is a hidden
     * CLICK_TEXT input under the lowercase key detail_note_select.
     */
    private static final PropertyConfigItem NHB_DC_DetailDesc = PropertyConfigItem.builder()
            .key("detail_note_select")
            .mlName(new MultiLangEnumBridge( "交易明细摘要取值","BankBusinessConfig_17", "ebg-aqap-banks-nhb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_17", "ebg-aqap-banks-nhb-dc")))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .isHide(true)
            .build();

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Starts from the base class's additional items, with the two flags passed as given;
        // addAll below needs this returned list to be modifiable.
        List<PropertyConfigItem> bankProp = getBankAddtionalPropertyConfigItems(true,false);
        // Appends after the base items, so these five keep this order at the end of the result.
        bankProp.addAll(
                Lists.newArrayList(
                        NHB_DC_SALARY_SELECT, NHB_DC_SALARY_SAME_BANK, NHB_DC_SALARY_OTHER_BANK, NHB_DC_SALARY_BATCH_SIZE, NHB_DC_DetailDesc)
        );
        return bankProp;
    }

}
