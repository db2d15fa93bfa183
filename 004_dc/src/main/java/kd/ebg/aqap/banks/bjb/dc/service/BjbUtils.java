package kd.ebg.aqap.banks.bjb.dc.service;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BjbUtils {

    /**
     * Amounts go to the bank as plain text with two decimals, e.g. 300 becomes "300.00".
     */
    public static String bigDecimal2Str(BigDecimal amount) {
        // toPlainString avoids exponent notation, and HALF_UP turns 6000.505 into "6000.51". A
        // null amount throws.
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
