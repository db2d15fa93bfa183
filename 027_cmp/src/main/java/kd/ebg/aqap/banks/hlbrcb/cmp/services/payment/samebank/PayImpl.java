/*
 * Sends a single same-bank transfer and records whether the bank accepted it. match picks payments
 * flagged as same-bank, and pack builds a trade-code 200009 message through Packer.createRoot4Pay,
 * which also stores the send time on the payment. parse then marks the payment SUBMITED or
 * UNKNOWN. The final result is left to QuerypayImpl, named by defaultQueryClass, whose request
 * reuses that stored time and the payment's detail sequence id.
 */
package kd.ebg.aqap.banks.hlbrcb.cmp.services.payment.samebank;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hlbrcb.cmp.services.payment.querypay.QuerypayImpl;
import kd.ebg.aqap.banks.hlbrcb.cmp.utils.Packer;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class PayImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // One payment per request: pack uses only the first element, and the message has room for
        // one payer and one payee.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QuerypayImpl.class;
    }

    @Override
    public String pack(BankPayRequest requestData) {
        List<PaymentInfo> paymentInfos = requestData.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        // Besides building the header, this call overwrites the payment's bank reference with the
        // send time, which the later status query sends back.
        Element root = Packer.createRoot4Pay("200009",paymentInfo);
        Element body = JDomUtils.addChild(root, "Body");
        // Rounding mode 4 is half-up with two decimals, so 12.345 becomes "12.35" and 100 becomes
        // "100.00".
        String amout = paymentInfo.getAmount().setScale(2, 4).toString();
        JDomUtils.addChild(body, "PayerAcctNo", paymentInfo.getAccNo());
        JDomUtils.addChild(body, "PayerAcctName", paymentInfo.getAccName());
        JDomUtils.addChild(body, "PayeeAcctNo", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(body, "PayeeFAcctNo", "");
        JDomUtils.addChild(body, "PayeeAcctName", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(body, "Amount", amout);
        JDomUtils.addChild(body, "Currency", paymentInfo.getCurrency());
        JDomUtils.addChild(body, "Remark", paymentInfo.getUseCn());
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest payRequest, String responseStr) {
        List<PaymentInfo> paymentInfos = payRequest.getPaymentInfos();
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        Element head = root.getChild("Head");
        String respCode = head.getChildTextTrim("RspCode");
        String respInfo = head.getChildTextTrim("RspMsg");
        // Code "0000" only means the bank took the request, so the payment goes to SUBMITED, not
        // SUCCESS; any other code leaves it UNKNOWN instead of failed.
        if ("0000".equals(respCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中","PayImpl_0", "ebg-aqap-banks-hlbrcb-cmp", new Object[0]), respCode, respInfo);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未知","PayImpl_1", "ebg-aqap-banks-hlbrcb-cmp", new Object[0]), respCode, respInfo);
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return paymentInfo.is2SameBank();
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
        return null;
    }
}
