/*
 * Queries one account's balance through the BY0007 trade. pack puts the account number into a
 * single loopData row next to the HZYQ_Packer head, prefixes the XML with HZYQ_Packer.headnumber
 * and wraps the result with TCommon.createCommonMsg. parse rejects any retCode other than "0",
 * then turns the first returned row into one BalanceInfo. configFactory points the connection at
 * the bank parameter "uri".
 */
package kd.ebg.aqap.banks.hzyq.dc.service.balance;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.banks.hzyq.dc.service.helper.HZYQ_Packer;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.TCommon;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/*** 
 * @Description: 杭州银企 余额查询
 */
public class BalanceImpl extends AbstractBalanceImpl implements IBalance {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(BalanceImpl.class);
    /**
     * Serves as both the trade code written into the request head and the value of getBizCode.
     */
    private static final String tradeName = "BY0007";

    /**
     * The head is added to the body before loopData, so it comes first in the serialized XML.
     */
    public String pack(BankBalanceRequest request) {
        Element Root=new Element("body");
        Element head= HZYQ_Packer.createHZYQRoot(tradeName);
        //余额查询直接传账号
        Element loopData = new Element("loopData");
        Element row = new Element("row");
        JDomUtils.addChild(row, "bankAcc", request.getAcnt().getAccNo());
        JDomUtils.addChild(loopData, row);
        JDomUtils.addChild(Root,head);
        JDomUtils.addChild(Root, loopData);
        String encoding = RequestContextUtils.getCharset();
        String RspMsg = JDomUtils.root2String(Root, encoding);
        // The headnumber prefix goes in front of the serialized XML text, not inside the body
        // element.
        String rspmsg = HZYQ_Packer.headnumber(tradeName) + RspMsg;
        return TCommon.createCommonMsg(rspmsg);
    }

    public EBBankBalanceResponse parse(BankBalanceRequest rqst, String rspStr) {
        Element Root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element head = JDomUtils.getChildElement(Root, "head");
        JDomUtils.getChildText(head, "erpSysCode");
        JDomUtils.getChildText(head, "custNo");
        JDomUtils.getChildText(head, "tradeName");
        String retCode = JDomUtils.getChildText(head, "retCode");
        String retMsg = JDomUtils.getChildText(head, "retMsg");
        Element map = JDomUtils.getChildElement(Root, "map");
        JDomUtils.getChildText(map, "recordTotal");
        // retCode is compared untrimmed, so any value other than exactly "0", including a missing
        // one, throws with the bank's code and message.
        if (!"0".equals(retCode)) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(retCode, retMsg));
        }
        BalanceInfo balanceInfo = new BalanceInfo();
        Element loopData = JDomUtils.getChildElement(Root, "loopData");
        // getChildElement returns a single row, so the response always carries exactly one
        // BalanceInfo, whatever recordTotal says.
        Element row = JDomUtils.getChildElement(loopData, "row");
        String accNo = row.getChildTextTrim("bankAcc");//账号
        String bankBal = row.getChildText("bankBal");//当日余额
        String availBal = row.getChildText("availBal");//可用余额
        setBankAcnt(balanceInfo, rqst.getBankAcntList(), accNo);
        setCurrentBalance(balanceInfo,bankBal);// 账户余额
        setAvailableBalance(balanceInfo,availBal);//账户可用余额
        // Currency is not in the bank row; it comes from the request header.
        balanceInfo.setBankCurrency(rqst.getHeader().getBankCurrency());//币种取请求中传入
        // The bank does not supply a balance time, so the moment of parsing is recorded.
        LocalDateTime localDateTime = LocalDateTime.now();
        balanceInfo.setBalanceDateTime(localDateTime);//余额时间
        EBBankBalanceResponse bankBalanceResponse = new EBBankBalanceResponse();
        List<BalanceInfo> balanceInfoList = new ArrayList<>();
        balanceInfoList.add(balanceInfo);
        bankBalanceResponse.setBalances(balanceInfoList);
        return bankBalanceResponse;
    }

    public String getDeveloper() {
        return "";
    }

    public String getBizCode() {
        return tradeName;
    }

    public String getBizDesc() {
        return "";
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        String uri = "";
        try {
            uri = RequestContextUtils.getBankParameterValue("uri");
        } catch (Exception e) {
            log.error("杭州银企获取uri异常", e);
        }
        log.info("杭州财政系统URI路径:{}", uri);
        factory.setUri(uri);
    }
}
