package kd.ebg.aqap.business.balance.bank;

import java.time.LocalDate;

import kd.ebg.egf.common.model.bank.BankAcnt;
import lombok.Data;

/** Stand-in for the platform: a balance query for one account. */
@Data
public class BankBalanceRequest {
    private BankAcnt acnt;
    private String bankCurrency;
    private LocalDate startDate;
    private LocalDate endDate;
}
