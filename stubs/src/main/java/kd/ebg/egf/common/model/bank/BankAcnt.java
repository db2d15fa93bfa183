package kd.ebg.egf.common.model.bank;

import lombok.Data;

/** Stand-in for the platform: a bank account the request is about, with its bank login and bank. */
@Data
public class BankAcnt {
    private String accNo;
    private String accName;
    private String bankName;
    private String currency;
    private String bankLoginId;
    private String bankVersionId;
    private String bankAddress;
    private String cnaps;
    private String swiftCode;
    private String city;
    private String country;
}
