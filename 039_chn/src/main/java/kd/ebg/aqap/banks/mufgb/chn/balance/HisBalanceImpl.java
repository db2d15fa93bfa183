/*
 * Runs the historical balance query with the same connection setup, request packing and reply
 * parsing as the current balance query, because both classes call Packer.packBalanceRequest and
 * Paser.paserBalance. It differs in implementing IHisBalance and in returning null for the limit
 * date, developer, business code and description.
 */
package kd.ebg.aqap.banks.mufgb.chn.balance;

import java.time.LocalDate;
import java.util.List;

import kd.ebg.aqap.banks.mufgb.chn.MufgbMetaDataImpl;
import kd.ebg.aqap.banks.mufgb.chn.utils.Packer;
import kd.ebg.aqap.banks.mufgb.chn.utils.Paser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public class HisBalanceImpl extends AbstractBalanceImpl implements IHisBalance {
    /**
     * These connection settings match BalanceImpl exactly: the URI comes from the bank parameter
     * and the headers are text/xml. When one class changes, keep the other in step.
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
        List<BalanceInfo> balanceInfos = Paser.paserBalance(bankBalanceRequest, rspStr);
        return new EBBankBalanceResponse(balanceInfos);
    }

    @Override
    public LocalDate limitDate() {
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
