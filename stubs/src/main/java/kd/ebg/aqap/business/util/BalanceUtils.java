package kd.ebg.aqap.business.util;

import java.math.BigDecimal;
import java.util.function.Predicate;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.utils.string.StringUtils;

/** Stand-in for the platform: checks on balance values and the messages for their faults. */
public class BalanceUtils {

    /** A check on a value from the bank, with the message to show when it fails. */
    public static class Verification {
        private final Predicate<String> check;
        private final String message;

        public Verification(Predicate<String> check, String message) {
            this.check = check;
            this.message = message;
        }

        public boolean apply(String value) {
            return check.test(value);
        }

        public String message() {
            return message;
        }
    }

    /** The current balance must be there and be an amount. */
    public static final Verification currentBalanceVerification = new Verification(BalanceUtils::isAmount,
            ResManager.loadKDString("银行返回的当前余额为空或不是金额。", "BalanceUtils_0", "ebg-aqap-business"));

    public static String inconsistentAcc() {
        return ResManager.loadKDString("银行返回的账号与查询的账号不一致。", "BalanceUtils_1", "ebg-aqap-business");
    }

    public static String wrongDateFormatter() {
        return ResManager.loadKDString("银行返回的余额日期格式错误。", "BalanceUtils_2", "ebg-aqap-business");
    }

    private static boolean isAmount(String value) {
        if (StringUtils.isEmpty(value) || value.trim().isEmpty()) {
            return false;
        }
        try {
            new BigDecimal(value.trim().replace(",", ""));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
