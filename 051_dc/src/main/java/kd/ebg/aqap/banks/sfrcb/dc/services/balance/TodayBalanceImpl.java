/*
 * Queries an account's current and available balance in one round trip. pack builds a signed XML
 * request, prefixes it with the balance business code, and returns it as text. configFactory
 * points the connection at the configured exchange URI. parse URL-decodes the reply, checks the
 * leading status code, then reads the amounts from the XML after the first '#'. The customer
 * number and charset come from the request context, so both methods need that context populated
 * for the current bank login.
 */
package kd.ebg.aqap.banks.sfrcb.dc.services.balance;

import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sfrcb.dc.Constant;
import kd.ebg.aqap.banks.sfrcb.dc.utils.SignUtil;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(TodayBalanceImpl.class);


    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        Element BankData = new Element("QLBankData");
        Element opReq = new Element("opReq");
        JDomUtils.addChild(BankData, opReq);
        JDomUtils.addChild(opReq, "bsnCode", Constant.BALANCE_CODE);
        // Read from the per-login field declared in the metadata class; a missing value flows into
        // both the XML and the signed string.
        String cstNo = RequestContextUtils.getBankParameterValue("custNo");
        JDomUtils.addChild(opReq, "cstNo", cstNo);
        // Request time as 14 digits running from year to second, taken from the local clock.
        JDomUtils.addChild(opReq, "reqTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        Element ReqParam = new Element("ReqParam");
        JDomUtils.addChild(opReq, ReqParam);
        BankAcnt bankAcnt = bankBalanceRequest.getAcnt();
        JDomUtils.addChild(ReqParam, "accountNo", bankAcnt.getAccNo());
        JDomUtils.addChild(ReqParam, "currencyType", bankBalanceRequest.getBankCurrency());
        JDomUtils.addChild(ReqParam, "branchId", "2200");
        // Signs the customer number, account and the fixed branch value joined by '|', for example
        // cstNo "C1" and account "A1" give "C1|A1|2200". The plain string is also sent beside its
        // signature.
        String signDataStr = cstNo + "|" + bankAcnt.getAccNo() + "|" + "2200";
        JDomUtils.addChild(ReqParam, "signDataStr", signDataStr);
        String sign = SignUtil.sign(signDataStr);
        JDomUtils.addChild(ReqParam, "signData", sign);
        String requestMsg = JDomUtils.root2StringNoIndentLineNoSeparator(BankData, RequestContextUtils.getCharset());
        // The wire format is the business code, then "|#", then the single-line XML, for example
        // "CBE002|#<QLBankData>...".
        return Constant.BALANCE_CODE + "|#" + requestMsg;
    }


    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String responseStr) {
        try {
            // If the charset name is unsupported, the error is only logged and parsing continues
            // on the undecoded text.
            responseStr = URLDecoder.decode(responseStr, RequestContextUtils.getCharset());
            logger.info("url解码后银行响应报文:{}", responseStr);
        } catch (UnsupportedEncodingException e) {
            logger.error("编号出错", e);
        }
        // The reply must hold at least two '|'-separated fields, code then message. For
        // "0000|ok|#<QLBankData>..." the code is "0000" and the message "ok"; any other code
        // raises a service exception carrying both.
        String[] results = responseStr.split("\\|");
        String resultCode = results[0];
        String resultMsg = results[1];
        // 判断返回的resultCode, 若不为0000则抛出异常
        if (!Constant.SUCCESS_CODE.equals(resultCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString(
                    "查询余额失败,银行返回状态码:%1$s,错误信息:%2$s。","TodayBalanceImpl_0","ebg-aqap-banks-sfrcb-dc", new Object[0]), resultCode, resultMsg));
        }
        // 截取#之后的XML报文
        String resultXml = responseStr.substring(responseStr.indexOf("#") + 1);
        // The XML starts just after the first '#'; if there is no '#', indexOf gives -1 and the
        // whole text is parsed. opRep and opResult must exist, while the amount texts go straight
        // into BigDecimal.
        Element QLBankData = JDomUtils.string2Root(resultXml, RequestContextUtils.getCharset());
        Element opRep = JDomUtils.getChildElementNotNull(QLBankData, "opRep");
        Element opResult = JDomUtils.getChildElementNotNull(opRep, "opResult");
        String balance = opResult.getChildTextTrim("balance");
        String balanceAvailable = opResult.getChildTextTrim("balanceAvailable");
        String currencyTyp = opResult.getChildTextTrim("currencyTyp");
        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setBankAcnt(bankBalanceRequest.getAcnt());
        balanceInfo.setCurrentBalance(new BigDecimal(balance));
        balanceInfo.setAvailableBalance(new BigDecimal(balanceAvailable));
        balanceInfo.setBankCurrency(currencyTyp);
        // The balance time is the local time of parsing, not a time reported by the bank.
        balanceInfo.setBalanceDateTime(LocalDateTime.now());
        return new EBBankBalanceResponse(Lists.newArrayList(balanceInfo));
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return Constant.BALANCE_CODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对公账号余额查询", "TodayBalanceImpl_1", "ebg-aqap-banks-sfrcb-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setHttpHeader("content-type", "text/xml; charset=" + RequestContextUtils.getCharset());
        // Both the content-type charset and the URI are read per request, so a change to the
        // exchangeUri field applies to the next query.
        factory.setUri(RequestContextUtils.getBankParameterValue("exchangeUri"));
    }

}
