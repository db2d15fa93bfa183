package kd.ebg.aqap.proxy.oversea;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.proxy.oversea.entity.OverseaBalance;
import kd.ebg.aqap.proxy.oversea.repository.OverseaBalanceRepository;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * Stand-in for the platform: the balance template of banks whose balances come in files (read by
 * AbstractCodelessCAMTHandler): doBiz sends nothing and answers with the account's latest balance
 * kept for the bank version, in the requested currency where one is asked for.
 */
public abstract class AbstractCodelessForeignBalanceImpl extends AbstractBalanceImpl {

    public boolean match(BankBalanceRequest request) {
        return true;
    }

    @Override
    public EBBankBalanceResponse doBiz(BankBalanceRequest request) {
        String accNo = request.getAcnt().getAccNo();
        OverseaBalance balance = new OverseaBalanceRepository().getLastestBalance(accNo, null,
                EBContext.getContext().getBankVersionID(), request.getBankCurrency());
        if (balance == null) {
            throw EBExceiptionUtil.serviceException("no balance of account " + accNo + " has come from the bank yet");
        }
        BalanceInfo info = new BalanceInfo();
        info.setBankAcnt(request.getAcnt());
        info.setCurrency(balance.getCurrency());
        info.setCurrentBalance(balance.getCurrentBalance());
        info.setAvailableBalance(balance.getAvailableBalance());
        info.setBalanceDateTime(balance.getBalanceDate());
        List<BalanceInfo> balances = new ArrayList<>();
        balances.add(info);
        return new EBBankBalanceResponse(balances);
    }
}
