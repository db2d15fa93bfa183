/*
 * Turns the bank's XML responses into framework response objects for balance, transaction detail,
 * single, batch and salary payment submission, and single and batch payment status queries. Every
 * parser first builds a JDOM root through parseString2Root and reads RspCode and RspMsg from an
 * RspHead element, which some parsers look for under RspData and, when RspData is absent, under
 * the root. The detail parser and the batch status query parser then download a file named in
 * Result through YnhtbFileUtils and read their records from it. The payment parsers set states on
 * the PaymentInfo objects taken from the request and return those same objects wrapped in the
 * response.
 */
package kd.ebg.aqap.banks.ynhtb.dc.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ynhtb.dc.utils.file.YnhtbFileUtils;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.egf.common.constant.PropertiesConstants;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class YnhtbParser {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(YnhtbParser.class);

    /**
     * Compares RspCode to "000000" ignoring case and throws a service exception carrying the code
     * and RspMsg for any other or missing code. It therefore only ever returns true, so callers
     * that test its result only reach their success branch or the exception.
     */
    public static boolean parseRspHead(Element rspHead) {
        String rspCode = JDomUtils.getChildTextTrim(rspHead, "RspCode");
        if (!"000000".equalsIgnoreCase(rspCode)) {
            String rspMsg = JDomUtils.getChildTextTrim(rspHead, "RspMsg");
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(rspCode, rspMsg));
        }

        return true;
    }

    /**
     * Decodes the response with the charset of the current request context, so the bytes must
     * match that encoding.
     */
    public static Element parseString2Root(String response) {
        return JDomUtils.string2Root(response, RequestContextUtils.getCharset());
    }

    /**
     * Produces at most one BalanceInfo from the Result element: account number, name and currency
     * go into a new BankAcnt, and Balance and AvailBal are converted to decimals.
     */
    public static EBBankBalanceResponse parseBalance(BankBalanceRequest request, String rspStr) {
        Element root = parseString2Root(rspStr);
        Element rspData = JDomUtils.getChildElement(root, "RspData");
        Element rspHead;
        // RspHead may sit at the top level when RspData is missing, so the lookup falls back to
        // the root before the code check.
        if (rspData == null) {
            rspHead = JDomUtils.getChildElement(root, "RspHead");
        } else {
            rspHead = JDomUtils.getChildElement(rspData, "RspHead");
        }

        List<BalanceInfo> balanceInfos = new ArrayList<>(16);
        boolean success = parseRspHead(rspHead);
        if (success) {
            Element result = JDomUtils.getChildElement(rspData, "Result");
            BalanceInfo balanceInfo = new BalanceInfo();
            BankAcnt bankAcnt = new BankAcnt();
            bankAcnt.setAccNo(JDomUtils.getChildTextTrim(result, "AcctNo"));
            bankAcnt.setAccName(JDomUtils.getChildTextTrim(result, "CustName"));
            bankAcnt.setCurrency(JDomUtils.getChildTextTrim(result, "Currency"));
            balanceInfo.setBankAcnt(bankAcnt);
            String currentBalance = JDomUtils.getChildTextTrim(result, "Balance");
            // An empty Balance does not throw; it records a localized error on the BalanceInfo and
            // the entry is still returned.
            if (!StringUtils.isEmpty(currentBalance)) {
                balanceInfo.setCurrentBalance(BigDecimalHelper.str2BigDecimal(currentBalance));
            } else {
                balanceInfo.setError(ResManager.loadKDString("银行返回的当前余额为空。", "BalanceUtils_0", "ebg-egf-common"));
            }
            // AvailBal is optional; when empty, the available balance is simply left unset.
            if (!StringUtils.isEmpty(JDomUtils.getChildTextTrim(result, "AvailBal"))) {
                balanceInfo.setAvailableBalance(BigDecimalHelper.str2BigDecimal(JDomUtils.getChildTextTrim(result, "AvailBal")));
            }

            balanceInfos.add(balanceInfo);
        }
        return new EBBankBalanceResponse(balanceInfos);
    }

    /**
     * Requires RspHead under RspData, with no root fallback, and a Result whose FileName names the
     * detail file to download; each line of that file becomes one DetailInfo.
     */
    public static EBBankDetailResponse parseDetail(BankDetailRequest request, String rspStr) {
        Element root = parseString2Root(rspStr);
        Element rspData = JDomUtils.getChildElement(root, "RspData");
        Element rspHead = JDomUtils.getChildElement(rspData, "RspHead");

        List<DetailInfo> detailInfos = new ArrayList<>(16);
        boolean success = parseRspHead(rspHead);
        if (success) {
            Element result = JDomUtils.getChildElement(rspData, "Result");
            String totalNum = JDomUtils.getChildTextTrim(result, "TotalNum");
            //下载sftp上的明细文件
            String fileName = JDomUtils.getChildTextTrim(result, "FileName");
            String fileContent = YnhtbFileUtils.getFileFromSftp(fileName);
            // An empty or missing file yields an empty detail list rather than an error.
            if (StringUtils.isEmpty(fileContent)) {
                logger.info("从银行获取到的明细文件:{}内容为空，不再解析", fileName);
                return new EBBankDetailResponse(detailInfos);
            }
            // Records are separated by CRLF and fields by the two characters "|!". The -1 limit
            // keeps trailing empty fields, so field positions stay fixed. A line with fewer than
            // fourteen fields makes a later index throw.
            String[] record = fileContent.split("\\r\\n");
            // Counts how many times each receipt number has been produced within this one
            // response, so duplicates can be given suffixes below.
            Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
            for (int i = 0; i < record.length; i++) {
                DetailInfo detailInfo = new DetailInfo();
                String perRecord = record[i];
                String[] split = perRecord.split("\\|\\!", -1);

                detailInfo.setAccNo(split[0]);
                DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyyMMdd");
                // Field 1 is the transaction date as yyyyMMdd; a malformed value throws
                // DateTimeParseException and aborts the whole parse.
                detailInfo.setTransDate(LocalDate.parse(split[1], fmt));
                DateTimeFormatter fmt2 = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
                String time = split[2];
                // With no time, the transaction time is midnight of the transaction date.
                // Otherwise only the first six characters are used as HHmmss, so "1530451234"
                // gives 15:30:45. A time shorter than six characters throws.
                if (StringUtils.isEmpty(time)) {
                    detailInfo.setTransTime(LocalDateTime.parse(split[1] + "000000", fmt2));
                } else {
                    time = time.substring(0, 6);
                    detailInfo.setTransTime(LocalDateTime.parse(split[1] + time, fmt2));
                }
                //借贷标志  0借，1贷
                String DCFlag = split[8];
                if ("0".equalsIgnoreCase(DCFlag)) {
                    detailInfo.setDebitAmount(new BigDecimal(split[3]));
                    detailInfo.setCreditAmount(new BigDecimal("0.00"));
                } else if ("1".equalsIgnoreCase(DCFlag)) {
                    detailInfo.setCreditAmount(new BigDecimal(split[3]));
                    detailInfo.setDebitAmount(new BigDecimal("0.00"));
                }

                // The currency comes from the request, not from the file, so every record of one
                // query shares it.
                detailInfo.setCurrency(request.getBankCurrency());
                // Field 4 is the running balance, field 5 and 6 the counterparty account and name,
                // field 12 the counterparty bank and field 7 the explanation.
                detailInfo.setBalance(new BigDecimal(split[4]));
                detailInfo.setOppAccNo(split[5]);
                detailInfo.setOppAccName(split[6]);
                detailInfo.setOppBankName(split[12]);
                detailInfo.setExplanation(split[7]);
                String serialNo = split[9];
                String certNo = split[10];
                // Field 10 becomes the pay-side detail sequence id, while field 9 is stored as the
                // bank detail number and also goes into the matching JSON.
                detailInfo.setPayBankDetailSeqID(certNo);

                // These five fields form the jsonMap stored on the detail and are also the input
                // from which MatchRule derives the receipt number. Records that agree in all of
                // them get the same base receipt number.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("TranDate", split[1]);
                jsonObject.put("SeqNo", serialNo);
                jsonObject.put("DCFlag", DCFlag);
                jsonObject.put("TranAmt", split[3]);
                jsonObject.put("oppAccNo", split[13]);
                detailInfo.setJsonMap(jsonObject.toJSONString());
                // The receipt number is keyed on the request header's account, not on field 0 of
                // the record.
                String accNo = request.getHeader().getAcnt().getAccNo();
                String transDate = split[1];
                String receiptNo = MatchRule.getInstance().getReceiptNo(accNo, transDate, jsonObject.toJSONString());
                // The first record with a given receipt number keeps it unchanged and stores 0.
                // Later repeats increment the count and get a four-digit suffix: the second
                // becomes "R-0001", the third "R-0002".
                if (countMap.containsKey(receiptNo)) {
                    int count = countMap.get(receiptNo);
                    countMap.put(receiptNo, ++count);
                    receiptNo = receiptNo + "-" + String.format("%04d", count);
                } else {
                    countMap.put(receiptNo, 0);
                }
                detailInfo.setReceiptNo(receiptNo);
                detailInfo.setBankDetailNo(serialNo);
                detailInfos.add(detailInfo);
            }
        }
        return new EBBankDetailResponse(detailInfos);
    }

    /**
     * Only the first PaymentInfo of the request is updated and returned, so the request must hold
     * at least one.
     */
    public static EBBankPayResponse parseSinglePay(BankPayRequest request, String rspStr) {
        //请求的单笔支付对象
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);

        Element root = parseString2Root(rspStr);
        Element rspData = JDomUtils.getChildElement(root, "RspData");
        Element rspHead;
        if (rspData == null) {
            rspHead = JDomUtils.getChildElement(root, "RspHead");
        } else {
            rspHead = JDomUtils.getChildElement(rspData, "RspHead");
        }
        String rspCode = JDomUtils.getChildTextTrim(rspHead, "RspCode");
        // A missing RspCode is treated as a malformed message and throws instead of setting any
        // state.
        if (StringUtils.isEmpty(rspCode)) {
            throw EBExceiptionUtil
                    .serviceException(ResManager.loadKDString("报文解析错误，没有rspCode。", "YnhtbParser_0", "ebg-aqap-banks-ynhtb-dc"));
        }
        String rspMsg = JDomUtils.getChildTextTrim(rspHead, "RspMsg");
        // "000000" marks the payment as submitted. Any other code marks it unknown rather than
        // failed, leaving the final outcome to a later status query.
        if ("000000".equals(rspCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", rspCode, rspMsg);
        } else {
            //其它错误,置为未知
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", rspCode, rspMsg);
        }
        List<PaymentInfo> paymentInfos = new ArrayList<>(16);
        paymentInfos.add(paymentInfo);
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Reads the status of one payment. parseRspHead throws on a non-success code, so the status
     * mapping below only runs for a "000000" response.
     */
    public static EBBankPayResponse parseQuerySinglePay(BankPayRequest request, String rspStr) {
        //请求的单笔支付对象
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
        //解析报文头
        Element root = parseString2Root(rspStr);
        Element rspData = JDomUtils.getChildElement(root, "RspData");
        Element rspHead = JDomUtils.getChildElement(rspData, "RspHead");
        parseRspHead(rspHead);
        String rspCode = JDomUtils.getChildTextTrim(rspHead, "RspCode");
        String rspMsg = JDomUtils.getChildTextTrim(rspHead, "RspMsg");
        Element result = JDomUtils.getChildElement(rspData, "Result");
        String tranStatus = JDomUtils.getChildTextTrim(result, "TranStatus");
        String tranStatusDesc = JDomUtils.getChildTextTrim(result, "TranStatusDesc");
        String hostSeqNo = JDomUtils.getChildTextTrim(result, "HostSeqNo");
        String hostDate = JDomUtils.getChildTextTrim(result, "HostDate");
        //状态判断
        if ("1".equals(tranStatus) || "3".equals(tranStatus) || "5".equals(tranStatus)) {
            EBGBusinessUtils.setPaymentState(
                    paymentInfo,
                    PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "YnhtbParser_2", "ebg-aqap-banks-ynhtb-dc"),
                    tranStatus,
                    tranStatusDesc);
        } else if ("4".equals(tranStatus)) {
            //交易结果未知
            EBGBusinessUtils.setPaymentState(
                    paymentInfo,
                    PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "YnhtbParser_3", "ebg-aqap-banks-ynhtb-dc"),
                    tranStatus,
                    tranStatusDesc);
        } else if ("2".equals(tranStatus)) {
            //交易成功
            EBGBusinessUtils.setPaymentState(
                    paymentInfo,
                    PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "YnhtbParser_4", "ebg-aqap-banks-ynhtb-dc"),
                    tranStatus,
                    tranStatusDesc);
        }
        List<PaymentInfo> paymentInfos = new ArrayList<>(16);
        paymentInfos.add(paymentInfo);
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Submission response for a batch: a single RspCode decides the state of every PaymentInfo in
     * the request at once.
     */
    public static EBBankPayResponse parseBatchPay(BankPayRequest request, String rspStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        Element root = parseString2Root(rspStr);
        Element rspData = JDomUtils.getChildElement(root, "RspData");
        Element rspHead;
        if (rspData == null) {
            rspHead = JDomUtils.getChildElement(root, "RspHead");
        } else {
            rspHead = JDomUtils.getChildElement(rspData, "RspHead");
        }
        String rspCode = JDomUtils.getChildTextTrim(rspHead, "RspCode");
        if (StringUtils.isEmpty(rspCode)) {
            throw EBExceiptionUtil
                    .serviceException(ResManager.loadKDString("报文解析错误，没有rspCode。", "YnhtbParser_0", "ebg-aqap-banks-ynhtb-dc"));
        }
        String rspMsg = JDomUtils.getChildTextTrim(rspHead, "RspMsg");
        // "000000" marks the whole batch submitted and any other code marks all of them unknown;
        // no per-item result is read here.
        if ("000000".equals(rspCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", rspCode, rspMsg);
        } else {
            //其它错误,置为未知
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", rspCode, rspMsg);
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Reads batch payment results. On success it downloads a result file named in Result and
     * matches the records to payments by detail sequence id. On one tolerated error case it leaves
     * all states unchanged, and on every other error it throws.
     */
    public static EBBankPayResponse parseQueryBatchPay(BankPayRequest request, String rspStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        PaymentInfo info1 = paymentInfos.get(0);
        Element root = parseString2Root(rspStr);
        Element rspData = JDomUtils.getChildElement(root, "RspData");
        Element rspHead;
        if (rspData == null) {
            rspHead = JDomUtils.getChildElement(root, "RspHead");
        } else {
            rspHead = JDomUtils.getChildElement(rspData, "RspHead");
        }
        String rspCode = JDomUtils.getChildTextTrim(rspHead, "RspCode");
        if (StringUtils.isEmpty(rspCode)) {
            throw EBExceiptionUtil
                    .serviceException(ResManager.loadKDString("报文解析错误，没有rspCode。", "YnhtbParser_0", "ebg-aqap-banks-ynhtb-dc"));
        }
        String rspMsg = JDomUtils.getChildTextTrim(rspHead, "RspMsg");
        if (rspCode.equals("000000")) { //交易成功，需要交易结果明细
            Element result = JDomUtils.getChildElement(rspData, "Result");
            String fileName = JDomUtils.getChildTextTrim(result, "FileName");

            YnhtbFileUtils ynhtbFileUtils = new YnhtbFileUtils();
            String fileContent = YnhtbFileUtils.getFileFromSftp(fileName);
            // The parsed file is keyed by detail sequence id, and each value holds at least the
            // TranStatus and TranStatusDesc read below.
            Map<String, Map<String, String>> payResults = ynhtbFileUtils.parseBatchPayDownloadFileContent(fileContent);
            logger.info("红塔银行状态查询(510004)接口成功解析到{}条交易结果", payResults.size());
            for (PaymentInfo paymentInfo : paymentInfos) {
                Map<String, String> payResult = payResults.get(paymentInfo.getDetailSeqID());
                // Payments with no matching record in the file are skipped and keep their existing
                // state.
                if (payResult == null) {
                    continue;
                }
                String tranStatus = payResult.get("TranStatus");
                String tranStatusDesc = payResult.get("TranStatusDesc");
                logger.info("从map中匹配上交易结果记录，detailSeqID={}，status={}", paymentInfo.getDetailSeqID(), tranStatus);
                //状态判断
                if ("1".equals(tranStatus) || "3".equals(tranStatus) || "5".equals(tranStatus)) {
                    EBGBusinessUtils.setPaymentState(
                            paymentInfo,
                            PaymentState.FAIL,
                            ResManager.loadKDString("交易失败", "YnhtbParser_2", "ebg-aqap-banks-ynhtb-dc"),
                            tranStatus,
                            tranStatusDesc);
                } else if ("4".equals(tranStatus)) {
                    //交易结果未知
                    EBGBusinessUtils.setPaymentState(
                            paymentInfo,
                            PaymentState.UNKNOWN,
                            ResManager.loadKDString("交易结果未知", "YnhtbParser_3", "ebg-aqap-banks-ynhtb-dc"),
                            tranStatus,
                            tranStatusDesc);
                } else if ("2".equals(tranStatus)) {
                    //交易成功
                    EBGBusinessUtils.setPaymentState(
                            paymentInfo,
                            PaymentState.SUCCESS,
                            ResManager.loadKDString("交易成功", "YnhtbParser_4", "ebg-aqap-banks-ynhtb-dc"),
                            tranStatus,
                            tranStatusDesc);
                }
            }
        } else {
            // Only code "999999" whose message contains the configured WAIT_AUDIT text counts as
            // "awaiting bank approval". Any other failure, or an empty message, throws with the
            // bank's message.
            if (!rspCode.equals("999999") || StringUtils.isEmpty(rspMsg)
                    || !rspMsg.contains(PropertiesConstants.getValue("WAIT_AUDIT"))) {
                throw EBExceiptionUtil
                        .serviceException(String.format(ResManager.loadKDString("银行返回错误：%s", "YnhtbParser_5", "ebg-aqap-banks-ynhtb-dc"), rspMsg));
            }
            //银行待审核，不修改状态
            logger.info("银行待审核，不修改状态,rspCode={},rspMsg={}", rspCode, rspMsg);
        }
        // Returns the request's own list, with states changed only for the payments matched above.
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Salary submission is handled exactly like a batch submission: one RspCode sets every payment
     * to submitted on "000000" and to unknown otherwise, and a missing code throws.
     */
    public static EBBankPayResponse parseSalaryPay(BankPayRequest request, String rspStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        Element root = parseString2Root(rspStr);
        Element rspData = JDomUtils.getChildElement(root, "RspData");
        Element rspHead;
        if (rspData == null) {
            rspHead = JDomUtils.getChildElement(root, "RspHead");
        } else {
            rspHead = JDomUtils.getChildElement(rspData, "RspHead");
        }
        String rspCode = JDomUtils.getChildTextTrim(rspHead, "RspCode");
        if (StringUtils.isEmpty(rspCode)) {
            throw EBExceiptionUtil
                    .serviceException(ResManager.loadKDString("报文解析错误，没有rspCode。", "YnhtbParser_0", "ebg-aqap-banks-ynhtb-dc"));
        }
        String rspMsg = JDomUtils.getChildTextTrim(rspHead, "RspMsg");
        if ("000000".equals(rspCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", rspCode, rspMsg);
        } else {
            //其它错误,置为未知
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", rspCode, rspMsg);
        }
        return new EBBankPayResponse(paymentInfos);
    }
}
