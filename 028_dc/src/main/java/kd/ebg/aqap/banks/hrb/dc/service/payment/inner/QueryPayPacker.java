/*
 * Builds the CBE010 status query for one same-bank payment. The lookup key orderFlowNo is the
 * first payment's bank batch sequence ID, which PayImpl sent as serialNo. The message gets the
 * header "CBE010|CUST_NO|1106|#" and is compressed and encoded by Base64Util, in the same way as
 * the payment request.
 */
package kd.ebg.aqap.banks.hrb.dc.service.payment.inner;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.ebg.aqap.banks.hrb.dc.util.Base64Util;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 行内单笔付款状态查询报文拼装类
 */
public class QueryPayPacker {
    private final static EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPayPacker.class);

    public String packQueryPay(List<PaymentInfo> paymentInfos) throws EBServiceException {
        String CUST_NO = RequestContextUtils.getBankParameterValue("CUST_NO");
        // Only the first entry is used, and an empty list fails on get(0).
        String bankBatchSeqID = paymentInfos.get(0).getBankBatchSeqID();

        Element BankData = new Element("BankData");

        Element opReq = new Element("opReq");
        JDomUtils.addChild(BankData, opReq);
        JDomUtils.addChild(opReq, "bsnCode", "CBE010");
        // The query gets its own new serial number from Sequence.gen16NumSequence(), unlike the
        // payment, which reuses the batch sequence ID.
        JDomUtils.addChild(opReq, "serialNo", String.valueOf(Sequence.gen16NumSequence()));
        JDomUtils.addChild(opReq, "reqTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));

        Element ReqParam = new Element("ReqParam");
        JDomUtils.addChild(opReq, ReqParam);
        JDomUtils.addChild(ReqParam, "orderFlowNo", bankBatchSeqID);
        // Names CBE003, the single-payment code PayImpl uses, as the business type being queried.
        JDomUtils.addChild(ReqParam, "queryBsnCode", "CBE003");
        JDomUtils.addChild(ReqParam, "reqReserved1", "");
        JDomUtils.addChild(ReqParam, "reqReserved2", "");

        String reqMsg = JDomUtils.root2String(BankData, RequestContextUtils.getCharset());
        // The header code repeats the bsnCode written in opReq above.
        reqMsg = "CBE010|" + CUST_NO + "|1106|#" + reqMsg;
        logger.info("同行付款同步付款状态报文:{}", reqMsg);
        return Base64Util.compressDataAndEncode(reqMsg);
    }
}
