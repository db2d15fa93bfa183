package kd.ebg.aqap.business.balance.atomic;

import java.math.BigDecimal;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.framework.bank.impl.AbstractImpl;
import kd.ebg.egf.common.utils.string.StringUtils;

/** Stand-in for the platform's balance template: doBiz runs pack, one exchange, then parse. */
public abstract class AbstractBalanceImpl extends AbstractImpl implements IBalance {
    public abstract String pack(BankBalanceRequest request);

    public abstract EBBankBalanceResponse parse(BankBalanceRequest request, String response);

    @Override
    public EBBankBalanceResponse doBiz(BankBalanceRequest request) {
        return parse(request, doExchange(pack(request)));
    }

    /** The requested currency where one was asked for, else the one the bank gave. */
    protected void setBankCurrency(BalanceInfo info, String requestCurrency, String bankCurrency) {
        info.setCurrency(StringUtils.isEmpty(requestCurrency) ? bankCurrency : requestCurrency);
    }

    protected void setCurrentBalance(BalanceInfo info, String amount) {
        info.setCurrentBalance(toAmount(amount));
    }

    protected void setAvailableBalance(BalanceInfo info, String amount) {
        info.setAvailableBalance(toAmount(amount));
    }

    private static BigDecimal toAmount(String amount) {
        return StringUtils.isEmpty(amount) ? null : new BigDecimal(amount.trim());
    }
}
