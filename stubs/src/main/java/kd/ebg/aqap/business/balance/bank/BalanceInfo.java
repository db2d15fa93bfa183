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
    private LocalDateTime balanceDateTime;
}
