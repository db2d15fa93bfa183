/*
 * Sends one outgoing payment and records whether the finance company accepted it. match claims
 * payments whose subBizType is "pay", and a batch size of 1 means each request holds exactly one
 * PaymentInfo. pack wraps the payment fields in an operation-type 1 request through Helper.pack.
 * parse maps the reply's ProcessCode to SUBMITED or UNKNOWN only; the final outcome is left to
 * QueryPayImpl, named by defaultQueryClass.
 */
package kd.ebg.aqap.banks.itbjfcl.dc.services.payment;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.itbjfcl.dc.services.util.Helper;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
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
 * 单笔付款
 *
 */
public class PaymentImpl extends AbstractPayImpl implements IPay {

    /**
     * Same servlet path as the queries.
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/FrontEnd/FrontEndServlet");
    }

    @Override
    public int getBatchSize() {
        // Because each request carries a single payment, pack can read only the first entry.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // The payment framework uses this class afterwards to turn SUBMITED or UNKNOWN into a
        // final state.
        return QueryPayImpl.class;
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
        return ResManager.loadKDString("单笔付款", "PaymentImpl_0", "ebg-aqap-banks-itbjfcl-dc");
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // The comparison ignores case, so "PAY" also matches, and a null subBizType does not
        // match.
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType());
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        // Operation type 1 is the payment; 2 its state query, 3 the detail, 4 to 7 the balances.
        return Helper.pack("1", queryContent -> {
            // TransNo is the payment's serial number; the state query finds the payment by it.
            JDomUtils.addChild(queryContent, "TransNo", paymentInfo.getBankDetailSeqId());
            JDomUtils.addChild(queryContent, "PayAccountNo", paymentInfo.getAccNo());
            JDomUtils.addChild(queryContent, "PayAccountName", paymentInfo.getAccName());
            JDomUtils.addChild(queryContent, "RecAccountNo", paymentInfo.getIncomeAccNo());
            JDomUtils.addChild(queryContent, "RecAccountName", paymentInfo.getIncomeAccName());
            JDomUtils.addChild(queryContent, "RecBankName", paymentInfo.getIncomeBankName());
            JDomUtils.addChild(queryContent, "RecBankCnaps", paymentInfo.getIncomeCnaps());
            // toPlainString avoids exponent notation; for example, 1E+3 is sent as "1000". The
            // amount goes out in currency units, not cents.
            JDomUtils.addChild(queryContent, "Amount", paymentInfo.getAmount().toPlainString());
            // The execution date is today's date when the request is packed, read from the system
            // clock, not a date held on the payment.
            JDomUtils.addChild(queryContent, "ExcutDate", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
            JDomUtils.addChild(queryContent, "Abstract", paymentInfo.getExplanation());
        });
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseText) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // Unlike the detail parse, this reads the reply with getQueryRen and checks ProcessCode
        // itself, so a non-success code is still mapped to a state.
        Element queryRen = Helper.getQueryRen(responseText);
        String processCode = JDomUtils.getChildText(queryRen, "ProcessCode");
        String processDesc = JDomUtils.getChildText(queryRen, "ProcessDesc");
        // "0000" only means the payment was accepted; its outcome comes from QueryPayImpl. Any
        // other code leaves it unknown, so it is queried rather than paid again.
        if ("0000".equalsIgnoreCase(processCode)) {
            // The state, message, code and description are applied to every payment in the list,
            // which holds one entry.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行已接收", "PaymentImpl_1", "ebg-aqap-banks-itbjfcl-dc"), processCode, processDesc);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "PaymentImpl_2", "ebg-aqap-banks-itbjfcl-dc"), processCode, processDesc);
        }
        // The same PaymentInfo objects from the request come back, now carrying their new state.
        return new EBBankPayResponse(paymentInfos);
    }

}
