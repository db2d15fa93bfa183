package kd.ebg.aqap.business.apply.bank;

import lombok.Data;

/** Stand-in for the platform: the state of an account's sign-up. */
@Data
public class EBBankQueryApplyResponse {
    private String accNo;
    private String thirdVoucher;
    private String status;
    private String desc;
}
