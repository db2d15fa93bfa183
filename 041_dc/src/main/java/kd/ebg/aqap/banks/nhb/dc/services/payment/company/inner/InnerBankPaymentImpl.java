/*
 * Sends one same-bank transfer. pack builds a Message with the common head plus ERPJnlNo and a
 * body from packTransfer, and parse marks the payment submitted or unknown from the head's code.
 * The final outcome comes later from CompanyQueryImpl, which looks the transfer up by the same
 * detail sequence ID. OuterBankPaymentImpl reuses pack, parse and the query, changing only the
 * body fields, the match rule and the business code.
 */
package kd.ebg.aqap.banks.nhb.dc.services.payment.company.inner;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nhb.dc.services.payment.company.CompanyQueryImpl;
import kd.ebg.aqap.banks.nhb.dc.utils.Packer;
import kd.ebg.aqap.banks.nhb.dc.utils.Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 行内转账（B2EInnerTransfer），一次一笔；ERPJnlNo 为付款明细流水号，结果由 CompanyQueryImpl 以它查询。
 */
public class InnerBankPaymentImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // Single-payment batches; pack reads only the first payment of the request.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return CompanyQueryImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
        Element root = JDomUtils.createRoot("Message");
        Element head = JDomUtils.addChild(root, Packer.createHead(getBizCode()));
        // ERPJnlNo is the key the result query later sends as HistoryERPJnlNo, so both must come
        // from getBankDetailSeqId.
        JDomUtils.addChild(head, "ERPJnlNo", paymentInfo.getBankDetailSeqId());
        Element body = JDomUtils.addChild(root, "Body");
        // The body fields come from the overridable packTransfer, so a subclass can add fields, or
        // refuse the payment before anything is sent.
        packTransfer(body, paymentInfo);
        return JDomUtils.root2StringNoIndentLineNoSeparator(root, RequestContextUtils.getCharset());
    }

    /** 付款人、收款人、金额与用途，行内与跨行转账共用。 */
    protected void packTransfer(Element body, PaymentInfo paymentInfo) {
        JDomUtils.addChild(body, "PayerAcNo", paymentInfo.getAccNo());
        JDomUtils.addChild(body, "PayerAcName", paymentInfo.getAccName());
        JDomUtils.addChild(body, "PayeeAcNo", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(body, "PayeeAcName", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(body, "Currency", paymentInfo.getCurrency());
        // toPlainString keeps the amount free of exponent notation; for example, 1E+3 is sent as
        // 1000.
        JDomUtils.addChild(body, "Amount", paymentInfo.getAmount().toPlainString());
        JDomUtils.addChild(body, "Remark", paymentInfo.getExplanation());
    }

    /**
     * 000000 仅表示银行已受理，记为已提交；其余返回码不能断定失败，记为未知。
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest request, String rspStr) {
        Element root = JDomUtils.string2Root(rspStr, EBContext.getContext().getCharsetName());
        BankResponse response = Parser.parseHead(root);
        // Both branches set the state on every payment in the request and attach the bank's code
        // and message.
        if ("000000".equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(request.getPaymentInfos(), PaymentState.SUBMITED,
                    ResManager.loadKDString("提交银行成功", "InnerBankPaymentImpl_0", "ebg-aqap-banks-nhb-dc"),
                    response.getResponseCode(), response.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(request.getPaymentInfos(), PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", "InnerBankPaymentImpl_1", "ebg-aqap-banks-nhb-dc"),
                    response.getResponseCode(), response.getResponseMessage());
        }
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Matches same-bank payments other than salary. OuterBankPaymentImpl negates the bank
        // test, so each non-salary payment matches exactly one of the two classes.
        return !"pay_for_salary".equals(paymentInfo.getSubBizType()) && paymentInfo.is2SameBank();
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // Because getBizCode is read here, a subclass that overrides it also gets the URI that
        // Packer.getUrl gives for its own code.
        factory.setUri(Packer.getUrl(getBizCode()));
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "B2EInnerTransfer";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("行内转账", "InnerBankPaymentImpl_2", "ebg-aqap-banks-nhb-dc");
    }
}
