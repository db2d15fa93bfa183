/*
 * Balance service registered for this bank version on top of the codeless foreign balance base
 * class. Every override shown gives an empty answer: pack and parse return null, the developer,
 * business code and description getters return null, and match answers false for every balance
 * request, so no bank message is built or read here.
 */
package kd.ebg.aqap.banks.hsbcind.dc.service.balance;

import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.proxy.oversea.AbstractCodelessForeignBalanceImpl;

/**
 * 余额接口
 */
public class BalanceImpl extends AbstractCodelessForeignBalanceImpl implements IBalance{

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        return null;
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String s) {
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

    @Override
    public boolean match(BankBalanceRequest bankBalanceRequest) {
        return false;
    }

    private String getEncoding() {
        return "UTF-8";
    }
}
