/*
 * Queries an account's transaction details over a date range (transaction code B2EActTrsQry) and
 * converts the bank's XML reply into DetailInfo records. pack sends the account, currency and
 * yyyyMMdd begin and end dates, and configFactory sets the XML content type and the /eweb path
 * with the password and SIGDATA=1. parse checks the header code, then reads the first
 * Body/List/Map, which holds the account-level ReturnCode and AcNo: a configured "no detail" code
 * gives an empty result, otherwise checkDetailRsp requires success and the requested account. Each
 * Map nested inside that Map becomes one DetailInfo through parseSingleDetal, which shares a
 * receipt-number counter across the loop so that repeated receipt numbers get numbered suffixes.
 */
package kd.ebg.aqap.banks.sde.dc.services.detail;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sde.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.sde.dc.utils.SDEPackerUtils;
import kd.ebg.aqap.banks.sde.dc.utils.SDEParserUtils;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.detail.utils.DetailSysFiled;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 交易明细查询实现类
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    /**
     * Used only to record a reply that lacks nested detail Map elements.
     */
    EBGLogger log = EBGLogger.getInstance().getLogger(DetailImpl.class);

    public String pack(BankDetailRequest bankDetailRequest) {
        Element root = SDEPackerUtils.createRootWithHead(bankDetailRequest.getHeader().getRequestSeqID(), "B2EActTrsQry");
        Element body = JDomUtils.addChild(root, "Body");
        Element list = JDomUtils.addChild(body, "List");
        Element map = JDomUtils.addChild(list, "Map");
        JDomUtils.addChild(map, "AcNo", bankDetailRequest.getAcnt().getAccNo());
        JDomUtils.addChild(map, "Currency", bankDetailRequest.getBankCurrency());
        // Dates are sent as eight digits, year then month then day, with no separators.
        JDomUtils.addChild(map, "BeginDate", bankDetailRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(map, "EndDate", bankDetailRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        return JDomUtils.root2String(root, "GBK");
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String bankResponse) {
        Element root = SDEParserUtils.parseRspToRoot(bankResponse);
        BankResponse response = SDEParserUtils.parseResponse(root);

        String responseCode = response.getResponseCode();
        if (!"000000".equals(responseCode)) {
            String errorMsg = String.format(ResManager.loadKDString("交易明细查询失败，银行返回码:%1$s，错误信息:%2$s。",
                    "DetailImpl_15", "ebg-aqap-banks-sde-dc"), response.getResponseCode(), response.getResponseMessage());
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        Element eleBody = JDomUtils.getChildElementNotNull(root, "Body");
        Element eleList = JDomUtils.getChildElement(eleBody, "List");

        // Only the first Map under List is read; it is the account-level wrapper whose own Map
        // children are the detail rows.
        Element eleMap = JDomUtils.getChildElement(eleList, "Map");
        String returnCode = JDomUtils.getChildTextNotNull(eleMap, "ReturnCode", ResManager.loadKDString("返回状态码", "DetailImpl_2", "ebg-aqap-banks-sde-dc"));
        // This check runs before checkDetailRsp, so a configured no-detail code returns an empty
        // response instead of being treated as a failure.
        if (isNoDetailCode(returnCode)) {
            return new EBBankDetailResponse(new ArrayList<>(1));
        }
        this.checkDetailRsp(bankDetailRequest, eleMap);

        // A successful reply with no detail rows is logged and returns an empty list rather than
        // raising an error.
        List<Element> mapLst = eleMap.getChildren("Map");
        if (mapLst == null || mapLst.size() == 0) {
            log.error("返回交易明细报文中不存在节点<Message/Body/List/Map/Map>");
            return new EBBankDetailResponse(new ArrayList<>(1));
        }
        List<DetailInfo> bankDetailInfoList = new ArrayList<>(16);
        // Shared by all rows of this one response: key is the receipt number, value is how many
        // duplicates of it have been seen so far.
        Map<String, Integer> receiptMap = Maps.newHashMapWithExpectedSize(16);
        for (int index = 0; index < mapLst.size(); index++) {
            eleMap = mapLst.get(index);
            // Any exception from one row stops the whole parse, so a response is either fully
            // converted or fails.
            DetailInfo bankDetailInfo = parseSingleDetal(bankDetailRequest, eleMap, receiptMap);
            bankDetailInfoList.add(bankDetailInfo);
        }
        return new EBBankDetailResponse(bankDetailInfoList);
    }

    /**
     * An empty code never counts as "no detail"; other codes are compared case-insensitively
     * against the list from BankBusinessConfig.
     */
    private boolean isNoDetailCode(String returnCode) {
        if (StringUtils.isEmpty(returnCode)) {
            return false;
        }
        List<String> noDetailCodes = BankBusinessConfig.getNoDetailCodes();
        for (int i = 0; i < noDetailCodes.size(); i++) {
            if (noDetailCodes.get(i).equalsIgnoreCase(returnCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws on a non-success account-level code or when the returned account differs from the
     * requested one; ReturnMsg is optional and only used in the error text.
     */
    private void checkDetailRsp(BankDetailRequest bankDetailRequest, Element eleMap) {
        String returnCode;
        String returnMsg;
        String accNo;

        returnCode = JDomUtils.getChildTextNotNull(eleMap, "ReturnCode", ResManager.loadKDString("返回状态码", "DetailImpl_2", "ebg-aqap-banks-sde-dc"));
        returnMsg = JDomUtils.getChildTextNullAsBlank(eleMap, "ReturnMsg");
        accNo = JDomUtils.getChildTextNotNull(eleMap, "AcNo", ResManager.loadKDString("帐号", "DetailImpl_3", "ebg-aqap-banks-sde-dc"));

        if (!"000000".equals(returnCode)) {
            String errorMsg = String.format(ResManager.loadKDString("交易明细查询失败，银行返回码:%1$s，错误信息:%2$s。",
                    "DetailImpl_15", "ebg-aqap-banks-sde-dc"), returnCode, returnMsg);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        if (!accNo.equals(bankDetailRequest.getAcnt().getAccNo())) {//帐号和返回帐号不一致，不再继续解析
            String errorMsg = String.format(ResManager.loadKDString("交易明细查询失败，返回账号[%1$s]和请求账号[%2$s]不一致。",
                    "DetailImpl_16", "ebg-aqap-banks-sde-dc"), accNo, bankDetailRequest.getAcnt().getAccNo());
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
    }

    private DetailInfo parseSingleDetal(BankDetailRequest bankDetailRequest, Element eleMap, Map<String, Integer> receiptMap) {

        // These fields are optional: a missing element gives blank text.
        String currCode = JDomUtils.getChildTextNullAsBlank(eleMap, "Currency");
        String curBalance = JDomUtils.getChildTextNullAsBlank(eleMap, "Balance");
        String remark = JDomUtils.getChildTextNullAsBlank(eleMap, "Remark");
        String payeeAcNo = JDomUtils.getChildTextNullAsBlank(eleMap, "PayeeAcNo");
        String payeeAccName = JDomUtils.getChildTextNullAsBlank(eleMap, "PayeeAcName");
        String payeeBankName = JDomUtils.getChildTextNullAsBlank(eleMap, "PayeeAcBankName");
        DetailInfo detail = new DetailInfo();
        detail.setAccNo(bankDetailRequest.getAcnt().getAccNo());
        detail.setAccName(bankDetailRequest.getAcnt().getAccName());
        detail.setCurrency(currCode);

        //交易日期
        String transJnlDate = JDomUtils.getChildTextNotNull(eleMap, "TransJnlDate", ResManager.loadKDString("交易日期", "DetailImpl_7", "ebg-aqap-banks-sde-dc"));
        // StandbyOne carries the time of day as HH:mm:ss; an empty value is treated as midnight.
        String bizTime = JDomUtils.getChildTextNotNull(eleMap, "StandbyOne", ResManager.loadKDString("备用1", "DetailImpl_8", "ebg-aqap-banks-sde-dc"));
        if (StringUtils.isEmpty(bizTime)) {
            // 未返回交易时间时按零点处理
            bizTime = "00:00:00";
        }
        LocalDate transDate;
        LocalDateTime transTime;
        try {
            // Date and time are joined and parsed as one value: an eight-digit date followed by
            // 13:45:30 matches yyyyMMddHH:mm:ss; any parse failure becomes a service exception
            // that keeps the cause.
            transDate = LocalDate.parse(transJnlDate, DateTimeFormatter.ofPattern("yyyyMMdd"));
            transTime = LocalDateTime.parse(transJnlDate + bizTime, DateTimeFormatter.ofPattern("yyyyMMddHH:mm:ss"));
        } catch (Exception e) {
            String errorMsg = ResManager.loadKDString("交易明细时间格式不正确。期待返回格式数据和实际返回数据不一致。请联系银行反馈。",
                    "DetailImpl_9", "ebg-aqap-banks-sde-dc");
            throw EBExceiptionUtil.serviceException(errorMsg, e);
        }

        //交易日期
        detail.setTransDate(transDate);
        detail.setTransTime(transTime);

        //借贷标志，借方金额，贷方金额
        String DCFlag = JDomUtils.getChildTextNotNull(eleMap, "DCFlag", ResManager.loadKDString("借贷标志", "DetailImpl_10", "ebg-aqap-banks-sde-dc"));
        String amount = JDomUtils.getChildTextNotNull(eleMap, "Amount", ResManager.loadKDString("发生额", "DetailImpl_11", "ebg-aqap-banks-sde-dc"));

        // Comparison is case-sensitive: C puts the amount on the credit side and zero on the debit
        // side, D the reverse, and any other flag stops parsing.
        if ("C".equals(DCFlag)) {//贷
            detail.setCreditAmount(BigDecimalHelper.str2BigDecimal(amount));
            detail.setDebitAmount(BigDecimalHelper.ZERO);
        } else if ("D".equals(DCFlag)) {//借
            detail.setCreditAmount(BigDecimalHelper.ZERO);
            detail.setDebitAmount(BigDecimalHelper.str2BigDecimal(amount));
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易明细返回未知的'借贷标志':%1$s,无法确定该笔交易的借贷类型,请向银行反馈该情况.",
                    "DetailImpl_17", "ebg-aqap-banks-sde-dc"), DCFlag));
        }
        // Balance is optional, so a blank value leaves the balance unset instead of failing
        // conversion.
        if (!StringUtils.isEmpty(curBalance)) {
            detail.setBalance(BigDecimalHelper.str2BigDecimal(curBalance));
        }

        String kdPrefix = "KD@";
        // When the remark contains KD@, the text before its first occurrence is taken as the
        // detail sequence ID and stored both as the KDRetFlag system field and as the pay-bank
        // detail sequence ID; for remark ABC123KD@x that is ABC123. The full remark is still kept
        // as the explanation.
        if (!StringUtils.isEmpty(remark) && remark.indexOf(kdPrefix) != -1) {
            String bankDetailSeqId = remark.substring(0, remark.indexOf(kdPrefix));
            DetailSysFiled.set(detail, "KDRetFlag", bankDetailSeqId);
            detail.setPayBankDetailSeqID(bankDetailSeqId);
        }
        detail.setExplanation(remark);
        // The JSON is built from the raw row element, and the receipt number is derived from the
        // account, the raw date text and that JSON.
        String jsonMap = MatchRule.getInstance().getDetailJsonWithStructuredData(eleMap);
        String receipt = MatchRule.getInstance().getReceiptNo(detail.getAccNo(), transJnlDate, jsonMap);
        // The first occurrence keeps the plain receipt number and stores 0; the second becomes
        // R-0001 and the third R-0002, so rows that yield the same receipt number stay distinct
        // within one response.
        if (receiptMap.containsKey(receipt)) {
            int count = receiptMap.get(receipt) + 1;
            receiptMap.put(receipt, count);
            receipt = receipt + "-" + String.format("%04d", count);
        } else {
            receiptMap.put(receipt, 0);
        }
        detail.setJsonMap(jsonMap);
        // TransJnlNo is not required here, unlike the date, flag and amount fields.
        detail.setBankDetailNo(JDomUtils.getChildText(eleMap, "TransJnlNo"));
        detail.setOppAccNo(payeeAcNo);
        detail.setOppAccName(payeeAccName);
        detail.setOppBankName(payeeBankName);
        detail.setReceiptNo(receipt);
        return detail;
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "B2EActTrsQry";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("交易明细查询", "DetailImpl_14", "ebg-aqap-banks-sde-dc");
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        connectionFactory.setHttpHeader("Content-Type", "application/xml");
        // 请求地址: /eweb/交易码.do?userPassword=密码&SIGDATA=1
        StringBuilder uri = new StringBuilder();
        // The transaction code in the path is written out literally and must match getBizCode.
        uri.append("/eweb/").append("B2EActTrsQry").append(".do?");
        uri.append("userPassword=").append(RequestContextUtils.getBankParameterValue("userPassword"));
        uri.append("&SIGDATA=1");
        connectionFactory.setUri(uri.toString());
    }
}
