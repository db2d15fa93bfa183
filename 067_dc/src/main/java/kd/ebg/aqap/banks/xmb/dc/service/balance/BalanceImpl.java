/*
 * Queries the bank for one account's current and available balance. pack builds a GBK XML request
 * carrying the account number and wraps it with the logged-in session id under transaction code
 * CBE004. parse rejects any header code other than 0000, then walks opRep/opResult/list/row and
 * turns the first row whose account matches the request into a single BalanceInfo. A missing row
 * list and a reply with no matching account both end in the same service exception, so a
 * successful parse never returns an empty balance list.
 */
package kd.ebg.aqap.banks.xmb.dc.service.balance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xmb.dc.Packer;
import kd.ebg.aqap.banks.xmb.dc.Parser;
import kd.ebg.aqap.banks.xmb.dc.service.loginout.LoginAndOut;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBBaseException;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    public BalanceImpl() throws EBBaseException {
    }

    /**
     * Sets a declared charset that matches the GBK encoding pack uses for the XML body.
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "application/xml;charset=GBK");
    }

    @Override
    public String getDeveloper() {
        return ResManager.loadKDString("李华", "BalanceImpl_0", "ebg-aqap-banks-xmb-dc", new Object[0]);
    }

    @Override
    public String getBizCode() {
        return "CBE004";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("余额查询", "BalanceImpl_1", "ebg-aqap-banks-xmb-dc", new Object[0]);
    }

    @Override
    public String pack(BankBalanceRequest rqst) {
        Element XCCBEBankData = new Element("XCCBEBankData");
        Element opReq = JDomUtils.addChild(XCCBEBankData, "opReq");
        JDomUtils.addChild(opReq, "serialNo", EBContext.getContext().getBankRequestSeq());
        JDomUtils.addChild(opReq, "reqTime", DateUtil.formatDateTime(new Date()));
        Element ReqParam = JDomUtils.addChild(opReq, "ReqParam");
        JDomUtils.addChild(ReqParam, "SHMU", "1");
        Element list = JDomUtils.addChild(ReqParam, "list");
        Element row = JDomUtils.addChild(list, "row");
        JDomUtils.addChild(row, "ZHHA", rqst.getAcnt().getAccNo());
        String xmlMessage = Packer.packFormatXmlMsg(XCCBEBankData, "GBK");
        String sessionId = LoginAndOut.getLoginAndOut().getLoginSessionId();
        return Packer.packAll(sessionId, "CBE004", xmlMessage);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest rqst, String rspStr) {
        EBGLogger logger = EBGLogger.getInstance().getLogger(this.getClass());

        // Any code but 0000, compared ignoring case, stops parsing here, and the bank's own code
        // and message are passed into the error tip.
        BankResponse response = Parser.parserMsgHead(rspStr);
        if (!"0000".equalsIgnoreCase(response.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(response.getResponseCode(), response.getResponseMessage()));
        }
        Element root = Parser.getXmlRoot(rspStr);
        Element opRep = root.getChild("opRep");
        Element opResult = opRep.getChild("opResult");
        Element list = opResult.getChild("list");
        List rows = list.getChildren("row");
        // An absent or empty row list means nothing came back for this account, so the query fails
        // instead of returning no balance.
        if (null == rows || 0 == rows.size()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询账户账号(%s)余额失败,银行未返回该账号的余额信息.", "BalanceImpl_11", "ebg-aqap-banks-xmb-dc", new Object[0]),
                    rqst.getAcnt().getAccNo()));
        }
        for (int i = 0; i < rows.size(); i++) {
            Element row = (Element) rows.get(i);
            String ZHHA = row.getChildTextTrim("ZHHA");
            // Rows for other accounts are logged and skipped. The first row that matches wins, and
            // later rows are never read.
            if (!rqst.getAcnt().getAccNo().equalsIgnoreCase(ZHHA)) {
                logger.info("银行返回未知的账号:" + ZHHA);
                continue;
            }
            //余额
            String YUER = row.getChildTextTrim("YUER");
            //可用余额
            String KYER = row.getChildTextTrim("KYER");
            //币种
            String BIZH = row.getChildTextTrim("BIZH");

            BalanceInfo balance = new BalanceInfo();
            balance.setBankAcnt(rqst.getAcnt());
            // The timestamp is the local time when the reply is parsed, because no time is read
            // from the row.
            balance.setBalanceDateTime(LocalDateTime.now());
            balance.setBankCurrency(BIZH);
            //余额(当前余额)
            setCurrentBalance(balance, YUER);
            //可用余额(账户可用余额) = 可用余额
            setAvailableBalance(balance, KYER);
            // The response always holds exactly this one balance.
            EBBankBalanceResponse rsp = new EBBankBalanceResponse();
            rsp.setBalances(Lists.newArrayList(balance));
            return rsp;
        }
        // Reached only when rows exist but none of them carries the requested account number.
        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询账户账号(%s)余额失败,银行未返回该账号的余额信息.", "BalanceImpl_11", "ebg-aqap-banks-xmb-dc", new Object[0]),
                rqst.getAcnt().getAccNo()));
    }
    /**
     * Parses an amount by adding it to 0.00 through BigDecimalHelper. Any failure is rethrown as a
     * service exception that names the field (tips) and the raw text, with the cause attached.
     */
    private BigDecimal convert(String amt, String tips) throws EBBaseException {
        try {
            return BigDecimalHelper.add("0.00", amt);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("转换%1$s出错，待转换的值为:%2$s。", "BalanceImpl_12", "ebg-aqap-banks-xmb-dc", new Object[0]), tips, amt), e);
        }
    }

}
