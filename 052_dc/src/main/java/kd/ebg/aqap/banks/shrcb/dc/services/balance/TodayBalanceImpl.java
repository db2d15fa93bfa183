/*
 * Queries the current balance of one account and currency. pack sends business code 0002 with the
 * account number and currency under the current login session, and parse reads one balance and one
 * available balance from the response body. A response code other than 000000 raises a service
 * exception with the bank's code and message, so no balance is returned in that case.
 */
package kd.ebg.aqap.banks.shrcb.dc.services.balance;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.shrcb.dc.services.login.LoginImpl;
import kd.ebg.aqap.banks.shrcb.dc.utils.Packer;
import kd.ebg.aqap.banks.shrcb.dc.utils.Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public String pack(BankBalanceRequest request) {
        // Each pack call gets a session ID from the login service.
        String sessionId = new LoginImpl().getSessionID();
        Element root = Packer.createCommonHead("0002", sessionId);
        List bodyList = new ArrayList<>();

        Map<String, String> param = new LinkedHashMap<>(16);
        param.put("AcctNo", request.getAcnt().getAccNo());
        // Unlike the historical query, this request carries the currency.
        param.put("AcctCurr", request.getBankCurrency());
        bodyList.add(param);
        Packer.addBody(root, bodyList);
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        // Parsed with the request charset, the same one pack used to serialize.
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        BankResponse response = Parser.parserMsgHead(root);
        if (!"000000".equals(response.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(
                    ShowTipUtil.getResponseErrorTips(response.getResponseCode(), response.getResponseMessage()));
        }

        Element body = root.getChild("body");
        String accountNo = body.getChildTextTrim("acct_no");
        body.getChildTextTrim("acct_name");
        String cur = body.getChildTextTrim("acct_curr");
        String bal = body.getChildTextTrim("balance");
        String availBal = body.getChildTextTrim("available_balance");
        BalanceInfo balance = new BalanceInfo();
        // The response describes one account, so the list always holds exactly one entry.
        List<BalanceInfo> balances = new ArrayList<>(1);
        balances.add(balance);
        setBankAcnt(balance, request.getBankAcntList(), accountNo);
        // Both the requested currency and the currency the bank returned go to the base-class
        // helper.
        setBankCurrency(balance, request.getBankCurrency(), cur);
        // The balance is stamped with the local time of parsing, since none of the fields read
        // here carry a time.
        balance.setBalanceDateTime(LocalDateTime.now());
        setCurrentBalance(balance, bal);
        // The available balance comes from its own field, separate from the current balance.
        setAvailableBalance(balance, availBal);

        EBBankBalanceResponse rsp = new EBBankBalanceResponse();
        rsp.setBalances(balances);
        return rsp;
    }

    @Override
    public String getDeveloper() {
        return "sk";
    }

    @Override
    public String getBizCode() {
        return "0002";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("当日余额查询","TodayBalanceImpl_4", "ebg-aqap-banks-shrcb-dc");
    }


    @Override
    public void configFactory(ConnectionFactory factory) {
        // Same servlet path and Content-Encoding header as the historical balance query.
        factory.setUri("/i2sc-client/ClientServlet/client.do");
        factory.setHttpHeader("Content-Encoding", "utf-8");
    }
}
