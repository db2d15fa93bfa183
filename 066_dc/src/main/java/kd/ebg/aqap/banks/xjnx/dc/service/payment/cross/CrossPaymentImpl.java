/*
 * Sends one interbank transfer to the bank. pack first asks the signing server to sign a
 * pipe-joined string of key fields. It then builds a form-encoded body carrying the payment
 * fields, the urgency flag and that signature. configFactory directs the request to the interbank
 * endpoint, and parse turns the reply into payment states. Status follow-up goes through
 * QueryPaymentImpl, which looks the payment up by the same sequence id sent here as cbTransferNo.
 */
package kd.ebg.aqap.banks.xjnx.dc.service.payment.cross;

import java.util.List;

import kd.ebg.aqap.banks.xjnx.dc.service.payment.QueryPaymentImpl;
import kd.ebg.aqap.banks.xjnx.dc.service.util.Packer;
import kd.ebg.aqap.banks.xjnx.dc.service.util.SignUtils;
import kd.ebg.aqap.banks.xjnx.dc.service.util.XJNXTransferParser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public class CrossPaymentImpl extends AbstractPayImpl implements IPay {


    @Override
    public int getBatchSize() {
        // One payment per request, which matches pack reading only index 0.
        return 1;
    }

    /**
     * Names QueryPaymentImpl as the status query for payments sent here; it matches them by the
     * bank detail sequence id sent as cbTransferNo.
     */
    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPaymentImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        // The request holds the single payment this call sends.
        PaymentInfo paymentInfo = paymentInfos[0];
        // The signed text joins userId, payer account, payee account, amount and bank detail
        // sequence id with '|', e.g. U1|A|B|10.00|S1. The same values appear in the body below, so
        // the two must stay in step.
        String signSource = RequestContextUtils.getBankParameterValue("userId") + "|" +
                            paymentInfo.getAccNo() + "|" +
                            paymentInfo.getIncomeAccNo() + "|" +
                            paymentInfo.getAmount() + "|" +
                            paymentInfo.getBankDetailSeqId();
        // In unit-test mode the signing call returns an empty string, so signData is sent empty.
        String signData = SignUtils.getInstance().sendAndRecvMsg(signSource);

        // Packer.getHead supplies userId, reqTime and a trailing '&', so the first field follows
        // directly. paybookAccType is 1 for an individual payee and 2 otherwise. remitType is 1
        // for urgent and 0 otherwise; the same-bank request does not send this field. The
        // explanation fills both remark and payUse.
        String newStr = Packer.getHead() +
                        "payAccount=" + paymentInfo.getAccNo() +
                        "&recAccount=" + paymentInfo.getIncomeAccNo() +
                        "&recAccountName=" + paymentInfo.getIncomeAccName() +
                        "&paybookAccType=" + (paymentInfo.is2Individual() ? "1" : "2") +
                        "&payAmount=" + paymentInfo.getAmount() +
                        "&remark=" + paymentInfo.getExplanation() +
                        "&payUse=" + paymentInfo.getExplanation() +
                        "&cbTransferNo=" + paymentInfo.getBankDetailSeqId() +
                        "&remitType=" + (paymentInfo.is2Urgent() ? "1" : "0") +
                        "&signData=" + signData;
        return newStr;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // parseTransfer updates these payment objects in place before they are wrapped.
        XJNXTransferParser.parseTransfer(paymentInfos,rspStr);
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        String uri = RequestContextUtils.getBankParameterValue("xjnx_uri");
        uri += "/YQoutterTransAction";
        factory.setUri(uri);
        factory.setHttpHeader("Content-Type","application/x-www-form-urlencoded");
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "YQoutterTransAction";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }
}
