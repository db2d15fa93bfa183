/*
 * Queries an account's historical daily balances over a date range. pack builds an XML request for
 * transaction STTQ0103 with a fixed paging block and the start and end dates. parse checks the
 * status code and turns every BAL_ARRAY element in the reply into one BalanceInfo. Each
 * BalanceInfo gets its timestamp from two reply fields joined together. The request and the reply
 * are serialized and parsed with the request-context charset.
 */
package kd.ebg.aqap.banks.cdb.dc.services.balance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cdb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.cdb.dc.utils.TCommon;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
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
 * 历史余额查询
 */
public class HisBalanceImpl extends AbstractBalanceImpl implements IHisBalance {
    static EBGLogger logger = EBGLogger.getInstance().getLogger(BalanceImpl.class);

    @Override
    public String pack(BankBalanceRequest request) {
        BankAcnt acnt = request.getAcnt();
        String trCode = "STTQ0103";
        // 获取公共的请求报文
        Element packet = TCommon.createCommonHead(trCode);
        // 获取Data节点
        Element data = packet.getChild("Data");
        // 生成翻页描述
        Element pag = JDomUtils.addChild(data, "Pag");
        // The paging values are constants, and pack is the only place they are set. parse reads
        // the BAL_ARRAY rows of the one reply it is given and does not ask for further pages.
        JDomUtils.addChild(pag, "PgupOrPgdn", "1");
        JDomUtils.addChild(pag, "TotalNum", "-1");
        JDomUtils.addChild(pag, "CurrentNum", "0");
        JDomUtils.addChild(pag, "PageStart", "0");
        JDomUtils.addChild(pag, "PageEnd", "0");

        // 生成业务数据
        Element req = JDomUtils.addChild(data, "Req");
        String accNo = acnt.getAccNo();
        JDomUtils.addChild(req, "BASE_ACCT_NO", accNo);//账号
        JDomUtils.addChild(req, "ACCT_TYPE", BankBusinessConfig.getAcnoType(accNo));
        JDomUtils.addChild(req, "CCY", request.getBankCurrency());//账户币种
        JDomUtils.addChild(req, "START_MONTH", "");
        JDomUtils.addChild(req, "START_YEAR", "");
        // Both dates are formatted as eight digits, year then month then day, so getStartDate and
        // getEndDate must not return null.
        JDomUtils.addChild(req, "START_DATE", request.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));//开始日期
        JDomUtils.addChild(req, "END_DATE", request.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));//结束日期
        JDomUtils.addChild(req, "CERTIFICATE_NO", "");
        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2String(packet, encoding);
        return xmlMsg;
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        String encoding = RequestContextUtils.getCharset();
        Element packet = JDomUtils.string2Root(responseStr, encoding);
        Element data = packet.getChild("Data");
        Element pub = data.getChild("Pub");

        BankResponse baseResponse = TCommon.parseBankResponse(pub);
        // Any status other than "000000" is treated as a failure, and the bank's code and message
        // go into the exception text.
        if (!"000000".equals(baseResponse.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易失败，原因：%1$s，%2$s。",
                    "HisBalanceImpl_3", "ebg-aqap-banks-cdb-dc"), baseResponse.getResponseCode(), baseResponse.getResponseMessage()));
        }
        Element res = data.getChild("Res");
        // getChildren gives back a raw list here, so each entry is cast to Element inside the
        // loop.
        List balArrayList = res.getChildren("BAL_ARRAY");
        // A range with no balance rows is reported as a failed transaction, not as an empty
        // result.
        if (balArrayList == null || balArrayList.size() == 0) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("交易失败，原因：BAL_ARRAY元素为空。",
                    "HisBalanceImpl_1", "ebg-aqap-banks-cdb-dc"));
        }
        List<BalanceInfo> resultList = new ArrayList(balArrayList.size());
        for (int i = 0; i < balArrayList.size(); i++) {
            Element e = (Element) balArrayList.get(i);
            // The timestamp is TRAN_DATE followed by BAL_DATE, parsed with yyyyMMddHHmmss. An
            // 8-digit date plus a 6-digit time gives the 14 digits the pattern needs. A missing
            // child appends the text "null", and the parse then throws DateTimeParseException.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(e.getChildTextTrim("TRAN_DATE"));
            stringBuilder.append(e.getChildTextTrim("BAL_DATE"));
            BalanceInfo balanceInfo = new BalanceInfo();
            balanceInfo.setBankAcnt(request.getAcnt());//账户信息
            balanceInfo.setBankCurrency(request.getBankCurrency());//币种信息
            balanceInfo.setBalanceDateTime(LocalDateTime.parse(stringBuilder, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));//余额时间

            // A missing or empty amount leaves that balance unset. CLEARED_BAL fills the available
            // balance here, whereas the instant query reads AVAILABLE_BAL for it.
            if (!StringUtils.isEmpty(e.getChildTextTrim("LEDGER_BAL"))) {
                balanceInfo.setCurrentBalance(new BigDecimal(e.getChildTextTrim("LEDGER_BAL")));//实时余额
            }
            if (!StringUtils.isEmpty(e.getChildTextTrim("CLEARED_BAL"))) {
                balanceInfo.setAvailableBalance(new BigDecimal(e.getChildTextTrim("CLEARED_BAL")));//可用余额
            }
            resultList.add(balanceInfo);
        }
        // Produces one BalanceInfo per BAL_ARRAY row, in the order the bank returned them, and
        // copies them into a new list.
        return new EBBankBalanceResponse(Lists.newArrayList(resultList));
    }

    @Override
    public LocalDate limitDate() {
        return null;
    }

    @Override
    public String getDeveloper() {
        return "devteam";
    }

    @Override
    public String getBizCode() {
        return "";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("历史余额", "HisBalanceImpl_2", "ebg-aqap-banks-cdb-dc");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The connection setup matches BalanceImpl: the "unsign" URL, a plain-text body and a
        // UTF-8 Accept-Charset.
        factory.setUri(TCommon.getHttpUrl("unsign"));
        factory.setHttpHeader("Content-Type", "text/plain");
        factory.setHttpHeader("Accept-Charset", "utf-8");
    }

}
