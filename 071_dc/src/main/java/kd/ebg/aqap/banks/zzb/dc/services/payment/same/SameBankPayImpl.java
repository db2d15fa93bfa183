/*
 * Builds the XML request for a single in-bank transfer and turns the bank's immediate reply into a
 * provisional payment state. The framework calls pack to produce the message, sends it through the
 * connection set up by configFactory, and then calls parse on the reply. parse stores the bank
 * journal number McJnlno in each payment's system fields, and the query class named by
 * defaultQueryClass reads that value when it later asks for the final result. Because parse only
 * ever sets SUBMITED or UNKNOWN, the definitive SUCCESS or FAIL state always comes from that later
 * query.
 */
package kd.ebg.aqap.banks.zzb.dc.services.payment.same;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Packer;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class SameBankPayImpl extends AbstractPayImpl implements IPay {
    private static final String TRANCODE = "B2EBankInnerTransfer";

    /**
     * One payment per request; pack still checks the list size itself and rejects anything larger.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return SameBankQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "Rowan";
    }

    @Override
    public String getBizCode() {
        return TRANCODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("行内支付","SameBankPayImpl_0","ebg-aqap-banks-zzb-dc",new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // The sub business type is compared case-insensitively, so "PAY" matches too, and the
        // payee must also be in the same bank.
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType()) & paymentInfo.is2SameBank();
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // A list of two or more payments stops here with a service exception before any XML is
        // built.
        if (paymentInfos.size() > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("不支持多笔付款。","SameBankPayImpl_1","ebg-aqap-banks-zzb-dc",new Object[0]));
        }
        PaymentInfo paymentInfo = paymentInfos.get(0);// length must be one

        Element ebank_root = new Element("Message");// xml

        // The head carries the bank batch sequence id, and the query sends that same id back as
        // ErpJnlNo to find this transfer.
        JDomUtils.addChild(ebank_root, ZZB_Packer.buildHead(TRANCODE, paymentInfo.getBankBatchSeqId())); // add Head children
        Element body = JDomUtils.addChild(ebank_root, "Body");

        JDomUtils.addChild(body, "PayerAcNo", paymentInfo.getAccNo());// 付款方账号
        JDomUtils.addChild(body, "TrsAmount", paymentInfo.getAmount().toString()); //  付款金额
        JDomUtils.addChild(body, "Remark", paymentInfo.getExplanation());//  附言
        JDomUtils.addChild(body, "PayeeAcName", paymentInfo.getIncomeAccName());//  收款方户名
        JDomUtils.addChild(body, "PayeeAcNo", paymentInfo.getIncomeAccNo());//  收款方账号

        JDomUtils.addChild(body, "PayerCurrency", paymentInfo.getCurrency()); //付款币种

        // The transaction password element is always sent with an empty value.
        JDomUtils.addChild(body, "TrsPassword", "");//交易密码

        // The charset comes from the request context, and parse reads the reply with the same
        // charset.
        String encoding = RequestContextUtils.getCharset();

        String requestMessage = JDomUtils.root2String(ebank_root, encoding);
        return requestMessage;
    }


    @Override
    public EBBankPayResponse parse(BankPayRequest request, String rspStr) {
        String encoding = RequestContextUtils.getCharset();
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        Element bank_root = JDomUtils.string2Root(rspStr, encoding);

        Element head = bank_root.getChild("Head");
        String mcJnlno = head.getChildText("McJnlno");
        // The journal number is saved before any status check, so it is kept whatever state is set
        // below and the query can send it as JnlNo.
        PaymentInfoSysFiled.set(paymentInfos, "McJnlno", mcJnlno); // 保存银行流水号，供结果查询使用


        Element body = bank_root.getChild("Body");


        BankResponse headRsp = ZZB_Parser.parserCommonInfo(bank_root);

        String bankStatus = headRsp.getResponseCode();
        String returnCode = JDomUtils.getChildText(body, "ProcessState");
        // Head code 000000 with ProcessState FL gives UNKNOWN, and any other ProcessState gives
        // SUBMITED. For example, code 000000 with an empty ProcessState counts as submitted.
        if ("000000".equals(bankStatus)) {
            if ("FL".equals(returnCode)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankStatus, headRsp.getResponseMessage());
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", bankStatus, headRsp.getResponseMessage());
            }
        } else if ("validation.errormsg".equals(bankStatus)) {
            if (ZZB_Parser.isTimeOut(headRsp)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", bankStatus, headRsp.getResponseMessage());
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankStatus, headRsp.getResponseMessage());
            }
        } else {
            // Any other head code leaves the state unknown rather than failed, so the query still
            // decides the final outcome.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankStatus, headRsp.getResponseMessage());
        }


        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The transfer endpoint asks for signed messages (SIGDATA=1), while the matching query
        // endpoint sends SIGDATA=0.
        String s = "/eb2e/B2EBankInnerTransfer.do?";
        //userPassword赋值启网安证书密码
        s += "userPassword=" + RequestContextUtils.getBankParameterValue("userPassword");

        //SIGDATA=1签名报文需要验签,0不需要验签
        s += "&SIGDATA=1&_locale=zh_CN";

        factory.setUri(s);
        factory.setHttpHeader("content-type", "text/xml; charset=UTF-8");
    }
}
