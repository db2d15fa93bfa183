package kd.ebg.aqap.business.apply.atomic;

import kd.ebg.aqap.business.apply.bank.BankQueryApplyRequest;
import kd.ebg.aqap.business.apply.bank.EBBankQueryApplyResponse;
import kd.ebg.egf.common.framework.bank.impl.AbstractImpl;

/** Stand-in for the platform's sign-up state query template: doBiz runs pack, one exchange, then parse. */
public abstract class AbstractQueryApplyImpl extends AbstractImpl implements IQueryApply {
    public abstract String pack(BankQueryApplyRequest request);

    public abstract EBBankQueryApplyResponse parse(BankQueryApplyRequest request, String response);

    @Override
    public EBBankQueryApplyResponse doBiz(BankQueryApplyRequest request) {
        return parse(request, doExchange(pack(request)));
    }
}
