package kd.ebg.aqap.business.bank;

import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.model.bank.BankAcnt;
import lombok.Data;

/**
 * Stand-in for the platform: the header every service request carries (bank version, customer,
 * serial numbers of the request and of the business, account and currency asked about).
 */
@Data
public class BankHeader {
    private String bankVersionID;
    private String customerID;
    private String requestSeqID;
    private String bizSeqID;
    private BankAcnt acnt;
    private String bankCurrency;

    /** The header of a request made in the current context, with new serial numbers. */
    public static BankHeader of(BankAcnt acnt, String bankCurrency) {
        BankHeader header = new BankHeader();
        EBContext context = EBContext.getContext();
        if (context != null) {
            header.setBankVersionID(context.getBankVersionID());
            header.setCustomerID(context.getCustomID());
        }
        header.setRequestSeqID(Sequence.genSequence());
        header.setBizSeqID(Sequence.genSequence());
        header.setAcnt(acnt);
        header.setBankCurrency(bankCurrency);
        return header;
    }
}
