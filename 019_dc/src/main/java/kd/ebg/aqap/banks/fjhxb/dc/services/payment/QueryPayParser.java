/*
 * Reads the bank's reply to a single-transaction status query and writes the outcome onto the
 * first PaymentInfo in place. It checks the common head first and only then looks at the first Map
 * under Body/List. The item's TrsResultCode chooses among SUCCESS, SUBMITED, FAIL and UNKNOWN. The
 * recorded bank status is always the head response code, while the item code only selects the
 * state.
 */
package kd.ebg.aqap.banks.fjhxb.dc.services.payment;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.fjhxb.dc.services.FJHXB_Parser;
import kd.ebg.aqap.banks.fjhxb.dc.services.FJHXB_Util;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class QueryPayParser {

    public static void parseQueryPay(List<PaymentInfo> paymentInfos, String rspStr) {
        PaymentInfo paymentInfo = paymentInfos.get(0);
        Element bank_root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element body = bank_root.getChild("Body");
        // The head is checked before Body is touched. A non-success head code marks the payment
        // UNKNOWN with the head message and returns, so the Body is never required in that case.
        BankResponse headRsp = FJHXB_Parser.parserCommonInfo(bank_root);
        String bankStatus = headRsp.getResponseCode();
        if (!FJHXB_Util.SUCCESS_CODE.equalsIgnoreCase(headRsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("支付结果查询失败 :%s。", "QueryPayParser_0", "ebg-aqap-banks-fjhxb-dc"), headRsp.getResponseMessage());
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "QueryPayParser_1", "ebg-aqap-banks-fjhxb-dc"), bankStatus, errorMsg);
            return;
        }
        // After a successful head, Body and List must both be present, or getChild on null throws.
        // An empty List leaves the payment state unchanged.
        Element list = body.getChild("List");
        List<Element> lists = list.getChildren("Map");
        if (lists.size() > 0) {
            Element element = lists.get(0);
            String returnCode = JDomUtils.getChildText(element, "TrsResultCode");
            String msg = JDomUtils.getChildText(element, "TrsResult");
            // Two success codes are accepted. The first is compared ignoring case and the second
            // exactly.
            if (FJHXB_Util.SUCCESS_CODE.equalsIgnoreCase(returnCode) || FJHXB_Util.SUCCESS_CODE2.equals(returnCode)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QueryPayParser_2", "ebg-aqap-banks-fjhxb-dc"), bankStatus, ResManager.loadKDString("交易成功", "QueryPayParser_2", "ebg-aqap-banks-fjhxb-dc"));
            } else if ("EB0001".equalsIgnoreCase(returnCode)) {
                // Code "EB0001", in any letter case, keeps the payment SUBMITED with the bank's
                // TrsResult text.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "QueryPayParser_3", "ebg-aqap-banks-fjhxb-dc"), bankStatus, msg);
            } else if (FJHXB_Util.isFailed(returnCode)) {
                // Which codes count as failures is decided by FJHXB_Util.isFailed.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败", "QueryPayParser_4", "ebg-aqap-banks-fjhxb-dc"), bankStatus, msg);
            } else {
                // Any code not matched above, including a missing one, leaves the payment UNKNOWN
                // rather than failed.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "QueryPayParser_1", "ebg-aqap-banks-fjhxb-dc"), bankStatus, msg);
            }
        }
    }
}
