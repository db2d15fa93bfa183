/*
 * Queries the current-day balance of one account using business code CBE001. pack builds a
 * BankData/opReq XML body holding the account number, serializes it and puts a pipe-separated
 * header in front. That header holds the status code, the CUST_NO login value and "1106", and it
 * ends with "#". The result is compressed and Base64-encoded. parse reads the reply the other way
 * round: it checks the leading result code, then takes the XML after the first "#" and builds a
 * BalanceInfo from the first list entry. configFactory points the connection at the bank's HTTP
 * access path.
 */
package kd.ebg.aqap.banks.hrb.dc.service.balance;

import com.google.common.collect.Lists;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.ebg.aqap.banks.hrb.dc.HrbMetaDataImpl;
import kd.ebg.aqap.banks.hrb.dc.util.Base64Util;
import kd.ebg.aqap.banks.hrb.dc.util.StatusEnum;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {
    EBGLogger logger = EBGLogger.getInstance().getLogger(TodayBalanceImpl.class);
    /**
     * The reply's result code is compared to this value ignoring case; any other code raises a
     * service exception.
     */
    private static final String COMMON_SUCCESS = "0000000";

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        // The request itself must be non-null; the account is checked further down.
        if (bankBalanceRequest == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("查询余额的账号信息为空。", "TodayBalanceImpl_0", "ebg-aqap-banks-hrb-dc"));
        }

        // 拼请求报文
        Element BankData = new Element("BankData");
        // The request tree is BankData > opReq > {bsnCode, serialNo, reqTime, ReqParam >
        // accountNo}.
        Element opReq = new Element("opReq");
        JDomUtils.addChild(BankData, opReq);
        JDomUtils.addChild(opReq, "bsnCode", "CBE001");
        // serialNo is the current time in epoch milliseconds, so two requests in the same
        // millisecond get the same serial.
        JDomUtils.addChild(opReq, "serialNo", StringUtils.toString(new Date().getTime()));
        // reqTime is a 14-digit local timestamp.
        JDomUtils.addChild(opReq, "reqTime", DateUtil.formatDate(new Date(), "yyyyMMddHHmmss"));

        Element ReqParam = new Element("ReqParam");
        JDomUtils.addChild(opReq, ReqParam);

        // The account check comes after the header elements are built, so a missing account throws
        // and the partial tree is discarded.
        BankAcnt bankAcnt = bankBalanceRequest.getAcnt();
        // 要查询的账号信息非空判断
        if (bankAcnt == null || bankAcnt.getAccNo() == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("查询余额业务缺少账号信息。", "TodayBalanceImpl_1", "ebg-aqap-banks-hrb-dc"));
        }

        JDomUtils.addChild(ReqParam, "accountNo", bankAcnt.getAccNo());

        // Serialized with the request charset, the same charset used in the Content-Type header
        // and in parse.
        String reqMsg = JDomUtils.root2String(BankData, RequestContextUtils.getCharset());

        // 状态|操作员|业务性质码
        String cusNo = RequestContextUtils.getBankParameterValue(HrbMetaDataImpl.CUST_NO);
        // For example, with customer number "C01" the message becomes "<status
        // code>|C01|1106|#<BankData>…".
        reqMsg = StatusEnum.BALANCE_INFO.getCode() + "|" + cusNo + "|1106" + "|#" + reqMsg;

        logger.info("余额查询报文原文:{}", reqMsg);

        // The uncompressed message only goes to the log; the value returned and sent is the
        // compressed, Base64-encoded form.
        return Base64Util.compressDataAndEncode(reqMsg);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String response) {
        // The split uses a literal pipe. results[0] is the result code and results[1] is the bank
        // message shown in the error tip.
        String[] results = response.split("\\|");
        String resultCode = results[0];
        if (!StringUtils.equalsIgnoreCase(resultCode, COMMON_SUCCESS)) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(resultCode, results[1]));
        }

        // Everything after the first "#" is the XML. If the reply has no "#", indexOf gives -1 and
        // substring(0) yields the whole response.
        String resultXml = response.substring(response.indexOf("#") + 1);
        Element bankData = JDomUtils.string2Root(resultXml, RequestContextUtils.getCharset());

        Element opRep = JDomUtils.getChildElementNotNull(bankData, "opRep");
        Element opResult = JDomUtils.getChildElementNotNull(opRep, "opResult");
        Element list = JDomUtils.getChildElementNotNull(opResult, "list");
        List children = list.getChildren();
        // An empty list means the bank returned no account, which is raised as a service
        // exception.
        if (CollectionUtils.isEmpty(children)) {
            throw new EBServiceException(ResManager.loadKDString("银行返回的结果数为空。", "TodayBalanceImpl_3", "ebg-aqap-banks-hrb-dc"));
        }
        // Only the first list entry is read; any further entries are ignored.
        Element element = (Element) children.get(0);

        String accountNo = JDomUtils.getChildTextNotNull(element, "accountNo");

        // Both balances are optional here, unlike accountNo; the setters receive whatever text is
        // present.
        String balance = JDomUtils.getChildText(element, "balance");
        String balanceAvailable = JDomUtils.getChildText(element, "balanceAvailable");

        final BalanceInfo info = new BalanceInfo();

        // The request's account list is matched against the returned account number to attach the
        // BankAcnt.
        setBankAcnt(info, bankBalanceRequest.getBankAcntList(), accountNo);
        // The balance time is the local clock at parse time, not a time sent by the bank.
        info.setBalanceDateTime(LocalDateTime.now());
        setCurrentBalance(info, balance);
        setAvailableBalance(info, balanceAvailable);
        // The currency comes from the request, since the reply's currency is not read.
        info.setBankCurrency(bankBalanceRequest.getBankCurrency());

        return new EBBankBalanceResponse(Lists.newArrayList(info));
    }

    @Override
    public void configFactory(final ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setUri("/corplink/httpAccess");
        // The header charset comes from the same source as the one used to serialize the body.
        factory.setHttpHeader("Content-Type", "text/xml;charset=" + RequestContextUtils.getCharset());
    }

    @Override
    public String getDeveloper() {
        return "xs";
    }

    @Override
    public String getBizCode() {
        // Matches the bsnCode written into the request body.
        return "CBE001";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询当日余额", "TodayBalanceImpl_7", "ebg-aqap-banks-hrb-dc");
    }

}
