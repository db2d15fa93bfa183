/*
 * Queries the balance of one account for a past day, using bank transaction code 200114. pack puts
 * the shared head on the request, adds a single record (date, accno, cur_code), and frames it with
 * ZSB_DC_Packer. recv hands the reply read by the base class to ZSB_DC_Parser.parseRecvMsg, and
 * parse works on that output. parse stops at any code other than success. Otherwise it turns each
 * returned record into a BalanceInfo, with the account and currency taken from the record itself.
 * queryDays returns 1, and only the request's start date goes to the bank.
 */
package kd.ebg.aqap.banks.zsb.dc.services.balance;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zsb.dc.services.ZSB_DC_Packer;
import kd.ebg.aqap.banks.zsb.dc.services.ZSB_DC_Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class HisBalanceImpl extends AbstractBalanceImpl implements IHisBalance {
    public String pack(BankBalanceRequest request) {
        //准备银企标准信息
        Element root = ZSB_DC_Packer.buildHead("200114", RequestContextUtils.getRequestContext().getBankRequestSeq());
        Element body = JDomUtils.addChild(root, "body");
        Element record = JDomUtils.addChild(body, "record");
        // Only the start date is sent, as yyyyMMdd; the request's end date is not used.
        JDomUtils.addChild(record, "date", request.getStartDate().format(DateTimeFormatter.ofPattern(("yyyyMMdd"))));
        JDomUtils.addChild(record, "accno", request.getAcnt().getAccNo());
        JDomUtils.addChild(record, "cur_code", request.getBankCurrency());
        String encoding = RequestContextUtils.getCharset();
        String xmlStr = JDomUtils.root2StringWithoutXMLDeclaration(root, encoding);
        return ZSB_DC_Packer.buildCommonMsg(xmlStr);
    }

    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(responseStr, encoding);
        BankResponse rsp = ZSB_DC_Parser.parseResponeCode(root);
        // The comparison is exact and case-sensitive here, unlike TodayBalanceImpl. Any other code
        // throws a service exception that carries the bank's code and message.
        if (!"0_0000".equals(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(rsp.getResponseCode(),
                    rsp.getResponseMessage()));
        }
        Element body = root.getChild("body");
        List<Element> balanceList = body.getChildren("record");
        // 16 is only the starting capacity; the list grows if the reply has more records.
        List<BalanceInfo> balanceInfos = new ArrayList(16);
        for (Element balanceInfo : balanceList) {
            BalanceInfo info = new BalanceInfo();
            //获取当前余额
            setCurrentBalance(info,balanceInfo.getChildTextTrim("balance"));
            String bankCurrency = balanceInfo.getChildTextTrim("cur_code");
            // The account is matched against the request's account list by the accno returned in
            // the record, not by the account that was sent.
            setBankAcnt(info,request.getBankAcntList(),balanceInfo.getChildTextTrim("accno"));
            setBankCurrency(info,bankCurrency);
            String date = balanceInfo.getChildTextTrim("date");
            // The bank sends an eight-digit date only; appending six zeros gives a value that fits
            // yyyyMMddHHmmss and puts the time at midnight.
            setBalanceDateTime(info,date + "000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            balanceInfos.add(info);
        }
        return new EBBankBalanceResponse(balanceInfos);
    }

    @Override
    public LocalDate limitDate(){
        return null;
    }

    @Override
    public String getDeveloper() {
        return "example_vendor";
    }

    @Override
    public String getBizCode() {
        return "200114";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("200114(历史余额)","HisBalanceImpl_1",
                "ebg-aqap-banks-zsb-dc");
    }

    @Override
    public String recv(InputStream inputStream) {
        // parse receives the output of parseRecvMsg, not the raw stream text.
        return ZSB_DC_Parser.parseRecvMsg(super.recv(inputStream));
    }

    @Override
    public int queryDays(){
        return 1;
    }
}
