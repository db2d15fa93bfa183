/*
 * Answers balance queries from stored records, without building or parsing a bank message.
 * balance() hands off to queryBalance. That method takes the latest saved record for the account,
 * the context's customer, the bank version and the requested currency, fetched from a repository
 * bean in the Spring context, and turns it into one BalanceInfo. It relies on the current
 * EBContext carrying customer and bank version IDs. If no record matches, it throws a service
 * exception rather than returning an empty response.
 */
package kd.ebg.aqap.banks.dbs.h2h.services.balance;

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
    public String getDeveloper() {
        return null;
    }

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        return null;
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String response) {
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

    @Override
    public EBBankBalanceResponse balance(BankBalanceRequest request) {
        // The pack and parse stubs are bypassed, because the result comes entirely from
        // queryBalance.
        return queryBalance(request);
    }

    private EBBankBalanceResponse queryBalance(BankBalanceRequest request) {
        BankAcnt acnt = request.getAcnt();
        EBContext context = EBContext.getContext();
        OverseaBalanceRepository overseaBalanceRepository = (OverseaBalanceRepository) SpringContextUtil.getBean(OverseaBalanceRepository.class);
        //按账号、客户、银行版本和币别查询最新余额
        OverseaBalance balance = overseaBalanceRepository.getLastestBalance(acnt.getAccNo(), context.getCustomID(),
                context.getBankVersionID(), request.getBankCurrency());
        // No saved record means no file has supplied this balance yet, so the call fails with a
        // service exception.
        if (balance == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("星展银行余额记录不存在，请先确认银行是否推送了对应的文件数据。", "BalanceImpl_0", "ebg-aqap-banks-dbs-h2h"));
        }
        BalanceInfo balanceInfo = new BalanceInfo();
        //当前余额
        if (balance.getCurrentBalance() != null) {
            balanceInfo.setCurrentBalance(balance.getCurrentBalance());
        } else {
            balanceInfo.setError(ResManager.loadKDString("银行返回的当前余额为空。", "BalanceUtils_0", "ebg-egf-common"));
        }
        //账户币别,此处是银行账户当前的币别
        balanceInfo.setBankCurrency(request.getBankCurrency());
        //可用余额
        if (balance.getAvailableBalance() != null) {
            balanceInfo.setAvailableBalance(balance.getAvailableBalance());
        }
        //账户信息
        balanceInfo.setBankAcnt(acnt);

        //上日可用余额
        if (balance.getLastDayBalance() != null) {
            balanceInfo.setLastDayAvlBalance(balance.getLastDayBalance());
        }
        //余额时间
        balanceInfo.setBalanceDateTime(balance.getBalanceDate());
        return new EBBankBalanceResponse(Lists.newArrayList(balanceInfo));
    }
}
