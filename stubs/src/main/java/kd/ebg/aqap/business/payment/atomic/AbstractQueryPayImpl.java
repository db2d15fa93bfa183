package kd.ebg.aqap.business.payment.atomic;

import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.bank.impl.AbstractImpl;

/**
 * Stand-in for the platform's payment state query template: doBiz splits the payments into batches
 * of the service's batch size and runs pack, one exchange, then parse for each.
 */
public abstract class AbstractQueryPayImpl extends AbstractImpl implements IQueryPay {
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

    /** Whether this query service is the one for the payment. */
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }
}
