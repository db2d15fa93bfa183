/*
 * Fetches historical transaction details for one account and date range through the BY0006 trade.
 * pack builds a map element holding the account number and the begin and end dates and frames it
 * like the balance request. recv removes a 16-character header so that parse receives plain XML.
 * parseDetail checks the return code, then maps each loopData row to a DetailInfo with debit or
 * credit amount, balance, transaction time, explanation or KD flag, and a receipt number made
 * unique within the response. configFactory takes the connection URI from the bank parameter
 * "uri".
 */
package kd.ebg.aqap.banks.hzyq.dc.service.detail;

import com.google.common.collect.Maps;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.DateUtils;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.HZYQ_Packer;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.TCommon;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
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
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class HisDetailImpl extends AbstractDetailImpl implements IHisDetail {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(HisDetailImpl.class);

    public String pack(BankDetailRequest bankDetailRequest) {
        String tradeName = "BY0006";
        Element Root=new Element("body");
        Element head= HZYQ_Packer.createHZYQRoot(tradeName);
        Element map = new Element("map");
        String accNo = bankDetailRequest.getAcnt().getAccNo();
        // Each LocalDate is taken at start of day in the system zone so DateUtil.formatDate can
        // format it; strToDateFormat then converts that text into the bank's format.
        ZonedDateTime beginDate = bankDetailRequest.getStartDate().atStartOfDay(ZoneId.systemDefault());
        String startDate = DateUtil.formatDate(Date.from(beginDate.toInstant()));
        ZonedDateTime overDate = bankDetailRequest.getEndDate().atStartOfDay(ZoneId.systemDefault());
        String endDate = DateUtil.formatDate(Date.from(overDate.toInstant()));
        JDomUtils.addChild(map, "bankAcc", accNo);//账号
        // Both dates share one try block: if the begin date fails, neither date element is added;
        // if only the end date fails, the begin date stays in the request.
        try {
            JDomUtils.addChild(map,"queryDateBegin",HZYQ_Packer.strToDateFormat(startDate));//开始时间
            JDomUtils.addChild(map,"queryDateEnd",HZYQ_Packer.strToDateFormat(endDate));//结束时间
        } catch (ParseException e) {
            log.error(e.getMessage());
        }
        JDomUtils.addChild(Root,head);
        JDomUtils.addChild(Root,map);
        String encoding = RequestContextUtils.getCharset();
        String RspMsg = JDomUtils.root2String(Root, encoding);
        String rspmsg = HZYQ_Packer.headnumber(tradeName) + RspMsg;
        return TCommon.createCommonMsg(rspmsg);
    }

    @Override
    public String recv(InputStream inputStream) {
        // The inherited recv reads the raw text; the header is removed before parse sees it.
        String message = super.recv(inputStream);
        return parseRecvMsg(message);
    }

    // 去掉响应报文前16位的报文头
    public static String parseRecvMsg(String responseText) {
        // Null or empty input returns ""; non-empty text must have at least 16 characters or
        // substring throws, e.g. a 20-character response leaves its last 4.
        if (!StringUtils.isEmpty(responseText)) {
            return responseText.substring(16);
        }
        return "";
    }

    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        List<DetailInfo> details = this.parseDetail(request, responseStr);
        EBBankDetailResponse response = new EBBankDetailResponse(details);
        return response;
    }

    /**
     * 解析查询报文明细表
     */
    private List<DetailInfo> parseDetail(BankDetailRequest bankdetailrequest, String rspStr) throws EBServiceException {
        if (StringUtils.isEmpty(rspStr)) {
            log.info("银行响应内容为空");
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行响应内容为空。", "HisDetailImpl_0", "ebg-aqap-banks-hzyq-dc", new Object[0]));
        }
        String encoding = RequestContextUtils.getCharset();
        Element Root = JDomUtils.string2Root(rspStr, encoding);
        Element head = JDomUtils.getChildElement(Root, "head");
        JDomUtils.getChildText(head, "erpSysCode");//授权码
        JDomUtils.getChildText(head, "custNo");//客户端编号
        JDomUtils.getChildText(head, "tradeName");//交易编号
        JDomUtils.getChildText(head, "retCode");//返回码
        String retMsg = JDomUtils.getChildText(head, "retMsg");//返回信息
        // The code is trimmed before being compared with "0"; a missing retCode gives null and
        // also throws, with retMsg in the message.
        if (!"0".equals(head.getChildTextTrim("retCode"))) {
            String errorMsg = String.format(ResManager.loadKDString("历史明细查询失败 :%s。", "HisDetailImpl_3", "ebg-aqap-banks-hzyq-dc", new Object[0]), retMsg);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        List<DetailInfo> detailList = new ArrayList(16);
        Element ld = JDomUtils.getChildElement(Root, "loopData");//周期明细
        // A success code with no loopData counts as no records: the failure text is only logged
        // and an empty list is returned.
        if(ld==null){
            String errorMsg = String.format(ResManager.loadKDString("历史明细查询失败 :%s。", "HisDetailImpl_3", "ebg-aqap-banks-hzyq-dc", new Object[0]), retMsg);
            log.info(errorMsg);
            return detailList;
        }
        List<Element> list = ld.getChildren("row");
        if (list == null || list.size() == 0) {
            log.info("历史交易明细返回为空");
            return detailList;
        } else {
            log.info("查询历史明细查询返回总条数：{}", list.size());
            // Counts repeats of each receipt number within this one response only.
            Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
            for (int i = 0; i < list.size(); i++) {
                DetailInfo detail = new DetailInfo();
                Element row = list.get(i);
                String serialId = row.getChildTextTrim("serialId");//银行序号
                String bankAcc = row.getChildTextTrim("bankAcc");//行内账号
                String bankName = row.getChildTextTrim("bankName");//行内户名
                // According to the field comments, bankName holds the account holder's name and
                // accName holds the bank's name, which is why they go to setAccName and
                // setBankName respectively.
                String accName = row.getChildTextTrim("accName");//同业行名称（分为行内银行名称和同业银行名称）
                detail.setAccNo(bankAcc);
                detail.setAccName(bankName);
                detail.setBankName(accName);
                String oppAccNo = row.getChildTextTrim("oppAccNo");//对方账号
                String oppAccName = row.getChildTextTrim("oppAccName");//对方户名
                String oppAccBank = row.getChildTextTrim("oppAccBank");//对方行名
                detail.setOppAccNo(oppAccNo);
                detail.setOppAccName(oppAccName);
                detail.setOppBankName(oppAccBank);
                String cdSign = row.getChildTextTrim("cdSign");
                String amt = row.getChildTextTrim("amt");//交易金额
                // cdSign "1" is a debit and "0" a credit; the other side is set to zero and a
                // missing or empty amt becomes 0.00. Any other cdSign leaves both amounts unset.
                if ("1".equals(cdSign)) {//借方
                    detail.setDebitAmount(new BigDecimal(!"".equals(amt) && amt != null ? amt : "0.00"));
                    detail.setCreditAmount(new BigDecimal("0.0"));
                }
                if ("0".equals(cdSign)) {//贷方
                    detail.setCreditAmount(new BigDecimal(!"".equals(amt) && amt != null ? amt : "0.00"));
                    detail.setDebitAmount(new BigDecimal("0.0"));
                }
                String bal = row.getChildTextTrim("bal");//余额
                // bal must be present and numeric, otherwise the BigDecimal constructor throws and
                // the whole response fails.
                BigDecimal balance = new BigDecimal(bal);
                detail.setBalance(balance);
                row.getChildTextTrim("voucherNo");//凭证号码/凭证编号
                row.getChildTextTrim("transDate");/* 日期*/
                // Both the transaction date and time come from transTime, which must match
                // yyyy-MM-dd HH:mm:ss; transDate is read but not used.
                String transTime = row.getChildTextTrim("transTime");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dates;
                try {
                    dates = simpleDateFormat.parse(transTime);
                    detail.setTransDate(DateUtils.dateTolocalDate(dates));/* 日期*/
                    detail.setTransTime(DateUtils.dateTolocalDateTime(dates));
                } catch (ParseException e1) {
                    log.info("解析银行返回的日期错误 " + e1.getMessage());
                    // A bad time in any one row aborts the whole parse with a service exception
                    // rather than skipping that row.
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析银行返回的日期错误。", "HisDetailImpl_2", "ebg-aqap-banks-hzyq-dc", new Object[0]), e1);
                }
                // Currency comes from the requested account, not from the row.
                detail.setCurrency(bankdetailrequest.getAcnt().getCurrency());
                String abs = row.getChildTextTrim("abs");//交易摘要
                if (!StringUtils.isEmpty(abs)) {
                    // A summary containing "_KD_" is split by BizNoUtil into an id and a message.
                    // The id becomes the KD flag, the pay detail sequence id and the KDRetFlag
                    // system field, and the message becomes the explanation only if none is set
                    // yet. Any other non-empty summary becomes the explanation itself.
                    int index = abs.indexOf("_KD_");
                    if (index != -1) {
                        final String bankDetailSeqId = BizNoUtil.getId(abs);
                        final String remark = BizNoUtil.getMsg(abs);
                        detail.setKdFlag(bankDetailSeqId);
                        detail.setPayBankDetailSeqID(bankDetailSeqId);
                        if (StringUtils.isEmpty(detail.getExplanation())) {
                            detail.setExplanation(remark);
                        }
                        DetailSysFiled.set(detail, "KDRetFlag", bankDetailSeqId);
                    } else if (StringUtils.isEmpty(detail.getExplanation())) {
                        detail.setExplanation(abs);
                    }
                }
                // The whole row is turned into JSON and kept on the detail; together with the
                // header account and the formatted transaction date, this JSON yields the matching
                // receipt number.
                String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(row);
                detail.setJsonMap(jsonStr);
                detail.setBankDetailNo(serialId);//银行明细号
                String accNo = bankdetailrequest.getHeader().getAcnt().getAccNo();
                String transDateStr = LocalDateUtil.formatDate(detail.getTransDate());
                String receiptNo = MatchRule.getInstance().getReceiptNo(accNo, transDateStr, jsonStr);
                // The first occurrence keeps the plain number and is stored with count 0; later
                // ones get a suffix. For receipt X, the second becomes X-0001 and the third
                // X-0002.
                if (countMap.containsKey(receiptNo)) {
                    int count = countMap.get(receiptNo);
                    countMap.put(receiptNo, ++count);
                    receiptNo = receiptNo + "-" + String.format("%04d", count);
                } else {
                    countMap.put(receiptNo, 0);
                }
                detail.setReceiptNo(receiptNo);
                log.info("查询历史明细查询解析出的匹配码：{}-{}", detail.getReceiptNo(), (detail.getTransDate()));
                detailList.add(detail);
            }
            log.info("查询历史明细查询解析出的结果条数：{}", detailList.size());
            return detailList;
        }

    }


    /**
     * Entry point for the history query; it hands the request to the inherited doBiz.
     */
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        return this.doBiz(request);
    }

    public String getDeveloper() {
        return "";
    }

    public String getBizCode() {
        // Must stay equal to the trade name written by pack.
        return "BY0006";
    }

    public String getBizDesc() {
        return "";
    }
    @Override
    public void configFactory(ConnectionFactory factory) {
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
