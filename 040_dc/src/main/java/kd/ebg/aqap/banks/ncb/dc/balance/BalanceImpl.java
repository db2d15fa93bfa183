/*
 * Queries the current balance of one account. pack builds an XML request under business code 0001,
 * with the account number and currency as body parameters. parse reads the XML reply into a single
 * BalanceInfo. Both directions use the request context charset when converting between string and
 * XML. Parsing checks the common response code first and fails on anything other than 000000, then
 * fills one balance entry stamped with the local time of parsing.
 */
package kd.ebg.aqap.banks.ncb.dc.balance;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ncb.dc.helper.Packer;
import kd.ebg.aqap.banks.ncb.dc.helper.Parser;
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
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The endpoint path that the connection factory uses for this balance request.
        factory.setUri("/i2sc-client/ClientServlet/client.do");
    }

    @Override
    public String getDeveloper() {
        return "lwc";
    }

    @Override
    public String getBizCode() {
        return "0001";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("4.1.对公活期存款账户余额查询", "BalanceImpl_0", "ebg-aqap-banks-ncb-dc", new Object[0]);
    }

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        return packTodayBalance(bankBalanceRequest);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String rspStr) {
        return parseTodayBalance(bankBalanceRequest, rspStr);
    }

    public EBBankBalanceResponse parseTodayBalance(BankBalanceRequest rqst, String rspStr) {
        EBBankBalanceResponse balanceRsp = new EBBankBalanceResponse();
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse bankResponse = Parser.parserCommonInfo(root);
        // Any code other than 000000 ends parsing with a service exception carrying the bank's
        // code and message, so a failed reply never yields a balance.
        if (!"000000".equals(bankResponse.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(
                    ShowTipUtil.getResponseErrorTips(bankResponse.getResponseCode(),
                            bankResponse.getResponseMessage())
            );
        }
        Element resBody = JDomUtils.getChildElement(root, "body");
        BalanceInfo balanceInfo = new BalanceInfo();
        String accNo = JDomUtils.getChildText(resBody, "acct_no");
        String currency = JDomUtils.getChildText(resBody, "acct_curr");
        // balance and available_balance are read directly off the body element, not through
        // JDomUtils, and go as raw text to the inherited setters below.
        String balance = resBody.getChildText("balance");
        String availableBalance = resBody.getChildText("available_balance");

        // Currency and account are each resolved from the request's own values together with the
        // values the bank echoed back.
        setBankCurrency(balanceInfo, rqst.getBankCurrency(), currency);
        setBankAcnt(balanceInfo, rqst.getBankAcntList(), accNo);
        // The balance time is the moment of parsing, not a time taken from the reply.
        balanceInfo.setBalanceDateTime(LocalDateTime.now());
        setCurrentBalance(balanceInfo, balance);
        setAvailableBalance(balanceInfo, availableBalance);
        List<BalanceInfo> balanceInfos = new ArrayList<>(1);
        balanceInfos.add(balanceInfo);
        balanceRsp.setBalances(balanceInfos);
        return balanceRsp;
    }

    public String packTodayBalance(BankBalanceRequest rqst) {
        String accNo = rqst.getAcnt().getAccNo();
        // Every pack call generates a new sequence value, which goes into the head together with
        // business code 0001.
        Element root = Packer.buildHead("0001", Sequence.gen18Sequence());
        Element body = JDomUtils.getChildElement(root, "body");
        // LinkedHashMap keeps AcctNo ahead of AcctCurr, so Packer.buildBody receives them in
        // insertion order.
        Map<String, String> parameterMap = new LinkedHashMap<>();
        parameterMap.put("AcctNo", accNo);
        parameterMap.put("AcctCurr", rqst.getBankCurrency());
        Packer.buildBody(body, parameterMap);
        String encoding = RequestContextUtils.getCharset();
        return JDomUtils.root2String(root, encoding);
    }
}
