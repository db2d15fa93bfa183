/*
 * Declares the configurable business properties for salary (agent-pay) payments and publishes them
 * together with the common bank properties. Four static PropertyConfigItem definitions are built
 * once, when the class loads. getAllPropertyConfigItems fetches the inherited additional items and
 * appends the four in a fixed order, so the salary items always come after the common ones.
 */
package kd.ebg.aqap.banks.arcu.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {
    /**
     * Offers exactly one interface choice, B2EAgentPayeeSalary, and input is mandatory. The source
     * value and the default load the same localized string, so the default always matches the only
     * option.
     */
    private static final PropertyConfigItem ARCU_DC_SALARY_SELECT = PropertyConfigItem.builder()
            .key("SALARY_SELECT")
            .mlName(new MultiLangEnumBridge("关联接口", "BankBusinessConfig_0", "ebg-aqap-banks-arcu-dc"))
            .mlDesc(new MultiLangEnumBridge("已对接的代发业务接口:1)代发工资接口(B2EAgentPayeeSalary);", "BankBusinessConfig_13", "ebg-aqap-banks-arcu-dc"))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("代发工资接口(B2EAgentPayeeSalary)", "BankBusinessConfig_3", "ebg-aqap-banks-arcu-dc")))
            .sourceValues(Lists.newArrayList(ResManager.loadKDString("代发工资接口(B2EAgentPayeeSalary)", "BankBusinessConfig_3", "ebg-aqap-banks-arcu-dc")))
            .defaultValues(Lists.newArrayList(ResManager.loadKDString("代发工资接口(B2EAgentPayeeSalary)", "BankBusinessConfig_3", "ebg-aqap-banks-arcu-dc")))
            .mustInput(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Same-bank salary switch. Its yes/no names, values and default true come from the inherited
     * mlTrueFalseCN, trueFalseEN and defaultTrue lists. It is hidden, but unlike the cross-bank
     * item it is neither readonly nor mandatory.
     */
    private static final PropertyConfigItem ARCU_DC_SALARY_SAME_BANK = PropertyConfigItem.builder()
            .key("SALARY_SAME_BANK")
            .mlName(new MultiLangEnumBridge("是否支持同行代发工资", "BankBusinessConfig_4", "ebg-aqap-banks-arcu-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("是否支持同行代发工资:", "BankBusinessConfig_14", "ebg-aqap-banks-arcu-dc")
                    , new MultiLangEnumBridge("1)是;", "BankBusinessConfig_15", "ebg-aqap-banks-arcu-dc")
                    , new MultiLangEnumBridge("2)否;", "BankBusinessConfig_16", "ebg-aqap-banks-arcu-dc")))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultTrue)
            .isHide(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /**
     * Cross-bank salary switch, with the same options and default as the same-bank item, but
     * marked readonly, mandatory and hidden.
     */
    private static final PropertyConfigItem ARCU_DC_SALARY_OTHER_BANK = PropertyConfigItem.builder()
            .key("SALARY_OTHER_BANK")
            .mlName(new MultiLangEnumBridge("是否支持跨行代发工资", "BankBusinessConfig_8", "ebg-aqap-banks-arcu-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("是否支持跨行代发工资:。", "BankBusinessConfig_17", "ebg-aqap-banks-arcu-dc")
                    , new MultiLangEnumBridge("1)是;", "BankBusinessConfig_15", "ebg-aqap-banks-arcu-dc")
                    , new MultiLangEnumBridge("2)否;", "BankBusinessConfig_16", "ebg-aqap-banks-arcu-dc")))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultTrue)
            .readonly(true)
            .mustInput(true)
            .isHide(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /**
     * Records per salary batch, fixed at "500" as the only name, value and default. Because it is
     * readonly and hidden, changing the limit means editing all three lists here.
     */
    private static final PropertyConfigItem ARCU_DC_SALARY_BATCH_SIZE = PropertyConfigItem.builder()
            .key("SALARY_BATCH_SIZE")
            .mlName(new MultiLangEnumBridge("每批笔数", "BankBusinessConfig_10", "ebg-aqap-banks-arcu-dc"))
            .mlDesc(new MultiLangEnumBridge("代发接口每个批次支持的笔数。", "BankBusinessConfig_11", "ebg-aqap-banks-arcu-dc"))
            .sourceNames(Lists.newArrayList("500"))
            .sourceValues(Lists.newArrayList("500"))
            .defaultValues(Lists.newArrayList("500"))
            .readonly(true)
            .mustInput(true)
            .isHide(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Gets the common items with flags (true, false). The addAll below changes this returned
        // list in place, so it must be mutable.
        List<PropertyConfigItem> bankProps = getBankAddtionalPropertyConfigItems(true, false);
        // Appends in the order select, same bank, other bank, batch size, which is the order in
        // which the salary items follow the common ones.
        bankProps.addAll(Lists.newArrayList(ARCU_DC_SALARY_SELECT
                , ARCU_DC_SALARY_SAME_BANK
                , ARCU_DC_SALARY_OTHER_BANK
                , ARCU_DC_SALARY_BATCH_SIZE
        ));
        return bankProps;
    }

}
