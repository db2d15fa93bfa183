/*
 * Plugs the same-day balance query, business code eb.qry.001.1, into the balance framework. pack
 * and parse each hand the work to a fresh TodayBalancePacker or TodayBalanceParser, so this class
 * keeps no state between calls.
 */
package kd.ebg.aqap.banks.adbc.dc.services.balance;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public String pack(BankBalanceRequest request) {
        return new TodayBalancePacker().packTodayBalance(request);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest rqst, String rspStr) {
        return new TodayBalanceParser().parseTodayBalance(rqst, rspStr);
    }

    /**
     * Reports the query as not asynchronous; the reply is parsed from the same exchange.
     */
    @Override
    public boolean async() {
        return false;
    }

    @Override
    public String getDeveloper() {
        return "ht";
    }

    @Override
    public String getBizCode() {
        return "eb.qry.001.1";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("当日余额","TodayBalanceImpl_0","ebg-aqap-banks-adbc-dc");
    }

}
