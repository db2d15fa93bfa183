/*
 * History balance service for a whole date range. pack hands the request to HisBalancePacker, recv
 * unwraps the framed raw reply through TCommon, and parse passes the XML together with the request
 * to HisBalanceParser. getBizCode ties the service to the history-balance constant in TConstants.
 */
package kd.ebg.aqap.banks.sjb.cms.services.balance;

import java.io.InputStream;
import java.time.LocalDate;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sjb.cms.utils.TCommon;
import kd.ebg.aqap.banks.sjb.cms.utils.TConstants;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;

/**
 * 历史余额查询（200501 交易），一次查询整个日期范围，每日一条余额。
 */
public class HisBalanceImpl extends AbstractBalanceImpl implements IHisBalance {

    @Override
    public String pack(BankBalanceRequest request) {
        return HisBalancePacker.packHisBalance(request);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String response) {
        return HisBalanceParser.parseHisBalance(request, response);
    }

    @Override
    public String recv(InputStream inputStream) {
        // The superclass reads the raw stream. TCommon.parseRecvMsg then strips the frame, the
        // same as in TodayBalanceImpl, so parse receives plain XML.
        return TCommon.parseRecvMsg(super.recv(inputStream));
    }

    @Override
    public LocalDate limitDate() {
        // Returns null instead of a date.
        return null;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return TConstants.CODE_QueryHisBalance;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("历史余额查询", "HisBalanceImpl_0", "ebg-aqap-banks-sjb-cms");
    }
}
