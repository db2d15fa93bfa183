/*
 * Fetches historical balances for an account over a date range with the B2EHisActBalQry message.
 * pack adds the account number and the start and end dates, both as yyyy-MM-dd, to the Map element
 * of the head built by Packer. parse rejects a failed overall response code, then turns every Map
 * under Body/List into a BalanceInfo holding the account, currency, date-time and three balance
 * figures. Unlike the current-balance query, no per-record return code is checked. The code used
 * in configFactory and getBizCode must stay equal to the one in pack.
 */
package kd.ebg.aqap.banks.gsb.dc.services.balance;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gsb.dc.services.utils.Packer;
import kd.ebg.aqap.banks.gsb.dc.services.utils.Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class HisBalanceImpl extends AbstractBalanceImpl implements IHisBalance {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(HisBalanceImpl.class);

    @Override
    public void configFactory(ConnectionFactory factory) {
        Packer.configFactory(factory, "B2EHisActBalQry");
    }

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        String accNo = bankBalanceRequest.getAcnt().getAccNo();
        Element root = Packer.buildHead("B2EHisActBalQry", null);
        Element Map = JDomUtils.getChildElement(root, "Body").getChild("List").getChild("Map");
        JDomUtils.addChild(Map, "AcNo", accNo);
        // Both dates use the same yyyy-MM-dd pattern that parse expects back in TransDate.
        JDomUtils.addChild(Map, "BeginDate", bankBalanceRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        JDomUtils.addChild(Map, "EndDate", bankBalanceRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        String encoding = RequestContextUtils.getCharset();
        return JDomUtils.root2String(root, encoding);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String xml) {
        EBBankBalanceResponse ebBankBalanceResponse = new EBBankBalanceResponse();
        Element root = JDomUtils.string2Root(xml, RequestContextUtils.getCharset());
        BankResponse bankResponse = Parser.parser(root);
        // Only "000000" counts as success. Any other code is logged and thrown, so no part of the
        // body is read.
        if (!"000000".equals(bankResponse.getResponseCode())) {
            String resMsg = String.format(ResManager.loadKDString("本次余额查询异常，异常返回码：%1$s，异常信息：%2$s。", "HisBalanceImpl_3",
                    "ebg-aqap-banks-gsb-dc", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
            logger.error(resMsg);
            throw EBExceiptionUtil.serviceException(resMsg);
        }
        Element list = JDomUtils.getChildElement(root, "Body").getChild("List");
        List<BalanceInfo> infos = new ArrayList<BalanceInfo>(1);
        List records = list.getChildren("Map");
        for (int i = 0; i < records.size(); i++) {
            Element record = (Element) records.get(i);

            BalanceInfo hisBalance = new BalanceInfo();
            // The record is added before its fields are set. This does no harm, because a failing
            // setter throws out of parse and the list is never returned.
            infos.add(hisBalance);
            //银行账号
            String accNo = record.getChildText("AcctNo");
            // The account comes from the request's account list, matched by the AcctNo in each
            // record, rather than from getAcnt as in pack.
            this.setBankAcnt(hisBalance, bankBalanceRequest.getBankAcntList(), accNo);

            //币种
            String currency = record.getChildText("Currency");
            this.setBankCurrency(hisBalance, bankBalanceRequest.getBankCurrency(), currency);

            // TransDate and TransTime are joined with a single space to fit the pattern on the
            // next line. For example, a yyyy-MM-dd date plus TransTime "093015" parses as 09:30:15
            // on that day. A TransTime written with colons would not match.
            String balanceDateTime = record.getChildText("TransDate") + " " + record.getChildText("TransTime");
            this.setBalanceDateTime(hisBalance, balanceDateTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HHmmss"));

            //可用余额
            String Avaibal = record.getChildText("Avaibal");
            // The reply's Avaibal element is read as the available balance; its spelling must
            // match the bank's tag exactly.
            this.setAvailableBalance(hisBalance, Avaibal);

            //账面余额
            String Balance = record.getChildText("Balance");
            this.setCurrentBalance(hisBalance, Balance);

            //日初可用余额（前一日可用余额）
            String Avalcredit = record.getChildText("Avalcredit");
            this.setLastDayAvlBalance(hisBalance, Avalcredit);
        }
        ebBankBalanceResponse.setBalances(infos);
        return ebBankBalanceResponse;
    }

    @Override
    public LocalDate limitDate() {
        return null;
    }
    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "B2EHisActBalQry";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("历史余额", "HisBalanceImpl_2", "ebg-aqap-banks-gsb-dc", new Object[0]);
    }

}
