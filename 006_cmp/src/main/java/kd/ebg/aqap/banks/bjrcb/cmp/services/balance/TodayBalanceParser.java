/*
 * Converts the bank's current-balance reply into a balance response for one account. The reply is
 * parsed through Parser, and the head's ret_code then picks the path. On 0000, the body is checked
 * and mapped into a single BalanceInfo. Any other code is wrapped into a service exception.
 * Failures surface as exceptions rather than as an empty result.
 */
package kd.ebg.aqap.banks.bjrcb.cmp.services.balance;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjrcb.cmp.services.Parser;
import kd.ebg.aqap.banks.bjrcb.cmp.utils.DateUtil;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.jdom2.Document;
import org.jdom2.Element;

public class TodayBalanceParser {
    public EBBankBalanceResponse parseTodayBalance(BankBalanceRequest request, String rspMsg) throws EBServiceException {
        EBBankBalanceResponse balanceRsp = new EBBankBalanceResponse();
        BalanceInfo balanceInfo = new BalanceInfo();
        BankAcnt bankAcnt = request.getAcnt();
        balanceInfo.setBankAcnt(bankAcnt);
        Document rspXml = Parser.parseReceiveMsg2Doc(rspMsg);
        Element head = rspXml.getRootElement().getChild("head");
        String ret_code = head.getChildText("ret_code");
        if (ret_code.equals("0000")){
            Element body = rspXml.getRootElement().getChild("body");
            String resMsg = "";
            // The returned account must equal the requested one, ignoring case. A mismatch throws
            // instead of reporting another account's balance.
            if (!body.getChildText("acno").equalsIgnoreCase(request.getAcnt().getAccNo())){
                resMsg = String.format(ResManager.loadKDString("本次余额查询异常，请求查询的账户（%1$s）和返回结果的账户（%2$s）不一致","TodayBalanceParser_6","ebg-aqap-banks-bjrcb-cmp"),
                        request.getAcnt().getAccNo(), body.getChildText("acno"));
                throw EBExceiptionUtil.serviceException(resMsg);
            }
            String balance = body.getChildText("balance");
            String use_balance = body.getChildText("use_balance");
            // balance is required and use_balance is optional. For example, balance "1000.00" with
            // no use_balance gives a current balance of 1000.00 and leaves the available balance
            // unset. Non-numeric text makes BigDecimal throw NumberFormatException.
            if (StringUtils.isNotEmpty(balance)){
                balanceInfo.setCurrentBalance(new BigDecimal(balance));
                if (StringUtils.isNotEmpty(use_balance)){
                    balanceInfo.setAvailableBalance(new BigDecimal(use_balance));
                }
                String currency = body.getChildText("cur_code");
                // Falls back to the request's currency only when cur_code is absent. An empty
                // cur_code element yields an empty string instead.
                balanceInfo.setBankCurrency(currency==null?request.getBankCurrency():currency);
                // The timestamp is the local time of parsing, not a time sent by the bank.
                balanceInfo.setBalanceDateTime(DateUtil.dateTolocalDateTime(new Date()));
                balanceRsp.setBalances(Collections.singletonList(balanceInfo));
            }else {
                resMsg = ResManager.loadKDString("当前余额字段（balance）解析为空值","TodayBalanceParser_8","ebg-aqap-banks-bjrcb-cmp");
                throw EBExceiptionUtil.serviceException(resMsg);
            }
        }else{
            // For any code other than 0000, the message carries the code, ret_info and ext_info. A
            // missing element appears as null in the formatted text.
            String ret_msg = head.getChildText("ret_info");
            String ret_extMsg = head.getChildText("ext_info");
            String resMsg = String.format(ResManager.loadKDString("本次余额查询异常，异常返回码：%1$s，异常信息：%2$s，附加信息：%3$s。","TodayBalanceParser_7","ebg-aqap-banks-bjrcb-cmp"),
                    ret_code,ret_msg,ret_extMsg);
            throw EBExceiptionUtil.serviceException(resMsg);
        }
        return balanceRsp;
    }
}
