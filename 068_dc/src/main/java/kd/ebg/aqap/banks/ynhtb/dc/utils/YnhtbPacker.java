/*
 * Builds the XML request bodies for balance, statement, single-transfer, batch-transfer and salary
 * requests and for the transfer status queries. Every body has the same shape: an HTBankData root
 * holding ReqData, which holds a ReqHead from packReqHead with the transaction code and sequence
 * number, then a ReqParam with the call's fields, serialised in the charset of the current request
 * context. Send methods use the payment's bank batch sequence number as SeqNo. Query methods take
 * a new sequence number and quote the old one as OldSeqNo, so a query depends on a PaymentInfo
 * that has already been sent. The batch and salary methods also write a detail file to SFTP before
 * returning.
 */
package kd.ebg.aqap.banks.ynhtb.dc.utils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ynhtb.dc.utils.file.YnhtbFileUtils;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * <p>
 * ------------------------------------------------------------------
 * 业务类
 * -------------------------------------------------------------------
 */
public class YnhtbPacker {

    /**
     * Reads CorpId from the bank parameters of the current EBContext, so it must run inside a
     * request context. TermDate and TermTime come from two separate clock reads, formatted as
     * yyyyMMdd and HHmmss, giving eight and six digits.
     */
    public static Element packReqHead(String transCode, String seqId) {
        EBContext ebContext = EBContext.getContext();
        Element reqHead = JDomUtils.createRoot("ReqHead");
        JDomUtils.addChild(reqHead, "Version", "1.0");
        JDomUtils.addChild(reqHead, "TranCode", transCode);
        JDomUtils.addChild(reqHead, "TermDate", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(reqHead, "TermTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("HHmmss")));
        JDomUtils.addChild(reqHead, "SeqNo", seqId);
        JDomUtils.addChild(reqHead, "CorpId", ebContext.getParameter().getBankParameter("CorpId"));
        return reqHead;
    }

    /**
     * A new root for each message; callers attach ReqData to it.
     */
    public static Element packRoot() {
        return JDomUtils.createRoot("HTBankData");
    }

    /**
     * Balance query with TranCode 500001 and a new sequence number; the only parameter is the
     * number of the request's account.
     */
    public static String packBalance(BankBalanceRequest bankBalanceRequest) {
        String accNo = bankBalanceRequest.getAcnt().getAccNo();
        Element root = packRoot();
        Element reqData = JDomUtils.addChild(root, "ReqData");
        Element reqHead = packReqHead("500001", Sequence.genSequence());
        JDomUtils.addChild(reqData, reqHead);
        Element reqParam = JDomUtils.addChild(reqData, "ReqParam");
        JDomUtils.addChild(reqParam, "AcctNo", accNo);
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    public static String packDetail(BankDetailRequest bankDetailRequest) {
        // Both dates are checked before any XML is built, so a missing date fails at once with a
        // NullPointerException that carries the localized message.
        Objects.requireNonNull(bankDetailRequest.getStartDate(), ResManager.loadKDString("开始日期不能为空。", "YnhtbPacker_0", "ebg-aqap-banks-ynhtb-dc"));
        Objects.requireNonNull(bankDetailRequest.getEndDate(), ResManager.loadKDString("截止日期不能为空。", "YnhtbPacker_1", "ebg-aqap-banks-ynhtb-dc"));
        String accNo = bankDetailRequest.getAcnt().getAccNo();
        // Both ends of the range are sent as eight-digit yyyyMMdd strings under BeginDate and
        // EndDate.
        String startDate = bankDetailRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String endDate = bankDetailRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        Element root = packRoot();
        Element reqData = JDomUtils.addChild(root, "ReqData");
        Element reqHead = packReqHead("500002", Sequence.genSequence());
        JDomUtils.addChild(reqData, reqHead);
        Element reqParam = JDomUtils.addChild(reqData, "ReqParam");
        JDomUtils.addChild(reqParam, "AcctNo", accNo);
        JDomUtils.addChild(reqParam, "BeginDate", startDate);
        JDomUtils.addChild(reqParam, "EndDate", endDate);
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    /**
     * Only the first PaymentInfo is packed, which fits SinglePayImpl's batch size of one; a null
     * or empty list ends in an EBServiceException.
     */
    public static String packSinglePay(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        if (paymentInfos != null && !paymentInfos.isEmpty()) {
            PaymentInfo paymentInfo = paymentInfos.get(0);
            // Stores today's date on the payment before the body is built; packQuerySinglePay
            // later reads it back as OldTermDate and would hit a null date if this step had not
            // run.
            paymentInfo.setPayFinishDate(LocalDate.now());
            EBContext ebContext = EBContext.getContext();
            String fromAccNo = bankPayRequest.getAcnt().getAccNo();
            Element root = packRoot();
            Element reqData = JDomUtils.addChild(root, "ReqData");
            // The payment's bank batch sequence number becomes SeqNo in the head, the same value
            // the status query later sends as OldSeqNo.
            Element reqHead = packReqHead("510001", paymentInfo.getBankBatchSeqID());
            JDomUtils.addChild(reqData, reqHead);
            Element reqParam = JDomUtils.addChild(reqData, "ReqParam");
            Boolean isSameBank = paymentInfo.getSameBank();
            // TfrType is 0 for a same-bank transfer and 1 otherwise; the payee branch code and
            // bank name are added only when isSameBank is false.
            JDomUtils.addChild(reqParam, "TfrType", isSameBank ? "0" : "1");
            JDomUtils.addChild(reqParam, "AcctNo", paymentInfo.getAccNo());
            JDomUtils.addChild(reqParam, "AcctName", paymentInfo.getAccName());
            JDomUtils.addChild(reqParam, "AcctNo1", paymentInfo.getIncomeAccNo());
            JDomUtils.addChild(reqParam, "AcctName1", paymentInfo.getIncomeAccName());
            if (!isSameBank) {
                JDomUtils.addChild(reqParam, "BranchNo1", paymentInfo.getIncomeCnaps());
                JDomUtils.addChild(reqParam, "BranchName1", paymentInfo.getIncomeBankName());
            }
            JDomUtils.addChild(reqParam, "Ccy", paymentInfo.getIsoCurrencyCode());
            // Amount uses BigDecimal.toString, so the stored scale is kept, e.g. 100.50 is sent as
            // 100.50.
            JDomUtils.addChild(reqParam, "Amount", paymentInfo.getAmount().toString());
            // CustType is 0 for an individual payee and 1 otherwise; CertNo carries the bank
            // detail sequence id.
            JDomUtils.addChild(reqParam, "CustType", paymentInfo.getIndividual() ? "0" : "1");
            JDomUtils.addChild(reqParam, "CertNo", paymentInfo.getBankDetailSeqId());
            JDomUtils.addChild(reqParam, "Memo", paymentInfo.getExplanation());
            return JDomUtils.root2String(root, RequestContextUtils.getCharset());

        } else {
            throw new EBServiceException(ResManager.loadKDString("没有paymentInfo", "YnhtbPacker_2", "ebg-aqap-banks-ynhtb-dc"));
        }
    }

    /**
     * Status query for a single transfer: the head gets a new sequence number under TranCode
     * 510002, and ReqParam identifies the original by paying account, the pay finish date set in
     * packSinglePay, and the original batch sequence number.
     */
    public static String packQuerySinglePay(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        if (paymentInfos != null && !paymentInfos.isEmpty()) {
            PaymentInfo paymentInfo = paymentInfos.get(0);
            EBContext ebContext = EBContext.getContext();
            String fromAccNo = bankPayRequest.getAcnt().getAccNo();
            String oldSeqNo = paymentInfo.getBankBatchSeqID();
            // The pay finish date must already be set, which packSinglePay does when the transfer
            // is packed.
            String oldTermDate = paymentInfo.getPayFinishDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            Element root = packRoot();
            Element reqData = JDomUtils.addChild(root, "ReqData");
            Element reqHead = packReqHead("510002", Sequence.genSequence());
            JDomUtils.addChild(reqData, reqHead);
            Element reqParam = JDomUtils.addChild(reqData, "ReqParam");
            JDomUtils.addChild(reqParam, "AcctNo", fromAccNo);
            JDomUtils.addChild(reqParam, "OldTermDate", oldTermDate);
            JDomUtils.addChild(reqParam, "OldSeqNo", oldSeqNo);
            return JDomUtils.root2String(root, RequestContextUtils.getCharset());
        } else {
            throw new EBServiceException(ResManager.loadKDString("没有paymentInfo", "YnhtbPacker_2", "ebg-aqap-banks-ynhtb-dc"));
        }
    }


    /**
     * Batch transfer under TranCode 510003: the payment lines go into a text file on SFTP, and the
     * XML carries only the totals, the paying account and the file name. The first PaymentInfo
     * supplies the head's SeqNo, the parts of the file name, and the CertNo and Memo for the whole
     * batch.
     */
    public static String packBatchPay(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        if (paymentInfos != null && !paymentInfos.isEmpty()) {
            PaymentInfo paymentInfo = paymentInfos.get(0);
            EBContext ebContext = EBContext.getContext();
            String accNo = bankPayRequest.getAcnt().getAccNo();
            String accName = bankPayRequest.getAcnt().getAccName();
            Element root = packRoot();
            Element reqData = JDomUtils.addChild(root, "ReqData");
            Element reqHead = packReqHead("510003", paymentInfo.getBankBatchSeqID());
            JDomUtils.addChild(reqData, reqHead);
            Element reqParam = JDomUtils.addChild(reqData, "ReqParam");

            //生成文件名
            YnhtbFileUtils ynhtbFileUtils = new YnhtbFileUtils();
            StringBuilder fileName = new StringBuilder();
            // Joins the batch sequence number, the insert date as yyyyMMdd and the paying account
            // with underscores, then adds _Batch_Req.txt, e.g. batch B01 and account 001 give
            // B01_<yyyyMMdd>_001_Batch_Req.txt; the same string is sent as FileName.
            fileName.append(paymentInfo.getBankBatchSeqID()).append('_').append(paymentInfo.getInsertTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"))).append('_').append(accNo).append("_Batch_Req.txt");
            String uploadFileName = fileName.toString();
            // The file is built from every PaymentInfo in the list, not just the first one.
            String file = ynhtbFileUtils.packBatchPayUploadFileContent(paymentInfos);
            //文件落到sftp服务器
            ynhtbFileUtils.uploadFileToSftp(uploadFileName, file);

            //组装交易报文
            BigDecimal sumAmount = BigDecimal.ZERO;
            // TotalAmt is the BigDecimal sum of every line's amount and TotalNum is the line
            // count, e.g. amounts 100.50 and 20 give TotalNum 2 and TotalAmt 120.50.
            for (PaymentInfo pay : paymentInfos) {
                sumAmount = sumAmount.add(pay.getAmount());
            }
            // The upload above runs before these fields are added and the string is returned, so
            // if the upload throws, no request body is produced.
            JDomUtils.addChild(reqParam, "TotalNum", paymentInfos.size() + "");
            JDomUtils.addChild(reqParam, "TotalAmt", sumAmount.toString());
            JDomUtils.addChild(reqParam, "AcctNo", accNo);
            JDomUtils.addChild(reqParam, "AcctName", accName);
            JDomUtils.addChild(reqParam, "FileName", uploadFileName);
            JDomUtils.addChild(reqParam, "CertNo", paymentInfo.getBankDetailSeqId());
            JDomUtils.addChild(reqParam, "Memo", paymentInfo.getExplanation());
            return JDomUtils.root2String(root, RequestContextUtils.getCharset());
        } else {
            throw new EBServiceException(ResManager.loadKDString("没有paymentInfo", "YnhtbPacker_2", "ebg-aqap-banks-ynhtb-dc"));
        }
    }

    /**
     * Batch status query under TranCode 510004 with a new sequence number. Unlike the single
     * query, it takes OldTermDate from the first payment's insert time, the same date used in the
     * uploaded file name, and sends the batch sequence number as OldSeqNo.
     */
    public static String packQueryBatchPay(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        if (paymentInfos != null && !paymentInfos.isEmpty()) {
            PaymentInfo paymentInfo = paymentInfos.get(0);
            String fromAccNo = bankPayRequest.getAcnt().getAccNo();
            String oldTermDate = paymentInfo.getInsertTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            Element root = packRoot();
            Element reqData = JDomUtils.addChild(root, "ReqData");
            Element reqHead = packReqHead("510004", Sequence.genSequence());
            JDomUtils.addChild(reqData, reqHead);
            Element reqParam = JDomUtils.addChild(reqData, "ReqParam");
            JDomUtils.addChild(reqParam, "AcctNo", fromAccNo);
            JDomUtils.addChild(reqParam, "OldTermDate", oldTermDate);
            JDomUtils.addChild(reqParam, "OldSeqNo", paymentInfo.getBankBatchSeqID());
            return JDomUtils.root2String(root, RequestContextUtils.getCharset());
        } else {
            throw new EBServiceException(ResManager.loadKDString("没有paymentInfo", "YnhtbPacker_2", "ebg-aqap-banks-ynhtb-dc"));
        }
    }

    /**
     * Salary batch under TranCode 510006, built the same way as packBatchPay: same file content
     * from packBatchPayUploadFileContent and same ReqParam fields. It differs only in the code and
     * the _Salary_Req.txt file-name suffix.
     */
    public static String packSalaryPay(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        if (paymentInfos != null && !paymentInfos.isEmpty()) {
            PaymentInfo paymentInfo = paymentInfos.get(0);
            EBContext ebContext = EBContext.getContext();
            String accNo = bankPayRequest.getAcnt().getAccNo();
            String accName = bankPayRequest.getAcnt().getAccName();
            Element root = packRoot();
            Element reqData = JDomUtils.addChild(root, "ReqData");
            Element reqHead = packReqHead("510006", paymentInfo.getBankBatchSeqID());
            JDomUtils.addChild(reqData, reqHead);
            Element reqParam = JDomUtils.addChild(reqData, "ReqParam");

            //生成文件名
            YnhtbFileUtils ynhtbFileUtils = new YnhtbFileUtils();
            StringBuilder fileName = new StringBuilder();
            fileName.append(paymentInfo.getBankBatchSeqID()).append('_').append(paymentInfo.getInsertTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"))).append('_').append(accNo).append("_Salary_Req.txt");
            String uploadFileName = fileName.toString();
            String file = ynhtbFileUtils.packBatchPayUploadFileContent(paymentInfos);
            //文件落到sftp服务器
            ynhtbFileUtils.uploadFileToSftp(uploadFileName, file);

            //组装交易报文
            BigDecimal sumAmount = BigDecimal.ZERO;
            // Totals are summed over all lines, the same way as in packBatchPay.
            for (PaymentInfo pay : paymentInfos) {
                sumAmount = sumAmount.add(pay.getAmount());
            }
            JDomUtils.addChild(reqParam, "TotalNum", paymentInfos.size() + "");
            JDomUtils.addChild(reqParam, "TotalAmt", sumAmount.toString());
            JDomUtils.addChild(reqParam, "AcctNo", accNo);
            JDomUtils.addChild(reqParam, "AcctName", accName);
            JDomUtils.addChild(reqParam, "FileName", uploadFileName);
            JDomUtils.addChild(reqParam, "CertNo", paymentInfo.getBankDetailSeqId());
            JDomUtils.addChild(reqParam, "Memo", paymentInfo.getExplanation());
            return JDomUtils.root2String(root, RequestContextUtils.getCharset());
        } else {
            throw new EBServiceException(ResManager.loadKDString("没有paymentInfo", "YnhtbPacker_2", "ebg-aqap-banks-ynhtb-dc"));
        }
    }
}
