/*
 * Holds the settings for this bank version: the framework's common extra items plus a
 * payment-state timeout in hours and a SWIFT code item, with static helpers that read their
 * current values. isPayStateTimeout compares a submit time with the clock using the timeout, and
 * the SWIFT code is read per account.
 */
package kd.ebg.aqap.banks.citic.amh;

import com.google.common.collect.Lists;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {
    @Override
    public String getBankVersionID() {
        return "CITIC_AMH";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> configItemList = getBankAddtionalPropertyConfigItems(false, false, false, false);
        // The two bank items are appended after the common ones, so they come last in the returned
        // list.
        configItemList.addAll(Lists.newArrayList(
                CITIC_AMH_PAY_STATE_TIMEOUT, BANK_SWIFT_CODE));
        return configItemList;
    }

    /**
     * Integer setting with a minimum of 0 and a default of "0"; a value of 0 means payment states
     * are left unchanged.
     */
    public static final PropertyConfigItem CITIC_AMH_PAY_STATE_TIMEOUT =
            PropertyConfigItem.builder()
                    .key("CITIC_AMH_PAY_STATE_TIMEOUT")
                    .mlName(new MultiLangEnumBridge("付款状态超时时间。", "BankBusinessConfig_81", "ebg-aqap-banks-citic-amh"))
                    .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("付款提交超过配置的时间未得到银行响应，将付款状态置为交易未确认。", "BankBusinessConfig_82", "ebg-aqap-banks-citic-amh"),
                            new MultiLangEnumBridge("配置大于0的数字，单位：小时。不设置则不修改交易状态。", "BankBusinessConfig_83", "ebg-aqap-banks-citic-amh")))
                    .set2Integer()
                    .set2MinValueNum(0)
                    .defaultValues(Lists.newArrayList("0"))
                    .build();

    /**
     * Returns 0 for a null, empty, non-numeric or non-positive value, otherwise the parsed hours;
     * "3" gives 3, while "-2" and "abc" both give 0.
     */
    public static int getPayStateTimeout() {
        String config = CITIC_AMH_PAY_STATE_TIMEOUT.getCurrentValue();
        int timeout = 0;
        if (null != config && config.length() > 0) {
            try {
                if (Integer.parseInt(config) > 0)
                    timeout = Integer.parseInt(config);
            } catch (NumberFormatException e) {
                //ignore
            }
        }
        return timeout;
    }

    public static boolean isPayStateTimeout(LocalDateTime submitSuccessTime) {
        int payStateTimeout = getPayStateTimeout();
        if (payStateTimeout <= 0)
            return false;
        // With a timeout of 2 and a submit time of 10:00, the limit is 12:00, so this returns true
        // only once the current time is past 12:00.
        LocalDateTime time = submitSuccessTime.plus(payStateTimeout * 60 * 60, ChronoUnit.SECONDS);
        return time.isBefore(LocalDateTime.now());
    }

    public static String getBicCode(String accNo) {
        // The account number is used as the object ID, so each account can carry its own SWIFT
        // code.
        return BANK_SWIFT_CODE.getCurrentValueWithObjectID(accNo);
    }

}
