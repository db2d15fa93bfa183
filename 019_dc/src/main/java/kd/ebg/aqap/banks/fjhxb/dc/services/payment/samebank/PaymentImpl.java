/*
 * Sends one same-bank transfer to the bank as an XML "Message" request and maps the bank's reply
 * onto the payment's state. pack builds a head plus a Body/List/Map holding payer, payee,
 * currency, amount and remark from the first PaymentInfo. configFactory points the connection at
 * the inner-transfer endpoint. parse reads the common head of the reply and sets every payment to
 * SUBMITED on the success code, or UNKNOWN on any other code. Later status checks use
 * QueryPayImpl, which defaultQueryClass names.
 */
package kd.ebg.aqap.banks.fjhxb.dc.services.payment.samebank;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.fjhxb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.fjhxb.dc.services.FJHXB_Packer;
import kd.ebg.aqap.banks.fjhxb.dc.services.FJHXB_Parser;
import kd.ebg.aqap.banks.fjhxb.dc.services.FJHXB_Util;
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

public class PaymentImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // A batch size of one is why pack reads only element 0 of the payment list.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // Only the first payment is packed; an empty list makes get(0) throw.
        PaymentInfo info = paymentInfos.get(0);

        Element ebank_root = new Element("Message");
        // The head carries the same business code that getBizCode returns, plus the bank batch
        // sequence id.
        JDomUtils.addChild(ebank_root, FJHXB_Packer.buildHead("B2EBankInnerTransfer", info.getBankBatchSeqId()));

        /*
         * Body
         */
        Element body = JDomUtils.addChild(ebank_root, "Body");
        Element list = JDomUtils.addChild(body, "List");
        // The payer's currency fills both PayerCurrency and PayeeCurrency below.
        Element Map = JDomUtils.addChild(list, "Map");
        /*
         *  PayerAcNo 付款人账号
         */
        JDomUtils.addChild(Map, "PayerAcNo", info.getAccNo());
        /*
         * PayerCurrency 付款币种
         */
        JDomUtils.addChild(Map, "PayerCurrency", info.getCurrency());

        /*
         * PayeeAcNo 收款人账号
         */
        JDomUtils.addChild(Map, "PayeeAcNo", info.getIncomeAccNo());
        /*
         *  PayeeAcName 收款人名称
         */
        JDomUtils.addChild(Map, "PayeeAcName", info.getIncomeAccName());
        /*
         * PayeeCurrency 收款币种
         */
        JDomUtils.addChild(Map, "PayeeCurrency", info.getCurrency());
        /*
         * Amount 交易金额
         */
        JDomUtils.addChild(Map, "Amount", info.getAmount().toString());
        /*
         * Remark 转账备注
         */
        String exp = info.getExplanation();
        // When the config flag is on, the remark becomes detail seq id + KD_FLAG + explanation;
        // for example, seq "D1" and explanation "rent" give "D1" + KD_FLAG + "rent".
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            // This must run before the next line, which reads the bank detail seq id that this
            // call sets.
            PaymentUtil.setKdFlagIDByBankDetailSeqID(info);
            exp = info.getBankDetailSeqId() + FJHXB_Util.KD_FLAG + exp;
        }
        JDomUtils.addChild(Map, "Remark", exp);

        // Serialized with the request-context charset, the same charset that parse uses to read
        // the reply.
        return JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

        Element bank_root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        BankResponse headRsp = FJHXB_Parser.parserCommonInfo(bank_root);
        String bankStatus = headRsp.getResponseCode();
        /*
         * 成功
         */
        if (FJHXB_Util.SUCCESS_CODE.equalsIgnoreCase(bankStatus)) {
            // A success code only means the bank accepted the request, so the state is SUBMITED,
            // not paid; the bank's code and message are stored alongside it.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "PaymentImpl_0", "ebg-aqap-banks-fjhxb-dc", new Object[0]), bankStatus, headRsp.getResponseMessage());
        }
        /*
         * 其它失败或各种可疑
         */
        else {
            // Every non-success code, including outright failures, is recorded as UNKNOWN rather
            // than failed.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", "PaymentImpl_1", "ebg-aqap-banks-fjhxb-dc", new Object[0]), bankStatus, headRsp.getResponseMessage());
        }

        // The response wraps the same PaymentInfo objects whose states were just set.
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "B2EBankInnerTransfer";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Applies only to payments whose sub-business type is "pay", compared ignoring case, and
        // that go to the same bank.
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType()) && paymentInfo.is2SameBank();
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The URI carries the configured userPassword bank parameter and SIGDATA=1, and it is set
        // before the superclass configures the rest of the factory.
        String uri = "/eweb/B2EBankInnerTransfer.do?userPassword=" + RequestContextUtils.getBankParameterValue("userPassword") + "&SIGDATA=1";
        factory.setUri(uri);
        super.configFactory(factory);
    }
}
