/*
 * Asks the bank for the current status of one earlier cross-bank transfer and turns the answer
 * into a payment state. pack identifies the transfer by its package id (Sendjnlno) and the day of
 * its submit-success time, under the same common header that the payment uses. configFactory
 * points the request at the same "pay" URL. parse first checks the header code, accepting RET2000
 * or 0000, then reads the record's Status letter to choose SUCCESS, SUBMITED, FAIL or UNKNOWN.
 * getBatchSize and the length check in pack both hold each query to one payment.
 */
package kd.ebg.aqap.banks.tccb.dc.services.payment.outter;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.tccb.dc.utils.TCommon;
import kd.ebg.aqap.banks.tccb.dc.utils.TPacker;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class OutterBankQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    EBGLogger log = EBGLogger.getInstance().getLogger(OutterBankQueryPayImpl.class);
    @Override
    public int getBatchSize() {
        // Kept at 1 to agree with pack, which rejects more than one payment.
        return 1;
    }

    /**
     * contactor full name
     *
     * @return
     */
    @Override
    public String getDeveloper() {
        return "";
    }

    /**
     * bank define service code
     *
     * @return
     */
    @Override
    public String getBizCode() {
        return null;
    }

    /**
     * bank define service description
     *
     * @return
     */
    @Override
    public String getBizDesc() {
        return null;
    }

    /**
     * pack agreement
     *
     * @param request
     * @return
     */
    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        // Batches are refused; an empty array passes this check and fails at index 0 below.
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("不支持批量付款状态同步。","OutterBankQueryPayImpl_0","ebg-aqap-banks-tccb-dc",new Object[0]));
        }
        PaymentInfo paymenInfo = paymentInfos[0];

        String req_no = Sequence.genSequence();
        // This transaction code differs from the payment's B2eTransferOutBank, while the rest of
        // the header is built the same way.
        String tr_code = "B2eOuterBankStatusQuery";
        String userID = RequestContextUtils.getBankParameterValue("userID");
        String userPassword = RequestContextUtils.getBankParameterValue("userPassword");
        String operatorID = RequestContextUtils.getBankParameterValue("operatorID");
        LocalDateTime now = LocalDateTime.now();
        String d = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        Element transaction = TPacker.createCommonHead(tr_code, userID, userPassword, operatorID, req_no, "1", d);
        Element RequestBody = JDomUtils.addChild(transaction, "RequestBody");
        Element RequestRecord = JDomUtils.addChild(RequestBody, "RequestRecord");
        // This is the same package id that the payment request sent as Sendjnlno, and it
        // identifies which transfer to query.
        JDomUtils.addChild(RequestRecord, "Sendjnlno", paymenInfo.getPackageId());

        // The submit-success time must be set, because a null value throws here. Only its day is
        // sent, as eight digits in yyyyMMdd order.
        LocalDateTime sst = paymenInfo.getSubmitSuccessTime();
        JDomUtils.addChild(RequestRecord, "QueryDate", sst.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2String(transaction, encoding);
        return xmlMsg;
    }

    /**
     * parse bank return
     *
     * @param request
     * @param responseStr
     * @return
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        String encoding = RequestContextUtils.getCharset();

        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        Element transaction = JDomUtils.string2Root(responseStr, encoding);
        Element RespondHeader = transaction.getChild("RespondHeader");
        BankResponse response = TCommon.parseBankResponse(RespondHeader);

        // Body and record are read before the header code is checked; a response without
        // RespondBody or RespondRecord leaves the status empty.
        Element RespondBody = transaction.getChild("RespondBody");
        Element RespondRecord = RespondBody == null ? null : RespondBody.getChild("RespondRecord");
        String TrsStatus = RespondRecord == null ? null : RespondRecord.getChildTextTrim("Status");

        // The header code must be RET2000 or 0000 to go on. Any other code leaves the state
        // UNKNOWN with the bank's code and message, whatever Status holds.
        if (!"RET2000".equals(response.getResponseCode()) && !"0000".equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知","OutterBankQueryPayImpl_1","ebg-aqap-banks-tccb-dc",new Object[0]), response.getResponseCode(), response.getResponseMessage());
        } else if ("a".equals(TrsStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("交易成功","OutterBankQueryPayImpl_2","ebg-aqap-banks-tccb-dc",new Object[0]),TrsStatus,"");
        } else if ("b".equals(TrsStatus) || "c".equals(TrsStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中","OutterBankQueryPayImpl_3","ebg-aqap-banks-tccb-dc",new Object[0]), TrsStatus, response.getResponseMessage());
        } else if ("d".equals(TrsStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败","OutterBankQueryPayImpl_4","ebg-aqap-banks-tccb-dc",new Object[0]), TrsStatus, "");
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知","OutterBankQueryPayImpl_1","ebg-aqap-banks-tccb-dc",new Object[0]), response.getResponseCode(), response.getResponseMessage());
        }

        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * config HttpMaker connection factory
     *
     * @param factory
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        String encoding = TCommon.getEncoding();
        // Same endpoint as the payment, so the header transaction code and the body are what tell
        // the query apart from the transfer.
        factory.setUri(TPacker.getHttpUrl("pay"));
        factory.setHttpHeader("content-type", "text/xml; charset=" + encoding);
    }
}
