/*
 * Declares the bank-specific settings for the BOD_CMP version and gives payment code typed access
 * to their current values. Three items are built once as static constants.
 * getAllPropertyConfigItems appends them to the items the base class supplies, so the framework
 * can show and store them. Static getters then read the current values back.
 */
package kd.ebg.aqap.banks.bod.cmp;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/**
 * 本类用于bod银行自定义的属性
 *
 *
 */
public class BankBussinessConfig extends BankPropertyConfig {

    // 交易明细摘要取值（隐藏配置项）
    private static final PropertyConfigItem BOD_CMP_DetailDesc = PropertyConfigItem.builder().key("detail_note_select").mlName(new MultiLangEnumBridge("交易明细摘要取值。", "BankBussinessConfig_0", "ebg-aqap-banks-bod-cmp")).
            mlDesc(Lists.newArrayList(new MultiLangEnumBridge("交易明细摘要取值。", "BankBussinessConfig_0", "ebg-aqap-banks-bod-cmp"))).
            inputType(ConfigInputType.CLICK_TEXT.getInputType()).isHide(true).build();

    /**
     * Required yes/no payment setting whose source values, labels and default come from the
     * inherited falseTrueEN, mlFalseTrueCN and defaultFalse. The description warns that the mark
     * takes up summary space and appears in the summaries of details and receipts.
     */
    private static final PropertyConfigItem BOD_CMP_isAddKDFlagToPay = PropertyConfigItem
            .builder()
            .key("BOD_CMP_isAddKDFlagToPay")
            .mlName(new MultiLangEnumBridge("支付是否需要进行KD标记", "BankBussinessConfig_1", "ebg-aqap-banks-bod-cmp"))
            .mlDesc(
                    Lists.newArrayList(
                            new MultiLangEnumBridge(
                                    "支付是否需要进行KD标记(付款时KD标识字符串会占用摘要空间，交易明细与回单的摘要属性会包含KD标记字符串):", "BankBussinessConfig_2", "ebg-aqap-banks-bod-cmp"),
                            new MultiLangEnumBridge("1)否 ：摘要不加入KD标记.默认方式;", "BankBussinessConfig_3", "ebg-aqap-banks-bod-cmp"),
                            new MultiLangEnumBridge("2)是 ：摘要加入KD标记.", "BankBussinessConfig_4", "ebg-aqap-banks-bod-cmp")))
            .mlSourceNames(mlFalseTrueCN)
            .sourceValues(falseTrueEN)
            .defaultValues(defaultFalse)
            .mustInput(Boolean.TRUE)
            .type(BankPropertyConfigType.PAY_BIZ_PARAM.getName())
            .build();

    /**
     * Converts the stored value to a boolean, so callers get a primitive flag without parsing the
     * string themselves.
     */
    public static boolean isAddKDFlagToPay() {
        return BOD_CMP_isAddKDFlagToPay.getCurrentValueAsBoolean();
    }

    /**
     * Text item flagged isAccNo, so it is kept per account rather than once per bank version. It
     * has no default and is not required, so it may be unset for an account.
     */
    private static final PropertyConfigItem BOD_CMP_ProjectNo = PropertyConfigItem
            .builder()
            .key("BOD_CMP_ProjectNo")
            .mlName(new MultiLangEnumBridge("代发工资项目编号", "BankBussinessConfig_5", "ebg-aqap-banks-bod-cmp"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("代发代扣接口的代发单位编号，代发业务时使用。", "BankBussinessConfig_6", "ebg-aqap-banks-bod-cmp"),
                    new MultiLangEnumBridge("此配置使用接口及字段有：300002（projno）。", "BankBussinessConfig_7", "ebg-aqap-banks-bod-cmp")))
            .inputType(ConfigInputType.TEXT.getInputType())
            .isAccNo(true)
            .build();

    @Override
    public String getBankVersionID() {
        // Must equal the version ID set in BodCmpMetaDataImpl.metaDataInit, since both use
        // "BOD_CMP".
        return "BOD_CMP";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The list from the base helper is extended in place by addAll below, so it must be a
        // mutable list.
        List<PropertyConfigItem> list = getBankAddtionalPropertyConfigItems(true, false, true);
        // 加入本文件中添加的属性
        list.addAll(Lists.newArrayList(
                BOD_CMP_DetailDesc,
                BOD_CMP_isAddKDFlagToPay,
                BOD_CMP_ProjectNo
                ));
        return list;
    }
    
    /**
     * Looks the project number up with the account number as object ID, which matches the
     * per-account storage set by isAccNo on the item.
     */
    public static String getProjectNo(String acctNo) {
		return BOD_CMP_ProjectNo.getCurrentValueWithObjectID(acctNo);
	}
}
