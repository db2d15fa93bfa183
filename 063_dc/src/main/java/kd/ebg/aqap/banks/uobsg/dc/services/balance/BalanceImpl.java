/*
 * Answers a balance query from stored statement data rather than a live bank call: it looks up the
 * newest saved OverseaBalance record for the account, customer, bank version and currency, and
 * returns it as a single BalanceInfo. Records of this kind are built by the MT940 handler from the
 * closing, available and opening balances of each statement file.
 */
package kd.ebg.aqap.banks.uobsg.dc.services.balance;

import com.google.common.collect.Lists;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.aqap.proxy.oversea.entity.OverseaBalance;
import kd.ebg.aqap.proxy.oversea.repository.OverseaBalanceRepository;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.model.bank.BankAcnt;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public EBBankBalanceResponse balance(BankBalanceRequest request) {
        BankAcnt acnt = request.getAcnt();
        EBContext tlContext = EBContext.getContext();
        // The lookup key combines the request's account number and currency with the customer ID
        // and bank version ID from the thread's EBContext, so the context must be set before this
        // runs.
        OverseaBalanceRepository overseaBalanceRepository = SpringContextUtil.getBean(OverseaBalanceRepository.class);
        OverseaBalance lastestBalance = overseaBalanceRepository.getLastestBalance(acnt.getAccNo(), tlContext.getCustomID(),
                tlContext.getBankVersionID(), request.getBankCurrency());
        // With no stored record there is nothing to report, so the call fails with a service
        // exception instead of returning an empty response.
        if (lastestBalance == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("大华银行余额记录不存在，请先确认银行是否推送了对应的文件数据。",
                    "BalanceImpl_0", "ebg-aqap-banks-uobsg-dc", new Object[0]));
        }
        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setCurrentBalance(lastestBalance.getCurrentBalance());//Balance
        balanceInfo.setBankCurrency(request.getBankCurrency());
        balanceInfo.setAvailableBalance(lastestBalance.getAvailableBalance());//balance
        balanceInfo.setBankAcnt(acnt);//acntNo,acntName,bankName
        // The "last day" value is the statement's opening balance, which the handler stores
        // already signed (negative for a debit opening balance).
        balanceInfo.setLastDayAvlBalance(lastestBalance.getLastDayBalance());
        balanceInfo.setBalanceDateTime(lastestBalance.getBalanceDate());
        return new EBBankBalanceResponse(Lists.newArrayList(balanceInfo));

    }

    /**
     * pack and parse return null because no bank request is built or parsed; balance() reads the
     * repository directly.
     */
    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        //We parse balance from swift file. So we don't need this method
        return null;
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String packRetData) {
        //We parse balance from swift file. So we don't need this method
        return null;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

}
