/*
 * Queries one account's balance. pack builds a form-encoded body from the shared Packer header
 * plus the account number, and configFactory points the connection at the configured URI path
 * followed by /YQqryBalancyAction. parse turns the XML reply into a single BalanceInfo. Any
 * retCode other than 000000 raises a service exception carrying the bank's code and message. The
 * current balance is required, while available and frozen balances are filled only when present.
 */
package kd.ebg.aqap.banks.xjnx.dc.service.balance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xjnx.dc.XJNXDCMetaDateImpl;
import kd.ebg.aqap.banks.xjnx.dc.service.util.Packer;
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

    public BalanceImpl() {
    }

    public String pack(BankBalanceRequest bankBalanceRequest) {
        // The account number is appended straight after Packer.getHead() without URL encoding.
        return Packer.getHead()+"accountNo="+bankBalanceRequest.getAcnt().getAccNo();
    }

    public EBBankBalanceResponse parse(BankBalanceRequest rqst, String rspStr) {
        String encoding = RequestContextUtils.getCharset();
        Element ebank = JDomUtils.string2Root(rspStr, encoding);

        String retcode = ebank.getChildText("retCode");
        // The comparison ignores case, and a missing retCode also fails it, so an absent code is
        // reported as an error with a null code.
        if (!"000000".equalsIgnoreCase(retcode)) {
            String retMessage = ebank.getChildText("retMessage");
            String resMsg = String.format(ResManager.loadKDString("本次余额查询异常，异常返回码：%1$s，异常信息：%2$s", "BalanceImpl_1", "ebg-aqap-banks-xjnx-dc", new Object[0]), retcode, retMessage);
            throw EBExceiptionUtil.serviceException(resMsg);
        }
        EBBankBalanceResponse balanceRsp = new EBBankBalanceResponse();
        BalanceInfo balanceInfo = new BalanceInfo();
        String balance = ebank.getChildText("balance");
        // A missing or empty balance element aborts the parse, since the current balance is the
        // one mandatory figure.
        if (StringUtils.isEmpty(balance)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回余额字段为空","BalanceImpl_0","ebg-aqap-banks-xjnx-dc",new Object[0]));
        }
        // The trimmed currency text is stored as given, without mapping to another code.
        String currencyType = ebank.getChildTextTrim("currencyType");
        // Parsed exactly as a BigDecimal, so "1234.50" stays 1234.50. Non-numeric text throws
        // NumberFormatException.
        balanceInfo.setCurrentBalance((new BigDecimal(ebank.getChildText("balance"))));
        // Optional; left unset when absent or empty.
        String balanceAvailable = ebank.getChildText("balanceAvailable");
        if (StringUtils.isNotEmpty(balanceAvailable)) {
            balanceInfo.setAvailableBalance((new BigDecimal(balanceAvailable)));
        }

        // Optional like the available balance, but read trimmed.
        String balanceFreeze = ebank.getChildTextTrim("balanceFreeze");
        if (StringUtils.isNotEmpty(balanceFreeze)) {
            balanceInfo.setFreezeBalance((new BigDecimal(balanceFreeze)));
        }
        balanceInfo.setBankCurrency(currencyType);
        balanceInfo.setBankAcnt(rqst.getAcnt());
        // The timestamp is the local time of parsing, not a time reported by the bank.
        balanceInfo.setBalanceDateTime(LocalDateTime.now());
        balanceRsp.setBalances(Lists.newArrayList(new BalanceInfo[]{balanceInfo}));

        return balanceRsp;
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return "YQqryBalancyAction";
    }

    public String getBizDesc() {
        return null;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The request URI is the operator's xjnx_uri value plus the action name, so /linkbank
        // becomes /linkbank/YQqryBalancyAction.
        String uri=RequestContextUtils.getBankParameterValue(XJNXDCMetaDateImpl.XJNX_URI);
        factory.setUri(uri+"/YQqryBalancyAction");
        factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
    }
}
