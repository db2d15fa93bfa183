/*
 * Maps a payment status query reply onto the payments' states. A retCode other than 000000 gives
 * UNKNOWN. Otherwise tranFlowState decides: 20 is success, 21 is failure, 23, 24, 50 or 81 mean
 * still processing, and anything else is unknown.
 */
package kd.ebg.aqap.banks.xjnx.dc.service.util;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class XJNXTransforQueryParser {
    public static void parseQueryPay(List<PaymentInfo> paymentInfos, String rspStr) {
        Element ebenk = JDomUtils.string2Root(rspStr,RequestContextUtils.getCharset());
        // A failed query says nothing about the payment, so the state becomes UNKNOWN with an
        // empty bank code and the errMsg text.
        if (!"000000".equals(ebenk.getChildTextTrim("retCode"))) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    // 交易未确认
                    ResManager.loadKDString("交易未确认", "XJNXTransforQueryParser_0", "ebg-aqap-banks-xjnx-dc", new Object[0]),
                    "",ebenk.getChildText("errMsg"));
            return;
        }
        String status = ebenk.getChildText("tranFlowState");
        // errorCode and errorMsg are joined as code_message in the outcomes below, so E1 and text
        // give E1_text; a missing element appears as null in that string.
        String errorCode = ebenk.getChildText("errorCode");
        String errorMsg = ebenk.getChildText("errorMsg");
        // Only this parser sets SUCCESS; the transfer parser records state 20 as SUBMITED.
        if ("20".equalsIgnoreCase(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS,
                    // 交易成功
                    ResManager.loadKDString("交易成功", "XJNXTransforQueryParser_1", "ebg-aqap-banks-xjnx-dc", new Object[0]),
                    status,
                    ResManager.loadKDString("交易成功", "XJNXTransforQueryParser_1", "ebg-aqap-banks-xjnx-dc", new Object[0]));

        } else if ("21".equalsIgnoreCase(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                    // 交易失败
                    ResManager.loadKDString("交易失败", "XJNXTransforQueryParser_2", "ebg-aqap-banks-xjnx-dc", new Object[0]),
                    status,
                    errorCode + "_" + errorMsg);

        } else if ("23".equals(status) || "24".equals(status) || "50".equals(status) || "81".equals(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    // 银行处理中
                    ResManager.loadKDString("银行处理中", "XJNXTransforQueryParser_3", "ebg-aqap-banks-xjnx-dc", new Object[0]),
                    status,
                    errorCode + "_" + errorMsg);

        } else {
            // The transfer parser treats unlisted states as processing, but here they become
            // UNKNOWN, including 99 and a missing state.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    // 交易未确认
                    ResManager.loadKDString("交易未确认", "XJNXTransforQueryParser_0", "ebg-aqap-banks-xjnx-dc", new Object[0]),
                    status,
                    errorCode + "_" + errorMsg);
        }
    }
}
