/*
 * Asks the bank for the outcome of one earlier payment and turns the answer into payment states.
 * pack builds a trade-code 100006 message whose body carries three values from the original send:
 * its date, the time PayImpl stored as the bank reference, and the trace number it was sent under.
 * parse reads the header code and, when the query itself succeeded, the body's TranState. Only the
 * first payment of the request is sent, which matches the batch size of one, but the parsed state
 * is written to every payment in the list.
 */
package kd.ebg.aqap.banks.hlbrcb.cmp.services.payment.querypay;

import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hlbrcb.cmp.utils.Packer;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class QuerypayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        // One payment per query, because pack reads only element 0 of the list.
        return 1;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public String pack(BankPayRequest requestData) {
        List<PaymentInfo> paymentInfos = requestData.getPaymentInfos();
        Element root = Packer.createRoot("100006");
        Element body = JDomUtils.addChild(root, "Body");
        // The submit success time is cut down to a yyyyMMdd date; the time of day travels
        // separately in the next element.
        JDomUtils.addChild(body, "PrimTranDate", paymentInfos.get(0).getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        // The bank reference holds the HHmmss time that Packer.createRoot4Pay recorded when the
        // payment was packed, so date, time and trace number together point at the original send.
        JDomUtils.addChild(body, "PrimTranTime", paymentInfos.get(0).getBankRefID());
        JDomUtils.addChild(body, "PrimTraceNo", paymentInfos.get(0).getBankDetailSeqId());
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest payRequest, String responseStr) {
        List<PaymentInfo> paymentInfos = payRequest.getPaymentInfos();
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        Element head = root.getChild("Head");
        // Header code and message are kept so that a failed query can attach them to the payments.
        String respCode = head.getChildTextTrim("RspCode");;
        String respInfo = head.getChildTextTrim("RspMsg");;
        // Only "000000" counts as a successful query; any other code, including a missing one,
        // leaves the payments UNKNOWN rather than failed.
        if ("000000".equals(respCode)) {
            Element body = root.getChild("Body");
            String TranState = body.getChildTextTrim("TranState");
            String origerrmsg = body.getChildTextTrim("origerrmsg");
            // TranState mapping: "0" fails, "1" succeeds, "9" stays SUBMITED, and anything else,
            // including a missing value, becomes UNKNOWN; origerrmsg is attached in every branch.
            if ("0".equalsIgnoreCase(TranState)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "QuerypayImpl_1", "ebg-aqap-banks-hlbrcb-cmp", new Object[0]), TranState, origerrmsg);
            } else if ("1".equalsIgnoreCase(TranState)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QuerypayImpl_2", "ebg-aqap-banks-hlbrcb-cmp", new Object[0]), TranState, origerrmsg);
            } else if ("9".equalsIgnoreCase(TranState)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "QuerypayImpl_3", "ebg-aqap-banks-hlbrcb-cmp", new Object[0]), TranState, origerrmsg);
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "QuerypayImpl_4", "ebg-aqap-banks-hlbrcb-cmp", new Object[0]), TranState, origerrmsg);
            }
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "QuerypayImpl_0", "ebg-aqap-banks-hlbrcb-cmp", new Object[0]), respCode, respInfo);
        }
        return new EBBankPayResponse(paymentInfos);
    }
}
