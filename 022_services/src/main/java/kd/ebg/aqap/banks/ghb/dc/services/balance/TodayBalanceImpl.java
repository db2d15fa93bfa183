/*
 * Queries the current balance of one account in one currency. pack builds a ZTSA63Q02 request
 * holding a sequence from Sequence.gen18Sequence, the account number and the requested currency.
 * parse compares the return code with 000000, then adds up ACCTBAL and AVAILABLEBAL over every ROW
 * whose CCY equals the requested currency. configFactory points the connection at the bank's
 * gateway path before the shared setup runs.
 */
package kd.ebg.aqap.banks.ghb.dc.services.balance;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ghb.dc.services.utils.GHB_DC_Packer;
import kd.ebg.aqap.banks.ghb.dc.services.utils.GHB_DC_Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.utils.ParserUtils;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 获取当天余额
 *
 */
public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(TodayBalanceImpl.class);

    @Override
    public String pack(BankBalanceRequest rqst) {
        BankAcnt bankAcnt = rqst.getAcnt();
        String transCode = "ZTSA63Q02";
        // The request text is encoded with the charset of the current request context, not with
        // the fixed UTF-8 named in the HTTP header.
        String encoding = RequestContextUtils.getCharset();

        Element root = GHB_DC_Packer.createHead(Sequence.gen18Sequence(), transCode);
        JDomUtils.addChild(root, "ACCTNO", bankAcnt.getAccNo());
        JDomUtils.addChild(root, "CCY", rqst.getBankCurrency());

        return JDomUtils.root2String(root, encoding);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest rqst, String rspStr) {
        Element root = GHB_DC_Parser.parseString2Root(rspStr);
        BankResponse response = GHB_DC_Parser.parseResponse(root);
        BankAcnt bankAcnt = rqst.getAcnt();

        // Rows are read only after checkRspCode has compared the bank's return code with 000000.
        ParserUtils.checkRspCode(bankAcnt, ResManager.loadKDString("账户基本信息查询", "TodayBalanceImpl_0", "ebg-aqap-banks-ghb-dc"), response, "000000");

        List<Element> list = root.getChildren("ROW");

        // Totals start at zero and grow across rows, so several rows in the requested currency are
        // summed. For a CNY request, rows with CCY CNY and ACCTBAL 100.00 and 50.00 give a current
        // balance of 150.00, while a USD row is ignored.
        BigDecimal balance = new BigDecimal("0.0");
        BigDecimal aviBalance = new BigDecimal("0.0");
        Boolean existSameCurBal = false;
        for (int i = 0; i < list.size(); i++) {
            Element row = list.get(i);
            String balanceStr = row.getChildTextTrim("ACCTBAL");
            String aviBalanceStr = row.getChildTextTrim("AVAILABLEBAL");
            String currencyCode = ParserUtils.checkUnNullableElement(row, "CCY"); //返回账户的币别

            if (StringUtils.isNotEmpty(currencyCode) & rqst.getBankCurrency().equals(currencyCode)) {//当币别可以查询到记录，并且和请求币别一致，才返回这些余额
                balance = balance.add(BigDecimalHelper.str2BigDecimalForBalance(balanceStr, false));

                // Available balance is optional per row; an empty value adds nothing instead of
                // being passed to the BigDecimal constructor.
                if (StringUtils.isNotEmpty(aviBalanceStr)) {
                    aviBalance = aviBalance.add(new BigDecimal(aviBalanceStr));
                }
                existSameCurBal = true;
            }
        }
        // When no row matches the requested currency, the call fails rather than reporting a zero
        // balance.
        if(!existSameCurBal){
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("没有返回和请求币别一致的余额", "TodayBalanceImpl_2", "ebg-aqap-banks-ghb-dc"));
        }
        BalanceInfo balanceinfo = new BalanceInfo();
        // No balance time is taken from the response; the local time at parsing is recorded.
        balanceinfo.setBalanceDateTime(LocalDateTime.now());
        balanceinfo.setBankAcnt(rqst.getAcnt());
        balanceinfo.setBankCurrency(rqst.getBankCurrency());
        balanceinfo.setCurrentBalance(balance);
        balanceinfo.setAvailableBalance(aviBalance);

        return new EBBankBalanceResponse(Collections.singletonList(balanceinfo));
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The gateway path and XML content type are set before the superclass configuration runs.
        String uri = "/ghbankgayway4ent/rest/gayway";

        factory.setUri(uri);
        factory.setHttpHeader("content-type", "application/xml; charset=UTF-8");
        super.configFactory(factory);
    }


    @Override
    public String getDeveloper() {
        return "kingdee";
    }

    @Override
    public String getBizCode() {
        return "ZTSA63Q02";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询当日余额", "TodayBalanceImpl_1", "ebg-aqap-banks-ghb-dc");
    }
}
