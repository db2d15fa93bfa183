/*
 * Queries an account's current balance under transaction code 200108. pack builds an XML request
 * with a common head and a body holding the account number and currency. It serializes the XML
 * without a declaration and wraps it with Packer.buildCommonMsg. recv post-processes the received
 * text with BOD_CMPUtils.parseRecvMsg. parse checks the head, reads the account, currency, balance
 * and available balance from the body, and returns them as a one-element response. configFactory
 * marks the request body as form-urlencoded.
 */
package kd.ebg.aqap.banks.bod.cmp.service.balance;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.time.LocalDateTime;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bod.cmp.service.Packer;
import kd.ebg.aqap.banks.bod.cmp.service.Parser;
import kd.ebg.aqap.banks.bod.cmp.utils.BOD_CMPUtils;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 账户余额查询
 */
public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public String pack(BankBalanceRequest bankRequest) {
        // The transaction code here must stay equal to the value returned by getBizCode.
        Element root = Packer.createHead("200108", bankRequest.getHeader().getRequestSeqID());

        Element body = JDomUtils.addChild(root, "body");
        JDomUtils.addChild(body, "acno", bankRequest.getAcnt().getAccNo());
        JDomUtils.addChild(body, "cur_code", bankRequest.getBankCurrency());

        String xmlMessage = JDomUtils.root2StringWithoutXMLDeclaration(root, RequestContextUtils.getCharset());
        return Packer.buildCommonMsg(xmlMessage);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankRequest, String resData) {

        Element root = JDomUtils.string2Root(resData, RequestContextUtils.getCharset());

        BankResponse response = Parser.parserHead(root);

        // parserHead has already rejected any ret_code other than "0000". Here the success flag
        // must also be "0"; otherwise the flag and message are reported as an error.
        if (!"0".equals(response.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(response.getResponseCode(), response.getResponseMessage()));
        }

        Element body = root.getChild("body");
        // A body with no child elements carries no balance data, so the query fails instead of
        // returning an empty balance.
        if (null == body.getChildren() || body.getChildren().size() == 0) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("查询失败。银行返回报文中body节点为空。", "TodayBalanceImpl_2", "ebg-aqap-banks-bod-cmp", new Object[0]));
        }

        String accountNo = body.getChildTextTrim("acno");
        String currency = body.getChildTextTrim("cur_code");

        String balance = body.getChildTextTrim("balance");
        String availableBalance = body.getChildTextTrim("use_balance");

        BalanceInfo balanceInfo = new BalanceInfo();
        setBankAcnt(balanceInfo, bankRequest.getBankAcntList(), accountNo);
        setBankCurrency(balanceInfo, bankRequest.getBankCurrency(), currency);

        // The balance and the available balance are handed to the base-class setters as trimmed
        // text from the body.
        setCurrentBalance(balanceInfo, balance);
        setAvailableBalance(balanceInfo, availableBalance);

        // The balance time is the local time of parsing, not a time taken from the bank reply.
        balanceInfo.setBalanceDateTime(LocalDateTime.now());

        return new EBBankBalanceResponse(Lists.newArrayList(balanceInfo));
    }

    @Override
    public String getDeveloper() {
        return "devuser";
    }

    @Override
    public String getBizCode() {
        return "200108";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("账户余额查询", "TodayBalanceImpl_6", "ebg-aqap-banks-bod-cmp", new Object[0]);
    }


    @Override
    public String recv(InputStream inputStream) {
        return BOD_CMPUtils.parseRecvMsg(super.recv(inputStream));
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        connectionFactory.addHeader("Content-Type", "application/x-www-form-urlencoded");
    }
}
