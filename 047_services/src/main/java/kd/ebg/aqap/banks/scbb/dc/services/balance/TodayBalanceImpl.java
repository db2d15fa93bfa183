/*
 * Fetches an account's current balance with the B2EActBalQry transaction. pack sends an XML
 * Message with the shared head and one Map holding only the account number. configFactory points
 * the connection at the matching endpoint, with the login password in the query string. parse runs
 * the shared success check, then builds one BalanceInfo per returned Map, stamping each with the
 * local time of parsing, since no date is read from the reply.
 */
package kd.ebg.aqap.banks.scbb.dc.services.balance;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.scbb.dc.services.utils.CommonUtil;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public String pack(BankBalanceRequest request) {
        String accNo = request.getAcnt().getAccNo();
        Element root = new Element("Message");
        JDomUtils.addChild(root, CommonUtil.buildHead("B2EActBalQry", Sequence.gen18Sequence()));
        Element body = JDomUtils.addChild(root, "Body");
        Element List = JDomUtils.addChild(body,"List");
        Element Map = JDomUtils.addChild(List,"Map");
        // Unlike the history query, the account field here is named AcNo, and no currency or dates
        // are sent.
        JDomUtils.addChild(Map, "AcNo", accNo);
        return JDomUtils.root2StringNoIndentLineNoSeparator(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String rspStr) {
        // The shared success check runs before the body is read.
        CommonUtil.resSuccessCheck(rspStr);
        List<BalanceInfo> balanceInfos = new ArrayList<>(16);
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element child = root.getChild("Body").getChild("List");
        // A missing List is a service failure; the message reuses the history service's resource
        // key.
        if (child == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回List节点为空。", "HistoryBalanceImpl_0", "ebg-aqap-banks-scbb-dc"));
        }
        List<Element> list = child.getChildren("Map");
        for (Element element : list) {
            BalanceInfo balanceInfo = new BalanceInfo();
            // Each entry is parsed in its own try block, so one bad Map records its error on its
            // BalanceInfo and the rest still come back.
            try {
                String currency = JDomUtils.getChildText(element, "Currency");
                // An empty Currency falls back to the request's currency.
                currency = StringUtils.isEmpty(currency) ? request.getBankCurrency() : currency;
                balanceInfo.setBankAcnt(request.getAcnt());
                // The balance time is the moment of parsing, not a value supplied by the bank.
                balanceInfo.setBalanceDateTime(LocalDateTime.now());
                String currentBalance = element.getChildText("Balance");
                String availableBalance = element.getChildText("AvailBal");
                this.setBankCurrency(balanceInfo, request.getBankCurrency(), currency);
                this.setBalanceDateTime(balanceInfo, LocalDateTime.now());
                this.setCurrentBalance(balanceInfo, currentBalance);
                this.setAvailableBalance(balanceInfo, availableBalance);
            } catch (Exception e) {
                balanceInfo.setError(e.getMessage());
            }
            balanceInfos.add(balanceInfo);
        }
        return new EBBankBalanceResponse(balanceInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "B2EActBalQry";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询当日余额", "TodayBalanceImpl_1", "ebg-aqap-banks-scbb-dc");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Same URI pattern as the history query, with the password taken from login parameter
        // "password"; it is set before the parent configures the rest of the factory.
        String uri = "/web_eibs/B2EActBalQry.do?userPassword="+ RequestContextUtils.getParameter().getBankParameter("password") +"&SIGDATA=1";
        factory.setUri(uri);
        super.configFactory(factory);
    }
}
