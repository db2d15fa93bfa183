/*
 * Builds and reads the B2eQueryAccountDetail XML exchange that fetches an account's transaction
 * details for a date range. pack turns a BankDetailRequest into a request document that has the
 * common head from TPacker and one RequestRecord. configFactory points the connection at the
 * "detail" URL with an XML content type. parse turns the bank's reply into DetailInfo records. The
 * same bank request sequence from the request context goes both into the head and into the
 * record's transID, and pack and parse both read the charset from RequestContextUtils, so the
 * request context must be in place before either is called.
 */
package kd.ebg.aqap.banks.tccb.dc.services.detail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.tccb.dc.utils.TCommon;
import kd.ebg.aqap.banks.tccb.dc.utils.TPacker;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail,IHisDetail {
    /**
     * Logger that parse uses for skipped items and for the end-of-parse message.
     */
    EBGLogger log = EBGLogger.getInstance().getLogger(DetailImpl.class);

    /**
     * Produces the request XML string; both dates are sent as yyyyMMdd text with no separators,
     * while parse expects TransDate back as yyyy-MM-dd.
     */
    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        /*
         * 1.context
         */
        /*****  获取银行账号及请求流水号   *****/
        BankAcnt bankAcnt = bankDetailRequest.getAcnt();
        String AccountNO = bankAcnt.getAccNo();

        // The framework's bank request sequence is reused rather than generated, so the head's
        // req_no and the record's transID always carry the same value.
        String req_no = RequestContextUtils.getRequestContext().getBankRequestSeq();

        String tr_code = "B2eQueryAccountDetail";

        /*****  登录用户名,密码,操作者ID      *****/
        String userID = RequestContextUtils.getBankParameterValue("userID");
        String userPassword = RequestContextUtils.getBankParameterValue("userPassword");
        String operatorID = RequestContextUtils.getBankParameterValue("operatorID");

        LocalDateTime now = LocalDateTime.now();
        // Request time is local time with a literal T separator, no zone and no fraction of a
        // second.
        String reqTime = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));

        /*
         * 2.生成根,按照规定格式<RequestBody></RequestBody>
         */
        org.jdom2.Element transaction = TPacker.createCommonHead(tr_code, userID, userPassword, operatorID, req_no, "1", reqTime);


        /**
         * 3.<RequestBody> root
         */
        org.jdom2.Element RequestBody = JDomUtils.addChild(transaction,"RequestBody");
        // All query fields go into this single RequestRecord under RequestBody.
        org.jdom2.Element RequestRecord = JDomUtils.addChild(RequestBody,"RequestRecord");

        LocalDate startDate = bankDetailRequest.getStartDate();
        LocalDate endDate = bankDetailRequest.getEndDate();
        String startDateString = bankDetailRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String endDateString = bankDetailRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // CheckType 1 is the default; it becomes 2 only when the range is exactly one day and that
        // day is today, e.g. start and end both equal to LocalDate.now() give 2, while a range
        // from yesterday to today stays 1.
        String CheckType = "1";
        //当天最新一笔明细：<BeginDate>系统日期</BeginDate><EndDate>系统日期</EndDate><CheckType>2<CheckType>
        if (DateUtil.isSameDay(LocalDate.now(), startDate) && DateUtil.isSameDay(startDate, endDate)) {
            CheckType = "2";
        }

        JDomUtils.addChild(RequestRecord, "transID", req_no);
        JDomUtils.addChild(RequestRecord, "CheckType", CheckType);
        JDomUtils.addChild(RequestRecord, "AcctNo", AccountNO); //账户
        JDomUtils.addChild(RequestRecord, "BeginDate", startDateString);
        JDomUtils.addChild(RequestRecord, "EndDate", endDateString);


        // Serialised with the request context charset; the HTTP content-type charset is set
        // separately from TCommon.getEncoding in configFactory.
        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2String(transaction, encoding);

        return xmlMsg;
    }

    /**
     * Reads returnCode and returnInfo from RespondBody/RespondRecord. AC49 gives an empty list,
     * and any code other than 0000 becomes a service exception carrying both values. Otherwise
     * each itemsSet/item becomes at most one DetailInfo.
     */
    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String response) {
        // Every path that does not throw returns this list, so the early exits yield an empty
        // response rather than null.
        List<DetailInfo> details = new ArrayList<>(16);

        String encoding = RequestContextUtils.getCharset();
        org.jdom2.Element transaction = JDomUtils.string2Root(response, encoding);
        org.jdom2.Element RespondHeader = transaction.getChild("RespondHeader");
        RespondHeader.getChildTextTrim("respondTime");

        org.jdom2.Element RespondBody = transaction.getChild("RespondBody");
        org.jdom2.Element RespondRecord = RespondBody.getChild("RespondRecord");

        String returnCode = RespondRecord.getChildTextTrim("returnCode");
        String returnInfo = RespondRecord.getChildTextTrim("returnInfo");

        //返回码AC49时直接返回空数据。
        if ("AC49".equals(returnCode)){
            return new EBBankDetailResponse(details);
        }


        //根据查询结果的返回码判断是否有效
        if (!"0000".equals(returnCode)){
            throw EBExceiptionUtil.serviceException( String.format(ResManager.loadKDString("交易失败，原因：%1$s，%2$s。", "DetailImpl_5", "ebg-aqap-banks-tccb-dc", new Object[0])
                    ,returnCode,returnInfo));
        }


        // A reply with code 0000 must contain itemsSet; its absence throws, while an itemsSet with
        // no item children yields an empty list.
        org.jdom2.Element itemsSet = RespondRecord.getChild("itemsSet");
        if (null == itemsSet){
            throw EBExceiptionUtil.serviceException( ResManager.loadKDString("交易失败，原因：itemsSet节点为空。", "DetailImpl_1", "ebg-aqap-banks-tccb-dc", new Object[0]));
        }
        List<org.jdom2.Element> item = itemsSet.getChildren("item");
        if (item == null || item.size() == 0) {
            return new EBBankDetailResponse(details);
        }
        // Items that lack TxAmount or carry a TranFlag other than D or C are logged and left out,
        // so the result can hold fewer records than the reply has items.
        for (int i = 0; i < item.size(); i++) {
            org.jdom2.Element e = item.get(i);

                DetailInfo detailInfo = new DetailInfo(); //构建明细实体
                // Currency is copied from the request, not read from the item.
                detailInfo.setCurrency(bankDetailRequest.getBankCurrency()); //币种

                String TranFlag = e.getChildTextTrim("TranFlag");//借贷标志
                String amount = e.getChildTextTrim("TxAmount");  //交易金额
                if (StringUtils.isEmpty(amount)){
                    log.error("交易金额TxAmount返回为空");
                }else {
                    // Flags compare case-insensitively and the other side is set to 0.00; e.g.
                    // TranFlag d with TxAmount 12.50 gives debit 12.50 and credit 0.00, while C
                    // gives the reverse. Amount text that is not a number makes new BigDecimal
                    // throw NumberFormatException.
                    if ("D".equalsIgnoreCase(TranFlag)) {
                        detailInfo.setCreditAmount(new BigDecimal("0.00"));
                        detailInfo.setDebitAmount(new BigDecimal(amount));
                    } else if ("C".equalsIgnoreCase(TranFlag)) {
                        detailInfo.setCreditAmount(new BigDecimal(amount));
                        detailInfo.setDebitAmount(new BigDecimal("0.00"));
                    } else {
                        log.error(String.format(ResManager.loadKDString("出现了未能识别的借贷标志%1$s。", "DetailImpl_6", "ebg-aqap-banks-tccb-dc", new Object[0]), TranFlag));
                        continue;
                    }
                    String balance = e.getChildTextTrim("AcctBalance");
                    // Balance stays unset when AcctBalance is empty or missing.
                    if (StringUtils.isNotEmpty(balance)) { //余额
                        detailInfo.setBalance(new BigDecimal(balance));
                    }
                    detailInfo.setExplanation(e.getChildTextTrim("Note")); //摘要
                    // TransDate must be yyyy-MM-dd; other text makes LocalDate.parse throw, which
                    // ends the whole parse and not just this item.
                    LocalDate transDate = LocalDate.parse(e.getChildTextTrim("TransDate"), DateTimeFormatter.ofPattern("yyyy-MM-dd")); //交易日期
                    detailInfo.setTransDate(transDate);
                    detailInfo.setTransTime(transDate.atTime(LocalTime.MIDNIGHT));//交易时间默认0点

                    //解析json返回值
                    String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(e); 
                    // The whole item element goes to MatchRule, and the JSON string it returns is
                    // stored with the record.
                    detailInfo.setJsonMap(jsonStr);
                    detailInfo.setBankDetailNo(e.getChildTextTrim("SeqNo")); //保存银行返回唯一标识到detailInfo的BankDetailNo字段
                    details.add(detailInfo);
                }
        }
        log.info("---解析<交易明细>报文结束");
        return new EBBankDetailResponse(details);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    /**
     * Same code as the tr_code that pack writes into the request head.
     */
    @Override
    public String getBizCode() {
        return "B2eQueryAccountDetail";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询账户明细", "DetailImpl_4", "ebg-aqap-banks-tccb-dc", new Object[0]);
    }

    /**
     * Targets the URL that TPacker gives for the "detail" key and declares an XML body in
     * TCommon's encoding.
     */
    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        String encoding = TCommon.getEncoding();
        connectionFactory.setUri(TPacker.getHttpUrl("detail"));
        connectionFactory.setHttpHeader("content-type", "text/xml; charset=" + encoding);
    }
}
