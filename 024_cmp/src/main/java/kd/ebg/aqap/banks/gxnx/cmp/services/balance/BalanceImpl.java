/*
 * Queries one corporate account's balance through the bank's CBE002 transaction and turns the
 * reply into a single-entry balance response. configFactory points the HTTP connection at the
 * bank's access path with an XML content type. pack prefixes the body built by Packer with the
 * transaction code and a "|#" separator. parse reads the reply header before the first "#",
 * rejects any code other than "0000", then decodes the body and reads the balance fields under
 * opRep/opResult.
 */
package kd.ebg.aqap.banks.gxnx.cmp.services.balance;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gxnx.cmp.services.utils.Packer;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/corporbank/httpAccess");
        factory.setHttpHeader("Content-Type", "text/xml; charset=UTF-8");
    }

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        String balanceReq = Packer.packBalance(bankBalanceRequest);
        // The "CBE002" prefix matches the code returned by getBizCode, and the "#" separates it
        // from the packed body.
        return "CBE002|#" + balanceReq;
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String rspStr) {
        // 响应格式: 响应码|响应信息#报文体
        int index = rspStr.indexOf("#");
        // The header before the first "#" is split on "|", so "0000|success#..." gives the code
        // "0000" and the message "success".
        String[] split = rspStr.substring(0, index).split("\\|");
        String responseCode = split[0];
        if (!"0000".equalsIgnoreCase(responseCode)) {
        	  // A header with no "|" part, such as "9999#", keeps the message empty, so the error
        	  // reads code "9999" with no text.
        	  String responseMsg = "";
        	if (split.length > 1) {
    			responseMsg = split[1];
    		}
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询余额异常，银行返回错误码:%1$s 错误信息:%2$s。",
                    "BalanceImpl_0", "ebg-aqap-banks-gxnx-cmp",
                    new Object[0]), responseCode, responseMsg));
        }
        String body = rspStr.substring(index + 1);
        // The body after "#" must first be decoded by Packer before it can be parsed as XML in the
        // request context's charset.
        body = Packer.decodeResponse(body);
        Element root = JDomUtils.string2Root(body, RequestContextUtils.getCharset());
        Element opRep = root.getChild("opRep");

        // 返回信息
        Element opResult = opRep.getChild("opResult");
        // 账户余额查询交易
        String balance = JDomUtils.getChildText(opResult, "balance");
        String balanceAvailable = JDomUtils.getChildText(opResult, "balanceAvailable");
        String currencyTyp = JDomUtils.getChildText(opResult, "currencyTyp");

        //解析返回参数并赋值
        List<BalanceInfo> balanceInfos = new ArrayList<>(10);
        BalanceInfo balanceInfo = new BalanceInfo();
        // A currency mismatch does not throw: the entry is still returned with only the account
        // number and this error, and it has no balances.
        if (!bankBalanceRequest.getBankCurrency().equalsIgnoreCase(currencyTyp)) {
            balanceInfo.setError(ResManager.loadKDString("银行返回币别与查询上送币别不一致。",
                    "BalanceImpl_5", "ebg-aqap-banks-gxnx-cmp",
                    new Object[0]));
        } else {
            balanceInfo.setBankCurrency(currencyTyp);
            // An empty current balance fails the whole query, but an empty available balance only
            // leaves that field unset.
            if (StringUtils.isEmpty(balance)) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回的当前余额为空。",
                        "BalanceImpl_4", "ebg-aqap-banks-gxnx-cmp",
                        new Object[0]));
            }
            balanceInfo.setCurrentBalance(new BigDecimal(balance));
            if (!StringUtils.isEmpty(balanceAvailable)) {
                balanceInfo.setAvailableBalance(new BigDecimal(balanceAvailable));
            }
            // The balance time is taken from the local clock at parse time, because the reply
            // carries no time that is read here.
            balanceInfo.setBalanceDateTime(LocalDateTime.now());
        }
        balanceInfo.setBankAcnt(bankBalanceRequest.getAcnt());
        balanceInfos.add(balanceInfo);
        return new EBBankBalanceResponse(balanceInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // This code must stay the same as the prefix written by pack.
        return "CBE002";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对公账号余额查询", "BalanceImpl_2", "ebg-aqap-banks-gxnx-cmp",
                new Object[0]);
    }

}
