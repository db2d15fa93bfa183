/*
 * Builds and reads a balance query for one account. pack checks that only one currency is
 * requested, puts the first account's number under "accountNo" in a data object made for the
 * balance operation code, and wraps it through CommonPacker as a "balance" request. parse unwraps
 * the reply through CommonParser, checks that it succeeded, and turns its "curBal" into one
 * BalanceInfo for that same first account. Both methods use element 0 of the request's account
 * list.
 */
package kd.ebg.aqap.banks.bjb.opa.service.balance;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjb.opa.service.constants.BankBizConstants;
import kd.ebg.aqap.banks.bjb.opa.service.utils.CommonPacker;
import kd.ebg.aqap.banks.bjb.opa.service.utils.CommonParser;
import kd.ebg.aqap.banks.bjb.opa.service.utils.CommonUtils;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {


    @Override
    public String pack(BankBalanceRequest request) {
        CommonUtils.checkSingleCurrency(request.getCurrency());
        JSONObject requestJson = CommonPacker.createData(getBizCode());
        // Any accounts after the first in the list are not sent.
        requestJson.put("accountNo",request.getBankAcntList().get(0).getAccNo());
        String xmlRequest = CommonPacker.createRequest("balance",requestJson.toJSONString());
        return xmlRequest;
    }


    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String res) {
        res = CommonParser.parseResponse(res);
        CommonUtils.checkSuccess(res);
        JSONObject response = JSONObject.parseObject(res);
        // If the reply has no "curBal", this is null and the replaceAll below throws a
        // NullPointerException.
        String curBal = response.getString("curBal");

        // Thousands separators are removed, so "1,234.56" becomes "1234.56" before it is set as
        // the current balance.
        curBal = curBal.replaceAll(",", "");

        BalanceInfo balanceInfo = new BalanceInfo();
        setBankAcnt(balanceInfo, bankBalanceRequest.getBankAcntList().get(0));
        setCurrentBalance(balanceInfo, curBal);
        balanceInfo.setBankCurrency(bankBalanceRequest.getBankCurrency());

        return new EBBankBalanceResponse(Collections.singletonList(balanceInfo));
    }

    @Override
    public String getDeveloper() {
        return "developer";
    }

    @Override
    public String getBizCode() {
        return BankBizConstants.CebankQueryBalanceOp;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("余额查询", "TodayBalanceImpl_0", "ebg-aqap-banks-bjb-opa", new Object[0]);
    }
}
