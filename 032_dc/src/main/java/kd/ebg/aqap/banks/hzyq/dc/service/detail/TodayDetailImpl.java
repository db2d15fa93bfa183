/*
 * Builds a transaction-detail query for one account and turns the bank's XML reply into DetailInfo
 * records. The request is an XML body holding a head and a map with the account number. It is
 * prefixed with a header derived from the trade code and then wrapped by TCommon. On receipt, a
 * fixed-length prefix is stripped before the XML is parsed. Parsing checks retCode in the head,
 * maps each loopData row to account, counterparty, amount, balance, date and summary fields, and
 * gives each row a receipt number made unique within that reply. configFactory points the
 * connection at the "uri" bank parameter.
 */
package kd.ebg.aqap.banks.hzyq.dc.service.detail;

import com.google.common.collect.Maps;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.HZYQ_Packer;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.TCommon;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.detail.utils.DetailSysFiled;
import kd.ebg.aqap.common.core.utils.BizNoUtil;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TodayDetailImpl extends AbstractDetailImpl implements IDetail {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(TodayDetailImpl.class);

    /**
     * Returns the fully wrapped message text produced by packDetail, which is what goes out on the
     * wire.
     */
    public String pack(BankDetailRequest request) {
        return packDetail(request);
    }
    private String packDetail(BankDetailRequest bankDetailRequest) throws EBServiceException {

        // The same trade code appears in the XML head, in the header prefix and in getBizCode, so
        // all three must change together.
        String tradeName = "BY0005";
        //根元素
        Element root = new Element("body");
        //头信息元素
        Element head = HZYQ_Packer.createHZYQRoot(tradeName);
        //交易体
        Element map = new Element("map");

        String accNo=bankDetailRequest.getAcnt().getAccNo();
        ZonedDateTime beginDate = bankDetailRequest.getStartDate().atStartOfDay(ZoneId.systemDefault());
        String sbeginDate = DateUtil.formatDate(Date.from(beginDate.toInstant()));
        ZonedDateTime overDate =  bankDetailRequest.getEndDate().atStartOfDay(ZoneId.systemDefault());
        String soverDate = DateUtil.formatDate(Date.from(overDate.toInstant()));

        JDomUtils.addChild(map,"bankAcc",accNo);

        // The head is added before the map, and the order of addChild calls fixes the element
        // order in the serialized body.
        JDomUtils.addChild(root, head);
        JDomUtils.addChild(root, map);

        // The charset from the request context is used both here and when parsing the reply, so
        // request and response share one encoding.
        String encoding = RequestContextUtils.getCharset();
        String RspMsg = JDomUtils.root2String(root, encoding);

        // The headnumber result for the trade code is put ahead of the XML, and only then is the
        // combined text passed to createCommonMsg, so the wrapper sees header and body together.
        String rspmsg = HZYQ_Packer.headnumber(tradeName) + RspMsg;
        rspmsg = TCommon.createCommonMsg(rspmsg);

        return rspmsg;
    }

    @Override
    public String recv(InputStream inputStream) {
        // The raw text read by the base class still carries the header prefix, which parseRecvMsg
        // removes before parse sees it.
        String resString = super.recv(inputStream);
        return parseRecvMsg(resString);
    }

    /**
     * Keeps everything from the seventeenth character on, so a reply made of a 16-character prefix
     * followed by "<body>…" becomes "<body>…". Empty input returns "", which parseDetail then
     * rejects as an empty response.
     */
    public static String parseRecvMsg(String str) {
        if (!StringUtils.isEmpty(str)) {
            // 分隔头报文和数据报文
            str = str.substring(16);
            return str;
        } else {
            return "";
        }
    }
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        EBBankDetailResponse getdetail=new EBBankDetailResponse(parseDetail(request, responseStr));
        return getdetail;
    }
    private List<DetailInfo> parseDetail(BankDetailRequest bankdetailrequest, String rspStr) throws EBServiceException {

        // An empty reply is an error, not an empty list.
        if (StringUtils.isEmpty(rspStr)) {
            log.info("银行响应内容为空");
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行响应内容为空。", "TodayDetailImpl_0", "ebg-aqap-banks-hzyq-dc", new Object[0]));
        }

        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(rspStr, encoding);
        //头信息
        Element head = JDomUtils.getChildElement(root, "head");
        String erpSysCode = JDomUtils.getChildText(head, "erpSysCode");
        String custNo = JDomUtils.getChildText(head, "custNo");
        String tradeName = JDomUtils.getChildText(head, "tradeName");
        String retCode = JDomUtils.getChildText(head, "retCode");
        String retMsg = JDomUtils.getChildText(head, "retMsg");
        // Any trimmed retCode other than "0", including a missing one, fails the whole query, and
        // the bank's retMsg is put into the exception text.
        if (!"0".equals(head.getChildTextTrim("retCode"))) {
            String errorMsg = String.format(ResManager.loadKDString("当日明细查询失败 :%s。", "TodayDetailImpl_4", "ebg-aqap-banks-hzyq-dc", new Object[0]), retMsg);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        List<DetailInfo> detailList = new ArrayList<>(16);
        Element ld = JDomUtils.getChildElement(root,"loopData");
        // A successful reply without loopData is only logged and treated as having no
        // transactions.
        if(ld==null){
            String errorMsg = String.format(ResManager.loadKDString("当日明细查询失败 :%s。", "TodayDetailImpl_4", "ebg-aqap-banks-hzyq-dc", new Object[0]), retMsg);
            log.info(errorMsg);
            return detailList;
        }

        @SuppressWarnings("unchecked")
        List<Element> list = ld.getChildren("row");
        if (list == null || list.size() == 0) {
            log.info("当日交易明细返回为空");
            return detailList;
        } else {
            log.info("查询当日明细查询失败返回总条数：{}", list.size());
        }

        // Maps each receipt number to how many repeats of it have been seen so far. It lives only
        // for this reply, so uniqueness holds within one response only.
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
        // 开始遍历
        for (int i = 0; i < list.size(); i++) {
            // 一条明细详情
            DetailInfo detail = new DetailInfo();
            Element row = list.get(i);

            String serialId = row.getChildTextTrim("serialId");//交易流水号
            String bankAcc = row.getChildTextTrim("bankAcc");//账户
            String bankName = row.getChildTextTrim("bankName");//户名
            String accName = row.getChildTextTrim("accName");//账号
            detail.setAccNo(bankAcc);
            detail.setAccName(bankName);
            detail.setBankName(accName);

            String oppAccNo = row.getChildTextTrim("oppAccNo");//对方账户
            String oppAccName = row.getChildTextTrim("oppAccName");//对方户名
            String oppAccBank = row.getChildTextTrim("oppAccBank");//对方开户行
            detail.setOppAccNo(oppAccNo);
            detail.setOppAccName(oppAccName);
            detail.setOppBankName(oppAccBank);

            String cdSign = row.getChildTextTrim("cdSign");//借贷方标志
            String amt = row.getChildTextTrim("amt");//交易金额
            // "1" marks a debit and "0" a credit, and the other side is set to zero. Any other
            // value leaves both amounts unset. A missing or non-numeric amt makes the BigDecimal
            // constructor throw, and nothing here catches it.
            if ("1".equals(cdSign)) {
                detail.setDebitAmount(new BigDecimal(amt));
                detail.setCreditAmount(new BigDecimal("0.0"));
            }
            if ("0".equals(cdSign)) {
                detail.setCreditAmount(new BigDecimal(amt));
                detail.setDebitAmount(new BigDecimal("0.0"));
            }
            String bal = row.getChildTextTrim("bal");//账户余额
            // bal is required as well; a missing or malformed balance throws and aborts the whole
            // reply.
            BigDecimal balance = new BigDecimal(bal);
            detail.setBalance(balance);

            String voucherNo = row.getChildTextTrim("voucherNo");//凭证号
            String transDate = row.getChildTextTrim("transDate");//交易日期
            String transTime = row.getChildTextTrim("transTime");//交易时间
            try {
                // The date is parsed as yyyy-MM-dd and turned into a LocalDate through the system
                // default zone, which keeps the calendar day as written.
                Date dates = DateTimeUtils.parseDate(transDate,"yyyy-MM-dd");
                Instant instant = dates.toInstant();
                ZoneId zoneId = ZoneId.systemDefault();
                LocalDate localDate = instant.atZone(zoneId).toLocalDate();
                detail.setTransDate(localDate);
            } catch (ParseException e) {
                log.info("解析银行返回的日期错误 " + e.getMessage());
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析银行返回的日期错误。", "TodayDetailImpl_2", "ebg-aqap-banks-hzyq-dc", new Object[0]), e);
            }
            try {
                // transTime must carry both date and time in yyyy-MM-dd HH:mm:ss form, not a bare
                // time of day. A parse failure aborts every row, not just this one.
                Date transDateTime = DateTimeUtils.parseDate(transTime,"yyyy-MM-dd HH:mm:ss");
                Instant instant = transDateTime.toInstant();
                ZoneId zoneId = ZoneId.systemDefault();
                LocalDateTime localDateTime = instant.atZone(zoneId).toLocalDateTime();
                detail.setTransTime(localDateTime);
            } catch (ParseException e) {
                log.info("解析银行返回的日期错误 " + e.getMessage());
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析银行返回的日期错误。", "TodayDetailImpl_2", "ebg-aqap-banks-hzyq-dc", new Object[0]), e);
            }

            // The currency comes from the requesting account, because the row has no currency
            // field.
            detail.setCurrency(bankdetailrequest.getAcnt().getCurrency());
            String abs = row.getChildTextTrim("abs");//摘要

            // A summary containing the _KD_ marker is split by BizNoUtil into an id and a message.
            // The id becomes the KD flag, the pay-side sequence id and the KDRetFlag system field,
            // and the message becomes the explanation. A summary without the marker is used as the
            // explanation unchanged.
            if (!StringUtils.isEmpty(abs)) {
                int index = abs.indexOf("_KD_");
                if (index != -1) {
                    String bankDetailSeqId = BizNoUtil.getId(abs);
                    String remark = BizNoUtil.getMsg(abs);
                    detail.setKdFlag(bankDetailSeqId);
                    detail.setPayBankDetailSeqID(bankDetailSeqId);

                    if (StringUtils.isEmpty(detail.getExplanation())) {
                        detail.setExplanation(remark);
                    }
                    DetailSysFiled.set(detail, "KDRetFlag", bankDetailSeqId);
                } else {
                    if (StringUtils.isEmpty(detail.getExplanation())) {
                        detail.setExplanation(abs);
                    }

                }
            }

            //计算回单编号
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(row);
            detail.setJsonMap(jsonStr);

            detail.setBankDetailNo(serialId);//注意明细的唯一标识使用 serialId字段

            // The account number for the receipt rule comes from the request header, not from the
            // row's bankAcc.
            String accNo = bankdetailrequest.getHeader().getAcnt().getAccNo();
            String transDateStr = LocalDateUtil.formatDate(detail.getTransDate());
            String receiptNo = MatchRule.getInstance().getReceiptNo(accNo, transDateStr, jsonStr);

            // For three rows that yield the same receipt number R, the first stores 0 and keeps R.
            // The second raises the count to 1 and gets R-0001, and the third gets R-0002.
            if (countMap.containsKey(receiptNo)) {
                int count = countMap.get(receiptNo) + 1;
                countMap.put(receiptNo, Integer.valueOf(count));
                receiptNo = receiptNo + "-" + String.format("%04d", count);

            } else {
                countMap.put(receiptNo, Integer.valueOf(0));
            }
            detail.setReceiptNo(receiptNo);
            detailList.add(detail);
        }
        return detailList;
    }

    /**
     * Hands the request to the inherited doBiz, which works with this class's pack, recv and
     * parse.
     */
    public EBBankDetailResponse detail(BankDetailRequest request) {
        return doBiz(request);
    }

    public String getDeveloper() {
        return "devuser";
    }

    public String getBizCode() {
        return "BY0005";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("查询交易明细", "TodayDetailImpl_3", "ebg-aqap-banks-hzyq-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {

        // The base configuration is applied first and the URI is then overridden. If reading the
        // "uri" parameter throws, the error is logged and an empty string is set as the URI.
        super.configFactory(factory);
        String uri = "";
        try {
            uri = RequestContextUtils.getBankParameterValue("uri");
        } catch (Exception e) {
            log.error("杭州银企获取uri异常", e);
        }
        log.info("杭州财政系统URI路径:{}", uri);
        factory.setUri(uri);
    }

}
