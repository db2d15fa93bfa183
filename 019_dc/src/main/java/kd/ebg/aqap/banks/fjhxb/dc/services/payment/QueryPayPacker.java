/*
 * Builds the XML request that asks the bank for the status of one earlier transfer. The request
 * has a Message root with the shared head for B2EOneTrsStateQry and a Body holding the batch
 * sequence id and an eight-digit transaction date. Only the first PaymentInfo is read, and an
 * empty list fails at get(0).
 */
package kd.ebg.aqap.banks.fjhxb.dc.services.payment;

import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.ebg.aqap.banks.fjhxb.dc.services.FJHXB_Packer;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class QueryPayPacker {

    public static String packQueryPay(List<PaymentInfo> paymentInfos) {
        Element ebank_root = new Element("Message");
        //构建报文头，是个通用处理
        JDomUtils.addChild(ebank_root, FJHXB_Packer.buildHead("B2EOneTrsStateQry", paymentInfos.get(0).getBankBatchSeqId()));
        //构建报文体
        Element body = JDomUtils.addChild(ebank_root, "Body");
        JDomUtils.addChild(body, "HisERPJnlNo", paymentInfos.get(0).getBankBatchSeqId());
        // A bank parameter can override the date. It takes effect only when it is non-empty and
        // exactly 8 characters long; any other value is ignored and the formatted submit-success
        // date is used.
        String mode = RequestContextUtils.getParameter().getBankParameter("signDate4Test");
        // The submit-success time must be set, because it is formatted unconditionally before the
        // override check.
        String time = paymentInfos.get(0).getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        if (!StringUtils.isEmpty(mode) && mode.length() == 8) {
            time = mode;
        }
        JDomUtils.addChild(body, "TrsDate", time);// 8位
        return JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());
    }

}
