/*
 * Turns the bank's balance reply into an EBBankBalanceResponse. GYB_Parser reads the common
 * header, and any response code other than "0000" is thrown as a service exception with tip text.
 * Otherwise each RespondRecord under RespondBody becomes one BalanceInfo tied to the requested
 * account.
 */
package kd.ebg.aqap.banks.gyb.dc.balance;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.banks.gyb.dc.helper.GYB_Parser;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.BalanceUtil;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TodayBalanceParser {

    /*
     * 解析余额响应：RespondBody 下每条 RespondRecord 生成一条余额信息
     */
    public EBBankBalanceResponse parseTodayBalance(BankBalanceRequest rqst, String rspStr) {
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());

        BankResponse bankResponse = GYB_Parser.parserCommonInfo(root);

        // "0000" is the only code accepted as success; with the constant first, a null code also
        // fails.
        if (!"0000".equals(bankResponse.getResponseCode())) {
            String errorMsg = ShowTipUtil.getResponseErrorTips(bankResponse.getResponseCode(), bankResponse.getResponseMessage());
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        Element resBody = JDomUtils.getChildElement(root, "RespondBody");
        // If RespondBody has no RespondRecord children, the loop is skipped and an empty balance
        // list is returned rather than an error.
        List<Element> rowList = resBody.getChildren("RespondRecord");
        List<BalanceInfo> banBalanceInfos = new ArrayList<>(1);

        for (int j = 0; j < rowList.size(); j++) {
            JDomUtils.getChildText(rowList.get(j), "AcctName");
            // The element names Balance, AvialiableBalance and Currrency are matched literally, so
            // they must stay spelled exactly as written.
            String amount = JDomUtils.getChildText(rowList.get(j), "Balance");
            String balanceAvailable = JDomUtils.getChildText(rowList.get(j), "AvialiableBalance");
            String Currrency = JDomUtils.getChildText(rowList.get(j), "Currrency");
            BalanceInfo balanceInfo = new BalanceInfo();

            // Currency is set from both the requested currency and the code in the reply, through
            // BalanceUtil.
            BalanceUtil.setBankCurrency(balanceInfo, rqst.getBankCurrency(), Currrency);
            // Every record is tied to the requested account rather than to an account from the
            // reply, so several records would all belong to that one account.
            balanceInfo.setBankAcnt(rqst.getAcnt());
            // The balance time is the local clock at parse time, not a timestamp from the bank.
            balanceInfo.setBalanceDateTime(LocalDateTime.now());
            BalanceUtil.setCurrentBalance(balanceInfo, amount);
            BalanceUtil.setAvailableBalance(balanceInfo, balanceAvailable);
            banBalanceInfos.add(balanceInfo);
        }
        return new EBBankBalanceResponse(banBalanceInfos);
    }

}
