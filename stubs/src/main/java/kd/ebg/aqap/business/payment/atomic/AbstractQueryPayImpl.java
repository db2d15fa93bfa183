package kd.ebg.aqap.business.payment.atomic;

import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.egf.common.framework.bank.impl.AbstractImpl;

/** Stand-in for the platform's payment state query template: doBiz runs pack, one exchange, then parse. */
public abstract class AbstractQueryPayImpl extends AbstractImpl implements IQueryPay {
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
}
