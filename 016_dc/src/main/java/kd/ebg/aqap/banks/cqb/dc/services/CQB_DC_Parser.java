/*
 * Turns the bank's XML response strings into statement-detail and payment-result objects for the
 * surrounding request. Each method parses the text with the context charset, reads ErrorCode and
 * ErrorMsg from the head element, and treats only "0000" as success. parseDetail maps every Trans
 * element of the body to a DetailInfo, fills the account fields from the request and makes receipt
 * numbers unique within one response. The two payment methods write states onto the request's own
 * PaymentInfo list and return that same list wrapped in a response. The class keeps no state
 * between calls.
 */
package kd.ebg.aqap.banks.cqb.dc.services;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.collect.CollectionUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class CQB_DC_Parser {


    public static EBBankDetailResponse parseDetail(BankDetailRequest bankDetailRequest, String responseXml) {
        Element root = JDomUtils.string2Root(responseXml, RequestContextUtils.getCharset());
        Element head = root.getChild("head");
        String errorCode = head.getChildTextTrim("ErrorCode");
        String errorMsg = head.getChildTextTrim("ErrorMsg");
        // Only "0000" (compared ignoring case) counts as success; any other code stops the query
        // with the bank's code and message, so no partial list is returned.
        if (!errorCode.equalsIgnoreCase("0000")) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询明细失败，银行返回错误码:%1$s错误信息:%2$s。", "CQB_DC_Parser_9", "ebg-aqap-banks-cqb-dc"), errorCode, errorMsg));
        }
        Element body = root.getChild("body");
        List<Element> trans = body.getChildren("Trans");
        // A successful reply without Trans rows is a normal empty result, not an error.
        if (CollectionUtil.isEmpty(trans)) {
            return new EBBankDetailResponse(Lists.newArrayList());
        }
        List<DetailInfo> list = new ArrayList<>(16);
        // Counts how often each receipt number has already appeared in this response; it lives for
        // one call only, so repeats across separate queries are not renumbered.
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
        for (int i = 0; i < trans.size(); i++) {
            Element element = trans.get(i);
            String transDate = element.getChildTextTrim("TransDate");
            String transTime = element.getChildTextTrim("TransTime");
            String transMark = element.getChildTextTrim("TransMark");
            String voucherType = element.getChildTextTrim("VoucherType");
            String voucherNo = element.getChildTextTrim("VoucherNo");
            String transAmt = element.getChildTextTrim("TransAmt");
            String acctAmt = element.getChildTextTrim("AcctAmt");
            String oppAcct = element.getChildTextTrim("OppAcct");
            String oppName = element.getChildTextTrim("OppName");
            String summary = element.getChildTextTrim("Summary");
            String transSeqNo = element.getChildTextTrim("TransSeqNo");
            DetailInfo detailInfo = new DetailInfo();
            BankAcnt acnt = bankDetailRequest.getAcnt();
            detailInfo.setAccNo(acnt.getAccNo());
            detailInfo.setAccName(acnt.getAccName());
            detailInfo.setBankName(acnt.getBankName());
            detailInfo.setCurrency(bankDetailRequest.getBankCurrency());
            // TransDate must be eight digits in yyyyMMdd form. The time is parsed from the date
            // and TransTime joined into fourteen digits, so a TransTime shorter than six digits,
            // or a missing one, makes parsing throw and ends the whole call.
            detailInfo.setTransDate(LocalDate.parse(transDate, DateTimeFormatter.ofPattern("yyyyMMdd")));
            detailInfo.setTransTime(LocalDateTime.parse(transDate + transTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
            // The mark decides the side: "+" puts TransAmt into credit and "-" puts it into debit,
            // with the other side set to 0.00. Any other mark, including a missing one, throws and
            // discards all rows parsed so far.
            if ("+".equalsIgnoreCase(transMark)) {
                detailInfo.setCreditAmount(new BigDecimal(transAmt));
                detailInfo.setDebitAmount(new BigDecimal("0.00"));
            } else if ("-".equalsIgnoreCase(transMark)) {
                detailInfo.setDebitAmount(new BigDecimal(transAmt));
                detailInfo.setCreditAmount(new BigDecimal("0.00"));
            } else {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的借贷标识：%1$s不符合预期。", "CQB_DC_Parser_10", "ebg-aqap-banks-cqb-dc"), transMark));
            }
            detailInfo.setBalance(BigDecimalHelper.str2BigDecimalForBalance(acctAmt, true));
            detailInfo.setOppAccNo(oppAcct);
            detailInfo.setOppAccName(oppName);
            detailInfo.setExplanation(summary);
            // The structured JSON is built from the whole Trans element. It is stored on the row
            // and is also used, with the account number and the raw TransDate, to derive the
            // receipt number.
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(element);
            String receiptNo = MatchRule.getInstance().getReceiptNo(acnt.getAccNo(), transDate, jsonStr);
            // Repeats get a four-digit suffix: the first "R" is stored with count 0 and kept as
            // "R", the second raises the count to 1 and becomes "R-0001", and the third becomes
            // "R-0002".
            if (countMap.containsKey(receiptNo)) {
                Integer count = countMap.get(receiptNo) + 1;
                countMap.put(receiptNo, count);
                receiptNo = receiptNo + '-' + String.format("%04d", count);
            } else {
                countMap.put(receiptNo, 0);
            }
            detailInfo.setReceiptNo(receiptNo);
            detailInfo.setJsonMap(jsonStr);
            detailInfo.setBankDetailNo(transSeqNo);
            list.add(detailInfo);
        }
        return new EBBankDetailResponse(list);
    }


    /**
     * Reads only the head. On "0000" every payment in the request becomes SUBMITED with a fixed
     * success text; any other code marks them all UNKNOWN rather than FAIL and keeps the bank's
     * code and message. The body is not inspected, so this records whether the submission was
     * accepted, not how it ended.
     */
    public static EBBankPayResponse parseBatchPay(BankPayRequest bankPayRequest, String responseXml) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element root = JDomUtils.string2Root(responseXml, RequestContextUtils.getCharset());
        Element head = root.getChild("head");
        String errorCode = head.getChildTextTrim("ErrorCode");
        String errorMsg = head.getChildTextTrim("ErrorMsg");
        if (errorCode.equalsIgnoreCase("0000")) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("付款提交成功", "CQB_DC_Parser_5", "ebg-aqap-banks-cqb-dc"), errorCode, ResManager.loadKDString("付款提交成功", "CQB_DC_Parser_5", "ebg-aqap-banks-cqb-dc"));
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", errorCode, errorMsg);
        }
        return new EBBankPayResponse(paymentInfos);
    }


    /**
     * Resolves the outcome of a submitted batch. A head error leaves every payment UNKNOWN;
     * otherwise the status of the first Trans element is applied to all payments in the request.
     */
    public static EBBankPayResponse parseQueryBatchPay(BankPayRequest bankPayRequest, String responseXml) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element root = JDomUtils.string2Root(responseXml, RequestContextUtils.getCharset());
        Element head = root.getChild("head");
        String errorCode = head.getChildTextTrim("ErrorCode");
        String errorMsg = head.getChildTextTrim("ErrorMsg");
        if (!errorCode.equalsIgnoreCase("0000")) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", errorCode, errorMsg);
            return new EBBankPayResponse(paymentInfos);
        }
        Element body = root.getChild("body");
        List<Element> trans = body.getChildren("Trans");
        Element element = trans.get(0);
        String tstatus = element.getChildTextTrim("Tstatus");
        String failureRea = element.getChildTextTrim("FailureRea");
        // Status mapping: "1" gives SUCCESS; "3", "5" and "7" give SUBMITED; "2" and "4" give FAIL
        // with FailureRea as the message; any other value, including a missing Tstatus, gives
        // UNKNOWN.
        if ("1".equalsIgnoreCase(tstatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "CQB_DC_Parser_6", "ebg-aqap-banks-cqb-dc"), tstatus, ResManager.loadKDString("交易成功", "CQB_DC_Parser_6", "ebg-aqap-banks-cqb-dc"));
        } else if ("3".equalsIgnoreCase(tstatus) || "5".equalsIgnoreCase(tstatus) || "7".equalsIgnoreCase(tstatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, failureRea, tstatus, failureRea);
        } else if (!"4".equalsIgnoreCase(tstatus) && !"2".equalsIgnoreCase(tstatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, failureRea, tstatus, failureRea);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "CQB_DC_Parser_7", "ebg-aqap-banks-cqb-dc"), tstatus, failureRea);
        }
        return new EBBankPayResponse(paymentInfos);
    }
}
