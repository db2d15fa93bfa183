package kd.ebg.aqap.business.apply.bank;

import kd.ebg.aqap.business.bank.BankHeader;
import kd.ebg.egf.common.model.bank.BankAcnt;
import lombok.Data;

/** Stand-in for the platform: a request to sign an account up for bank functions. */
@Data
public class BankApplyRequest {
    private BankAcnt acnt;
    /** The codes of the functions asked for, comma separated. */
    private String bsnStr;
    private BankHeader header;

    public BankHeader getHeader() {
        if (header == null) {
            header = BankHeader.of(acnt, acnt == null ? null : acnt.getCurrency());
        }
        return header;
    }
}
