/*
 * Builds and reads the bank's XML balance query for one account. pack writes a Message with a head
 * from HeadPacker and a Body holding the account number plus empty sub-account and reserved
 * fields. configFactory points the connection at the transaction's URL. parse checks the head's
 * response code, then maps the Body's account, currency, book balance and available balance into
 * one BalanceInfo. Any code other than 00000000 is logged and raised as a service exception.
 */
package kd.ebg.aqap.banks.hbb.dc.service.balance;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hbb.dc.util.HeadPacker;
import kd.ebg.aqap.banks.hbb.dc.util.HeadParser;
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
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    /**
     * Used both as the transaction code in the message head and in the request URL path.
     */
    public static final String TRANCODE = "eb2e-acmgmt.AccountBalanceQuery";

    @Override
    public String pack(BankBalanceRequest rqst) {
        String accNo = rqst.getAcnt().getAccNo();

        Element ebank_root = new Element("Message");
        // Each request gets a freshly generated 18-character sequence as its serial number.
        JDomUtils.addChild(ebank_root, HeadPacker.buildHead(TRANCODE, Sequence.gen18Sequence()));

        //请求体
        Element Body = new Element("Body");
        JDomUtils.addChild(Body, "acNo", accNo);
        JDomUtils.addChild(Body, "subAcNo", "");
        JDomUtils.addChild(Body, "reqReserved1", "");
        JDomUtils.addChild(Body, "reqReserved2", "");

        JDomUtils.addChild(ebank_root, Body);

        String encoding = RequestContextUtils.getCharset();
        // Serialised in the request context's charset; parse reads the reply with the same
        // charset.
        return JDomUtils.root2String(ebank_root, encoding);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest rqst, String rspStr) {
        EBGLogger logger = EBGLogger.getInstance().getLogger(this.getClass());
        EBBankBalanceResponse balanceRsp = new EBBankBalanceResponse();

        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse bankResponse = HeadParser.parserCommonInfo(root);

        // Only 00000000 counts as success, compared ignoring case. The message carries both the
        // code and the bank's text.
        if (!"00000000".equalsIgnoreCase(bankResponse.getResponseCode())) {
            String resMsg = String.format(ResManager.loadKDString(
                    "本次余额查询异常，异常返回码：%1$s，异常信息：%2$s。", "BalanceImpl_6",
                    "ebg-aqap-banks-hbb-dc"),
                    bankResponse.getResponseCode(), bankResponse.getResponseMessage());
            logger.error(resMsg);
            throw EBExceiptionUtil.serviceException(resMsg);
        }

        Element resBody = JDomUtils.getChildElement(root, "Body");

        boolean flag = false;

        BalanceInfo balanceInfo = new BalanceInfo();//银行的账户信息

        // The account number comes from the reply, not the request. setBankAcnt matches it against
        // the request's account list.
        String accNo = JDomUtils.getChildText(resBody, "acNo");
        String currency = JDomUtils.getChildText(resBody, "currencyCode");
        String balance = resBody.getChildText("balance");
        String availBal = resBody.getChildText("availBal");

        setBankCurrency(balanceInfo, currency);
        setBankAcnt(balanceInfo, rqst.getBankAcntList(), accNo);
        // The balance time is the local time at parsing, because none of the reply fields read
        // here carry a time.
        setBalanceDateTime(balanceInfo, LocalDateTime.now());
        setCurrentBalance(balanceInfo, balance);/**账面余额*/
        setAvailableBalance(balanceInfo, availBal);/**可用余额*/

        // The response always holds exactly one balance, for the single queried account.
        List<BalanceInfo> list = new ArrayList<>(1);
        list.add(balanceInfo);

        balanceRsp.setBalances(list);
        return balanceRsp;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {

        // The password parameter from the request context goes into the query string, giving
        // /eb2e/eb2e-acmgmt.AccountBalanceQuery.do?userPassword=…&SIGDATA=1.
        String s = "/eb2e/" + TRANCODE + ".do?" + "userPassword=" + RequestContextUtils.getBankParameterValue("userPassword")+ "&SIGDATA=1";
        factory.setUri(s);
        factory.setHttpHeader("content-type", "text/xml; charset=UTF-8");
        // The URI and content-type header are set before the base configuration runs.
        super.configFactory(factory);
    }

    @Override
    public String getDeveloper() {
        return "dev_alpha";
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("余额查询", "BalanceImpl_5","ebg-aqap-banks-hbb-dc");
    }
}
