/*
 * Builds the status query body for one cross-bank payment. The XML layout matches PayPacker's, but
 * uses business code CBE010 and a fresh serial number. It names the payment being queried by its
 * batch sequence ID together with query code CBE004. The pipe-delimited header and the Base64Util
 * encoding are the same as for the payment request.
 */
package kd.ebg.aqap.banks.hrb.dc.service.payment.outer;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.ebg.aqap.banks.hrb.dc.util.Base64Util;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 跨行转账服务状态查询
 */
public class QueryPayPacker {
    private static final Logger logger = LoggerFactory.getLogger(QueryPayPacker.class);

    public String packQueryPay(List<PaymentInfo> paymentInfos)
            throws EBServiceException {
        String cusNo = RequestContextUtils.getBankParameterValue("CUST_NO");
        // This is the value PayPacker sent as serialNo; an empty list throws on get(0).
        String bankBatchSeqID = paymentInfos.get(0).getBankBatchSeqID();

        Element BankData = new Element("BankData");

        Element opReq = new Element("opReq");
        JDomUtils.addChild(BankData, opReq);
        JDomUtils.addChild(opReq, "bsnCode", "CBE010");
        // The query gets its own new serial number, so repeated queries for one payment do not
        // reuse the payment's serial.
        JDomUtils.addChild(opReq, "serialNo", String.valueOf(Sequence.gen16NumSequence()));
        JDomUtils.addChild(opReq, "reqTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        Element ReqParam = new Element("ReqParam");
        JDomUtils.addChild(opReq, ReqParam);
        JDomUtils.addChild(ReqParam, "orderFlowNo", bankBatchSeqID);
        // The query names the payment business code it is asking about, matching PayImpl's CBE004.
        JDomUtils.addChild(ReqParam, "queryBsnCode", "CBE004");
        // The two reserved parameters are always sent, empty.
        JDomUtils.addChild(ReqParam, "reqReserved1", "");
        JDomUtils.addChild(ReqParam, "reqReserved2","");

        String reqMsg = JDomUtils.root2String(BankData, RequestContextUtils.getCharset());
        // The header has the same layout as the payment request, with CBE010 in place of CBE004.
        reqMsg = "CBE010|"+cusNo+"|1106|#"+reqMsg;
        logger.info("跨行付款同步付款状态报文：{}",reqMsg);

        return Base64Util.compressDataAndEncode(reqMsg);
    }

}
