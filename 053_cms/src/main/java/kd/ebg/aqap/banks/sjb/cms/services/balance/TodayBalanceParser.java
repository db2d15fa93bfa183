/*
 * Parses a 200108 response into exactly one balance record. Any head code other than "0_0000"
 * raises a service exception. The timestamp is taken from the head, and the currency, balance and
 * available balance from the body. When the body has no currency, the request's currency is used.
 */
package kd.ebg.aqap.banks.sjb.cms.services.balance;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.banks.sjb.cms.utils.TCommon;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.BalanceUtil;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 当日余额查询响应解析
 */
public class TodayBalanceParser {

    public static EBBankBalanceResponse parseTodayBalance(BankBalanceRequest req, String rspStr) throws EBServiceException {
        String encoding = RequestContextUtils.getCharset();

        Element ap = JDomUtils.string2Root(rspStr, encoding);
        Element head = ap.getChild("head");
        BankResponse response = TCommon.parseBankResponse(head);

        // The comparison ignores case, and the exception text carries the bank's code and message.
        if (!"0_0000".equalsIgnoreCase(response.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(response.getResponseCode(), response.getResponseMessage()));
        }

        // The date and time sit in the head, not the body. Joined below, they must form fourteen
        // digits, yyyyMMdd followed by HHmmss.
        String tr_acdt = head.getChildTextTrim("tr_acdt");
        String tr_time = head.getChildTextTrim("tr_time");


        // 余额，未返回币种时取请求币种
        Element body = ap.getChild("body");
        String cur_code = body.getChildTextTrim("cur_code");
        if (StringUtils.isEmpty(cur_code)) {
            cur_code = req.getBankCurrency();
        }
        String balance = body.getChildTextTrim("balance");
        String use_balance = body.getChildTextTrim("use_balance");

        List<BalanceInfo> balances = new ArrayList<>(1);
        BalanceInfo balanceInfo = new BalanceInfo();
        balances.add(balanceInfo);

        // 银行账号
        BalanceUtil.setBankAcnt(balanceInfo, req.getAcnt());
        // 币种
        BalanceUtil.setBankCurrency(balanceInfo, req.getBankCurrency(), cur_code);

        BalanceUtil.setBalanceDateTime(balanceInfo, tr_acdt + tr_time, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));

        // 余额
        BalanceUtil.setCurrentBalance(balanceInfo, balance);
        // 可用余额
        BalanceUtil.setAvailableBalance(balanceInfo, use_balance);

        return new EBBankBalanceResponse(balances);
    }

}
