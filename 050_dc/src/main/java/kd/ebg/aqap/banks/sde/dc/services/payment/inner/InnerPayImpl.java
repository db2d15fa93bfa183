/*
 * Packs one same-bank transfer into a GBK XML message under transaction code B2EBankInnerTransfer,
 * using the payment's batch sequence as the Head journal number, and maps the reply's Head code to
 * a payment state. A "000000" reply only marks the payment SUBMITED and any other code marks it
 * UNKNOWN; the final outcome comes from InnerQueryPayImpl, which looks the payment up by that
 * journal number. OutterPayImpl reuses pack, parse and configFactory unchanged, overriding the
 * addPayeeBank hook and getBizCode. Both of those feed the message body, the Head and the request
 * URI.
 */
package kd.ebg.aqap.banks.sde.dc.services.payment.inner;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sde.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.sde.dc.utils.SDEPackerUtils;
import kd.ebg.aqap.banks.sde.dc.utils.SDEParserUtils;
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
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 行内转账(B2EBankInnerTransfer)：one payment per request; the bank's acceptance only submits it, the
 * outcome comes from InnerQueryPayImpl.
 */
public class InnerPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // pack reads only the first payment in the request, so a batch larger than one would send
        // just that payment.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return InnerQueryPayImpl.class;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // OutterPayImpl matches the negation of this test, so each payment falls to exactly one of
        // the two transfer types.
        return paymentInfo.is2SameBank();
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo info = request.getPaymentInfos().get(0);
        // The batch sequence is the enterprise journal number the state query asks about.
        Element root = SDEPackerUtils.createRootWithHead(info.getBankBatchSeqId(), getBizCode());
        // Payment fields sit under Body/List/Map, one Map for the single payment.
        Element map = JDomUtils.addChild(JDomUtils.addChild(JDomUtils.addChild(root, "Body"), "List"), "Map");
        JDomUtils.addChild(map, "PayerAcNo", info.getAccNo());
        JDomUtils.addChild(map, "PayerAcName", info.getAccName());
        JDomUtils.addChild(map, "PayeeAcNo", info.getIncomeAccNo());
        JDomUtils.addChild(map, "PayeeAcName", info.getIncomeAccName());
        // Empty here; the cross-bank subclass adds its two elements at this point, so they land
        // between PayeeAcName and Currency in the message.
        addPayeeBank(map, info);
        JDomUtils.addChild(map, "Currency", info.getCurrency());
        // toPlainString keeps plain digits with no exponent, so an amount of 12.30 is sent as
        // "12.30" (never "1.23E+1").
        JDomUtils.addChild(map, "Amount", info.getAmount().toPlainString());
        String remark = info.getExplanation();
        // The detail query takes the text before "KD@" in Remark as the payment's detail sequence.
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            // With the flag on, detail sequence D1 and explanation "goods" give the Remark
            // "D1KD@goods".
            PaymentUtil.setKdFlagIDByBankDetailSeqID(info);
            remark = info.getBankDetailSeqId() + "KD@" + remark;
        }
        JDomUtils.addChild(map, "Remark", remark);
        // This is the same userPassword bank parameter that configFactory places in the URI query
        // string.
        JDomUtils.addChild(map, "TrsPassword", RequestContextUtils.getParameter().getBankParameter("userPassword"));
        // Replies are read back as GBK by SDEParserUtils.parseRspToRoot as well.
        return JDomUtils.root2String(root, "GBK");
    }

    /** The payee's bank; a transfer inside this bank names none. */
    protected void addPayeeBank(Element map, PaymentInfo info) {
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String bankResponse) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // An empty reply makes parseRspToRoot throw, so no state is set on the payments in that
        // case.
        BankResponse response = SDEParserUtils.parseResponse(SDEParserUtils.parseRspToRoot(bankResponse));
        // A refused request may still have reached the bank's books, so it is left for the query.
        if ("000000".equals(response.getResponseCode())) {
            // The bank's Head code and message are stored on each payment alongside the state.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "InnerPayImpl_0", "ebg-aqap-banks-sde-dc"),
                    response.getResponseCode(), response.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "InnerPayImpl_1", "ebg-aqap-banks-sde-dc"),
                    response.getResponseCode(), response.getResponseMessage());
        }
        // The states were set on the request's own payment list, and that same list is returned.
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        // Because the URI comes from getBizCode, the cross-bank subclass posts to
        // /eweb/B2ECrossBankTransfer.do without overriding this method.
        SDEPackerUtils.configFactory(connectionFactory, getBizCode());
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "B2EBankInnerTransfer";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("行内转账", "InnerPayImpl_2", "ebg-aqap-banks-sde-dc");
    }
}
