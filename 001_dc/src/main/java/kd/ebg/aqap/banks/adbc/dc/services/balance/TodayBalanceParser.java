/*
 * Turns the bank's same-day balance reply into one BalanceInfo. An empty reply and any response
 * code other than "S0000" both end in a service exception. On success getBalance strips the header
 * and the namespace from the reply, reads the balances from the XML, and stamps them with the
 * local time of parsing.
 */
package kd.ebg.aqap.banks.adbc.dc.services.balance;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.adbc.dc.services.Parser;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.BalanceUtil;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TodayBalanceParser {

    EBGLogger logger = EBGLogger.getInstance().getLogger(TodayBalanceParser.class);

    public EBBankBalanceResponse parseTodayBalance(BankBalanceRequest rqst, String rspStr) {
        EBBankBalanceResponse bankBalanceResponse = new EBBankBalanceResponse();
        BalanceInfo balanceInfo = new BalanceInfo();
        // Unlike the historical balance parser, an empty reply throws at once instead of recording
        // an error on the entry.
        if (StringUtils.isEmpty(rspStr)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("返回报文为空", "TodayBalanceParser_0", "ebg-aqap-banks-adbc-dc"));
        }
        BankResponse bankResponse = Parser.parseResponse(rspStr);
        if (("S0000").equals(bankResponse.getResponseCode())) {
            // 设置余额相关信息
            getBalance(rspStr, balanceInfo, rqst.getBankAcntList());
            BalanceUtil.setBankCurrency(balanceInfo, rqst.getBankCurrency());
            // Capacity 16 is only a sizing hint; the list always holds exactly the one parsed
            // entry.
            List<BalanceInfo> balanceInfos = new ArrayList<>(16);
            balanceInfos.add(balanceInfo);
            bankBalanceResponse.setBalances(balanceInfos);
            logger.info("解析余额查询报文成功-----");
        } else {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(bankResponse.getResponseCode(), bankResponse.getResponseMessage()));
        }
        return bankBalanceResponse;
    }

    /**
     * Takes the body after the first "}\r\n" and removes the xmlns attribute in the same way as
     * the historical balance parser, so unqualified child names resolve.
     */
    public void getBalance(String rspStr, BalanceInfo balanceInfo, List<BankAcnt> bankAcntList) {
        // 先按照body中个的接口对象的命名空间中的 "}\r\n" 做切割，提取body的数据
        int index = rspStr.indexOf("}\r\n");
        String body = rspStr.substring(index + 1, rspStr.length());
        // 提取命名空间的内容
        String namespace = body.substring(body.indexOf(" xmlns="), body.indexOf("\">") + 1);
        // 从body中剔除命名空间
        String context = body.replace(namespace, "");
        try {
            // 将string转为element对象
            Element bankDate = JDomUtils.string2Root(context, "UTF-8");
            // 取余额应答Element对象
            Element accountBalance = bankDate.getChild("AccountBalance");
            // 从element对象中取出各个节点的值
            String str_balance = accountBalance.getChildTextTrim("Balance");
            String str_doBalance = accountBalance.getChildTextTrim("DoBalance");
            String account = accountBalance.getChildTextTrim("Account");
            // The reply's account number is matched against the request's account list.
            BalanceUtil.setBankAcnt(balanceInfo, bankAcntList, account);
            BalanceUtil.setAvailableBalance(balanceInfo, str_doBalance);
            // The reply fields read here include no date, so the balance is stamped with the
            // moment of parsing.
            BalanceUtil.setBalanceDateTime(balanceInfo, LocalDateTime.now());
            BalanceUtil.setCurrentBalance(balanceInfo, str_balance);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析余额报文失败。", "TodayBalanceParser_3", "ebg-aqap-banks-adbc-dc"), e);
        }
    }


}
