package kd.ebg.aqap.business.apply.bank;

import lombok.AllArgsConstructor;
import lombok.Data;

/** Stand-in for the platform: the bank's ID of a sign-up and where it is completed. */
@Data
@AllArgsConstructor
public class EBBankApplyResponse {
    private String thirdVoucher;
    private String url;
}
