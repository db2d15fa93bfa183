/*
 * Queries one account's current-day balance through bank transaction 200108. pack puts the account
 * number and currency into the body of a common XML head, then wraps the result with TCommon. recv
 * hands the raw reply to TCommon before parse receives it. parse rejects any reply whose head code
 * is not 0_0000. Otherwise it builds a single BalanceInfo from the head's date and time and the
 * body's currency and two amounts.
 */
package kd.ebg.aqap.banks.ksrcb.dc.services.balance;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ksrcb.dc.utils.TCommon;
import kd.ebg.aqap.banks.ksrcb.dc.utils.TPacker;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(BalanceImpl.class);

    @Override
    public String pack(BankBalanceRequest request) {
        BankAcnt acnt = request.getAcnt();

        String bankRequestSeq = RequestContextUtils.getRequestContext().getBankRequestSeq();
        // Uses the context's bank request sequence with code 200108, the same code getBizCode
        // returns; the returned element already contains the body child filled below.
        Element ap = TPacker.createCommonHead("200108", bankRequestSeq);
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "acno", acnt.getAccNo());
        JDomUtils.addChild(body, "cur_code", request.getBankCurrency());

        // The XML is serialized without a declaration in the request-context charset, then passed
        // to TCommon.createCommonMsg to build the string that is sent.
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, RequestContextUtils.getCharset());
        return TCommon.createCommonMsg(xmlMsg);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        String charset = EBContext.getContext().getCharsetName();
        // The reply is decoded with the EBContext charset, a different source from the
        // RequestContextUtils charset used in pack.
        Element ap = JDomUtils.string2Root(responseStr, charset);

        Element head = ap.getChild("head");
        BankResponse bankResponse = TCommon.parseBankResponse(head);
        // Any code other than 0_0000 throws with the bank's code and message, so no partial
        // balance is returned.
        if (!"0_0000".equals(bankResponse.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询余额失败，原因:%1$S,%2$s", "BalanceImpl_2", "ebg-aqap-banks-ksrcb-dc"),
                    bankResponse.getResponseCode(), bankResponse.getResponseMessage())
            );
        }
        // Date and time come from the head, not the body; an eight-digit date followed by a
        // six-digit time fits the yyyyMMddHHmmss pattern below.
        String tr_acdt = head.getChildTextTrim("tr_acdt");
        String tr_time = head.getChildTextTrim("tr_time");
        Element body = ap.getChild("body");
        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setBankAcnt(request.getAcnt());
        String balance = "";//账面余额
        String use_balance = "";//可用余额
        try {
            balanceInfo.setBalanceDateTime(
                    LocalDateTime.parse(tr_acdt + tr_time, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
            );
        } catch (Exception e) {
            // A missing or malformed date or time only logs a warning, and the balance is still
            // returned without a timestamp.
            log.warn("日期时间格式转换异常{}", new Object[]{e});
        }

        // The currency is taken from the reply rather than copied from the request.
        String cur_code = body.getChildTextTrim("cur_code");
        balance = body.getChildTextTrim("balance");
        use_balance = body.getChildTextTrim("use_balance");

        balanceInfo.setBankCurrency(cur_code);
        // An empty or absent amount leaves that field unset; a non-numeric value makes BigDecimal
        // throw NumberFormatException, which is not caught here.
        if (!StringUtils.isEmpty(balance)) {
            balanceInfo.setCurrentBalance(new BigDecimal(balance));
        }
        if (!StringUtils.isEmpty(use_balance)) {
            balanceInfo.setAvailableBalance(new BigDecimal(use_balance));
        }

        // The response always holds exactly one BalanceInfo, for the requested account.
        return new EBBankBalanceResponse(Lists.newArrayList(balanceInfo));
    }

    @Override
    public String getDeveloper() {
        //业务开发人员姓名
        return null;
    }

    @Override
    public String getBizCode() {
        //业务号
        return "200108";
    }

    @Override
    public String getBizDesc() {
        //业务描述
        return ResManager.loadKDString("查询当日余额", "BalanceImpl_1", "ebg-aqap-banks-ksrcb-dc");
    }


    @Override
    public String recv(InputStream inputStream) {
        // The raw reply is read by the base class, then passed to TCommon.parseRecvMsg, and parse
        // receives that result as responseStr.
        return TCommon.parseRecvMsg(super.recv(inputStream));
    }


}
