package kd.ebg.aqap.banks.ccb.ecny.services.ecny.payment.etoe;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 钱包付款（转账、提现、充值）应答的解析。
 */
public class PayParser {

    /**
     * RETURN_CODE 000000: the bank has taken the payment, whose result the NWXM06 query gives; any
     * other: the result is unknown, for the query to settle rather than a payment sent again.
     */
    public void parsePay(PaymentInfo[] paymentInfos, String responseStr) {
        Element tx = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        String code = JDomUtils.getChildTextTrim(tx, "RETURN_CODE");
        String msg = JDomUtils.getChildTextTrim(tx, "RETURN_MSG");
        // Only an exact 000000 counts. A missing RETURN_CODE reads as null and falls to UNKNOWN.
        if ("000000".equals(code)) {
            // Every payment in the array gets the same state, code and message.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行已受理。", "PayParser_0", "ebg-aqap-banks-ccb-ecny", new Object[0]), code, msg);
        } else {
            // The bank's code is kept as the payment's bank status (YBLA0012 in the test).
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知。", "PayParser_1", "ebg-aqap-banks-ccb-ecny", new Object[0]), code, msg);
        }
    }
}
