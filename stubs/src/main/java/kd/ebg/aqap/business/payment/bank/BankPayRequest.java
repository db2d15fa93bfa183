package kd.ebg.aqap.business.payment.bank;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.business.bank.BankHeader;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.model.bank.BankAcnt;
import lombok.Data;

/** Stand-in for the platform: a batch of payments sent in one call, all from one payer account. */
@Data
public class BankPayRequest {
    private List<PaymentInfo> paymentInfos;
    private BankAcnt acnt;
    private BankHeader header;

    public BankPayRequest() {
        this(new ArrayList<>());
    }

    public BankPayRequest(List<PaymentInfo> paymentInfos) {
        this.paymentInfos = paymentInfos;
    }

    public PaymentInfo[] getPaymentInfoAsArray() {
        return paymentInfos.toArray(new PaymentInfo[0]);
    }

    /** The batch's serial number for the bank, as the payments carry it. */
    public String getBankBatchSeqID() {
        return paymentInfos.isEmpty() ? null : paymentInfos.get(0).getBankBatchSeqId();
    }

    /** The payer account, as the payments name it unless set. */
    public BankAcnt getAcnt() {
        if (acnt == null && !paymentInfos.isEmpty()) {
            PaymentInfo first = paymentInfos.get(0);
            acnt = new BankAcnt();
            acnt.setAccNo(first.getAccNo());
            acnt.setAccName(first.getAccName());
            acnt.setBankName(first.getBankName());
            acnt.setCurrency(first.getCurrency());
        }
        return acnt;
    }

    public BankHeader getHeader() {
        if (header == null) {
            BankAcnt payer = getAcnt();
            header = BankHeader.of(payer, payer == null ? null : payer.getCurrency());
        }
        return header;
    }
}
