/*
 * Defines the bank-specific configuration items for this SFTP host-to-host channel and the static
 * accessors that read their current values. The company name and SWIFT code are stored per account
 * and read with the account number as the object ID. The payment status timeout is one shared
 * value, read without an account. getAllPropertyConfigItems exposes all three alongside the
 * inherited items, and isPayStateTimeout combines the parsed timeout with a submission time.
 */
package kd.ebg.aqap.banks.scbsg.h2h;

import com.google.common.collect.Lists;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/**
 * Adds its three items to the list the base class supplies, rather than replacing that list.
 */
public class BankBusinessConfig extends BankPropertyConfig {

    /**
     * Returns true unconditionally; nothing here depends on the account or on configuration.
     */
    public boolean isForeignBank() {
        return true;
    }

    // 属性配置项录入
    public static final PropertyConfigItem SCBSG_H2H_PAY_COMPANY_ACNT = PropertyConfigItem.builder()
                                                                                          .key("SCBSG_H2H_PAY_COMPANY_ACNT")
                                                                                          .mlName(new MultiLangEnumBridge(
                                                                                                  "付款公司名称（英文）",
                                                                                                  "BankBusinessConfig_0",
                                                                                                  "ebg-aqap-banks-scbsg-h2h"))
                                                                                          .mlDesc(
                                                                                                  Lists.newArrayList(
                                                                                                          new MultiLangEnumBridge(
                                                                                                                  "付款公司名称（英文）",
                                                                                                                  "BankBusinessConfig_0",
                                                                                                                  "ebg-aqap-banks-scbsg-h2h")))
                                                                                          .isAccNo(true)
                                                                                          .build();

    /**
     * Marked isAccNo like the company name item, so each account holds its own SWIFT code. Its
     * description limits its use to the ACH, BT, LBT and TT payment interfaces, and getBicCode
     * reads it.
     */
    public static final PropertyConfigItem SCBSG_H2H_BIC_CODE = PropertyConfigItem.builder()
                                                                          .key("SCBSG_H2H_BIC_CODE")
                                                                          .mlName(new MultiLangEnumBridge(
                                                                                  "SWIFT CODE",
                                                                                  "BankBusinessConfig_1",
                                                                                  "ebg-aqap-banks-scbsg-h2h"))
                                                                          .mlDesc(Lists.newArrayList(
                                                                                  new MultiLangEnumBridge(
                                                                                          "SWIFT Code（银行国际代码）：跨境支付/境内外币业务使用，通常由8或11位数字和字母组成。",
                                                                                          "BankBusinessConfig_4",
                                                                                          "ebg-aqap-banks-scbsg-h2h"),
                                                                                  new MultiLangEnumBridge(
                                                                                          "此配置使用接口有：ACH、BT、LBT、TT接口。",
                                                                                          "BankBusinessConfig_5",
                                                                                          "ebg-aqap-banks-scbsg-h2h")

                                                                                                 ))
                                                                          .isAccNo(true)
                                                                          .build();

    /**
     * Private, so callers reach it only through getPayStateTimeout and isPayStateTimeout. It is
     * not marked isAccNo, so one value applies to every account. Its description asks for a whole
     * number of hours above zero.
     */
    private static final PropertyConfigItem SCBSG_H2H_PAY_STATE_TIMEOUT = PropertyConfigItem
                                                                                  .builder()
                                                                                  .key("SCBSG_H2H_PAY_STATE_TIMEOUT")
                                                                                  .mlName(new MultiLangEnumBridge(
                                                                                          "付款状态超时时间。",
                                                                                          "BankBusinessConfig_2",
                                                                                          "ebg-aqap-banks-scbsg-h2h"))
                                                                                  .mlDesc(Lists.newArrayList(
                                                                                          new MultiLangEnumBridge(
                                                                                                  "付款提交超过配置的时间未得到银行响应，将付款状态置为交易未确认。配置大于0的数字，单位：小时。不设置则不修改交易状态。",
                                                                                                  "BankBusinessConfig_3",
                                                                                                  "ebg-aqap-banks-scbsg-h2h")
                                                                                  ))
                                                                                  .build();

    //获取所有配置项
    public List<PropertyConfigItem> getAllPropertyConfigItems() {

        // addAll below needs this list to be mutable; the three items here are appended after the
        // inherited ones, in the order given.
        List<PropertyConfigItem> configItemList =
                getBankAddtionalPropertyConfigItems(false, false, false);

        configItemList.addAll(Lists.newArrayList(
                SCBSG_H2H_PAY_COMPANY_ACNT,
                SCBSG_H2H_BIC_CODE,
                SCBSG_H2H_PAY_STATE_TIMEOUT
        ));
        return configItemList;
    }


    //获取付款公司名称（英文）
    public static String getPayCompanyName(String accNo) {
        // Looks the value up with the account number as the object ID, so each payer account can
        // carry its own English company name.
        return SCBSG_H2H_PAY_COMPANY_ACNT.getCurrentValueWithObjectID(accNo);
    }

    //SWIFT CODE
    public static String getBicCode(String accNo) {
        return SCBSG_H2H_BIC_CODE.getCurrentValueWithObjectID(accNo);
    }

    // 付款状态超时时间（小时），未配置或非正整数时返回0
    public static int getPayStateTimeout() {
        // Read without an account ID because the item is shared by all accounts.
        String timeOut = SCBSG_H2H_PAY_STATE_TIMEOUT.getCurrentValue();
        int timeout = 0;
        if (null != timeOut && timeOut.length() > 0) {
            try {
                // The second parse runs only after the first one has succeeded. Examples: "24"
                // gives 24, and "0" or "-3" fail the check and leave 0. "abc", "1.5" or " 5" throw
                // NumberFormatException, which is swallowed, so timeout stays 0.
                if (Integer.parseInt(timeOut) > 0) {
                    timeout = Integer.parseInt(timeOut);
                }
            } catch (NumberFormatException e) {
            }
        }
        return timeout;
    }

    public static boolean isPayStateTimeout(LocalDateTime submitSuccessTime) {
        int payStateTimeout = getPayStateTimeout();
        // A timeout of 0 turns the check off, so no payment counts as timed out. This return comes
        // before submitSuccessTime is used, so a null time throws only when a positive timeout is
        // set.
        if (payStateTimeout <= 0) {
            return false;
        }
        // Example: a payment submitted at 10:00 with a 24 hour timeout gets a deadline of 10:00
        // the next day. The method returns true only once the current time is strictly after that
        // deadline.
        LocalDateTime deadlineTime = submitSuccessTime.plus(payStateTimeout, ChronoUnit.HOURS);

        // LocalDateTime.now() uses the system default zone, so submitSuccessTime must be taken on
        // the same local clock for the comparison to hold.
        return deadlineTime.isBefore(LocalDateTime.now());
    }

}
