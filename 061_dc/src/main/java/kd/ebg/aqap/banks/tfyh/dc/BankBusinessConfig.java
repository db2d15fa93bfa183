/*
 * Supplies this bank's business settings to the framework by appending two items to the common
 * additional property items. Static accessors read the current values at run time: the approval
 * switch as a boolean, and the payer unit code per account number.
 */
package kd.ebg.aqap.banks.tfyh.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {
    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The inherited helper builds the common item list from three false flags. The list is
        // then extended in place, so it has to accept addAll.
        List<PropertyConfigItem> bankProps = getBankAddtionalPropertyConfigItems(false, false, false);
        bankProps.addAll(Lists.newArrayList(myccb_dc_isCheck, pay_unit_code));
        return bankProps;
    }

    /**
     * Mandatory true/false switch that defaults to true. Its choices come from the inherited
     * true/false name and value lists.
     */
    private final static PropertyConfigItem myccb_dc_isCheck = PropertyConfigItem.builder()
            .key("myccb_dc_isCheck")
            .mlName(new MultiLangEnumBridge("是否开启交易审批开关。", "BankBusinessConfig_0", "ebg-aqap-banks-tfyh-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("支付是否需要审批(支付接口Transfer):", "BankBusinessConfig_8", "ebg-aqap-banks-tfyh-dc"),
                    new MultiLangEnumBridge("1)是 ：需要,默认方式", "BankBusinessConfig_9", "ebg-aqap-banks-tfyh-dc"),
                    new MultiLangEnumBridge("2)否 ：不需要", "BankBusinessConfig_3", "ebg-aqap-banks-tfyh-dc")))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultTrue)
            .mustInput(true)
            .build();
    /**
     * Stored under the key "unit_code" rather than the field name. It is flagged as an
     * account-number item, which getPayUnitCode relies on to look up a value per account.
     */
    private static final PropertyConfigItem pay_unit_code = PropertyConfigItem.builder()
            .key("unit_code")
            .mlName(new MultiLangEnumBridge("付款单位机构号", "BankBusinessConfig_6", "ebg-aqap-banks-tfyh-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("付款单位机构号，付款业务时使用。", "BankBusinessConfig_7", "ebg-aqap-banks-tfyh-dc")
                    , new MultiLangEnumBridge("此配置使用接口及字段有：Transfer单笔付款（unitCode 付款单位）。", "BankBusinessConfig_71", "ebg-aqap-banks-tfyh-dc")))
            .minValueNum(0)
            .maxValueNum(200)
            .isAccNo(true)
            .build();


    public static boolean isCheck() {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so null or any other
        // text means false.
        return Boolean.parseBoolean(myccb_dc_isCheck.getCurrentValue());
    }
    public static String getPayUnitCode(String accNo) {
        return pay_unit_code.getCurrentValueWithObjectID(accNo);
    }

}
