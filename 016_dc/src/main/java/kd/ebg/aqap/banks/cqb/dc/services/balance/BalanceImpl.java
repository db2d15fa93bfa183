/*
 * Builds and reads a balance query for one account. pack passes only the request's account number
 * to the shared packer. parse hands the XML reply to parseTodayBalance, which checks the head
 * error code before it reads the body. It then fills exactly one BalanceInfo with the returned
 * account, current balance, available balance and currency. The base-class setters are fed in a
 * fixed sequence after the account is built.
 */
package kd.ebg.aqap.banks.cqb.dc.services.balance;

import com.google.common.collect.Lists;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cqb.dc.services.CQB_DC_Packer;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/***
 *
 * @Description 重庆银行 账户余额查询
 */
public class BalanceImpl extends AbstractBalanceImpl implements IBalance {
    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        BankAcnt bankAcnt = bankBalanceRequest.getAcnt();
        // Only the account number goes into the message, so no other BankAcnt field affects the
        // request.
        return CQB_DC_Packer.createBalanceMessage(bankAcnt.getAccNo());
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String rspStr) {
        return parseTodayBalance(bankBalanceRequest, rspStr);
    }

    public EBBankBalanceResponse parseTodayBalance(BankBalanceRequest bankBalanceRequest, String rspStr) {
        // The reply is decoded with the charset held in the request context, so that charset has
        // to match the encoding of the reply.
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element head = root.getChild("head");
        String errorCode = head.getChildTextTrim("ErrorCode");
        String errorMsg = head.getChildTextTrim("ErrorMsg");
        // Any code other than 0000, compared case-insensitively, throws a service exception
        // carrying the bank's code and message, so a failed reply never yields a partial balance.
        if (!errorCode.equalsIgnoreCase("0000")) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询余额失败，银行返回错误码:%1$s错误信息:%2$s。", "CQB_DC_Parser_8", "ebg-aqap-banks-cqb-dc", new Object[0]), errorCode, errorMsg));
        }
        BalanceInfo balanceinfo = new BalanceInfo();
        Element body = root.getChild("body");
        // Only the first Trans child is read, so the response always holds a single balance entry
        // even if the body had more.
        Element trans = body.getChild("Trans");
        String accountNo = trans.getChildTextTrim("AccountNo");
        String customNm = trans.getChildTextTrim("CustomNm");
        String Currency = trans.getChildTextTrim("Currency");
        String Amount = trans.getChildTextTrim("Amount");
        String UseableAmt = trans.getChildTextTrim("UseableAmt");
        // A fresh account object carries the returned number and name, not the request's account
        // object.
        BankAcnt bankacnt = new BankAcnt();
        bankacnt.setAccNo(accountNo);
        bankacnt.setAccName(customNm);
        balanceinfo.setBankAcnt(bankacnt);
        // Code 01 is rewritten to CNY, and any other code is passed on unchanged. For example, 01
        // becomes CNY before setBankCurrency sees it.
        if (Currency.equalsIgnoreCase("01")) {
            Currency = "CNY";
        }
        // The request's account list goes to the base-class helper along with the account number
        // from the reply, and this runs before the balance and currency setters.
        this.setBankAcnt(balanceinfo, bankBalanceRequest.getBankAcntList(), accountNo);
        this.setCurrentBalance(balanceinfo, Amount);
        this.setBankCurrency(balanceinfo, Currency);
        this.setAvailableBalance(balanceinfo, UseableAmt);
        // The single entry is wrapped in a mutable list, as the response constructor takes a list.
        return new EBBankBalanceResponse(Lists.newArrayList(balanceinfo));

    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "4402";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("账户余额查询", "BalanceImpl_0", "ebg-aqap-banks-cqb-dc", new Object[0]);
    }
}
