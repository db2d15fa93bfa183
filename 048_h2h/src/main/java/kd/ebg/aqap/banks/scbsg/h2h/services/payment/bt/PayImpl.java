/*
 * Handles BT overseas payments. match accepts a payment only when its sub-business type is
 * overseaPay and its use field is BT, ignoring case. The request body comes from the shared
 * SCB_CommonPacker.packPay, and this class supplies the file name, batch size and query class to
 * the base class.
 */
package kd.ebg.aqap.banks.scbsg.h2h.services.payment.bt;

import java.util.List;

import kd.ebg.aqap.banks.scbsg.h2h.services.payment.SCB_CommonPacker;
import kd.ebg.aqap.banks.scbsg.h2h.services.payment.querypay.QueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.proxy.oversea.bank.AbstractOverseaPayImpl;

public class PayImpl extends AbstractOverseaPayImpl implements IPay {

    @Override
    protected String getPayFileName(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // The name uses the first payment's bank batch sequence ID, so the list must not be empty.
        // For example, batch ID B1 gives GCNA9940.BT_B1.P001-001-003.
        return "GCNA9940.BT_" + paymentInfos.get(0).getBankBatchSeqID() + ".P001-001-003";
    }

    @Override
    public int getBatchSize() {
        return 500;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        return SCB_CommonPacker.packPay(request);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "BT";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo payment) {

        // A payment whose use field is null is not matched, because equalsIgnoreCase returns false
        // for null.
        return "overseaPay".equalsIgnoreCase(payment.getSubBizType()) && "BT".equalsIgnoreCase(payment.getUseCN());

    }


}
