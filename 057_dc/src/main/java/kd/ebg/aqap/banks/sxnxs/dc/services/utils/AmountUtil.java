package kd.ebg.aqap.banks.sxnxs.dc.services.utils;

import java.math.BigDecimal;

import kd.ebg.egf.common.utils.string.StringUtils;

/**
 * The bank writes amounts in fen (1/100 yuan), as BalanceImpl's divisor 100 says; these convert
 * between that and yuan.
 */
public class AmountUtil {

    /** The bank's amount in fen as yuan, e.g. "123456" gives 1234.56; none gives 0.00. */
    public static BigDecimal getAmountToEas(String amount) {
        if (StringUtils.isEmpty(amount)) {
            // Scale 2, so a missing amount looks like any other, i.e. 0.00.
            return BigDecimal.ZERO.setScale(2);
        }
        return new BigDecimal(amount.trim()).movePointLeft(2);
    }

    /** An amount in yuan as the bank's whole fen, e.g. 1234.56 gives "123456"; a fraction of a fen is an error. */
    public static String getAmountToBank(BigDecimal amount) {
        // setScale(0) without a rounding mode throws ArithmeticException for fractional fen, e.g.
        // 1.005 yuan.
        return amount.movePointRight(2).setScale(0).toPlainString();
    }
}
