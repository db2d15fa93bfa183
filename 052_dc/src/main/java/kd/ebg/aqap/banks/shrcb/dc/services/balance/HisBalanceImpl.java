/*
 * Queries historical balances for one account over a date range. pack builds an XML request with
 * business code 0100 and the current login session; the bank replies with a list of daily records,
 * and parse turns each one into a BalanceInfo. Both methods use the request charset. Any response
 * code other than 000000 stops parsing with a service exception that carries the bank's code and
 * message.
 */
package kd.ebg.aqap.banks.shrcb.dc.services.balance;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.shrcb.dc.services.login.LoginImpl;
import kd.ebg.aqap.banks.shrcb.dc.utils.Packer;
import kd.ebg.aqap.banks.shrcb.dc.utils.Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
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

public class HisBalanceImpl extends AbstractBalanceImpl implements IHisBalance {

    @Override
    public String pack(BankBalanceRequest request) {
        // A session ID is fetched from the login service each time a request is packed.
        String sessionId = new LoginImpl().getSessionID();
        Element root = Packer.createCommonHead("0100", sessionId);
        List bodyList = new ArrayList<>();
        // LinkedHashMap keeps the body fields in insertion order; BASIC_ISO_DATE sends the dates
        // as yyyyMMdd.
        Map<String, String> param = new LinkedHashMap<>();
        param.put("AcctNo", request.getAcnt().getAccNo());
        param.put("StartDate", request.getStartDate().format(DateTimeFormatter.BASIC_ISO_DATE));
        param.put("EndDate", request.getEndDate().format(DateTimeFormatter.BASIC_ISO_DATE));
        param.put("CurrentCount", "1");
        // The body is a list of field maps; this request adds exactly one.
        bodyList.add(param);
        Packer.addBody(root, bodyList);
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        BankResponse response = Parser.parserMsgHead(root);
        if (!"000000".equals(response.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(
                    ShowTipUtil.getResponseErrorTips(response.getResponseCode(), response.getResponseMessage()));
        }

        Element body = root.getChild("body");
        String accountNo = body.getChildTextTrim("accountNo");
        String total_count = body.getChildTextTrim("total_count");
        // Throws NumberFormatException if total_count is empty or not numeric.
        int count = Integer.parseInt(total_count);
        Element tran_record = body.getChild("tran_record_list");
        List recordList = tran_record.getChildren("record");
        List<BalanceInfo> balanceInfos = new ArrayList<>(16);
        // Stops at whichever is smaller, the number of records present or total_count: with
        // total_count 3 and five record elements, three balances are built.
        for (int i = 0; i < recordList.size() && i < count; i++) {
            Element record = (Element) recordList.get(i);
            BalanceInfo balance = new BalanceInfo();
            // Every record is matched to the account number from the body, not from the record
            // itself.
            setBankAcnt(balance, request.getBankAcntList(), accountNo);
            // The currency is taken from the request as-is; the response is not read for it.
            balance.setBankCurrency(request.getBankCurrency());
            setCurrentBalance(balance, record.getChildTextTrim("Balance"));
            // Padding an eight-digit yyyyMMdd date with 000000 fits the fourteen-digit pattern, so
            // each balance is stamped at midnight of its date.
            setBalanceDateTime(balance, record.getChildTextTrim("Date") + "000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            balanceInfos.add(balance);
        }

        EBBankBalanceResponse rsp = new EBBankBalanceResponse();
        rsp.setBalances(balanceInfos);
        return rsp;
    }

    @Override
    public String getDeveloper() {
        return "sk";
    }

    @Override
    public String getBizCode() {
        return "0100";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("历史余额查询","HisBalanceImpl_4", "ebg-aqap-banks-shrcb-dc");
    }

    @Override
    public LocalDate limitDate() {
        return LocalDate.of(2022, 1, 1);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Both balance services post to this same servlet path.
        factory.setUri("/i2sc-client/ClientServlet/client.do");
        factory.setHttpHeader("Content-Encoding", "utf-8");
    }
}
