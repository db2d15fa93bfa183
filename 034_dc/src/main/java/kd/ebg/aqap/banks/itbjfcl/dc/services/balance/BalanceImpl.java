/*
 * Queries the current balances of a batch of accounts in one XML request. pack writes one
 * QueryContent block for each account and picks the OperationType from the request's main account,
 * so every account in a batch is sent as the same kind. parse rejects any reply whose ProcessCode
 * is not "0000". For each RenContent it builds a BalanceInfo stamped with the local current time.
 * ActualBalance goes to the current balance and Balance to the available balance.
 */
package kd.ebg.aqap.banks.itbjfcl.dc.services.balance;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.banks.itbjfcl.dc.services.util.Helper;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.ITodayBatchBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 实时批量查询余额
 *
 */
public class BalanceImpl extends AbstractBalanceImpl implements ITodayBatchBalance {

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The HisBalanceImpl request goes to this same servlet path.
        factory.setUri("/FrontEnd/FrontEndServlet");
    }

    @Override
    public int limit() {
        // This is the batch size reported to the framework. pack adds one QueryContent per account
        // in the list it receives, so this value bounds the number of blocks in one message.
        return 100;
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

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        Element root = JDomUtils.createRoot("Iss_Itreasury");
        Element queryReq = JDomUtils.addChild(root, "QueryReq");

        // Only the request's main account is checked. If internal and external accounts were mixed
        // in one batch, all of them would be sent under that one account's type.
        boolean innerAcnt = Helper.isInnerAcnt(bankBalanceRequest.getAcnt().getAccNo());

        // The internal and external types are "4" and "6" here, while the history query uses "5"
        // and "7".
        JDomUtils.addChild(queryReq, "OperationType", innerAcnt ? "4" : "6");
        JDomUtils.addChild(queryReq, "SystemID", "ERP");
        // The pattern has a space before the milliseconds, so the send time ends with a
        // three-digit millisecond field after that space.
        JDomUtils.addChild(queryReq, "SendTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss SSS")));

        List<BankAcnt> bankAcntList = bankBalanceRequest.getBankAcntList();
        for (BankAcnt acnt : bankAcntList) {
            Element queryContent = JDomUtils.addChild(queryReq, "QueryContent");
            JDomUtils.addChild(queryContent, "AccountNo", acnt.getAccNo());
            // Five empty REVERSE elements are written for each account, after AccountNo.
            JDomUtils.addChild(queryContent, "REVERSE1", "");
            JDomUtils.addChild(queryContent, "REVERSE2", "");
            JDomUtils.addChild(queryContent, "REVERSE3", "");
            JDomUtils.addChild(queryContent, "REVERSE4", "");
            JDomUtils.addChild(queryContent, "REVERSE5", "");
        }
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String responseText) {
        Element root = JDomUtils.string2Root(responseText, RequestContextUtils.getCharset());

        Element queryRen = JDomUtils.getChildElement(root, "QueryRen");
        String processCode = JDomUtils.getChildText(queryRen, "ProcessCode");
        String processDesc = JDomUtils.getChildText(queryRen, "ProcessDesc");
        // The comparison ignores case. If ProcessCode is anything but "0000", or is missing, parse
        // throws and no balances are returned, even when RenContent rows are present.
        if (!"0000".equalsIgnoreCase(processCode)) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(processCode, processDesc));
        }
        // If the reply has no RenContent rows, the response holds an empty list.
        List<Element> elements = queryRen.getChildren("RenContent");
        List<BalanceInfo> balances = new ArrayList<>(16);
        for (Element renContent : elements) {
            String accountNo = JDomUtils.getChildText(renContent, "AccountNo");
            // Thousands separators are removed before the text is parsed, so "1,234.50" becomes
            // "1234.50".
            String balance = JDomUtils.getChildText(renContent, "Balance").replaceAll(",", "");
            String actualBalance = JDomUtils.getChildText(renContent, "ActualBalance").replaceAll(",", "");

            BalanceInfo balanceInfo = new BalanceInfo();
            // The inherited helper matches the returned AccountNo against the request's account
            // list to find which BankAcnt this row belongs to.
            setBankAcnt(balanceInfo, bankBalanceRequest.getBankAcntList(), accountNo);
            balanceInfo.setBankCurrency(bankBalanceRequest.getBankCurrency());
            // The bank returns no time, so the local time at parse is recorded.
            balanceInfo.setBalanceDateTime(LocalDateTime.now());
            // ActualBalance goes to the current balance and Balance to the available balance.
            // Swapping them would mix up the two figures.
            setCurrentBalance(balanceInfo, actualBalance);
            setAvailableBalance(balanceInfo, balance);
            balances.add(balanceInfo);
        }
        return new EBBankBalanceResponse(balances);
    }

}
