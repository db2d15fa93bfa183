/*
 * Sends one same-bank transfer to the bank, following the same steps as the interbank class. The
 * signing server signs userId|payer|payee|amount|sequence id, and pack appends that signature to a
 * form body. configFactory targets the same-bank endpoint, and parse maps the reply through the
 * shared transfer parser. The body lacks the remitType field, which is its only difference in
 * request fields from the interbank body.
 */
package kd.ebg.aqap.banks.xjnx.dc.service.payment.inner;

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

public class InnerPaymentImpl extends AbstractPayImpl implements IPay {


    @Override
    public int getBatchSize() {
        // One payment per request, which matches pack reading only index 0.
        return 1;
    }

    /**
     * Status checks use QueryPaymentImpl, which finds the payment by the bank detail sequence id
     * sent here as cbTransferNo.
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
        // The signing input joins userId, payer account, payee account, amount and sequence id
        // with '|', e.g. U1|A|B|10.00|S1.
        String signSource = RequestContextUtils.getBankParameterValue("userId") + "|" +
                            paymentInfo.getAccNo() + "|" +
                            paymentInfo.getIncomeAccNo() + "|" +
                            paymentInfo.getAmount() + "|" +
                            paymentInfo.getBankDetailSeqId();
        // Outside unit-test mode this calls the signing server over the network; a failure there
        // is thrown as a service exception and stops packing.
        String signData = SignUtils.getInstance().sendAndRecvMsg(signSource);

        // getHead adds userId, reqTime and a trailing '&'. paybookAccType is 1 for an individual
        // payee and 2 otherwise, and the explanation is sent as both remark and payUse.
        String newStr = Packer.getHead() +
                        "payAccount=" + paymentInfo.getAccNo() +
                        "&recAccount=" + paymentInfo.getIncomeAccNo() +
                        "&recAccountName=" + paymentInfo.getIncomeAccName() +
                        "&paybookAccType=" + (paymentInfo.is2Individual() ? "1" : "2") +
                        "&payAmount=" + paymentInfo.getAmount() +
                        "&remark=" + paymentInfo.getExplanation() +
                        "&payUse=" + paymentInfo.getExplanation() +
                        "&cbTransferNo=" + paymentInfo.getBankDetailSeqId() +
                        "&signData=" + signData;
        return newStr;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        XJNXTransferParser.parseTransfer(paymentInfos,rspStr);
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The endpoint is the configured xjnx_uri plus /YQinnerTransAction, posted as form data.
        String uri = RequestContextUtils.getBankParameterValue("xjnx_uri");
        uri += "/YQinnerTransAction";
        factory.setUri(uri);
        factory.setHttpHeader("Content-Type","application/x-www-form-urlencoded");

    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "YQinnerTransAction";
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
