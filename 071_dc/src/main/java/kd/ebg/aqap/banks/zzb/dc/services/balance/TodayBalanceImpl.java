/*
 * Builds and reads the XML messages for a current-balance query on one account over HTTP. pack
 * wraps a head from ZZB_Packer, built from getBizCode and a new sequence value, together with a
 * Body that holds the account number. configFactory points the connection at the matching
 * endpoint. parse checks the common response info through ZZB_Parser, throws on failure and
 * otherwise turns the response Body into a single BalanceInfo.
 */
package kd.ebg.aqap.banks.zzb.dc.services.balance;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Packer;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {


    /**
     * The message is written with no indentation or line separators, in the charset taken from the
     * request context, and each call puts a newly generated sequence value into the head.
     */
    public String pack(BankBalanceRequest request) {

        String accNo = request.getAcnt().getAccNo();
        Element root = new Element("Message");
        JDomUtils.addChild(root, ZZB_Packer.buildHead(getBizCode(), Sequence.gen18Sequence()));

        Element body = new Element("Body");
        JDomUtils.addChild(body, "AcNo", accNo);

        JDomUtils.addChild(root, body);
        return JDomUtils.root2StringNoIndentLineNoSeparator(root, RequestContextUtils.getCharset());

    }

    /**
     * Only the response code 000000 is accepted; any other code raises a service exception whose
     * text carries the bank's code and message, so nothing partial is returned.
     */
    public EBBankBalanceResponse parse(BankBalanceRequest request, String sb) {
        EBBankBalanceResponse response = new EBBankBalanceResponse();
        List<BalanceInfo> bankBalanceList = new ArrayList<BalanceInfo>(16);

        Element deRoot = JDomUtils.string2Root(sb, RequestContextUtils.getCharset());
        BankResponse result = ZZB_Parser.parserCommonInfo(deRoot);
        if (!"000000".equals(result.getResponseCode())) {
            String resMsg = String.format(ResManager.loadKDString("本次余额查询异常，异常返回码：%1$s，异常信息：%2$s。", "TodayBalanceImpl_6","ebg-aqap-banks-zzb-dc"),
                    result.getResponseCode(), result.getResponseMessage());
            throw EBExceiptionUtil.serviceException(resMsg);
        }

        Element body = JDomUtils.getChildElement(deRoot, "Body");
        boolean isMultiAccount = false;
        // One BalanceInfo is built per response, and it is tied to the requested accounts by the
        // AcNo that the bank sends back.
        BalanceInfo balanceInfo = new BalanceInfo();
        String no = JDomUtils.getChildText(body, "AcNo");
        String currency = JDomUtils.getChildText(body, "CurrencyCode");
        setBankCurrency(balanceInfo, currency);
        setBankAcnt(balanceInfo, request.getBankAcntList(), no);
        // The balance time is the local clock at parse time, because no timestamp is read from the
        // response.
        setBalanceDateTime(balanceInfo, LocalDateTime.now());
        setCurrentBalance(balanceInfo, body.getChildText("Balance"));
        setAvailableBalance(balanceInfo, body.getChildText("AvailBal"));
        bankBalanceList.add(balanceInfo);

        response.setBalances(bankBalanceList);

        return response;
    }

    public String getDeveloper() {
        return "";
    }

    public String getBizCode() {
        return "B2EActBalQry";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("余额查询", "TodayBalanceImpl_5","ebg-aqap-banks-zzb-dc");
    }

    /**
     * The path repeats the code from getBizCode, and the query string adds the userPassword bank
     * parameter, read from the request context on each call.
     */
    public void configFactory(ConnectionFactory connectionFactory) {
        String str = "/eb2e/B2EActBalQry.do?";
        str+="userPassword="+ RequestContextUtils.getBankParameterValue("userPassword")+"&SIGDATA=0&_locale=zh_CN";
        connectionFactory.setUri(str);
        connectionFactory.setHttpHeader("content-type", "text/xml; charset=UTF-8");
    }


}
