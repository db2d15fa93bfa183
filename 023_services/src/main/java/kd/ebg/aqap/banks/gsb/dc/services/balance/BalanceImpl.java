/*
 * Queries the current balance of one account with the bank's B2EActBalQry message and turns the
 * reply into balance records. configFactory and getBizCode use the same message code that pack
 * writes into the request head, so the three must change together. pack builds the XML request
 * from the account number alone. parse first rejects a failed overall response code, then rejects
 * any record with a failed return code, and maps every returned Map element to one BalanceInfo.
 */
package kd.ebg.aqap.banks.gsb.dc.services.balance;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gsb.dc.services.utils.Packer;
import kd.ebg.aqap.banks.gsb.dc.services.utils.Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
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

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(BalanceImpl.class);

    @Override
    public void configFactory(ConnectionFactory factory) {
        Packer.configFactory(factory, "B2EActBalQry");
    }

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        // Only the account number is sent. Currency and dates on the request are not used, so the
        // reply decides which currencies come back.
        String accNo = bankBalanceRequest.getAcnt().getAccNo();
        // The next line walks into Body/List/Map under the element returned here and adds to the
        // Map. If getChild finds no such child it returns null, so that chain relies on buildHead
        // creating the skeleton.
        Element root = Packer.buildHead("B2EActBalQry", null);
        Element Map = JDomUtils.getChildElement(root, "Body").getChild("List").getChild("Map");
        JDomUtils.addChild(Map, "AcNo", accNo);
        String encoding = RequestContextUtils.getCharset();
        return JDomUtils.root2String(root, encoding);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest rqst, String xml) {
        EBBankBalanceResponse ebBankBalanceResponse = new EBBankBalanceResponse();
        Element root = JDomUtils.string2Root(xml, RequestContextUtils.getCharset());
        BankResponse bankResponse = Parser.parser(root);
        // "000000" is the only head code treated as success. Any other code, including a missing
        // one, is logged and thrown before the body is read.
        if (!"000000".equals(bankResponse.getResponseCode())) {
            String resMsg = String.format(ResManager.loadKDString("本次余额查询异常，异常返回码：%1$s，异常信息：%2$s。", "BalanceImpl_4",
                    "ebg-aqap-banks-gsb-dc", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
            logger.error(resMsg);
            throw EBExceiptionUtil.serviceException(resMsg);
        }

        Element resBody = JDomUtils.getChildElement(root, "Body");
        Element activeList = JDomUtils.getChildElement(resBody, "List");
        List list = activeList.getChildren("Map");
        // The initial capacity of 1 is only a sizing hint; the list still grows if the reply holds
        // several Map records.
        List<BalanceInfo> infos = new ArrayList<BalanceInfo>(1);
        for (int i = 0; i < list.size(); i++) {
            BalanceInfo balanceInfo = new BalanceInfo();
            Element record = (Element) list.get(i);

            String returnCode = record.getChildTextTrim("ReturnCode");

            // One failing record aborts the whole query and discards records already parsed, so no
            // partial list is returned.
            if (!"000000".equals(returnCode)) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("本次余额查询失败, 异常信息为:%1$s,%2$s", "BalanceImpl_5", "ebg-aqap-banks-gsb-dc", new Object[0]), returnCode, record.getChildTextTrim("ReturnMsg")));
            }
            // The currency text from the reply record is passed to the inherited helper together
            // with the requested currency.
            this.setBankCurrency(balanceInfo, rqst.getBankCurrency(), record.getChildText("Currency"));
            balanceInfo.setBankAcnt(rqst.getAcnt());
            // The reply gives no balance time, so the moment of parsing is stored.
            balanceInfo.setBalanceDateTime(LocalDateTime.now());
            this.setCurrentBalance(balanceInfo, record.getChildText("Balance"));
            this.setAvailableBalance(balanceInfo, record.getChildText("AvailBal"));

            infos.add(balanceInfo);
        }
        ebBankBalanceResponse.setBalances(infos);
        return ebBankBalanceResponse;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "B2EActBalQry";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("余额查询", "BalanceImpl_3", "ebg-aqap-banks-gsb-dc", new Object[0]);
    }

}
