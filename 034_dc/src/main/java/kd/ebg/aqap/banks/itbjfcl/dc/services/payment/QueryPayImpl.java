/*
 * Asks the bank for the state of one payment and turns the answer into a payment state. pack
 * builds an operation-type "2" request through Helper.pack that carries the payment's bank detail
 * sequence id as TransNo. parse first calls Helper.getSuccessQueryRen, which throws unless
 * ProcessCode is "0000". It then looks among the RenContent rows for the one whose TransNo equals
 * that same id, and maps its TransStatus to SUCCESS, FAIL, SUBMITED or UNKNOWN. Both methods read
 * only the first PaymentInfo of the request, which matches the batch size of 1.
 */
package kd.ebg.aqap.banks.itbjfcl.dc.services.payment;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.itbjfcl.dc.services.util.Helper;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 付款状态查询
 *
 */
public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    /**
     * Same servlet path as the payment.
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/FrontEnd/FrontEndServlet");
    }

    /**
     * One payment per request, found by the TransNo it was sent with.
     */
    @Override
    public int getBatchSize() {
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
        return ResManager.loadKDString("付款状态查询", "QueryPayImpl_0", "ebg-aqap-banks-itbjfcl-dc");
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // Only index 0 is read, so this relies on one payment per request; an empty list would
        // throw IndexOutOfBoundsException here.
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        // The bank detail sequence id is sent as TransNo, and parse looks for this same value
        // among the reply's rows. Helper.pack then appends the five empty reserved fields after
        // it.
        return Helper.pack("2", queryContent -> JDomUtils.addChild(queryContent, "TransNo", paymentInfo.getBankDetailSeqId()));
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseText) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        // Any code other than "0000" fails the query; the payment keeps its state.
        Element queryRen = Helper.getSuccessQueryRen(responseText);
        // The header's code and description are used only when no row matches, where they become
        // the payment's bank status and message.
        String processCode = JDomUtils.getChildText(queryRen, "ProcessCode");
        String processDesc = JDomUtils.getChildText(queryRen, "ProcessDesc");
        Element renContent = null;
        // The reply may list several rows, and the first whose TransNo equals the sent id is
        // taken; rows of other payments are skipped. For example, rows P0 with status 2 and then
        // P1 with status 1 give SUCCESS for P1.
        for (Element element : queryRen.getChildren("RenContent")) {
            if (paymentInfo.getBankDetailSeqId().equals(JDomUtils.getChildText(element, "TransNo"))) {
                renContent = element;
                break;
            }
        }
        // A payment the bank does not list stays unknown: it may not have been booked yet.
        if (renContent == null) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("银行未返回该笔付款", "QueryPayImpl_1", "ebg-aqap-banks-itbjfcl-dc"), processCode, processDesc);
            return new EBBankPayResponse(paymentInfos);
        }
        // TransStatus "1" is paid, "2" failed and "3" in process; anything else is unknown.
        String status = JDomUtils.getChildText(renContent, "TransStatus");
        // TransStatus becomes the bank status and StatusDesc the bank message, so a failed row
        // with StatusDesc s2 shows s2 as the message.
        String statusDesc = JDomUtils.getChildText(renContent, "StatusDesc");
        if ("1".equals(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "QueryPayImpl_2", "ebg-aqap-banks-itbjfcl-dc"), status, statusDesc);
        } else if ("2".equals(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "QueryPayImpl_3", "ebg-aqap-banks-itbjfcl-dc"), status, statusDesc);
        } else if ("3".equals(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "QueryPayImpl_4", "ebg-aqap-banks-itbjfcl-dc"), status, statusDesc);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "QueryPayImpl_5", "ebg-aqap-banks-itbjfcl-dc"), status, statusDesc);
        }
        return new EBBankPayResponse(paymentInfos);
    }

}
