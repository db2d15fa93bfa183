/*
 * Sends one payment as transaction 300001 and records the bank's acceptance. match takes "pay"
 * payments that are cross-bank, or same-bank when the total count is 1. pack reads the single
 * PaymentInfo into the body and frames it with Packer; cert_no carries the bank detail sequence ID
 * that SingleQueryPayImpl later queries by. parse copies the head serial_no to every payment as
 * bankRefID, then marks them SUBMITED on code "0" and UNKNOWN on any other code, leaving the final
 * state to the query.
 */
package kd.ebg.aqap.banks.bod.cmp.service.payment.single;

import java.io.InputStream;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bod.cmp.BankBussinessConfig;
import kd.ebg.aqap.banks.bod.cmp.service.Packer;
import kd.ebg.aqap.banks.bod.cmp.service.Parser;
import kd.ebg.aqap.banks.bod.cmp.utils.BOD_CMPUtils;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 单笔对外支付（300001）：跨行付款及同行单笔付款。cert_no 送付款明细流水号，SingleQueryPayImpl 以之查询结果。
 */
public class SinglePayImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // With a batch size of 1, pack only needs index 0.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // The query class that follows up payments left SUBMITED or UNKNOWN.
        return SingleQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "300001";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔对外支付", "SinglePayImpl_0", "ebg-aqap-banks-bod-cmp", new Object[0]);
    }

    /**
     * Example: a same-bank batch of 3 is not matched, while a cross-bank batch of 3 or any payment
     * with a count of 1 is.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Agrees with PretreatmentImpl: every cross-bank payment and every single payment.
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType())
                && (!paymentInfo.is2SameBank() || paymentInfo.getTotalCount() == 1);
    }

    @Override
    public String pack(BankPayRequest request) {
        // Only the first payment is sent; this relies on getBatchSize() being 1.
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
        // req_no is a fresh sequence, not the context request sequence used by DetailImpl.
        Element root = Packer.createHead(getBizCode(), Sequence.genSequence());
        Element body = JDomUtils.addChild(root, "body");
        JDomUtils.addChild(body, "pay_acno", paymentInfo.getAccNo());
        JDomUtils.addChild(body, "pay_cur_code", paymentInfo.getCurrency());
        JDomUtils.addChild(body, "pay_acname", paymentInfo.getAccName());
        JDomUtils.addChild(body, "cert_type", "");
        JDomUtils.addChild(body, "cert_no", paymentInfo.getBankDetailSeqID()); //凭证号码
        JDomUtils.addChild(body, "rcv_acno", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(body, "rcv_cur_code", paymentInfo.getCurrency());
        JDomUtils.addChild(body, "rcv_acname", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(body, "rcv_accaddr", paymentInfo.getIncomeBankAddress());
        JDomUtils.addChild(body, "rcv_bank_no", paymentInfo.getIncomeCnaps());
        JDomUtils.addChild(body, "rcv_bank_name", paymentInfo.getIncomeBankName());
        // Truncated, not rounded, to two decimals: 12.345 goes as "12.34".
        JDomUtils.addChild(body, "amt", paymentInfo.getAmount().setScale(2, RoundingMode.DOWN).toString());
        JDomUtils.addChild(body, "as_flag", "0");
        // 0 means same bank or same city; urgency_flag is 1 only for urgent payments.
        JDomUtils.addChild(body, "bank_flag", paymentInfo.is2SameBank() ? "0" : "1");
        JDomUtils.addChild(body, "area_flag", paymentInfo.is2SameCity() ? "0" : "1");
        JDomUtils.addChild(body, "urgency_flag", paymentInfo.is2Urgent() ? "1" : "0");
        if (BankBussinessConfig.isAddKDFlagToPay()) {
            // The detail statement gives the payment back from "detailSeqIDKD@" (see DetailImpl).
            PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfo);
            // Example: seq 123 with explanation "rent" gives "123KD@rent", which DetailImpl splits
            // back into the seq ID and "rent".
            JDomUtils.addChild(body, "purpose", paymentInfo.getBankDetailSeqID() + "KD@" + paymentInfo.getExplanation());
        } else {
            JDomUtils.addChild(body, "purpose", paymentInfo.getExplanation());
        }
        // The postscript always carries the plain explanation, which DetailImpl falls back to when
        // the purpose part is empty.
        JDomUtils.addChild(body, "postscript", paymentInfo.getExplanation());
        JDomUtils.addChild(body, "mobiles", paymentInfo.getMobiles());
        String xmlMessage = JDomUtils.root2StringWithoutXMLDeclaration(root, RequestContextUtils.getCharset());
        return Packer.buildCommonMsg(xmlMessage);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        BankResponse rsp = Parser.parserHead(root);
        // Read untrimmed from the head; an empty value is stored as "".
        String serialNo = root.getChild("head").getChildText("serial_no");
        for (PaymentInfo paymentInfo : paymentInfos) {
            // Every payment in the request gets the same reference.
            paymentInfo.setBankRefID(StringUtils.isEmpty(serialNo) ? "" : serialNo);
        }
        // Only "0" is accepted; otherwise the bank may still have taken the payment, so UNKNOWN.
        if ("0".equals(rsp.getResponseCode())) {
            // The state's Chinese name is the message, and the bank's code and text are kept with
            // it.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, PaymentState.SUBMITED.getCnName(),
                    rsp.getResponseCode(), rsp.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, PaymentState.UNKNOWN.getCnName(),
                    rsp.getResponseCode(), rsp.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String recv(InputStream inputStream) {
        // Post-processes the inherited receive result, as in DetailImpl.
        return BOD_CMPUtils.parseRecvMsg(super.recv(inputStream));
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Set on the connection factory before sending.
        factory.addHeader("Content-Type", "application/x-www-form-urlencoded");
    }
}
