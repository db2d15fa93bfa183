package kd.ebg.aqap.banks.bjb.dc.service;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.bjb.dc.service.payment.pay.QueryPayImpl;
import kd.ebg.aqap.banks.bjb.dc.service.sign.SignHelper;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 北京银行请求报文拼装: every request is a BCCBEBankData root holding one opReq head (opName,
 * serialNo, reqTime) and its ReqParam; it goes to the bank as the form field reqData.
 */
public class PackerUtil {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(PackerUtil.class);

    public static Element createRequestHead(String opName, String serialNo) {
        Element head = new Element("opReq");
        JDomUtils.addChild(head, "opName", opName);
        JDomUtils.addChild(head, "serialNo", serialNo);
        // Local clock at packing time, to the second, e.g. 20261201093015.
        JDomUtils.addChild(head, "reqTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        return head;
    }

    public static String joinRequest(Element root, String opName) {
        return joinRequest(root, opName, false);
    }

    /**
     * Payments are signed (the signature data replaces the XML); queries go as URL-encoded XML.
     */
    public static String joinRequest(Element root, String opName, boolean needSign) {
        // One charset serves both writing the XML and URL-encoding it, so the two always agree.
        String charset = RequestContextUtils.getCharset();
        String xml = JDomUtils.root2String(root, charset);
        logger.info("北京银行{}请求报文：\n{}", opName, xml);
        String reqData;
        if (needSign) {
            // The signer's output goes out as reqData as it is, without URL encoding; the tests
            // expect "reqData=UEFZ" for the reply "<sign>UEFZ</sign>".
            reqData = SignHelper.sign(xml);
        } else {
            try {
                reqData = URLEncoder.encode(xml, charset);
            } catch (UnsupportedEncodingException e) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("请求报文编码失败。", "PackerUtil_0",
                        "ebg-aqap-banks-bjb-dc"), e);
            }
        }
        // opName travels twice: inside the XML head and as its own form field.
        return "opName=" + opName + "&reqData=" + reqData;
    }

    /**
     * 单笔预约转账: the first payment's package id is the serialNo, which the order query
     * (CebankQryOrderOp) asks for again as orderSerialNo. The new interface also takes private
     * payees, so it carries the public/private flag.
     */
    public static String packPay(BankPayRequest request, String opName, boolean newPrecontract) {
        // Only the first payment info is read, so a single transfer must carry exactly one. An
        // empty list throws IndexOutOfBoundsException.
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
        Element root = new Element("BCCBEBankData");
        Element head = createRequestHead(opName, paymentInfo.getPackageId());
        Element param = JDomUtils.addChild(head, "ReqParam");
        JDomUtils.addChild(param, "payDepAcc", paymentInfo.getAccNo());
        JDomUtils.addChild(param, "recPerAcc", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(param, "recPerName", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(param, "recBankName", paymentInfo.getIncomeBankName());
        JDomUtils.addChild(param, "payAmt", BjbUtils.bigDecimal2Str(paymentInfo.getAmount()));
        JDomUtils.addChild(param, "currencyType", "01");//人民币
        // The order is booked for today's date, in the format LocalDateUtil gives.
        JDomUtils.addChild(param, "precontractTime", LocalDateUtil.formatDate(LocalDate.now()));
        if (newPrecontract) {
            // 对公对私标志 0:对公 1:对私
            JDomUtils.addChild(param, "recDepType", paymentInfo.is2Individual() ? "1" : "0");
        }
        JDomUtils.addChild(param, "userRem", getUserRem(paymentInfo));
        // The head, with ReqParam inside, is attached last. The order of the addChild calls fixes
        // the element order in the XML, and the tests match on that order.
        JDomUtils.addChild(root, head);
        return joinRequest(root, opName, true);
    }

    /**
     * 代发工资/同行代报销批量: the bank batch sequence id is the serialNo that the batch query asks for
     * as batchSerialNo, and each item's bank serial number is its orderNo.
     */
    public static String packSalary(BankPayRequest request, String transCode) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo first = paymentInfos.get(0);
        // Unrounded amounts are summed and the sum is rounded once, e.g. 5000 + 6000.5 = 11000.5,
        // sent as "11000.50".
        BigDecimal totalAmt = BigDecimal.ZERO;
        for (PaymentInfo paymentInfo : paymentInfos) {
            totalAmt = totalAmt.add(paymentInfo.getAmount());
        }
        Element root = new Element("BCCBEBankData");
        Element head = createRequestHead(transCode, first.getBankBatchSeqId());
        Element param = JDomUtils.addChild(head, "ReqParam");
        JDomUtils.addChild(param, "payDepAcc", first.getAccNo());
        // Only this interface carries paySalaryNo. CebankGZBatchPayNewJCOp goes out without it.
        if ("CebankGZBatchPayNewOp".equals(transCode)) {
            // 代发工资代理单位编号, configured per paying account
            JDomUtils.addChild(param, "paySalaryNo", BankBusinessConfig.getPaySalaryNo(first.getAccNo()));
        }
        // Counts every payment info in the request, so it must match the number of opRequest items
        // below.
        JDomUtils.addChild(param, "totalNum", String.valueOf(paymentInfos.size()));
        JDomUtils.addChild(param, "totalAmt", BjbUtils.bigDecimal2Str(totalAmt));
        JDomUtils.addChild(param, "currencyType", "01");//人民币
        Element opReqSet = JDomUtils.addChild(param, "opReqSet");
        for (PaymentInfo paymentInfo : paymentInfos) {
            Element opRequest = JDomUtils.addChild(opReqSet, "opRequest");
            JDomUtils.addChild(opRequest, "orderNo", paymentInfo.getBankSerialNo());
            JDomUtils.addChild(opRequest, "recPerAcc", paymentInfo.getIncomeAccNo());
            JDomUtils.addChild(opRequest, "recPerName", paymentInfo.getIncomeAccName());
            JDomUtils.addChild(opRequest, "payAmt", BjbUtils.bigDecimal2Str(paymentInfo.getAmount()));
            JDomUtils.addChild(opRequest, "userRem", getUserRem(paymentInfo));
        }
        JDomUtils.addChild(root, head);
        return joinRequest(root, transCode, true);
    }

    /**
     * The batch detail queries take the same request as the reimbursement query: the batch serial
     * number only.
     */
    public static String packSalaryQuery(BankPayRequest request, String transCode) {
        return QueryPayImpl.packPayQuery(request, transCode);
    }

    /**
     * 摘要: with the KD flag switched on, the detail sequence id and "KD@" go before the explanation
     * so that the statement line can be matched to the payment.
     */
    private static String getUserRem(PaymentInfo paymentInfo) {
        // With the flag off, the explanation goes out unchanged, e.g. "travel".
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            // This must run before the detail sequence id is read. It also sets the payment's KD
            // flag id, e.g. detail sequence D1 and explanation travel give kdFlagID D1 and
            // "D1KD@travel".
            PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfo);
            return paymentInfo.getBankDetailSeqId() + "KD@" + paymentInfo.getExplanation();
        }
        return paymentInfo.getExplanation();
    }
}
