package kd.ebg.aqap.business.balance.bank;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.business.bank.BankHeader;
import kd.ebg.egf.common.model.bank.BankAcnt;
import lombok.Data;

/** Stand-in for the platform: a balance query for one account (or a batch of accounts). */
@Data
public class BankBalanceRequest {
    private BankAcnt acnt;
    private String bankCurrency;
    /** The currency asked for where it differs from the bank's code; else the bank currency. */
    private String currency;
    private LocalDate startDate;
    private LocalDate endDate;
    private List<BankAcnt> bankAcntList;
    private BankHeader header;

    public String getCurrency() {
        return currency != null ? currency : bankCurrency;
    }

    /** The accounts of the query; a query for one account gives that one. */
    public List<BankAcnt> getBankAcntList() {
        if (bankAcntList == null) {
            bankAcntList = new ArrayList<>();
            if (acnt != null) {
                bankAcntList.add(acnt);
            }
        }
        return bankAcntList;
    }

    public BankHeader getHeader() {
        if (header == null) {
            header = BankHeader.of(acnt, bankCurrency);
        }
        return header;
    }
}
