package kd.ebg.aqap.business.apply.bank;

import kd.ebg.aqap.business.bank.BankHeader;
import lombok.Data;

/** Stand-in for the platform: a query of the state of an account's sign-up. */
@Data
public class BankQueryApplyRequest {
    private String accountNo;
    /** The bank's ID of the sign-up, as the apply service returned it. */
    private String thirdVoucher;
    private BankHeader header;

    public BankHeader getHeader() {
        if (header == null) {
            header = BankHeader.of(null, null);
        }
        return header;
    }
}
