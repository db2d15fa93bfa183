/*
 * Builds and reads the bank messages for a batch payment to individuals. pack turns every payment
 * in the request into a STRUCT under one ARRAY, with batch number, count and total in BODY, and
 * CommonUtil wraps it with a HEAD carrying the batch payment code. parse checks the reply's return
 * code and marks the whole batch submitted. Final results come from IndividualQueryPayImpl, which
 * matches bank rows back to payments by the detail sequence id sent here as SERIALNO. Both classes
 * cap a batch at 100 and post to the same URI.
 */
package kd.ebg.aqap.banks.crbc.dc.service.payment.individual;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.crbc.dc.service.utils.CommonUtil;
import kd.ebg.aqap.banks.crbc.dc.service.utils.Constants;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class IndividualPayImpl extends AbstractPayImpl implements IPay {


    @Override
    public int getBatchSize() {
        // One request carries at most 100 payments, the same limit the query class uses, so one
        // query can cover a submitted batch.
        return 100;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return IndividualQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // The request must hold at least one payment, since get(0) on an empty list throws
        // IndexOutOfBoundsException; batch-level fields are read from this first payment only.
        PaymentInfo paymentInfo = paymentInfos.get(0);

        //电子渠道批量附加信息域
        Element body = new Element("BODY");
        JDomUtils.addChild(body, "BATCH_NO", paymentInfo.getBankBatchSeqId());
        JDomUtils.addChild(body,"TOTAL_NUM", paymentInfos.size() + "");
        // The batch total is taken from the first payment's total amount, not summed here, while
        // TOTAL_NUM is the list size. toPlainString keeps it out of exponent notation.
        JDomUtils.addChild(body,"TOTAL_AMT", paymentInfo.getTotalAmount().toPlainString());

        Element array = new Element("ARRAY");

        for (PaymentInfo info : paymentInfos) {
            Element struct = new Element("STRUCT");
            JDomUtils.addChild(struct, "PAYERACC", info.getAccNo());
            JDomUtils.addChild(struct, "PAYERNAME", info.getAccName());
            JDomUtils.addChild(struct, "CURRENCY", info.getCurrency());
            JDomUtils.addChild(struct, "PAYERACCBANK", "");
            // Same-bank payments send "0" and all others send "1"; the transfer type is always
            // "0".
            JDomUtils.addChild(struct, "BANK_FLAG",  info.getSameBank() ? "0" : "1");
            JDomUtils.addChild(struct, "TRANSFERTYPE", "0");
            JDomUtils.addChild(struct, "PAYEEACC", info.getIncomeAccNo());
            JDomUtils.addChild(struct, "PAYEENAME", info.getIncomeAccName());
            JDomUtils.addChild(struct, "PAYEEACCBANKNAME", info.getIncomeBankName());
            JDomUtils.addChild(struct, "PAYEEACCBANK", info.getIncomeCnaps());
            JDomUtils.addChild(struct, "AMOUNT", info.getAmount().toPlainString());
            JDomUtils.addChild(struct, "PAYUSE", "");
            // 备注最大长度100
            String explanation = info.getExplanation();
            if(StringUtils.isNotEmpty(explanation)) {
                // REMARK is cut to its first 100 characters, so a 130-character explanation sends
                // only characters 0 to 99.
                if(explanation.length() > 100) explanation = explanation.substring(0,100);
            }
            JDomUtils.addChild(struct, "REMARK", explanation);
            // This detail sequence id is the key that IndividualQueryPayImpl.parse uses to match
            // returned rows to payments.
            JDomUtils.addChild(struct, "SERIALNO", info.getBankDetailSeqId());
            JDomUtils.addChild(array, struct);
        }
        JDomUtils.addChild(body, array);

        String requestStr = CommonUtil.getPackerData(Constants.INDIVIDUAL_PAYMENT, body);
        return requestStr;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String res) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element element = CommonUtil.resSuccessCheck(res);
        Element body = element.getChild("BODY");
        String status = body.getChildText("STATUS");
        String retMsg = body.getChildText("RETMSG");
        // After resSuccessCheck passes, every payment is marked SUBMITED whatever STATUS says; the
        // bank's STATUS and RETMSG are only recorded with it.
        EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, PaymentState.SUBMITED.getCnName(), status, retMsg);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "devuser";
    }

    @Override
    public String getBizCode() {
        return Constants.INDIVIDUAL_PAYMENT;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对私批量付款", "IndividualPayImpl_0",
                "ebg-aqap-banks-crbc-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/presystem/access");
    }
}
