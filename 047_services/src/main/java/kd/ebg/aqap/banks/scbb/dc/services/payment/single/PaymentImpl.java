/*
 * Sends one payment per request as a single transfer and records the bank's reply. pack reads the
 * request's first PaymentInfo, which fits the batch size of 1, and writes payer, payee, amount,
 * currency, remark and bank fields under Body. parse records the payment only as accepted, and
 * defaultQueryClass names QueryPayImpl as the status query that follows. configFactory points the
 * connection at a URI built from the biz code.
 */
package kd.ebg.aqap.banks.scbb.dc.services.payment.single;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.scbb.dc.services.utils.CommonUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class PaymentImpl extends AbstractPayImpl implements IPay {
    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "B2EBankSingleTransfer";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔支付", "PaymentImpl_1", "ebg-aqap-banks-scbb-dc", new Object[0]);
    }

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // Only the first payment is read, which matches getBatchSize returning 1.
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        Element ebank_root = new Element("Message");
        // The head serial is the payment's bank detail sequence id rather than a fresh sequence.
        // QueryPayImpl sends this same id back as OldERPJnlNo to locate the transfer.
        JDomUtils.addChild(ebank_root, CommonUtil.buildHead(getBizCode(), paymentInfo.getBankDetailSeqId()));
        Element Body = JDomUtils.addChild(ebank_root, "Body");
        JDomUtils.addChild(Body, "PayerAcNo", paymentInfo.getAccNo());
        JDomUtils.addChild(Body, "PayerAcName", paymentInfo.getAccName());
        // Amount uses BigDecimal.toString, so the payment's scale is kept; for example, 100.50 is
        // sent as 100.50.
        JDomUtils.addChild(Body, "Amount", paymentInfo.getAmount().toString());
        JDomUtils.addChild(Body, "Remark", paymentInfo.getExplanation());
        JDomUtils.addChild(Body, "PayeeAcName", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(Body, "PayeeAcNo", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(Body, "Currency", paymentInfo.getCurrency());
        // The value from getIncomeCnaps is sent in the UnionDeptId field.
        JDomUtils.addChild(Body, "UnionDeptId", paymentInfo.getIncomeCnaps());
        JDomUtils.addChild(Body, "PayeeBankName", paymentInfo.getIncomeBankName());


        return JDomUtils.root2StringNoIndentLineNoSeparator(ebank_root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String respData) {
        CommonUtil.resSuccessCheck(respData);
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        Element Message = JDomUtils.string2Root(respData, RequestContextUtils.getCharset());
        Element Body = Message.getChild("Body");
        // ReturnCode and ReturnMsg are only copied onto the payment as the bank's code and
        // message; they do not select the state.
        String returnCode = Body.getChildText("ReturnCode");
        String msg = Body.getChildText("ReturnMsg");

        // 应答报文只表示已受理，一律置为已提交
        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, PaymentState.SUBMITED.getCnName(), returnCode, msg);

        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The URI takes the same form as the detail query's (biz code, the password bank
        // parameter, and SIGDATA=1) and is set before the parent configuration runs.
        String uri = "/web_eibs/" + getBizCode() + ".do?"
                + "userPassword=" + RequestContextUtils.getParameter().getBankParameter("password")
                + "&SIGDATA=1";
        factory.setUri(uri);
        super.configFactory(factory);
    }
}
