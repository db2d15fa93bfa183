/*
 * Runs a single-account balance query. pack builds an XML request from a MessageUtil header and
 * the account number, serializes it in the request charset, and passes the text through
 * MessageUtil.getSendMsg. parse checks the status through ParserRsp, then reads the book and
 * available balances from the reply Body into one BalanceInfo. Nothing is kept between the two
 * calls.
 */
package kd.ebg.aqap.banks.sxnxs.dc.services.balance;

import com.google.common.collect.Lists;

import java.time.LocalDateTime;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sxnxs.dc.services.utils.AmountUtil;
import kd.ebg.aqap.banks.sxnxs.dc.services.utils.MessageUtil;
import kd.ebg.aqap.banks.sxnxs.dc.services.utils.ParserRsp;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        // 组request
        Element Request = MessageUtil.getHead("S11510","YQBC03", Sequence.gen14Sequence());
        Element Body = new Element("Body");
        JDomUtils.addChild(Body, "AcctNo", bankBalanceRequest.getAcnt().getAccNo());
        JDomUtils.addChild(Request, Body);
        // parse uses the same charset lookup to read the reply.
        String encoding = RequestContextUtils.getCharset();
        String xml= JDomUtils.root2String(Request,encoding);
        return MessageUtil.getSendMsg(xml);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String responseXml) {
        // 解析报文的入口
        BankResponse res= ParserRsp.parseRsp(responseXml);
        if(!"S".equals(res.getResponseCode())){
            String errorMsg = String.format(ResManager.loadKDString("余额查询失败 :%s。", "BalanceImpl_5", "ebg-aqap-banks-sxnxs-dc", new Object[0]), StringUtils.catWithSpace(res.getResponseCode(), res.getResponseMessage()));
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        BalanceInfo balanceInfo = new BalanceInfo();

        BankAcnt bankAcnt = bankBalanceRequest.getAcnt();//账户信息
        balanceInfo.setBankAcnt(bankAcnt);

        //xml报文解析
        Element root= JDomUtils.string2Root(responseXml,RequestContextUtils.getCharset());
        Element body = root.getChild("Body");
        String AcctBalance = body.getChildText("AcctBalance");//账面余额
        String USEBAL = body.getChildText("USEBAL");//可用余额

        // The book balance goes to setCurrentBalance with the factor 100, while the available
        // balance is first converted by AmountUtil.getAmountToEas, so the two amounts take
        // different conversion paths.
        setCurrentBalance(balanceInfo,AcctBalance,100);//当前余额(账面余额)
        // The available balance is optional: when USEBAL is missing or empty it is left unset
        // instead of being converted.
        if (StringUtils.isNotEmpty(USEBAL)) {
            setAvailableBalance(balanceInfo,AmountUtil.getAmountToEas(USEBAL).toString());//可用余额
        }
        setBankCurrency(balanceInfo, bankBalanceRequest.getBankCurrency());//银行币种
        // The timestamp comes from the local clock when the reply is parsed, not from the bank.
        setBalanceDateTime(balanceInfo, LocalDateTime.now());//余额时间
        // The account number echoed in the reply body is passed to setBankAcnt together with the
        // request's account list.
        setBankAcnt(balanceInfo, bankBalanceRequest.getBankAcntList(), body.getChildText("AcctNo"));//银行账户
        return new EBBankBalanceResponse(Lists.newArrayList(balanceInfo));
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "YQBC03";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("余额查询", "BalanceImpl_4", "ebg-aqap-banks-sxnxs-dc", new Object[0]);
    }
}
