/*
 * Balance service listed among the metadata's business classes. Each overridden method returns
 * null, except match, which returns false.
 */
package kd.ebg.aqap.banks.hsbcvnm.dc.services.balance;

import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.proxy.oversea.AbstractCodelessForeignBalanceImpl;

public class BalanceImpl extends AbstractCodelessForeignBalanceImpl implements IBalance {

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        return null;
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String res) {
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
        // Returning false means this class declines every balance request it is asked to match.
        return false;
    }

    private String getEncoding() {
        return "UTF-8";
    }
}
