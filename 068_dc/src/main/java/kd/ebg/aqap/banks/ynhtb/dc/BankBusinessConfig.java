/*
 * Declares the payroll settings for the YNHTB_DC bank version on top of the parent config's
 * additional items. Each setting is a static PropertyConfigItem built once when the class loads.
 * getAllPropertyConfigItems appends all six to the list the parent returns, so they follow the
 * parent's items in the order listed there. Every item here is typed PAY_FOR_SALARY_PARAM and
 * marked hidden. All but the interface selector are also read-only, so their default values are
 * the ones in effect.
 */
package kd.ebg.aqap.banks.ynhtb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/**
 *  扩展银行配置项
 */
public class BankBusinessConfig extends BankPropertyConfig {
    /**
     * Binds this config to a bank version. YnhtbDcMetaDataImpl.metaDataInit sets the same string
     * as its version ID, so a rename has to change both places together.
     */
    @Override
    public String getBankVersionID() {
        return "YNHTB_DC";
    }

    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The parent's list is extended in place with addAll and then returned, so the six salary
        // items come after whatever the parent supplies. The static fields below are declared
        // after this method, but class loading has already set them before any instance can call
        // it.
        List<PropertyConfigItem> bankProp = getBankAddtionalPropertyConfigItems();
        bankProp.addAll(Lists.newArrayList(
                YNHTB_DC_SALARY_SELECT
                , YNHTB_DC_SALARY_SAME_BANK
                , YNHTB_DC_SALARY_OTHER_BANK
                , YNHTB_DC_SALARY_BATCH_SIZE
                , YNHTB_DC_SALARY_DETAIL
                , YNHTB_DC_SALARY_DETAIL_BANK
        ));
        return bankProp;
    }

    /**
     * Picks the linked payroll interface. The single option, its value and the default all hold
     * the same localized label, so the only choice is also the preset one. mustInput makes the
     * item required, and it is the only item here that is not also marked read-only.
     */
    private static final PropertyConfigItem YNHTB_DC_SALARY_SELECT = PropertyConfigItem.builder()
            .key("SALARY_SELECT")
            .mlName(new MultiLangEnumBridge("关联接口", "BankBusinessConfig_0", "ebg-aqap-banks-ynhtb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("已对接的代发业务接口:", "BankBusinessConfig_1", "ebg-aqap-banks-ynhtb-dc")
                    , new MultiLangEnumBridge("1)代发工资录入(510006);", "BankBusinessConfig_17", "ebg-aqap-banks-ynhtb-dc")
            ))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("代发工资录入(510006)", "BankBusinessConfig_3", "ebg-aqap-banks-ynhtb-dc")
            ))
            .sourceValues(Lists.newArrayList(ResManager.loadKDString("代发工资录入(510006)", "BankBusinessConfig_3", "ebg-aqap-banks-ynhtb-dc")))
            .defaultValues(Lists.newArrayList(ResManager.loadKDString("代发工资录入(510006)", "BankBusinessConfig_3", "ebg-aqap-banks-ynhtb-dc")))
            .mustInput(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .isHide(true)
            .build();

    /**
     * Same-bank payroll flag. Its option labels and values come from the true/false lists
     * inherited from the parent config, and its default is defaultTrue. Because it is hidden and
     * read-only, that default is the value that applies.
     */
    private static final PropertyConfigItem YNHTB_DC_SALARY_SAME_BANK =
            PropertyConfigItem.builder()
            .key("SALARY_SAME_BANK")
            .mlName(new MultiLangEnumBridge("是否支持同行代发工资", "BankBusinessConfig_4", "ebg-aqap-banks-ynhtb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("是否支持同行代发工资:", "BankBusinessConfig_5", "ebg-aqap-banks-ynhtb-dc")
                    , new MultiLangEnumBridge("1)是;", "BankBusinessConfig_18", "ebg-aqap-banks-ynhtb-dc")
                    , new MultiLangEnumBridge("2)否;", "BankBusinessConfig_19", "ebg-aqap-banks-ynhtb-dc")
            ))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultTrue)
            .isHide(true)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Cross-bank counterpart of the item above. It is built the same way, with the same shared
     * true/false lists and true default; only the key and texts differ.
     */
    private static final PropertyConfigItem YNHTB_DC_SALARY_OTHER_BANK =
            PropertyConfigItem.builder()
                    .key("SALARY_OTHER_BANK")
                    .mlName(new MultiLangEnumBridge("是否支持跨行代发工资", "BankBusinessConfig_8", "ebg-aqap-banks-ynhtb-dc"))
                    .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("是否支持跨行代发工资:", "BankBusinessConfig_9", "ebg-aqap-banks-ynhtb-dc")
                            , new MultiLangEnumBridge("1)是;", "BankBusinessConfig_18", "ebg-aqap-banks-ynhtb-dc")
                            , new MultiLangEnumBridge("2)否;", "BankBusinessConfig_19", "ebg-aqap-banks-ynhtb-dc")
                    ))
                    .mlSourceNames(mlTrueFalseCN)
                    .sourceValues(trueFalseEN)
                    .defaultValues(defaultTrue)
                    .isHide(true)
                    .readonly(true)
                    .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
                    .build();

    /**
     * Batch size for the payroll interface. Plain strings are passed through sourceNames instead
     * of MultiLangEnumBridge, so the label shows the bare number. The option, the value and the
     * default each hold only "500", so no other size can be selected here.
     */
    private static final PropertyConfigItem YNHTB_DC_SALARY_BATCH_SIZE =
            PropertyConfigItem.builder()
                    .key("SALARY_BATCH_SIZE")
                    .mlName(new MultiLangEnumBridge("每批笔数", "BankBusinessConfig_10", "ebg-aqap-banks-ynhtb-dc"))
                    .mlDesc(new MultiLangEnumBridge("代发接口每个批次支持的笔数。", "BankBusinessConfig_11", "ebg-aqap-banks-ynhtb-dc"))
                    .sourceNames(Lists.newArrayList(
                            "500"
                    ))
                    .sourceValues(Lists.newArrayList("500"))
                    .defaultValues(Lists.newArrayList("500"))
                    .isHide(true)
                    .readonly(true)
                    .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
                    .build();

    /**
     * Asks whether bank-enterprise transaction details are merged into one record. Its option,
     * value and default all resolve from the single resource key BankBusinessConfig_14, which
     * leaves one fixed choice.
     */
    private static final PropertyConfigItem YNHTB_DC_SALARY_DETAIL = PropertyConfigItem.builder()
            .key("SALARY_DETAIL")
            .mlName(new MultiLangEnumBridge("银企交易明细是否汇总一条明细", "BankBusinessConfig_12", "ebg-aqap-banks-ynhtb-dc"))
            .mlDesc(new MultiLangEnumBridge("银企交易明细是否汇总一条明细:", "BankBusinessConfig_13", "ebg-aqap-banks-ynhtb-dc"))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-ynhtb-dc")

            ))
            .sourceValues(Lists.newArrayList(ResManager.loadKDString("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-ynhtb-dc")))
            .defaultValues(Lists.newArrayList(ResManager.loadKDString("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-ynhtb-dc")))
            .isHide(true)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Online-banking counterpart of SALARY_DETAIL. It reuses resource key BankBusinessConfig_14
     * for its only option and default, so both items resolve to the same text.
     */
    private static final PropertyConfigItem YNHTB_DC_SALARY_DETAIL_BANK =
            PropertyConfigItem.builder()
                    .key("SALARY_DETAIL_BANK")
                    .mlName(new MultiLangEnumBridge("网银交易明细是否汇总为一条明细。", "BankBusinessConfig_15", "ebg-aqap-banks-ynhtb-dc"))
                    .mlDesc(new MultiLangEnumBridge("网银交易明细是否汇总一条明细:", "BankBusinessConfig_16", "ebg-aqap-banks-ynhtb-dc"))
                    .mlSourceNames(Lists.newArrayList(
                            new MultiLangEnumBridge("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-ynhtb-dc")
                    ))
                    .sourceValues(Lists.newArrayList(ResManager.loadKDString("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-ynhtb-dc")))
                    .defaultValues(Lists.newArrayList(ResManager.loadKDString("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-ynhtb-dc")))
                    .isHide(true)
                    .readonly(true)
                    .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
                    .build();
}
