/*
 * Builds the status-query request, trade code 200205, for a payment that was already submitted,
 * using the first array entry. It checks that the array is non-empty and that a submit time
 * exists. It then packs a common head and a body holding the batch sequence ID and the trade date,
 * serialises in GB18030 and wraps the text with Packer.packSendMsg.
 */
package kd.ebg.aqap.banks.bjrcb.cmp.services.payment;

import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjrcb.cmp.services.Packer;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class QueryPayPacker {

    public static final String trade_code = "200205";

    public String packQueryPay(PaymentInfo[] paymentInfos) throws EBServiceException {

        if (paymentInfos == null || paymentInfos.length == 0) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("付款单为空。", "QueryPayPacker_0", "ebg-aqap-banks-bjrcb-cmp", new Object[0]));
        }

        PaymentInfo paymentInfo = paymentInfos[0];
        Element ap_root = new Element("ap");

        JDomUtils.addChild(ap_root, Packer.getCommonHead(trade_code, "0", paymentInfo));
        // This check comes after the head is built but before the body, which formats the submit
        // time. A missing time raises payUnknownException, which marks the payment status as
        // unknown rather than reporting an ordinary failure.
        if (paymentInfo.getSubmitSuccessTime() == null) {
            String msg = ResManager.loadKDString("交易时间tr_acdt为空，无法同步付款状态。", "QueryPayPacker_2", "ebg-aqap-banks-bjrcb-cmp", new Object[0]);
            throw EBExceiptionUtil.payUnknownException(msg);
        }
        JDomUtils.addChild(ap_root, getQueryPaymentInfoBody(paymentInfo));

        String rqstStr = JDomUtils.element2StringPlain(ap_root, "GB18030");
        rqstStr = Packer.packSendMsg(rqstStr, "0");

        return rqstStr;
    }

    private Element getQueryPaymentInfoBody(PaymentInfo paymentInfo) {
        Element body = new Element("body");
        // This is the same batch sequence ID that PayPacker sent as cert_no, which ties the query
        // to the original payment.
        JDomUtils.addChild(body, "cert_no", paymentInfo.getBankBatchSeqID());
        JDomUtils.addChild(body, "req_no", ""); // 否 请求流水号
        // Only the date part of the submit time is sent, as 8 digits (yyyyMMdd).
        JDomUtils.addChild(body, "tr_acdt",
                paymentInfo.getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"))

        ); // 是 交易日期
        JDomUtils.addChild(body, "cms_corp_no", ""); // 否
        return body;
    }
}
