/*
 * Sends the bank's same-day balance query (code 500001). All message building and reading is left
 * to the shared YnhtbPacker and YnhtbParser helpers, so any change to the message format belongs
 * there. This class only supplies the business code, the description and the HTTP setup.
 */
package kd.ebg.aqap.banks.ynhtb.dc.services.balance;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ynhtb.dc.utils.YnhtbPacker;
import kd.ebg.aqap.banks.ynhtb.dc.utils.YnhtbParser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        return YnhtbPacker.packBalance(bankBalanceRequest);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String responseStr) {
        return YnhtbParser.parseBalance(bankBalanceRequest,responseStr);
    }

    @Override
    public String getDeveloper() {
        return "dev_user";
    }

    @Override
    public String getBizCode() {
        return "500001";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("当日余额查询",
                "TodayBalanceImpl_0", "ebg-aqap-banks-ynhtb-dc", new Object[0]);
    }

    /**
     * The base configuration runs first, and the XML content type is set after it, so this header
     * is the one sent with the request.
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type","text/xml");
    }
}
