package kd.ebg.aqap.business.payment.atomic;

import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.bank.impl.AbstractImpl;

/** Stand-in for the platform's payment template: doBiz runs pack, one exchange, then parse. */
public abstract class AbstractPayImpl extends AbstractImpl implements IPay {
    public abstract String pack(BankPayRequest request);

    public abstract EBBankPayResponse parse(BankPayRequest request, String response);

    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        return parse(request, doExchange(pack(request)));
    }

    @Override
    public int getBatchSize() {
        return 0;
    }

    /** The query service that syncs this payment's state; none unless the connector names one. */
    public Class<? extends IQueryPay> defaultQueryClass() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }
}
