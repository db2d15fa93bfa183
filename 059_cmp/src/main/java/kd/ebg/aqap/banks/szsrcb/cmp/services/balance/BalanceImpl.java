/*
 * Queries one account's balance: pack builds a balance request envelope, the framework sends it,
 * recv passes the raw reply through Common, and parse turns the reply into a single BalanceInfo.
 * The request sequence number and charset come from the current request context, so pack and parse
 * must run within that context.
 */
package kd.ebg.aqap.banks.szsrcb.cmp.services.balance;

import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.szsrcb.cmp.services.Common;
import kd.ebg.aqap.banks.szsrcb.cmp.services.Constants;
import kd.ebg.aqap.banks.szsrcb.cmp.services.Packer;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    /**
     * Developer, business code and description are all reported as null.
     */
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

        String req_no = RequestContextUtils.getRequestContext().getBankRequestSeq();
        String tr_code = Constants.CODE_QueryBalance;

        // File flag 0 is passed, and the body gets the account number and currency.
        Element ap = Packer.createCommonHead(tr_code,req_no,"0");
        Element body = ap.getChild(Constants.XML_body);

        JDomUtils.addChild(body,"acctNo",
                bankBalanceRequest.getAcnt().getAccNo());
        JDomUtils.addChild(body,"currency",bankBalanceRequest.getBankCurrency());

        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, encoding);

        // The serialized XML is wrapped by Common before it is sent.
        xmlMsg = Common.createCommonMsg(xmlMsg);

        return xmlMsg;
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String rspStr) {
        List<BalanceInfo> result = new ArrayList<BalanceInfo>(1);
        String encoding = RequestContextUtils.getCharset();
        Element ap = JDomUtils.string2Root(rspStr,encoding);
        Element head = ap.getChild(Constants.XML_head);
        BankResponse response = Common.parseBankResponse(head);
        // Only the exact code 0_0000 counts as success. Any other code throws a service exception
        // carrying the code and message.
        if(!"0_0000".equals(response.getResponseCode()))
        {
            throw EBExceiptionUtil.serviceException(String.format(
                    ResManager.loadKDString("余额查询失败，原因：%1$s,%2$s", "BalanceImpl_0",
                            "ebg-aqap-banks-szsrcb-cmp", new Object[0]),
                    response.getResponseCode(), response.getResponseMessage()));
        }

        Element body = ap.getChild(Constants.XML_body);

        Element dto = body.getChild(Constants.DTO);

        // bookBal becomes the current balance, and avaliableBal, spelled as the bank sends it,
        // becomes the available balance.
        String balance = dto.getChildTextTrim("bookBal");
        String avaliableBal = dto.getChildTextTrim("avaliableBal");

        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setBankAcnt(bankBalanceRequest.getAcnt());
        balanceInfo.setBankCurrency(bankBalanceRequest.getBankCurrency());
        // The balance time is the moment of parsing, not a time reported by the bank.
        balanceInfo.setBalanceDateTime(LocalDateTime.now());
        // An empty balance field leaves that balance unset, and a non-numeric one makes BigDecimal
        // throw. For example, 1234.50 becomes 1234.50 exactly, with scale 2.
        if(!StringUtils.isEmpty(balance)){
            balanceInfo.setCurrentBalance(new BigDecimal(balance));
        }
        if(!StringUtils.isEmpty(avaliableBal)){
            balanceInfo.setAvailableBalance(new BigDecimal(avaliableBal));
        }

        // The result always holds exactly one entry.
        result.add(balanceInfo);
        return new EBBankBalanceResponse(result);
    }

    @Override
    public String recv(InputStream inputStream) {
        // The framework reads the raw stream, then Common unpacks it before parse sees the string.
        return Common.parseRecvMsg(super.recv(inputStream));
    }
}
