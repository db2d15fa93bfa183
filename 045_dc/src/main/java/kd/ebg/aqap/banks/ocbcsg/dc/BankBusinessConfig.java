/*
 * Supplies the OCBC Singapore bank's extra configuration items and reports the bank as foreign.
 * The configuration list is the base additional items followed by a payment-status timeout in
 * hours and a payment-file prefix stored per account number. The static helpers read those items.
 * isPayStateTimeout builds on getPayStateTimeout, so an unset or invalid timeout turns the timeout
 * check off.
 */
package kd.ebg.aqap.banks.ocbcsg.dc;

import com.google.common.collect.Lists;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public boolean isForeignBank() {
        return true;
    }
    private static final PropertyConfigItem
            OCBC_SG_PAY_STATE_TIMEOUT = PropertyConfigItem.builder()
                                                          .key("OCBC_SG_PAY_STATE_TIMEOUT")
                                                          .mlName(new MultiLangEnumBridge("付款状态超时时间。", "BankBusinessConfig_1", "ebg-aqap-banks-ocbcsg-dc"))
                                                          .mlDesc(Lists.newArrayList(new MultiLangEnumBridge(
                                                                  "付款提交超过配置的时间未得到银行响应，将付款状态置为交易未确认。配置大于0的数字，单位：小时。不设置则不修改交易状态。",
                                                                  "BankBusinessConfig_2", "ebg-aqap-banks-ocbcsg-dc")))
                                                          .build();

    private static final PropertyConfigItem pay_file_name = PropertyConfigItem.builder()
            .key("pay_file_name")
            .mlName(new MultiLangEnumBridge("付款文件的前缀", "BankBusinessConfig_3", "ebg-aqap-banks-ocbcsg-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("优先级高于银企连接通道配置," +
                    "当银企账户的【付款文件的前缀】无值时，现有逻辑不变，取银企连接通道配置的【付款文件的前缀】。" +
                    "当银企账户的【付款文件的前缀】有值时，取银企账户的【付款文件的前缀】", "BankBusinessConfig_4", "ebg-aqap-banks-ocbcsg-dc")))
            .isAccNo(true)
            .build();
    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> configItemList = getBankAddtionalPropertyConfigItems(false, false, false);
        // The two bank-specific items are appended after the base items, so they appear last in
        // the returned list.
        configItemList.addAll(Lists.newArrayList(OCBC_SG_PAY_STATE_TIMEOUT, pay_file_name));
        return configItemList;
    }

    /**
     * 付款文件的前缀
     */
    public static String getPayFilePrefix(String accNo) {
        // The prefix item is built with isAccNo(true), so its value is looked up with the account
        // number as the object ID rather than as a single global value.
        return pay_file_name.getCurrentValueWithObjectID(accNo);
    }

    /**
     * 获取付款状态超时时间配置值
     */
    public static int getPayStateTimeout() {
        String timeOut = OCBC_SG_PAY_STATE_TIMEOUT.getCurrentValue();
        int timeout = 0;
        // Null, empty, non-numeric and non-positive strings all leave the result at 0. For example
        // "12" gives 12, while "abc" and "-3" both give 0.
        if (null != timeOut && timeOut.length() > 0) {
            try {
                if (Integer.parseInt(timeOut) > 0) {
                    timeout = Integer.parseInt(timeOut);
                }
            } catch (NumberFormatException e) {
            }
        }
        return timeout;
    }

    /**
     * 判断付款提交是否超时
     *
     * @param submitSuccessTime 付款提交时间
     * @return true 超时；false 未超时
     */
    public static boolean isPayStateTimeout(LocalDateTime submitSuccessTime) {
        int payStateTimeout = getPayStateTimeout();
        // A result of 0 means the timeout is switched off, so nothing is ever reported as timed
        // out.
        if (payStateTimeout <= 0) {
            return false;
        }
        // For example, a submit time of 10:00 with a 2-hour setting gives a deadline of 12:00. The
        // check returns true only once now is strictly after 12:00. When the timeout is enabled,
        // submitSuccessTime must be non-null or plus throws.
        LocalDateTime deadlineTime = submitSuccessTime.plus(payStateTimeout, ChronoUnit.HOURS);
        return deadlineTime.isBefore(LocalDateTime.now());
    }

}
