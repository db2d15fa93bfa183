/*
 * Queries account balances through the bank's B2EActBalQry transaction. configFactory sets the
 * request URI with the communication password, and pack wraps the request's account number in a
 * Message/Head/Body XML document. parse reads the reply with the same context charset, rejects any
 * non-success response code or an empty Map list, and turns each returned Map into one
 * BalanceInfo.
 */
package kd.ebg.aqap.banks.gdnxs.dc.services.balance;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gdnxs.dc.services.utils.GDNXS_Packer;
import kd.ebg.aqap.banks.gdnxs.dc.services.utils.GDNXS_Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * @Description 账户信息查询（交易码B2EActBalQry）
 */
public class BalanceImpl extends AbstractBalanceImpl implements IBalance {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(BalanceImpl.class);

    @Override
    public String getBizCode() {
        return "B2EActBalQry";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("2.4.1.2账户信息查询（交易码B2EActBalQry）",
                "BalanceImpl_6", "ebg-aqap-banks-gdnxs-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        StringBuilder sb = new StringBuilder();
        // For example, with password p the URI becomes
        // /eweb/B2EActBalQry.do?userPassword=p&SIGDATA=0. SIGDATA is always sent as 0.
        sb.append("/eweb/").append(getBizCode()).append(".do?")
                .append("userPassword").append("=").append(RequestContextUtils.getParameter().getBankParameter("userPassword"))
                .append("&").append("SIGDATA=").append("0");
        factory.setUri(sb.toString());
    }

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        // Only the request's single account is packed, yet parse accepts several Map entries in
        // the reply.
        String accNo = bankBalanceRequest.getAcnt().getAccNo();
        Element ebank_root = new Element("Message");
        // The head carries the transaction code and a new sequence number on every call. It is
        // added before the body, so the message order is Head then Body.
        JDomUtils.addChild(ebank_root, GDNXS_Packer.buildHead(getBizCode(), Sequence.gen18Sequence()));
        Element body = new Element("Body");
        Element list = JDomUtils.addChild(body, "List");
        Element Map = JDomUtils.addChild(list, "Map");
        JDomUtils.addChild(Map, "AcNo", accNo);
        JDomUtils.addChild(ebank_root,body);
        // Serialised with the context charset; parse decodes with the same charset.
        return JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String response) {
        List<BalanceInfo> balanceInfos = new ArrayList<>(1);
        Element root = JDomUtils.string2Root(response, RequestContextUtils.getCharset());
        BankResponse bankResponse = GDNXS_Parser.parserCommonInfo(root);
        // Any code other than "000000" aborts the parse, reporting both the bank's code and
        // message.
        if (!"000000".equals(bankResponse.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(bankResponse.getResponseCode(), bankResponse.getResponseMessage()));
        }

        Element resBody = JDomUtils.getChildElement(root, "Body");
        Element list = resBody.getChild("List");
        List<Element> map = list.getChildren("Map");
        // Only the Map entries are checked for null or empty. This path throws its own "no LIST
        // returned" message.
        if (map == null || map.isEmpty()) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("余额查询失败，没有返回报文体LIST。",
                    "BalanceImpl_5", "ebg-aqap-banks-gdnxs-dc", new Object[0]));
        }

        // Each Map becomes one BalanceInfo. The returned account is matched against the request's
        // account list, and the returned currency against the request currency.
        for (Element element : map) {
            BalanceInfo balanceInfo = new BalanceInfo();
            String accNo = JDomUtils.getChildText(element, "AcNo");
            setBankAcnt(balanceInfo, bankBalanceRequest.getBankAcntList(), accNo);

            String currency = JDomUtils.getChildText(element, "Currency");
            setBankCurrency(balanceInfo, bankBalanceRequest.getBankCurrency(), currency);

            // The balance time is the local time of parsing, not a time taken from the bank reply.
            setBalanceDateTime(balanceInfo, LocalDateTime.now());

            String balance = element.getChildText("Balance");
            String availBal = element.getChildText("AvailBal");
            // Available balance comes from AvailBal and current balance from Balance. Both are
            // passed as raw strings to the base-class setters.
            setAvailableBalance(balanceInfo, availBal);
            setCurrentBalance(balanceInfo, balance);
            balanceInfos.add(balanceInfo);
        }
        return new EBBankBalanceResponse(balanceInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }
}
