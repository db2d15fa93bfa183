package kd.ebg.aqap.business.apply.atomic;

import kd.ebg.aqap.business.apply.bank.BankApplyRequest;
import kd.ebg.aqap.business.apply.bank.EBBankApplyResponse;
import kd.ebg.egf.common.framework.bank.impl.AbstractImpl;

/** Stand-in for the platform's sign-up template: doBiz runs pack, one exchange, then parse. */
public abstract class AbstractApplyImpl extends AbstractImpl implements IApply {
    public abstract String pack(BankApplyRequest request);

    public abstract EBBankApplyResponse parse(BankApplyRequest request, String response);

    @Override
    public EBBankApplyResponse doBiz(BankApplyRequest request) {
        return parse(request, doExchange(pack(request)));
    }
}
