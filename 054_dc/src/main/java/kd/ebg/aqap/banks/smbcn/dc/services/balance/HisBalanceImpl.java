/*
 * Queries daily historical balances for one account over a date range. pack rejects ranges longer
 * than the month check allows, then adds beginDate and endDate as yyyy-MM-dd to the common h2h
 * request from PackerCommon. parse applies the same two-layer status check as the current-day
 * service and requires at least one row element. It turns each row into a BalanceInfo stamped at
 * the end of that row's day. configFactory sets the same endpoint and GBK header as the
 * current-day service.
 */
package kd.ebg.aqap.banks.smbcn.dc.services.balance;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.smbcn.dc.constants.Constants;
import kd.ebg.aqap.banks.smbcn.dc.util.PackerCommon;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class HisBalanceImpl extends AbstractBalanceImpl implements IHisBalance {

    @Override
    public String pack(BankBalanceRequest request) {
        // Counts whole months between the start and end dates, not days. Dates exactly two months
        // apart give 2 and are rejected, while one month plus a few days gives 1 and passes.
        int differDays = (int) request.getStartDate().until(request.getEndDate(), ChronoUnit.MONTHS);
        if (differDays > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("查询起始日期区间不能大于一个月。", "HisBalanceImpl_0", "ebg-aqap-banks-smbcn-dc", new Object[0]));
        }
        Element root = new Element("h2h");
        // getBaseElement returns the element under which the date range is added below.
        Element req = PackerCommon.getBaseElement(root, Constants.HISTORY_BALANCE_TRANSCODE,request.getAcnt().getAccNo(),request.getBankCurrency());
        JDomUtils.addChild(req,("beginDate"),(request.getStartDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))));
        JDomUtils.addChild(req,("endDate"),(request.getEndDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))));
        String encoding = RequestContextUtils.getCharset();
        String RspMsg = JDomUtils.root2String(root, encoding);
        return RspMsg;
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        Element respInfo = JDomUtils.getChildElement(root, "respInfo");
        String acceptFlag = JDomUtils.getChildText(respInfo, "acceptFlag");
        String respCode = JDomUtils.getChildText(respInfo, "respCode");
        String respMsg = JDomUtils.getChildText(respInfo, "respMsg");
        // As in the current-day service, only "-1" in respInfo counts as rejection, and any
        // statusFlag other than "1" in resp counts as failure.
        if ("-1".equals(acceptFlag)) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(respCode, respMsg));
        }
        Element resp = JDomUtils.getChildElement(root, "resp");
        String statusFlag = JDomUtils.getChildText(resp, "statusFlag");
        // Overwritten with the resp-level code and message, so the second error reports the
        // business result.
        respCode = JDomUtils.getChildText(resp, "respCode");
        respMsg = JDomUtils.getChildText(resp, "respMsg");
        if (!"1".equals(statusFlag)) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(respCode, respMsg));
        }
        List<Element> row = resp.getChildren("row");
        // Zero rows are treated as an error rather than an empty response, so this method never
        // returns an empty balance list.
        if (row == null || row.size() < 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("查询银行余额接口未返回该账号余额信息。", "HisBalanceImpl_3", "ebg-aqap-banks-smbcn-dc", new Object[0]));
        }
        // accPro is read once from resp, so every row is matched to the same account.
        Element accPro = JDomUtils.getChildElement(resp,"accPro");
        String Account_num = JDomUtils.getChildText(accPro, "accNo");
        List<BalanceInfo> resultList = new ArrayList<>(16);
        for (Element element : row) {
            BalanceInfo balance = new BalanceInfo();
            // getChildTextTrim strips surrounding whitespace from each value before it is stored.
            String HisBalance = element.getChildTextTrim("balance");
            String availablBalance = element.getChildTextTrim("availablBalance");
            String balanceDate = element.getChildTextTrim("balanceDate");

            setBankAcnt(balance, request.getBankAcntList(), Account_num);
            setBankCurrency(balance, request.getBankCurrency());
            setCurrentBalance(balance, HisBalance);
            setAvailableBalance(balance, availablBalance);
            // Appending "235959" to the yyyy-MM-dd date and parsing it as yyyy-MM-ddHHmmss sets
            // each balance to 23:59:59 of its own day. For example, text of the form yyyy-MM-dd
            // becomes yyyy-MM-dd235959 before parsing.
            setBalanceDateTime(balance, balanceDate + "235959", DateTimeFormatter.ofPattern("yyyy-MM-ddHHmmss"));

            resultList.add(balance);
        }
        return new EBBankBalanceResponse(resultList);
    }

    @Override
    public LocalDate limitDate() {
        return null;
    }

    @Override
    public String getDeveloper() {
        return "kingdee";
    }

    @Override
    public String getBizCode() {
        return Constants.HISTORY_BALANCE_TRANSCODE;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        String s = "/corpfe/H2HService/SC_I";
        factory.setUri(s);
        factory.setHttpHeader("content-type", "text/xml; charset=GBK");
        super.configFactory(factory);
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("历史余额", "HisBalanceImpl_5", "ebg-aqap-banks-smbcn-dc", new Object[0]);
    }

    @Override
    public int queryDays() {
        // Reports 30. This value is separate from the whole-month range check in pack.
        return 30;
    }
}
