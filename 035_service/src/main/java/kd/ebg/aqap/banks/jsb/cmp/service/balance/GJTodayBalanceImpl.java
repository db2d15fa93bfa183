/*
 * Queries the balance of an aggregator account with one request to bank interface 00003040204A3002
 * and turns the first returned record into the balance. pack builds the XML head through Packer,
 * fills in account, currency and a page of one record starting at 1, and wraps the string with
 * Packer.buildCommonMsg. recv unwraps the raw reply through Parser.parseRecvMsg before parse reads
 * it. parse rejects any code other than 0_0000 and takes the upDepositBal value as both current
 * and available balance. TodayBalanceImpl calls doBiz on a fresh instance to obtain this figure
 * for aggregator accounts.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 归集户余额查询
 */
public class GJTodayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    private static final Logger logger = LoggerFactory.getLogger(GJTodayBalanceImpl.class);

    @Override
    public String pack(BankBalanceRequest request) {
        String accNo = request.getAcnt().getAccNo();
        String interfaceCode = "00003040204A3002";
        Element root = Packer.buildHead(interfaceCode, Sequence.gen14Sequence());
        Element body = JDomUtils.getChildElement(root, "body");
        JDomUtils.addChild(body, "acctNo", accNo);
        JDomUtils.addChild(body, "currency", request.getBankCurrency());
        JDomUtils.addChild(body, "Start", "1");
        //只查询最新一条
        JDomUtils.addChild(body, "Size", "1");
        String xmlStr = JDomUtils.root2StringWithoutXMLDeclaration(root, RequestContextUtils.getCharset());
        return Packer.buildCommonMsg(xmlStr);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        // Logs the whole reply, balances included.
        logger.info("归集户余额查询响应报文" + responseStr);
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        BankResponse bankResponse = Parser.parser(root);
        // Any code but 0_0000 becomes a service exception carrying the bank's code and message, so
        // no balance is built from a failed reply.
        if (!"0_0000".equals(bankResponse.getResponseCode())) {
            String resMsg = String.format(ResManager.loadKDString("本次归集户余额查询异常，异常返回码：%1$s，异常信息：%2$s。",  "GJTodayBalanceImpl_3", "ebg-aqap-banks-jsb-cmp",  new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
            throw EBExceiptionUtil.serviceException(resMsg);
        }

        Element body = root.getChild("body");
        // The reply is expected to hold body, array and at least one dto; only the first dto is
        // read.
        List<Element> dtoList = body.getChild("array").getChildren("dto");
        Element element = dtoList.get(0);
        String upDepositBal = element.getChildTextTrim("upDepositBal");
        List<BalanceInfo> balanceInfos = new ArrayList<>(1);
        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setBankAcnt(request.getAcnt());
        balanceInfo.setBankCurrency(request.getBankCurrency());
        // The timestamp is the local time of parsing, not a time taken from the reply.
        balanceInfo.setBalanceDateTime(LocalDateTime.now());
        // upDepositBal fills both balances, e.g. 1200.50 gives a current and an available balance
        // of 1200.50. An empty or missing value raises the same empty-balance error text that
        // TodayBalanceImpl uses.
        if (!StringUtils.isEmpty(upDepositBal)) {
            balanceInfo.setAvailableBalance(new BigDecimal(upDepositBal));
            balanceInfo.setCurrentBalance(new BigDecimal(upDepositBal));
            balanceInfos.add(balanceInfo);
            return new EBBankBalanceResponse(balanceInfos);
        } else {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("当前余额返回为空", "TodayBalanceImpl_4", "ebg-aqap-banks-jsb-cmp", new Object[0]));
        }
    }

    @Override
    public boolean match(BankBalanceRequest request) {
        // Selected for an account whose configured type is aggregators.
        return BankBusinessConfig.isAggregatorsAcnt(request.getAcnt().getAccNo());
    }

    @Override
    public String getDeveloper() {
        return "developer";
    }

    @Override
    public String recv(InputStream inputStream) {
        String responseXml = super.recv(inputStream);
        return Parser.parseRecvMsg(responseXml);
    }

    @Override
    public String getBizCode() {
        return "00003040204A3002";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("归集户余额查询", "GJTodayBalanceImpl_2", "ebg-aqap-banks-jsb-cmp", new Object[0]);
    }

}
