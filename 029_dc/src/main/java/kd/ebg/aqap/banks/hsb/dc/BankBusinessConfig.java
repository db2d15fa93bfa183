/*
 * Declares the payroll-related property items for the HSB_DC bank version and returns them to the
 * framework as one list. Each item is a static PropertyConfigItem built once when the class loads.
 * Each carries a key, a multi-language label and description, allowed values, defaults and display
 * flags. Most items are typed as payroll parameters, while the detail-note item has no type.
 * getAllPropertyConfigItems takes the base class's additional items and appends a fixed selection
 * of these static items, so the returned list holds the base entries first and then the chosen
 * ones in a set order.
 */
package kd.ebg.aqap.banks.hsb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {

    /**
     * Must equal the version id set in HsbDcMetaDataImpl.metaDataInit, since both classes describe
     * the same bank version.
     */
    public String getBankVersionID() {
        return "HSB_DC";
    }

    //代发工资参数设置
    private static final PropertyConfigItem NHB_DC_SALARY_SELECT = PropertyConfigItem.builder()
            .key("SALARY_SELECT")
            .mlName((new MultiLangEnumBridge("关联接口", "BankBusinessConfig_0", "ebg-aqap-banks-hsb-dc")))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("已对接的代发业务接口:", "BankBusinessConfig_1", "ebg-aqap-banks-hsb-dc")
                    , new MultiLangEnumBridge("1)代发工资 (300002交易);", "BankBusinessConfig_18", "ebg-aqap-banks-hsb-dc"))
            )
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge[]{
                    new MultiLangEnumBridge("代发工资 (300002交易)", "BankBusinessConfig_3", "ebg-aqap-banks-hsb-dc")
            }))
            .sourceValues(Lists.newArrayList(new String[]{
                    ResManager.loadKDString("代发工资 (300002交易)", "BankBusinessConfig_3", "ebg-aqap-banks-hsb-dc")
            }))
            .defaultValues(Lists.newArrayList(new String[]{
                    ResManager.loadKDString("代发工资 (300002交易)", "BankBusinessConfig_3", "ebg-aqap-banks-hsb-dc")
            }))
            .mustInput(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /**
     * Same-bank payroll flag. Its choices, stored values and default all come from the inherited
     * true/false lists, so it defaults to true. It is marked hidden and read-only, so that default
     * is the value it carries.
     */
    private static final PropertyConfigItem NHB_DC_SALARY_SAME_BANK = PropertyConfigItem.builder()
            .key("SALARY_SAME_BANK")
            .mlName((new MultiLangEnumBridge("是否支持同行代发工资", "BankBusinessConfig_4", "ebg-aqap-banks-hsb-dc")))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("是否支持同行代发工资:", "BankBusinessConfig_5", "ebg-aqap-banks-hsb-dc")
                    , new MultiLangEnumBridge("1)是;", "BankBusinessConfig_19", "ebg-aqap-banks-hsb-dc")
                    , new MultiLangEnumBridge("2)否;", "BankBusinessConfig_20", "ebg-aqap-banks-hsb-dc")))
            .mlSourceNames(BankBusinessConfig.mlTrueFalseCN)
            .sourceValues(BankBusinessConfig.trueFalseEN)
            .defaultValues(BankBusinessConfig.defaultTrue)
            .isHide(true)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /**
     * Cross-bank counterpart of the same-bank flag. It is built the same way except for its key
     * and labels, so it also defaults to true and is hidden and read-only.
     */
    private static final PropertyConfigItem NHB_DC_SALARY_OTHER_BANK = PropertyConfigItem.builder()
            .key("SALARY_OTHER_BANK")
            .mlName((new MultiLangEnumBridge("是否支持跨行代发工资", "BankBusinessConfig_8", "ebg-aqap-banks-hsb-dc")))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("是否支持跨行代发工资:", "BankBusinessConfig_9", "ebg-aqap-banks-hsb-dc")
                    , new MultiLangEnumBridge("1)是;", "BankBusinessConfig_19", "ebg-aqap-banks-hsb-dc")
                    , new MultiLangEnumBridge("2)否;", "BankBusinessConfig_20", "ebg-aqap-banks-hsb-dc")))
            .mlSourceNames(BankBusinessConfig.mlTrueFalseCN)
            .sourceValues(BankBusinessConfig.trueFalseEN)
            .defaultValues(BankBusinessConfig.defaultTrue)
            .isHide(true)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /**
     * Batch size is fixed at one. The only allowed value and the default are both "1". Plain
     * sourceNames are used instead of multi-language names because the label is just the digit.
     * The item is hidden and read-only, so it cannot be set above one.
     */
    private static final PropertyConfigItem NHB_DC_SALARY_BATCH_SIZE = PropertyConfigItem.builder()
            .key("SALARY_BATCH_SIZE")
            .mlName((new MultiLangEnumBridge("每批笔数", "BankBusinessConfig_10", "ebg-aqap-banks-hsb-dc")))
            .mlDesc((new MultiLangEnumBridge("代发接口每个批次支持的笔数。", "BankBusinessConfig_11", "ebg-aqap-banks-hsb-dc")))
            .sourceNames(Lists.newArrayList("1"))
            .sourceValues(Lists.newArrayList("1"))
            .defaultValues(Lists.newArrayList("1"))
            .isHide(true)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /**
     * Read-only choice with a single value. Its display name, stored value and default all load
     * the same resource key, BankBusinessConfig_14, so the three stay identical in every language.
     */
    private static final PropertyConfigItem NHB_DC_SALARY_DETAIL = PropertyConfigItem.builder()
            .key("SALARY_DETAIL")
            .mlName((new MultiLangEnumBridge("银企交易明细是否汇总一条明细", "BankBusinessConfig_12", "ebg-aqap-banks-hsb-dc")))
            .mlDesc((new MultiLangEnumBridge("银企交易明细是否汇总一条明细:", "BankBusinessConfig_13", "ebg-aqap-banks-hsb-dc")))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge[]{
                    new MultiLangEnumBridge("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-hsb-dc")
            }))
            .sourceValues(Lists.newArrayList(new String[]{
                    ResManager.loadKDString("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-hsb-dc")
            }))
            .defaultValues(Lists.newArrayList(new String[]{
                    ResManager.loadKDString("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-hsb-dc")
            }))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /**
     * Built exactly like the previous item, but it concerns online-banking detail rather than
     * enterprise detail. It shares the same single resource key for its name, value and default.
     */
    private static final PropertyConfigItem NHB_DC_SALARY_DETAIL_BANK = PropertyConfigItem.builder()
            .key("SALARY_DETAIL_BANK")
            .mlName((new MultiLangEnumBridge("网银交易明细是否汇总一条明细", "BankBusinessConfig_15", "ebg-aqap-banks-hsb-dc")))
            .mlDesc((new MultiLangEnumBridge("网银交易明细是否汇总一条明细:", "BankBusinessConfig_16", "ebg-aqap-banks-hsb-dc")))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge[]{
                    new MultiLangEnumBridge("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-hsb-dc")
            }))
            .sourceValues(Lists.newArrayList(new String[]{
                    ResManager.loadKDString("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-hsb-dc")
            }))
            .defaultValues(Lists.newArrayList(new String[]{
                    ResManager.loadKDString("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-hsb-dc")
            }))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Unlike the payroll items, this one uses a click-text input instead of a choice list. It
     * declares no source or default values and sets no type. It is also hidden.
     */
    private static final PropertyConfigItem HSB_DC_DetailDesc  = PropertyConfigItem.builder()
            .key("detail_note_select")
            .mlName((new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_17", "ebg-aqap-banks-hsb-dc")))
            .mlDesc(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_17", "ebg-aqap-banks-hsb-dc"))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .isHide(true)
            .build();

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The base class supplies the starting list, and addAll then changes that list in place.
        // The list returned by getBankAddtionalPropertyConfigItems must therefore accept
        // additions, or this call fails.
        List<PropertyConfigItem> bankProp = this.getBankAddtionalPropertyConfigItems(true, false);
        // Appends five items in this order after the base entries. The order of this list is the
        // order in which the items are returned.
        bankProp.addAll(Lists.newArrayList(NHB_DC_SALARY_SELECT,
                NHB_DC_SALARY_SAME_BANK,
                NHB_DC_SALARY_OTHER_BANK,
                NHB_DC_SALARY_BATCH_SIZE,
                HSB_DC_DetailDesc));
        return bankProp;
    }
}
