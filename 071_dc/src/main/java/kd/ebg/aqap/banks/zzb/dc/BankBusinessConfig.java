/*
 * Holds the ZZB_DC bank-specific settings: several constants, plus two property items that reach
 * the framework through getAllPropertyConfigItems. The voucher-info item is a mandatory yes/no
 * switch whose default comes from defaultFalse. isSupportVoucherInfosInPayment reads that switch's
 * current value each time it is called. The detail-summary item is registered but hidden.
 * Allocation-and-pay is the only link-payment mode declared.
 */
package kd.ebg.aqap.banks.zzb.dc;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.LinkPayConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {

    /**
     * Package-private instance field, not static. getBankVersionID returns it, and it must stay
     * equal to the version ID that ZzbMetaDataImpl sets in metaDataInit, so the two change
     * together.
     */
    String BANKVERSIONID = "ZZB_DC";
    public static final String SUCCESS_CODE = "000000";
    public static final String TIMEOUT_CODE = "000001";
    // 延迟批量查询时间
    public static final int DELAYBATCHQUERYTIME = 2;
    //设置交易代码
    public static final String SALARY_TRANSCODE = "B2EAgentPayeeSalary";//结算工资代发
    public static final String FAIL_CODE = "999999";


    public static final String OUT_TIME_CODE = "validation.errormsg";

    /**
     * Mandatory switch whose stored values come from trueFalseEN, with display names from
     * mlTrueFalseCN and its default from defaultFalse. isSupportVoucherInfosInPayment checks its
     * current value against the string "true".
     */
    private static final PropertyConfigItem SZSRCB_ISSUPPORTVOUCHERINFOSINPAYMENT = PropertyConfigItem.builder()
            .key("SZSRCB_ISSUPPORTVOUCHERINFOSINPAYMENT")
            .mlName(new MultiLangEnumBridge("是否支持支付信息中的凭证号码、凭证类型", "BankBusinessConfig_0", "ebg-aqap-banks-zzb-dc"))// 是否支持支付信息中的凭证号码、凭证类型
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("是否支持支付(50003支付接口)信息中的凭证号码(VoucherNo)、凭证类型(VoucherType)：",
                            "BankBusinessConfig_22", "ebg-aqap-banks-zzb-dc"),
                    new MultiLangEnumBridge("1)是：凭证类型为102，凭证号码为用途", "BankBusinessConfig_23",
                            "ebg-aqap-banks-zzb-dc"),  // 1)是：凭证类型为102，凭证号码为用途
                    new MultiLangEnumBridge("2)否：凭证类型和凭证号码为空，默认方式", "BankBusinessConfig_3",
                            "ebg-aqap-banks-zzb-dc") // 2)否：凭证类型和凭证号码为空，默认方式
            ))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultFalse)
            .mustInput(true).build();

    /**
     * Hidden click-text item under key detail_note_select. It has no default value and is not
     * marked mandatory, yet it is still registered by getAllPropertyConfigItems.
     */
    private static final PropertyConfigItem ZZB_DC_DetailDesc = PropertyConfigItem.builder()
            .key("detail_note_select")
            .mlName(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_21", "ebg-aqap-banks-zzb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_21", "ebg-aqap-banks-zzb-dc") // 交易明细摘要取值
            ))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .isHide(true)
            .build();

// 是否支持支付(50003支付接口)信息中的凭证号码(VoucherNo)、凭证类型(VoucherType)：
// 1)是：凭证类型为102，凭证号码为用途
// 2)否：凭证类型和凭证号码为空，默认方式
    public static boolean isSupportVoucherInfosInPayment(){
        // Objects.equals makes a null or unset value yield false. Only the exact string "true"
        // turns the option on, so "TRUE" or "1" read as false.
        return Objects.equals("true",SZSRCB_ISSUPPORTVOUCHERINFOSINPAYMENT.getCurrentValue());
    }

    public String getBankVersionID(){
        return BANKVERSIONID;
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The inherited helper's items come first, then this bank's two items are appended in that
        // order by mutating the returned list.
        List<PropertyConfigItem> bankProp = getBankAddtionalPropertyConfigItems(true, false, false, false);
        bankProp.addAll(Lists.newArrayList(SZSRCB_ISSUPPORTVOUCHERINFOSINPAYMENT, ZZB_DC_DetailDesc));
        return bankProp;
    }

    @Override
    public List<LinkPayConfig> getLinkPayConfigs() {
        // A new single-element list is returned on each call.
        return Lists.newArrayList(LinkPayConfig.ALLOCATION_AND_PAY);
    }
}
