/*
 * Queries an account's current balance through bank interface 00003020101A0008 and returns its
 * book balance and available balance. pack sends account and currency inside a Packer-built head
 * and common wrapper. recv unwraps the reply with Parser.parseRecvMsg, and parse checks for code
 * 0_0000 before reading body/dto. For an aggregator account, parse makes a second bank call
 * through GJTodayBalanceImpl and uses its upDepositBal figure as the available balance, while the
 * book balance still comes from this reply.
 */
package kd.ebg.aqap.banks.jsb.cmp.service.balance;

import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.jsb.cmp.service.BankBusinessConfig;
import kd.ebg.aqap.banks.jsb.cmp.service.util.Packer;
import kd.ebg.aqap.banks.jsb.cmp.service.util.Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 当前余额查询
 */
public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public String pack(BankBalanceRequest request) {
        String accNo = request.getAcnt().getAccNo();

        String interfaceCode = "00003020101A0008";

        Element root = Packer.buildHead(interfaceCode, Sequence.gen14Sequence());

        Element body = JDomUtils.getChildElement(root, "body");

        JDomUtils.addChild(body, "acctNo", accNo);
        JDomUtils.addChild(body, "currency", request.getBankCurrency());

        String xmlStr = JDomUtils.root2StringWithoutXMLDeclaration(root, RequestContextUtils.getCharset());

        return Packer.buildCommonMsg(xmlStr);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());

        BankResponse bankResponse = Parser.parser(root);
        // A failing code stops here, before any aggregator query is made.
        if (!"0_0000".equals(bankResponse.getResponseCode())) {
            String resMsg = String.format(ResManager.loadKDString("本次余额查询异常，异常返回码：%1$s，异常信息：%2$s。",  "TodayBalanceImpl_3", "ebg-aqap-banks-jsb-cmp",  new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
            throw EBExceiptionUtil.serviceException(resMsg);
        }

        Element body = JDomUtils.getChildElement(root, "body");
        // Unlike the aggregator reply, this one carries a single dto directly under body.
        Element dto = body.getChild("dto");
        String balance = dto.getChildTextTrim("bookBal");

        String use_balance = dto.getChildTextTrim("avaliableBal");
        //归集户
        if (BankBusinessConfig.isAggregatorsAcnt(request.getAcnt().getAccNo())) {
            // The nested query runs inside parse, after this reply has passed its code check; if
            // it fails, its exception leaves this parse too and no balance is returned.
            // toPlainString avoids exponent notation, e.g. 1200.50 stays 1200.50 before it is
            // parsed back into a BigDecimal below.
            GJTodayBalanceImpl balanceImpl = new GJTodayBalanceImpl();
            EBBankBalanceResponse bankBalanceResponse = balanceImpl.doBiz(request);
            use_balance = bankBalanceResponse.getBalances().get(0).getAvailableBalance().toPlainString();

        }
        String freezedBalance = dto.getChildTextTrim("frzBal");
        List<BalanceInfo> balanceInfos = new ArrayList<>(1);
        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setBankAcnt(request.getAcnt());
        balanceInfo.setBankCurrency(request.getBankCurrency());
        // The balance time is the local time of parsing.
        balanceInfo.setBalanceDateTime(LocalDateTime.now());

        // A missing bookBal fails the whole query, while a missing available balance only leaves
        // it unset. For example, bookBal 500.00 with an empty avaliableBal returns a current
        // balance of 500.00 and no available value.
        if (!StringUtils.isEmpty(balance)) {

            balanceInfo.setCurrentBalance(new BigDecimal(balance));
            if (!StringUtils.isEmpty(use_balance)) {
                balanceInfo.setAvailableBalance(new BigDecimal(use_balance));
            }
            balanceInfos.add(balanceInfo);
            return new EBBankBalanceResponse(balanceInfos);
        } else {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("当前余额返回为空", "TodayBalanceImpl_4", "ebg-aqap-banks-jsb-cmp", new Object[0]));
        }
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "03020101A0008";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("账户当前余额查询", "TodayBalanceImpl_2", "ebg-aqap-banks-jsb-cmp", new Object[0]);
    }

    @Override
    public String recv(InputStream inputStream) {
        String responseXml = super.recv(inputStream);
        return Parser.parseRecvMsg(responseXml);
    }
}
