/*
 * Defines the configurable properties for this bank version and the static accessors that read
 * them. The properties are SWIFT code, bank country, payer company name and street, pay-state
 * timeout, debtor identification and payment mode. Items built with isAccNo(true) are read per
 * account through getCurrentValueWithObjectID(accNo); the timeout and payment-mode items are read
 * as single values through getCurrentValue. getAllPropertyConfigItems appends all seven items to
 * the framework's additional items so they appear together. isPayStateTimeout builds on
 * getPayStateTimeout to decide whether a submitted payment has gone unanswered longer than the
 * configured number of hours.
 */
package kd.ebg.aqap.banks.uobsg.dc;

import com.google.common.collect.Lists;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.utils.string.StringUtils;

public class BankBusinessConfig extends BankPropertyConfig {

    public boolean isForeignBank() {
        return true;
    }

    /**
     * Flagged isAccNo, so each account holds its own value, returned as-is by getBicCode without
     * any length or format check.
     */
    public static final PropertyConfigItem UOBSG_DC_BICCODE = PropertyConfigItem.builder()
            .key("UOBSG_DC_BICCODE")
            .mlName(new MultiLangEnumBridge("SWIFT CODE", "BankBusinessConfig_0", "ebg-aqap-banks-uobsg-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("SWFIT Code（银行国际代码）：跨境支付/境内外币业务使用，通常由8或11位数字和字母组成。", "BankBusinessConfig_10", "ebg-aqap-banks-uobsg-dc"),
                    new MultiLangEnumBridge("此配置使用接口有：FAST、GIRO、TT、MEPS接口。", "BankBusinessConfig_12", "ebg-aqap-banks-uobsg-dc"))).isAccNo(true)
            .build();


    /**
     * Read per account by getBankCity, which rejects empty values and values longer than three
     * characters.
     */
    public static final PropertyConfigItem UOBSG_DC_BANKCITY = PropertyConfigItem.builder()
            .key("UOBSG_DC_BANKCITY")
            .mlName(new MultiLangEnumBridge("付款银行国家/地区", "BankBusinessConfig_1", "ebg-aqap-banks-uobsg-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("付款银行国家/地区，请填写国家/地区字母简写，比如 CN、US、SG", "BankBusinessConfig_11", "ebg-aqap-banks-uobsg-dc"))).isAccNo(true)
            .build();

    public static final PropertyConfigItem UOBSG_DC_PAY_COMPANY_ACNT = PropertyConfigItem.builder()
            .key("UOBSG_DC_PAY_COMPANY_ACNT")
            .mlName(new MultiLangEnumBridge("付款公司名称（英文）", "BankBusinessConfig_2", "ebg-aqap-banks-uobsg-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("付款公司名称（英文）", "BankBusinessConfig_2", "ebg-aqap-banks-uobsg-dc"))).isAccNo(true)
            .build();

    public static final PropertyConfigItem UOBSG_DC_PAY_COMPANY_STREET_ACNT = PropertyConfigItem.builder()
            .key("UOBSG_DC_PAY_COMPANY_STREET_ACNT")
            .mlName(new MultiLangEnumBridge("付款公司街道名称（英文）", "BankBusinessConfig_3", "ebg-aqap-banks-uobsg-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("付款公司街道名称（英文）", "BankBusinessConfig_3", "ebg-aqap-banks-uobsg-dc"))).isAccNo(true)
            .build();

    /**
     * Private and not flagged isAccNo, so it is one value shared by all accounts and is reached
     * only through getPayStateTimeout.
     */
    private static final PropertyConfigItem UOBSG_DC_PAY_STATE_TIMEOUT = PropertyConfigItem.builder()
            .key("UOBSG_DC_PAY_STATE_TIMEOUT")
            .mlName(new MultiLangEnumBridge("付款状态超时时间", "BankBusinessConfig_4", "ebg-aqap-banks-uobsg-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("付款提交超过配置的时间未得到银行响应，将付款状态置为交易未确认。配置大于0的数字，单位：小时。不设置则不修改交易状态。", "BankBusinessConfig_5", "ebg-aqap-banks-uobsg-dc")))
            .build();


    /**
     * Its key is lowercase, unlike the keys above; getLegalID reads it per account and returns
     * whatever is stored, empty included.
     */
    public static final PropertyConfigItem UOBSG_DC_DEBTOR_IDENTIFICATION = PropertyConfigItem.builder()
            .key("uobsg_dc_debtor_identification")
            .mlName(new MultiLangEnumBridge("Company ID", "BankBusinessConfig_6", "ebg-aqap-banks-uobsg-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("Company ID ，如果与银行对接的模式为InterOperability，该项可为空，否则，此项必填，由银行提供。", "BankBusinessConfig_7", "ebg-aqap-banks-uobsg-dc")))
            .isAccNo(true)
            .build();


    /**
     * Required choice between the two source values "single" and "batch", with "single" as the
     * default; singleOrBatch is the only reader shown.
     */
    private static final PropertyConfigItem UOBSG_DC_PAY = PropertyConfigItem.builder()
            .key("uobsg_dc_pay")
            .mlName(new MultiLangEnumBridge("付款接口选择", "BankBusinessConfig_27", "ebg-aqap-banks-uobsg-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("付款接口选择:", "BankBusinessConfig_28", "ebg-aqap-banks-uobsg-dc"),
                    new MultiLangEnumBridge("1)单笔付款接口，付款文件只包括一笔付款信息。", "BankBusinessConfig_29", "ebg-aqap-banks-uobsg-dc"),
                    new MultiLangEnumBridge("2)批量付款接口，付款文件包括多笔付款信息，明细将汇聚成一笔且缺失对方信息。", "BankBusinessConfig_30", "ebg-aqap-banks-uobsg-dc")
            ))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("单笔付款接口", "BankBusinessConfig_31", "ebg-aqap-banks-uobsg-dc"),
                    new MultiLangEnumBridge("批量付款接口", "BankBusinessConfig_32", "ebg-aqap-banks-uobsg-dc")))
            .sourceValues(Lists.newArrayList("single", "batch"))
            .defaultValues(Lists.newArrayList("single"))
            .mustInput(Boolean.TRUE)
            .build();

    /**
     * True for "single" in any letter case; false for "batch" and also for null, because
     * equalsIgnoreCase is called on the literal.
     */
    public static boolean singleOrBatch() {
        return "single".equalsIgnoreCase(UOBSG_DC_PAY.getCurrentValue());
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The three flags are passed through to the base class, whose items come first; this
        // bank's seven items are appended after them in the order listed.
        List<PropertyConfigItem> propertyConfigItems = this.getBankAddtionalPropertyConfigItems(false, false,false);

        List<PropertyConfigItem> propertyConfigItems2 = Lists.newArrayList(
                UOBSG_DC_BICCODE
                , UOBSG_DC_BANKCITY
                , UOBSG_DC_PAY_COMPANY_ACNT
                , UOBSG_DC_PAY_COMPANY_STREET_ACNT
                , UOBSG_DC_PAY_STATE_TIMEOUT
                , UOBSG_DC_DEBTOR_IDENTIFICATION
                , UOBSG_DC_PAY);
        propertyConfigItems.addAll(propertyConfigItems2);

        return propertyConfigItems;
    }


    public static String getBicCode(String accNo) {
        return UOBSG_DC_BICCODE.getCurrentValueWithObjectID(accNo);
    }

    public static String getLegalID(String accNo) {
        return UOBSG_DC_DEBTOR_IDENTIFICATION.getCurrentValueWithObjectID(accNo);
    }


    /**
     * Example: "SG" and "SGP" pass, "SING" fails the length check, and an empty or missing value
     * fails the first check, so callers never receive an empty country.
     */
    public static String getBankCity(String accNo) {

        String val = UOBSG_DC_BANKCITY.getCurrentValueWithObjectID(accNo);
        if (StringUtils.isEmpty(val)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("付款银行国家/地区不能为空，请在银企云帐号管理-附加属性中维护。", "CommonPacker_2", "ebg-aqap-banks-uobsg-dc", new Object[0]));
        }

        if(val.length() > 3){
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("国家字母简写过长，请正确维护。", "CommonPacker_3", "ebg-aqap-banks-uobsg-dc", new Object[0]));
        }

        return val;
    }

    public static String getPayCompany(String accNo) {
        return UOBSG_DC_PAY_COMPANY_ACNT.getCurrentValueWithObjectID(accNo);
    }

    public static String getPayCompanyStreet(String accNo) {
        return UOBSG_DC_PAY_COMPANY_STREET_ACNT.getCurrentValueWithObjectID(accNo);
    }

    /**
     * Returns hours as a positive int or 0. For example "24" gives 24, while "", null, "0", "-5"
     * and "abc" all give 0, because non-numbers are caught and non-positive numbers are skipped.
     */
    public static int getPayStateTimeout() {
        String timeOut = UOBSG_DC_PAY_STATE_TIMEOUT.getCurrentValue();
        int timeout = 0;
        if (null != timeOut && timeOut.length() > 0) {
            try {
                if (Integer.parseInt(timeOut) > 0) {
                    timeout = Integer.parseInt(timeOut);
                }
            } catch (NumberFormatException e) {
                //ignore
            }
        }
        return timeout;
    }

    /**
     * 付款状态是否需要由交易成功、交易失败、交易挂起属性改为交易未确认
     *
     * @param submitSuccessTime 提交交易成功时间
     * @return 是否已超过配置的超时时间
     */
    public static boolean isPayStateTimeout(LocalDateTime submitSuccessTime) {
        int payStateTimeout = getPayStateTimeout();
        // A result of 0 means no timeout is configured, so the payment state is never changed by
        // this check.
        if (payStateTimeout <= 0) {
            return false;
        }
        // Example: submitted at 10:00 with 24 configured gives a deadline of 10:00 the next day,
        // and the result is true only once the current time is after it. submitSuccessTime must
        // not be null when a positive timeout is set.
        LocalDateTime deadlineTime = submitSuccessTime.plus(payStateTimeout, ChronoUnit.HOURS);

        return deadlineTime.isBefore(LocalDateTime.now());
    }
}
