/*
 * Queries the daily historical balances of one account over a date range. pack sends a single
 * QueryContent holding the account number and the start and end dates, and picks OperationType "5"
 * or "7" from Helper.isInnerAcnt. parse rejects any reply whose ProcessCode is not "0000". It maps
 * each RenContent to a BalanceInfo whose current and available balances both come from Balance,
 * dated at the start of the returned BalanceDate. A row whose date will not parse is still
 * returned, but it is marked with an error.
 */
package kd.ebg.aqap.banks.itbjfcl.dc.services.balance;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.banks.itbjfcl.dc.services.util.Helper;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.BalanceUtils;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 历史余额查询
 *
 */
public class HisBalanceImpl extends AbstractBalanceImpl implements IHisBalance {

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/FrontEnd/FrontEndServlet");
    }

    @Override
    public int queryDays() {
        // The framework is told that one range may cover at most 31 days. pack sends whatever
        // start and end dates it is given.
        return 31;
    }

    @Override
    public LocalDate limitDate() {
        // Returning null sets no earliest allowed query date.
        return null;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        Element root = JDomUtils.createRoot("Iss_Itreasury");
        Element queryReq = JDomUtils.addChild(root, "QueryReq");

        boolean innerAcnt = Helper.isInnerAcnt(bankBalanceRequest.getAcnt().getAccNo());

        // Unlike the batch query, this request covers only the one account given by getAcnt(), so
        // that account alone decides the type.
        JDomUtils.addChild(queryReq, "OperationType", innerAcnt ? "5" : "7");
        JDomUtils.addChild(queryReq, "SystemID", "ERP");
        JDomUtils.addChild(queryReq, "SendTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss SSS")));

        Element queryContent = JDomUtils.addChild(queryReq, "QueryContent");
        JDomUtils.addChild(queryContent, "AccountNo", bankBalanceRequest.getAcnt().getAccNo());
        // Both dates use yyyy-MM-dd with no time part, and the end date is sent as the request
        // gives it.
        JDomUtils.addChild(queryContent, "QueryDateStart", bankBalanceRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        JDomUtils.addChild(queryContent, "QueryDateEnd", bankBalanceRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        // These five empty REVERSE elements follow the same layout as the batch balance request.
        JDomUtils.addChild(queryContent, "REVERSE1", "");
        JDomUtils.addChild(queryContent, "REVERSE2", "");
        JDomUtils.addChild(queryContent, "REVERSE3", "");
        JDomUtils.addChild(queryContent, "REVERSE4", "");
        JDomUtils.addChild(queryContent, "REVERSE5", "");
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String responseText) {
        Element root = JDomUtils.string2Root(responseText, RequestContextUtils.getCharset());

        Element queryRen = JDomUtils.getChildElement(root, "QueryRen");
        String processCode = JDomUtils.getChildText(queryRen, "ProcessCode");
        String processDesc = JDomUtils.getChildText(queryRen, "ProcessDesc");
        // A reply with a code other than "0000" throws an exception built from ProcessCode and
        // ProcessDesc, so none of its rows are used.
        if (!"0000".equalsIgnoreCase(processCode)) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(processCode, processDesc));
        }
        List<Element> elements = queryRen.getChildren("RenContent");
        List<BalanceInfo> balances = new ArrayList<>(16);
        for (Element renContent : elements) {
            BalanceInfo balanceInfo = new BalanceInfo();
            String accountNo = JDomUtils.getChildText(renContent, "AccountNo");
            // The account and currency are set before the date is parsed, so a row that later
            // fails on its date still carries them.
            setBankAcnt(balanceInfo, bankBalanceRequest.getBankAcntList(), accountNo);
            balanceInfo.setBankCurrency(bankBalanceRequest.getBankCurrency());
            String balance = JDomUtils.getChildText(renContent, "Balance").replaceAll(",", "");
            // The reply has one Balance figure, and it is used for both the current and the
            // available balance.
            setCurrentBalance(balanceInfo, balance);
            setAvailableBalance(balanceInfo, balance);

            // Any exception here is caught, including a missing BalanceDate. A date written with
            // slashes, for example, fails the yyyy-MM-dd pattern; the row then gets the
            // wrong-date-format error and has no balance time.
            try {
                String balanceDate = JDomUtils.getChildText(renContent, "BalanceDate");
                // atStartOfDay gives the balance a midnight timestamp on the returned day.
                balanceInfo.setBalanceDateTime(LocalDate.parse(balanceDate, DateTimeFormatter.ofPattern("yyyy-MM-dd")).atStartOfDay());
            } catch (Exception e) {
                balanceInfo.setError(BalanceUtils.wrongDateFormatter());
            }

            // Rows with a date error are still added, so the response keeps one entry for each
            // RenContent row.
            balances.add(balanceInfo);
        }
        return new EBBankBalanceResponse(balances);
    }

}
