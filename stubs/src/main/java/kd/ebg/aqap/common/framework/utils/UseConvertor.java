package kd.ebg.aqap.common.framework.utils;

import java.util.Locale;

import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * Stand-in for the platform: classifies a payment by its purpose, the purpose text (useCN, else the
 * explanation) naming it by keyword.
 */
public class UseConvertor {
    /** Salary: the purpose names wages or salary ("工资", "薪", "salary"). */
    public static boolean isSalary(PaymentInfo paymentInfo) {
        return purposeHas(paymentInfo, "工资", "薪", "salary");
    }

    /** Funds moved up to the parent account: the purpose names it ("上划", "归集"). */
    public static boolean isTransUp(PaymentInfo paymentInfo) {
        return purposeHas(paymentInfo, "上划", "归集");
    }

    /** A transfer: the purpose names it ("转账", "transfer"). */
    public static boolean isTransfer(PaymentInfo paymentInfo) {
        return purposeHas(paymentInfo, "转账", "transfer");
    }

    private static boolean purposeHas(PaymentInfo paymentInfo, String... keyWords) {
        String purpose = paymentInfo.getUseCN() != null && !paymentInfo.getUseCN().isEmpty()
                ? paymentInfo.getUseCN() : paymentInfo.getExplanation();
        if (purpose == null) {
            return false;
        }
        String text = purpose.toLowerCase(Locale.ROOT);
        for (String keyWord : keyWords) {
            if (text.contains(keyWord)) {
                return true;
            }
        }
        return false;
    }
}
