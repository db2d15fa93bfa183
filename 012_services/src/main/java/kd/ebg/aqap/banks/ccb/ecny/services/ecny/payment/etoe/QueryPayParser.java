/*
 * Turns an NWXM06 reply into a payment state for every payment passed in. A reply whose
 * RETURN_CODE is not 000000 is raised as an error. A successful reply is read for its transaction
 * state code, which is mapped onto the platform's states, and the bank's code and description are
 * kept with it.
 */
package kd.ebg.aqap.banks.ccb.ecny.services.ecny.payment.etoe;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * NWXM06 钱包流水交易状态查询应答的解析。
 */
public class QueryPayParser {

    /**
     * A RETURN_CODE other than 000000 is the bank's error and leaves the payment as it was.
     * TX_INFO/Txn_StCd: 00 success, 01 failed, 02 in process, anything else unknown.
     */
    public void parseQueryPay(PaymentInfo[] paymentInfos, String responseStr) {
        // The reply is decoded with the current request's charset.
        Element tx = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        String code = JDomUtils.getChildTextTrim(tx, "RETURN_CODE");
        String msg = JDomUtils.getChildTextTrim(tx, "RETURN_MSG");
        // Throwing here, before any setPaymentState call, is what leaves the payments unchanged.
        if (!"000000".equals(code)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易状态查询失败：%1$s %2$s。",
                    "QueryPayParser_0", "ebg-aqap-banks-ccb-ecny", new Object[0]), code, msg));
        }
        // A successful reply without TX_INFO is rejected rather than read as unknown.
        Element txInfo = JDomUtils.getChildElementNotNull(tx, "TX_INFO");
        String state = JDomUtils.getChildTextTrim(txInfo, "Txn_StCd");
        String stateMsg = JDomUtils.getChildTextTrim(txInfo, "Txn_Rslt_Dsc");
        if ("00".equals(state)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功。", "QueryPayParser_1", "ebg-aqap-banks-ccb-ecny", new Object[0]), state, stateMsg);
        } else if ("01".equals(state)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败。", "QueryPayParser_2", "ebg-aqap-banks-ccb-ecny", new Object[0]), state, stateMsg);
        } else if ("02".equals(state)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中。", "QueryPayParser_3", "ebg-aqap-banks-ccb-ecny", new Object[0]), state, stateMsg);
        } else {
            // Any value not listed, including none at all, ends here; because the comparisons are
            // written on the literals, a null state cannot throw.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知。", "QueryPayParser_4", "ebg-aqap-banks-ccb-ecny", new Object[0]), state, stateMsg);
        }
    }
}
