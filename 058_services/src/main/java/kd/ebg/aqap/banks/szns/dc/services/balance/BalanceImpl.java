/*
 * Account balance query for this bank, sent under the business code B2EActBalQry. configFactory
 * builds the request URI from that code and the OpNo login value, then hands on to the parent
 * class for the rest of the connection setup.
 */
package kd.ebg.aqap.banks.szns.dc.services.balance;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.balance.atomic.AbstractCodelessBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

/**
 * 账户余额查询
 */
public class BalanceImpl extends AbstractCodelessBalanceImpl implements IBalance {
    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        return null;
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String responseStr) {
        return null;
    }

    @Override
    public String getDeveloper() {
        return "jdoe";
    }

    @Override
    public String getBizCode() {
        return "B2EActBalQry";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("银企直联账户余额查询", "BalanceImpl_0", "ebg-aqap-banks-szns-dc", new Object[0]);
    }


    @Override
    public String getStructIdPacker() {
        // The message structure ID is the business code itself.
        return getBizCode();
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // For example, if OpNo is op01, the URI becomes
        // /eweb/B2EActBalQry.do?userPassword=op01&SIGDATA=1.
        String uri = "/eweb/" + this.getBizCode() + ".do?userPassword=";
        uri = uri + RequestContextUtils.getParameter().getBankParameter("OpNo")+ "&" + "SIGDATA=1";
        factory.setUri(uri);
        // The URI is set first so the parent setup runs with it already in place.
        super.configFactory(factory);
    }
}
