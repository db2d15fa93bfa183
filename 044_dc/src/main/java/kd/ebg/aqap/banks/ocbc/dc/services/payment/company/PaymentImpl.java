/*
 * Submits a transfer, one payment per request, and records only whether the bank accepted it.
 * PayPacker builds the message. parse reads the reply header through OCBC_DC_Parser and sets the
 * same state on every payment of the request. defaultQueryClass names CompanyPaymentQueryImpl, and
 * that class later sets each payment's final outcome. For that reason a reply that is not an
 * acceptance becomes UNKNOWN here rather than FAIL.
 */
package kd.ebg.aqap.banks.ocbc.dc.services.payment.company;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ocbc.dc.services.OCBC_DC_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

/**
 * CNY transfer [srv012_CNY_transfr], one payment per request (PayPacker). An accepted request leaves
 * the payment with the bank; any other answer leaves it unknown for the state query
 * [srv008_transactionVerify] to settle.
 */
public class PaymentImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return CompanyPaymentQueryImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> payments = request.getPaymentInfos();
        return PayPacker.packPay(payments.toArray(new PaymentInfo[0]));
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String response) {
        List<PaymentInfo> payments = request.getPaymentInfos();
        // Takes the header from the opRep child of the reply root, read in the same charset the
        // request used.
        BankResponse header = OCBC_DC_Parser.parseHeader(
                JDomUtils.string2Root(response, RequestContextUtils.getCharset()).getChild("opRep"));
        // Only the code 000000 counts as accepted, with case ignored. For example, E09 leads to
        // UNKNOWN, and the bank's code and message are kept on the payment.
        if ("000000".equalsIgnoreCase(header.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(payments, PaymentState.SUBMITED, ResManager.loadKDString("银行已受理",
                    "PaymentImpl_0", "ebg-aqap-banks-ocbc-dc"), header.getResponseCode(), header.getResponseMessage());
        } else {
            // Neither branch sets FAIL: a refusal code still leaves the payment open for the query
            // class to settle.
            EBGBusinessUtils.setPaymentState(payments, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认",
                    "PaymentImpl_1", "ebg-aqap-banks-ocbc-dc"), header.getResponseCode(), header.getResponseMessage());
        }
        return new EBBankPayResponse(payments);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setUri("/" + getBizCode());
        // The Content-Type matches the form-encoded body that the packer produces.
        factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded;charset=" + RequestContextUtils.getCharset());
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "srv012_CNY_transfr";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("人民币转账支付", "PaymentImpl_2", "ebg-aqap-banks-ocbc-dc");
    }
}
