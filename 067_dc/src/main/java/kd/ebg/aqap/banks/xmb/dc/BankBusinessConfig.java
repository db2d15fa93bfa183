/*
 * Declares the configurable properties for bank version XMB_DC: six salary-payment items typed
 * PAY_FOR_SALARY_PARAM plus one transaction-detail summary item, each built once as a static
 * PropertyConfigItem. getAllPropertyConfigItems starts from the inherited additional items and
 * appends these seven, so callers receive a single combined list. Five of the six salary items are
 * hidden and read-only, so their configured defaults stand as given. Only SALARY_SELECT sets
 * neither isHide nor readonly, and it is marked as required input.
 */
package kd.ebg.aqap.banks.xmb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {
    public static final String userID = "userID";
    public static final String userPD = "userPWD";
    public static final String compNo = "compNo";

    /**
     * Returns the fixed identifier "XMB_DC" that binds this property set to the bank version.
     */
    @Override
    public String getBankVersionID() {
        return "XMB_DC";
    }

    /**
     * Required choice of the linked salary interface, offering exactly one option. The display
     * name, stored value and default all come from resource key BankBusinessConfig_3. The value is
     * taken from ResManager.loadKDString, so the stored value is the localized text rather than a
     * fixed code.
     */
    private static final PropertyConfigItem XMB_DC_SALARY_SELECT = PropertyConfigItem.builder()
            .key("SALARY_SELECT")
            .mlName(new MultiLangEnumBridge("关联接口", "BankBusinessConfig_0", "ebg-aqap-banks-xmb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("已对接的代发业务接口:", "BankBusinessConfig_1", "ebg-aqap-banks-xmb-dc"),
                    new MultiLangEnumBridge("1)代发工资(CBE012);", "BankBusinessConfig_18", "ebg-aqap-banks-xmb-dc")))
            .mlSourceNames(
                    Lists.newArrayList(
                            new MultiLangEnumBridge("代发工资(CBE012)", "BankBusinessConfig_3", "ebg-aqap-banks-xmb-dc"))
            )
            .sourceValues(
                    Lists.newArrayList(
                            ResManager.loadKDString("代发工资(CBE012)", "BankBusinessConfig_3", "ebg-aqap-banks-xmb-dc"))
            )
            .defaultValues(
                    Lists.newArrayList(
                            ResManager.loadKDString("代发工资(CBE012)", "BankBusinessConfig_3", "ebg-aqap-banks-xmb-dc"))
            )
            .mustInput(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /**
     * Same-bank salary flag: its options come from the shared true/false lists and its default is
     * defaultTrue. Because it is hidden and read-only, that default is what takes effect.
     */
    private static final PropertyConfigItem XMB_DC_SALARY_SAME_BANK = PropertyConfigItem.builder()
            .key("SALARY_SAME_BANK")
            .mlName(new MultiLangEnumBridge("是否支持同行代发工资", "BankBusinessConfig_4", "ebg-aqap-banks-xmb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("支持同行代发工资。", "BankBusinessConfig_5", "ebg-aqap-banks-xmb-dc"),
                    new MultiLangEnumBridge("1)是;", "BankBusinessConfig_19", "ebg-aqap-banks-xmb-dc"),
                    new MultiLangEnumBridge("2)否;", "BankBusinessConfig_20", "ebg-aqap-banks-xmb-dc")))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultTrue)
            .isHide(true)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /**
     * Cross-bank counterpart of SALARY_SAME_BANK. It is built the same way, so both flags start
     * from defaultTrue and neither can be changed through the form.
     */
    private static final PropertyConfigItem XMB_DC_SALARY_OTHER_BANK = PropertyConfigItem.builder()
            .key("SALARY_OTHER_BANK")
            .mlName(new MultiLangEnumBridge("是否支持跨行代发工资", "BankBusinessConfig_8", "ebg-aqap-banks-xmb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("是否支持跨行代发工资:", "BankBusinessConfig_9", "ebg-aqap-banks-xmb-dc"),
                    new MultiLangEnumBridge("1)是;", "BankBusinessConfig_19", "ebg-aqap-banks-xmb-dc"),
                    new MultiLangEnumBridge("2)否;", "BankBusinessConfig_20", "ebg-aqap-banks-xmb-dc")))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultTrue)
            .isHide(true)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /**
     * Batch size per salary request, fixed by giving "500" as the sole name, value and default. It
     * is hidden and read-only, and it is stored as the string "500", so readers must parse it to
     * get a number.
     */
    private static final PropertyConfigItem XMB_DC_SALARY_BATCH_SIZE = PropertyConfigItem.builder()
            .key("SALARY_BATCH_SIZE")
            .mlName(new MultiLangEnumBridge("每批笔数", "BankBusinessConfig_10", "ebg-aqap-banks-xmb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("代发接口每个批次支持的笔数。", "BankBusinessConfig_11", "ebg-aqap-banks-xmb-dc")))
            .sourceNames(
                    Lists.newArrayList("500")
            )
            .sourceValues(
                    Lists.newArrayList("500")
            )
            .defaultValues(
                    Lists.newArrayList("500")
            )
            .isHide(true)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /**
     * Whether trade details are summarised into one entry. Its only option is the placeholder text
     * from resource key BankBusinessConfig_14. Unlike SALARY_SELECT it is not marked mustInput.
     */
    private static final PropertyConfigItem XMB_DC_SALARY_DETAIL = PropertyConfigItem.builder()
            .key("SALARY_DETAIL")
            .mlName(new MultiLangEnumBridge("银企交易明细是否汇总一条明细。", "BankBusinessConfig_12", "ebg-aqap-banks-xmb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("银企交易明细是否汇总一条明细:", "BankBusinessConfig_13", "ebg-aqap-banks-xmb-dc")))
            .mlSourceNames(
                    Lists.newArrayList(
                            new MultiLangEnumBridge("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-xmb-dc"))
            )
            .sourceValues(
                    Lists.newArrayList(
                            ResManager.loadKDString("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-xmb-dc"))
            )
            .defaultValues(
                    Lists.newArrayList(
                            ResManager.loadKDString("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-xmb-dc"))
            )
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .isHide(true)
            .build();
    /**
     * Mirrors SALARY_DETAIL under key SALARY_DETAIL_BANK, with the same placeholder option,
     * default and hidden, read-only flags.
     */
    private static final PropertyConfigItem XMB_DC_SALARY_DETAIL_BANK = PropertyConfigItem.builder()
            .key("SALARY_DETAIL_BANK")
            .mlName(new MultiLangEnumBridge("网银交易明细是否汇总一条明细", "BankBusinessConfig_15", "ebg-aqap-banks-xmb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("网银交易明细是否汇总一条明细:", "BankBusinessConfig_16", "ebg-aqap-banks-xmb-dc")))
            .mlSourceNames(
                    Lists.newArrayList(
                            new MultiLangEnumBridge("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-xmb-dc"))
            )
            .sourceValues(
                    Lists.newArrayList(
                            ResManager.loadKDString("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-xmb-dc"))
            )
            .defaultValues(
                    Lists.newArrayList(
                            ResManager.loadKDString("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-xmb-dc"))
            )
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .isHide(true)
            .build();

    /**
     * Detail-summary source setting edited through a CLICK_TEXT input. Unlike the salary items, it
     * sets no option lists, no default and no type, and its key is lower-case.
     */
    private static final PropertyConfigItem XMB_DC_DetailDesc = PropertyConfigItem.builder()
            .key("detail_note_select")
            .mlName(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_17", "ebg-aqap-banks-xmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_17", "ebg-aqap-banks-xmb-dc")))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .isHide(true)
            .build();

    /**
     * Builds the full item list on every call: the inherited items first, then the seven items of
     * this class in declaration order.
     */
    public List<PropertyConfigItem> getAllPropertyConfigItems() {

        // The flags (true, false, false, true) select which inherited items are included. addAll
        // below needs this returned list to be modifiable.
        List<PropertyConfigItem> list = this.getBankAddtionalPropertyConfigItems(true, false, false, true);

        list.addAll(Lists.newArrayList(XMB_DC_SALARY_SELECT,
                XMB_DC_SALARY_SAME_BANK,
                XMB_DC_SALARY_OTHER_BANK,
                XMB_DC_SALARY_BATCH_SIZE,
                XMB_DC_SALARY_DETAIL,
                XMB_DC_SALARY_DETAIL_BANK,
                XMB_DC_DetailDesc));

        return list;
    }
}
