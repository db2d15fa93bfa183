package kd.ebg.egf.common.model.bank;

import lombok.Data;

/** Stand-in for the platform: a bank account the request is about. */
@Data
public class BankAcnt {
    private String accNo;
    private String accName;
    private String bankName;
    private String currency;
}
