/*
 * Queries one account's balance. pack writes a Message with a Head and a single Body/List/Map
 * naming the account number and currency, configFactory points the connection at the endpoint
 * named by getBizCode, and parse reads the reply. parse checks the common return code first. Only
 * then does it read Balance and AvailBal from the first returned Map into a single BalanceInfo
 * stamped with the current time. The same business code feeds both the Head's TrsCode and the
 * request URI, so changing getBizCode changes both.
 */
package kd.ebg.aqap.banks.fjhxb.dc.services.balance;

import com.google.common.collect.Lists;

import java.time.LocalDateTime;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.fjhxb.dc.services.FJHXB_Packer;
import kd.ebg.aqap.banks.fjhxb.dc.services.FJHXB_Parser;
import kd.ebg.aqap.banks.fjhxb.dc.services.FJHXB_Util;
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

/**
 * 余额查询接口
 */

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        String accNo = bankBalanceRequest.getAcnt().getAccNo();
        Element ebank_root = new Element("Message");
        // getBizCode supplies TrsCode, and a new Sequence value serves as this request's journal
        // number.
        JDomUtils.addChild(ebank_root, FJHXB_Packer.buildHead(getBizCode(), Sequence.gen18Sequence()));

        Element body = JDomUtils.addChild(ebank_root, "Body");
        Element List = JDomUtils.addChild(body,"List");
        Element Map = JDomUtils.addChild(List,"Map");

        JDomUtils.addChild(Map,"AcNo",accNo);
        JDomUtils.addChild(Map,"Currency",bankBalanceRequest.getBankCurrency());
        return JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String rspStr) {

        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse bankResponse = FJHXB_Parser.parserCommonInfo(root);

        // Any code other than "000000" (compared case-insensitively) aborts with a service
        // exception carrying the code and message. This includes "error" from an error element.
        if (!FJHXB_Util.SUCCESS_CODE.equalsIgnoreCase(bankResponse.getResponseCode())) {
            String resMsg = String.format(ResManager.loadKDString("本次余额查询异常，异常返回码：%1$s，异常信息：%2$s。","BalanceImpl_0","ebg-aqap-banks-fjhxb-dc", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
            throw EBExceiptionUtil.serviceException(resMsg);
        }
        Element body = root.getChild("Body");
        Element List = body.getChild("List");
        List<Element> list = List.getChildren("Map");
        // Only the first Map is read; the request names a single account.
        Element Map = list.get(0);

        BalanceInfo balanceInfo = new BalanceInfo();
        String currency = JDomUtils.getChildText(Map,"Currency");
        balanceInfo.setBankCurrency(currency);
        setBankAcnt(balanceInfo, bankBalanceRequest.getAcnt());
        // The balance time is when the reply is parsed, not a time reported by the bank.
        setBalanceDateTime(balanceInfo, LocalDateTime.now());

        setCurrentBalance(balanceInfo,  Map.getChildText("Balance"));
        setAvailableBalance(balanceInfo,  Map.getChildText("AvailBal"));
        EBBankBalanceResponse ebBankBalanceResponse = new EBBankBalanceResponse();
        ebBankBalanceResponse.setBalances(
                Lists.newArrayList(balanceInfo)
        );
        return ebBankBalanceResponse;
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
        return null;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The URI embeds the business code and the bank parameter userPassword as query values,
        // giving /eweb/B2EActBalQry.do?userPassword=...&SIGDATA=2.
        String uri = "/eweb/" +getBizCode() +".do?userPassword="+RequestContextUtils.getBankParameterValue("userPassword")+"&SIGDATA=2";
        factory.setUri(uri);
        super.configFactory(factory);
    }
}
