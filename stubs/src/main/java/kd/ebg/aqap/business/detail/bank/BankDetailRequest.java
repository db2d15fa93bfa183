package kd.ebg.aqap.business.detail.bank;

import java.time.LocalDate;

import kd.ebg.aqap.business.bank.BankHeader;
import kd.ebg.egf.common.model.bank.BankAcnt;
import lombok.Data;

/** Stand-in for the platform: a statement query for one account and a date range. */
@Data
public class BankDetailRequest {
    private BankAcnt acnt;
    private String bankCurrency;
    private LocalDate startDate;
    private LocalDate endDate;
    /** The page asked for, where the caller pages. */
    private int pageNum;
    /** The serial number of the request, where the caller names one. */
    private String serialNo;
    private BankHeader header;

    public BankHeader getHeader() {
        if (header == null) {
            header = BankHeader.of(acnt, bankCurrency);
        }
        return header;
    }
}
