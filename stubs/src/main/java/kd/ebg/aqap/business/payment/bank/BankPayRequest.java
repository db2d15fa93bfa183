package kd.ebg.aqap.business.payment.bank;

import java.util.Objects;

import kd.ebg.egf.common.context.EBContext;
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

    /** The payer account: the one set, else the platform's account of that number in the context, else as the payments name it. */
    public BankAcnt getAcnt() {
        if (acnt == null && !paymentInfos.isEmpty()) {
            PaymentInfo first = paymentInfos.get(0);
            EBContext context = EBContext.getContext();
            if (context != null && context.getAcnt() != null && Objects.equals(context.getAcnt().getAccNo(), first.getAccNo())) {
                return acnt = context.getAcnt();
            }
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
