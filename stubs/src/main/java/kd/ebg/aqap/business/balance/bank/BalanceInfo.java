package kd.ebg.aqap.business.balance.bank;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import kd.ebg.egf.common.model.bank.BankAcnt;
import lombok.Data;

/** Stand-in for the platform: one account balance as a service returns it. */
@Data
public class BalanceInfo {
    private BankAcnt bankAcnt;
    private String currency;
    private BigDecimal currentBalance;
    private BigDecimal availableBalance;
    private BigDecimal freezeBalance;
    private BigDecimal lastDayAvlBalance;
    private LocalDateTime balanceDateTime;
    /** Why the bank's balance for this account could not be taken, if so. */
    private String error;

    /** The currency of the balance, as the bank or the request names it. */
    public String getBankCurrency() {
        return currency;
    }

    public void setBankCurrency(String bankCurrency) {
        this.currency = bankCurrency;
    }
}
