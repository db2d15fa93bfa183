/*
 * Queries the current balance of one account, using bank transaction code 200108. pack builds the
 * same shared head, adds a single record with acno and cur_code, and frames it with ZSB_DC_Packer.
 * The record has no date, and its account element is named "acno" rather than the "accno" used by
 * the history query. recv passes the raw reply through ZSB_DC_Parser.parseRecvMsg before parse
 * sees it. parse rejects any code other than success, then reads only the first record. It fills
 * one BalanceInfo with the current and available balances, stamped with the local time.
 */
package kd.ebg.aqap.banks.zsb.dc.services.balance;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zsb.dc.services.ZSB_DC_Packer;
import kd.ebg.aqap.banks.zsb.dc.services.ZSB_DC_Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public String pack(BankBalanceRequest request) {
        /** 业务报文头 **/
        Element root = ZSB_DC_Packer.buildHead("200108", RequestContextUtils.getRequestContext().getBankRequestSeq());
        Element body = JDomUtils.addChild(root, "body");
        Element record = JDomUtils.addChild(body, "record");
        JDomUtils.addChild(record, "acno", request.getAcnt().getAccNo());
        JDomUtils.addChild(record, "cur_code", request.getBankCurrency());
        String encoding = RequestContextUtils.getCharset();
        String xmlStr = JDomUtils.root2StringWithoutXMLDeclaration(root, encoding);
        return ZSB_DC_Packer.buildCommonMsg(xmlStr);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(responseStr, encoding);
        BankResponse rsp = ZSB_DC_Parser.parseResponeCode(root);
        // The success code is compared case-insensitively, so "0_0000" in any letter case passes.
        if (!"0_0000".equalsIgnoreCase(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(rsp.getResponseCode(),
                    rsp.getResponseMessage()));
        }
        Element body = root.getChild("body");
        // Only the first record is used; a reply with no record makes get(0) throw
        // IndexOutOfBoundsException.
        Element record = body.getChildren("record").get(0);
        String acno = record.getChildTextTrim("acno");
        String cur_code = record.getChildTextTrim("cur_code");
        record.getChildTextTrim("acname");
        String balance = record.getChildTextTrim("balance");
        String use_balance = record.getChildTextTrim("use_balance");
        record.getChildTextTrim("freeze_bal");
        List<BalanceInfo> balances = new ArrayList<>(1);
        BalanceInfo balanceInfo = new BalanceInfo();
        balances.add(balanceInfo);
        setBankAcnt(balanceInfo, request.getBankAcntList(), acno);
        setBankCurrency(balanceInfo, cur_code);
        // The bank's reply gives no time that is read here, so the balance time is the local clock
        // when parsing runs.
        setBalanceDateTime(balanceInfo, LocalDateTime.now());
        setCurrentBalance(balanceInfo, balance);
        // "balance" becomes the current balance and "use_balance" the available balance.
        setAvailableBalance(balanceInfo, use_balance);
        return new EBBankBalanceResponse(balances);
    }

    public String getDeveloper() {
        return "example_dev";
    }

    public String getBizCode() {
        return "200108";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("浙商银行查询余额接口", "TodayBalanceImpl_2",
                "ebg-aqap-banks-zsb-dc");
    }

    @Override
    public String recv(InputStream inputStream) {
        // parse works on the text returned by parseRecvMsg, not on the raw stream text.
        return ZSB_DC_Parser.parseRecvMsg(super.recv(inputStream));
    }
}
