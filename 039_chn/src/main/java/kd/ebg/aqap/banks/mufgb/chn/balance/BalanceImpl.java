/*
 * Runs the current-account balance query. configFactory points the connection at the URI bank
 * parameter and sets XML headers. pack hands request building to Packer, and parse turns the reply
 * text into balance entries through Paser and wraps them in a response. The business code
 * h2h.001.001 and a localized description identify this call.
 */
package kd.ebg.aqap.banks.mufgb.chn.balance;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.mufgb.chn.MufgbMetaDataImpl;
import kd.ebg.aqap.banks.mufgb.chn.utils.Packer;
import kd.ebg.aqap.banks.mufgb.chn.utils.Paser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {
    /**
     * The URI is read from the bank parameter keyed by MufgbMetaDataImpl.URI, so renaming that key
     * affects this call. The body is sent as text/xml with a browser-style User-Agent header.
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri(RequestContextUtils.getBankParameterValue(MufgbMetaDataImpl.URI));

        factory.setHttpHeader("Content-Type", "text/xml");
        factory.setHttpHeader("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)");
    }

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        return Packer.packBalanceRequest(bankBalanceRequest);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String rspStr) {
        // Paser receives both the original request and the raw reply. The resulting list becomes
        // the whole response.
        List<BalanceInfo> balanceInfos = Paser.paserBalance(bankBalanceRequest, rspStr);
        return new EBBankBalanceResponse(balanceInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // This shares its code family with the detail query, which uses h2h.001.002.
        return "h2h.001.001";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("活期帐户余额查询",
                "BalanceImpl_0", "ebg-aqap-banks-mufgb-chn");
    }
}
