/*
 * Today's balance service. pack delegates to TodayBalancePacker, recv unwraps the framed reply,
 * and parse hands the XML with the original request to TodayBalanceParser. getBizCode returns the
 * query-balance constant. Unlike HisBalanceImpl, it implements IBalance and does not override
 * limitDate.
 */
package kd.ebg.aqap.banks.sjb.cms.services.balance;

import java.io.InputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sjb.cms.utils.TCommon;
import kd.ebg.aqap.banks.sjb.cms.utils.TConstants;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;

/**
 * 当日余额查询（200108 交易）。
 */
public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public String pack(BankBalanceRequest request) {
        return TodayBalancePacker.packTodayBalance(request);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String response) {
        return TodayBalanceParser.parseTodayBalance(request, response);
    }

    /**
     * 去掉响应的 10 位包长和 "00"，余下为 XML。
     */
    @Override
    public String recv(InputStream inputStream) {
        return TCommon.parseRecvMsg(super.recv(inputStream));
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return TConstants.CODE_QueryBalance;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("当日余额查询", "TodayBalanceImpl_0", "ebg-aqap-banks-sjb-cms");
    }
}
