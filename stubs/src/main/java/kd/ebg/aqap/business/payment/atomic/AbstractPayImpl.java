package kd.ebg.aqap.business.payment.atomic;

import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.bank.impl.AbstractImpl;

/**
 * Stand-in for the platform's payment template: doBiz splits the payments into batches of the
 * service's batch size and runs pack, one exchange, then parse for each.
 */
public abstract class AbstractPayImpl extends AbstractImpl implements IPay {
    public abstract String pack(BankPayRequest request);

    public abstract EBBankPayResponse parse(BankPayRequest request, String response);

    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        return PayBatches.run(request, getBatchSize(), batch -> parse(batch, doExchange(pack(batch))));
    }

    @Override
    public int getBatchSize() {
        return 0;
    }

    /** The query service that syncs this payment's state; none unless the connector names one. */
    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }
}
