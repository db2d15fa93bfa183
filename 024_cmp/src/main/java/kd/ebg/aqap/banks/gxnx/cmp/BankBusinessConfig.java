/*
 * Defines this bank's configuration items for payroll payments and group sub-account transfers,
 * and hands them to the framework through getAllPropertyConfigItems. Three items are stored per
 * account and read back by account number through the static getters. The other four are public
 * and typed as payroll parameters. Most of those four are fixed, hidden and read-only, so the
 * framework sees constant payroll capabilities that users cannot edit.
 */
package kd.ebg.aqap.banks.gxnx.cmp;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {
    /**
     * Account-level payroll agreement number, read through getSalaryBusCode. Its description says
     * it fills the busMod agreement number of the CBE009 payroll request.
     */
    private static final PropertyConfigItem GXNX_CMP_SALARY_BUS_CODE = PropertyConfigItem.builder()
            .key("GXNX_CMP_SALARY_BUS_CODE")
            .mlName(new MultiLangEnumBridge("代发协议编号", "BankBusinessConfig_0", "ebg-aqap-banks-gxnx-cmp"))
            .mlDesc(new MultiLangEnumBridge("代发协议编号，代发业务支付时使用。此配置涉及接口及字段有：CBE009 代发（busMod协议编号）。", "BankBusinessConfig_17", "ebg-aqap-banks-gxnx-cmp"))
            .isAccNo(true) //账号级，一个账号维护一个值。
            .build();
    /**
     * Account-level payroll agreement name, read through getSalaryBusName. It is paired with the
     * agreement code above for CBE009.
     */
    private static final PropertyConfigItem GXNX_CMP_SALARY_BUS_NAME = PropertyConfigItem.builder()
            .key("GXNX_CMP_SALARY_BUS_NAME")
            .mlName(new MultiLangEnumBridge("代发协议名称", "BankBusinessConfig_1", "ebg-aqap-banks-gxnx-cmp"))
            .mlDesc(new MultiLangEnumBridge("代发协议名称，代发业务支付时使用。此配置涉及接口及字段有：CBE009 代发（busMod协议名称）。", "BankBusinessConfig_18", "ebg-aqap-banks-gxnx-cmp"))
            .isAccNo(true) //账号级，一个账号维护一个值。
            .build();
    /**
     * Lists the payroll interfaces in use. CBE009 is the only source value and also the default,
     * and mustInput means the item has to be set.
     */
    public static final PropertyConfigItem GXNX_CMP_SALARY_SELECT = PropertyConfigItem.builder()
            .key("SALARY_SELECT")
            .mlName(new MultiLangEnumBridge("关联接口", "BankBusinessConfig_2", "ebg-aqap-banks-gxnx-cmp"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("已对接的代发业务接口:", "BankBusinessConfig_3", "ebg-aqap-banks-gxnx-cmp")
                    , new MultiLangEnumBridge("1)代发(CBE009)", "BankBusinessConfig_4", "ebg-aqap-banks-gxnx-cmp")))
            .sourceNames(Lists.newArrayList("CBE009"))
            .sourceValues(Lists.newArrayList("CBE009"))
            .defaultValues(Lists.newArrayList("CBE009"))
            .mustInput(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Hidden and read-only with a true default, so same-bank payroll stays enabled and users
     * cannot switch it off.
     */
    public static final PropertyConfigItem GXNX_CMP_SALARY_SAME_BANK = PropertyConfigItem.builder()
            .key("SALARY_SAME_BANK")
            .mlName(new MultiLangEnumBridge("是否支持同行代发工资", "BankBusinessConfig_5", "ebg-aqap-banks-gxnx-cmp"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("是否支持同行代发工资:", "BankBusinessConfig_6", "ebg-aqap-banks-gxnx-cmp"),
                    new MultiLangEnumBridge("1)是;", "BankBusinessConfig_7", "ebg-aqap-banks-gxnx-cmp"),
                    new MultiLangEnumBridge("2)否;", "BankBusinessConfig_8", "ebg-aqap-banks-gxnx-cmp")))
            .mlSourceNames(BankBusinessConfig.mlTrueFalseCN)
            .sourceValues(BankBusinessConfig.trueFalseEN)
            .defaultValues(BankBusinessConfig.defaultTrue)
            .isHide(true)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /**
     * Built the same way as the same-bank item but defaulting to false, so cross-bank payroll is
     * reported as unsupported and cannot be changed.
     */
    public static final PropertyConfigItem GXNX_CMP_SALARY_OTHER_BANK = PropertyConfigItem.builder()
            .key("SALARY_OTHER_BANK")
            .mlName(new MultiLangEnumBridge("是否支持跨行代发工资", "BankBusinessConfig_9", "ebg-aqap-banks-gxnx-cmp"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("是否支持跨行代发工资:", "BankBusinessConfig_10", "ebg-aqap-banks-gxnx-cmp"),
                    new MultiLangEnumBridge("1)是;", "BankBusinessConfig_7", "ebg-aqap-banks-gxnx-cmp"),
                    new MultiLangEnumBridge("2)否;", "BankBusinessConfig_8", "ebg-aqap-banks-gxnx-cmp")))
            .mlSourceNames(BankBusinessConfig.mlTrueFalseCN)
            .sourceValues(BankBusinessConfig.trueFalseEN)
            .defaultValues(BankBusinessConfig.defaultFalse)
            .isHide(true)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /**
     * Fixes the payroll batch size at 1000 records. The single choice, together with the hidden
     * and read-only flags, leaves no other value.
     */
    public static final PropertyConfigItem GXNX_CMP_SALARY_BATCH_SIZE = PropertyConfigItem.builder()
            .key("SALARY_BATCH_SIZE")
            .mlName(new MultiLangEnumBridge("每批笔数", "BankBusinessConfig_11", "ebg-aqap-banks-gxnx-cmp"))
            .mlDesc(new MultiLangEnumBridge("代发接口每个批次支持的笔数。", "BankBusinessConfig_12", "ebg-aqap-banks-gxnx-cmp"))
            .sourceNames(Lists.newArrayList("1000"))
            .sourceValues(Lists.newArrayList("1000"))
            .defaultValues(Lists.newArrayList("1000"))
            .isHide(true)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /**
     * Account-level group sub-account flag. Unlike the payroll flags, it lists false before true
     * and defaults to false. Its description links a yes value to the CEB013 group outward
     * payment.
     */
    private static final PropertyConfigItem GXNX_CMP_IS_SUB_ACNT = PropertyConfigItem.builder()
            .key("GXNX_CMP_IS_SUB_ACNT")
            .mlName(new MultiLangEnumBridge("是否集团子账户",
                    "BankBusinessConfig_13",
                    "ebg-aqap-banks-gxnx-cmp")
            )
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("是否集团子账户，集团账户对集团外部账户的转账时使用。",
                            "BankBusinessConfig_14",
                            "ebg-aqap-banks-gxnx-cmp"),
                    new MultiLangEnumBridge("选项：1）是；2）否，默认选项。"
                            + "此配置使用接口有：CEB013 集团对外付款。",
                            "BankBusinessConfig_15",
                            "ebg-aqap-banks-gxnx-cmp"),
                    new MultiLangEnumBridge("备注：此参数选择为是，则对外付款接口会使用CEB013 集团对外付款。",
                            "BankBusinessConfig_16",
                            "ebg-aqap-banks-gxnx-cmp")))
            .mlSourceNames(BankBusinessConfig.mlFalseTrueCN)
            .sourceValues(BankBusinessConfig.falseTrueEN)
            .defaultValues(BankBusinessConfig.defaultFalse)
            .isAccNo(true) //账号级，一个账号维护一个值。
            .mustInput(true)
            .build();

    /**
     * Compares ignoring case, so "TRUE" counts as yes. A null stored value returns false because
     * equalsIgnoreCase returns false for null.
     */
    public static boolean isSubAcnt(String accNo) {
        return "true".equalsIgnoreCase(GXNX_CMP_IS_SUB_ACNT.getCurrentValueWithObjectID(accNo));
    }

    /**
     * Returns the raw stored agreement code for the account, with no fallback applied here.
     */
    public static String getSalaryBusCode(String accNo) {
        return GXNX_CMP_SALARY_BUS_CODE.getCurrentValueWithObjectID(accNo);
    }

    public static String getSalaryBusName(String accNo) {
        return GXNX_CMP_SALARY_BUS_NAME.getCurrentValueWithObjectID(accNo);
    }

    /**
     * Starts from the framework's additional items and appends all seven items declared above. The
     * base list must be modifiable, because addAll changes it in place.
     */
    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> bankAddtionalPropertyConfigItems = getBankAddtionalPropertyConfigItems(true, false);

        bankAddtionalPropertyConfigItems.addAll(Lists.newArrayList(GXNX_CMP_SALARY_BUS_CODE, GXNX_CMP_SALARY_BUS_NAME, GXNX_CMP_SALARY_SELECT,
                GXNX_CMP_SALARY_SAME_BANK, GXNX_CMP_SALARY_OTHER_BANK, GXNX_CMP_SALARY_BATCH_SIZE, GXNX_CMP_IS_SUB_ACNT));
        return bankAddtionalPropertyConfigItems;
    }
}
