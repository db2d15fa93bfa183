package kd.ebg.aqap.business.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;

/** Stand-in for the platform: fills a balance from the texts of a bank reply. */
public class BalanceUtil {
    public static void setBankAcnt(BalanceInfo info, BankAcnt acnt) {
        info.setBankAcnt(acnt);
    }

    /** Sets the account of the query that the bank's account number names. */
    public static void setBankAcnt(BalanceInfo info, List<BankAcnt> acnts, String accNo) {
        if (acnts != null) {
            for (BankAcnt acnt : acnts) {
                if (acnt != null && acnt.getAccNo() != null && accNo != null
                        && acnt.getAccNo().trim().equalsIgnoreCase(accNo.trim())) {
                    info.setBankAcnt(acnt);
                    return;
                }
            }
        }
        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString(
                "银行返回的账号%s不在查询的账号中。", "BalanceUtil_0", "ebg-aqap-business"), accNo));
    }

    public static void setBankCurrency(BalanceInfo info, String currency) {
        info.setBankCurrency(currency);
    }

    /** The requested currency where one was asked for, else the one the bank gave. */
    public static void setBankCurrency(BalanceInfo info, String requestCurrency, String bankCurrency) {
        info.setBankCurrency(StringUtils.isEmpty(requestCurrency) ? bankCurrency : requestCurrency);
    }

    public static void setCurrentBalance(BalanceInfo info, String amount) {
        info.setCurrentBalance(toAmount(amount));
    }

    /** The bank's amount in units of 1/divisor (e.g. cents with 100). */
    public static void setCurrentBalance(BalanceInfo info, String amount, int divisor) {
        info.setCurrentBalance(divide(toAmount(amount), divisor));
    }

    public static void setAvailableBalance(BalanceInfo info, String amount) {
        info.setAvailableBalance(toAmount(amount));
    }

    public static void setLastDayAvlBalance(BalanceInfo info, String amount) {
        info.setLastDayAvlBalance(toAmount(amount));
    }

    public static void setBalanceDateTime(BalanceInfo info, LocalDateTime dateTime) {
        info.setBalanceDateTime(dateTime);
    }

    public static void setBalanceDateTime(BalanceInfo info, String dateTime, DateTimeFormatter formatter) {
        try {
            info.setBalanceDateTime(LocalDateTime.parse(dateTime.trim(), formatter));
        } catch (DateTimeParseException | NullPointerException e) {
            throw EBExceiptionUtil.serviceException(BalanceUtils.wrongDateFormatter() + " " + dateTime, e);
        }
    }

    /** An amount as the bank writes it ("1,234.50", "+12"); null for an empty text. */
    static BigDecimal toAmount(String amount) {
        if (StringUtils.isEmpty(amount) || amount.trim().isEmpty()) {
            return null;
        }
        try {
            String plain = amount.trim().replace(",", "");
            return new BigDecimal(plain.startsWith("+") ? plain.substring(1) : plain);
        } catch (NumberFormatException e) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getAmountErrorFormatTips() + " " + amount, e);
        }
    }

    private static BigDecimal divide(BigDecimal amount, int divisor) {
        if (amount == null) {
            return null;
        }
        int digits = String.valueOf(Math.abs((long) divisor)).length();
        BigDecimal result = amount.divide(BigDecimal.valueOf(divisor), Math.max(amount.scale(), 0) + digits,
                RoundingMode.HALF_UP).stripTrailingZeros();
        return result.scale() < 2 ? result.setScale(2) : result;
    }
}
