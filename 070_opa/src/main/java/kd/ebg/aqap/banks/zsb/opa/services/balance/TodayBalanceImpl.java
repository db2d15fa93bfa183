/*
 * Queries the current balance of one account by sending its account number through SdkInit and
 * turns the JSON reply into one BalanceInfo. SdkInit.init runs before SdkInit.send on every call.
 * Any result code other than "000000" raises a service exception carrying the bank's code and
 * description. Each balance field is filled only when the reply carries a non-empty value for it.
 */
package kd.ebg.aqap.banks.zsb.opa.services.balance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import kd.ebg.aqap.banks.zsb.opa.services.utils.SdkInit;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {


    /**
     * Builds and parses the request inline rather than through pack and parse, so only this method
     * does the work.
     */
    @Override
    public EBBankBalanceResponse balance(BankBalanceRequest request) {
        SdkInit.init();
        Map<String, Object> body = new HashMap<>(1);
        //账号
        body.put("accNo", request.getAcnt().getAccNo());
        // Sequence.genSequence gives each call a fresh trace number; the reply is a JSON string
        // with resultcode, resultdesc and a body object.
        String rspStr = SdkInit.send("yqwfw_qryAccBalance", Sequence.genSequence(), body);
        JSONObject root = JSON.parseObject(rspStr);
        String statusCode = root.getString("resultcode");
        String statusDesc = root.getString("resultdesc");
        // The comparison ignores case, and a missing resultcode (null) also fails it and throws.
        if (!"000000".equalsIgnoreCase(statusCode)) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(statusCode, statusDesc));
        }
        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setBankAcnt(request.getAcnt());
        balanceInfo.setBankCurrency(request.getBankCurrency());
        // The balance time is the local clock when the reply is parsed, not a time reported by the
        // bank.
        balanceInfo.setBalanceDateTime(LocalDateTime.now());
        JSONObject jsonBody = root.getJSONObject("body");
        String bal = jsonBody.getString("bal");
        // A missing or empty value leaves the field unset; a non-numeric string such as "12,3"
        // makes the BigDecimal constructor throw, while "1234.50" becomes 1234.50.
        if (!StringUtils.isEmpty(bal)) {
            balanceInfo.setCurrentBalance(new BigDecimal(bal));
        }
        String availableBal = jsonBody.getString("availableBal");
        if (!StringUtils.isEmpty(availableBal)) {
            balanceInfo.setAvailableBalance(new BigDecimal(availableBal));
        }
        // The bank's previous-day balance is stored as the last-day available balance.
        String yestodayBal = jsonBody.getString("yestodayBal");
        if (!StringUtils.isEmpty(yestodayBal)) {
            balanceInfo.setLastDayAvlBalance(new BigDecimal(yestodayBal));
        }

        return new EBBankBalanceResponse(Lists.newArrayList(balanceInfo));
    }

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        return null;
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String rspStr) {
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
