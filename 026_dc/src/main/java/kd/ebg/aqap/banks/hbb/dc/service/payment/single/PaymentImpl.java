/*
 * Sends one transfer, within the bank or to another bank, as an XML Message to the front end, and
 * records only whether the bank accepted it. configFactory sets the URI and content type before
 * sending. pack builds a head carrying the payment's detail serial as ERPJnlNo, then a body of
 * payer, payee, transfer type, amount and remark. parse reads only the head's return code. The
 * final outcome comes later from QueryPayImpl, named by defaultQueryClass, which finds the
 * transfer by that same serial.
 */
package kd.ebg.aqap.banks.hbb.dc.service.payment.single;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hbb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.hbb.dc.util.HeadPacker;
import kd.ebg.aqap.banks.hbb.dc.util.HeadParser;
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
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 单笔转账（同行、跨行），一次一笔；结果由 QueryPayImpl 查询。
 */
public class PaymentImpl extends AbstractPayImpl implements IPay {
    public static final String TRANCODE = "eb2e-transfer.Transfer";

    public void configFactory(ConnectionFactory factory) {
        // The path is /eb2e/ plus the trancode plus .do?, here /eb2e/eb2e-transfer.Transfer.do?.
        // It is followed by the login password from the bank parameters and the fixed SIGDATA and
        // _locale flags.
        String s = "/eb2e/" + TRANCODE + ".do?";
        s = s + "userPassword=" + RequestContextUtils.getParameter().getBankParameter("userPassword") + "&SIGDATA=1&_locale=zh_CN";
        factory.setUri(s);
        factory.setHttpHeader("content-type", "text/xml; charset=UTF-8");
        super.configFactory(factory);
    }

    public String getBizCode() {
        return "Transfer";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("单笔转账（eb2e-transfer.Transfer）", "PaymentImpl_4", "ebg-aqap-banks-hbb-dc", new Object[0]);
    }

    public String getDeveloper() {
        return "";
    }

    public int getBatchSize() {
        return 1;
    }

    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    public String pack(BankPayRequest bankPayRequest) {
        // With a batch size of 1, each request holds one payment, so only index 0 is read.
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        Element ebank_root = new Element("Message");
        // ERPJnlNo 即付款明细流水号，查询时以它找回这笔转账
        JDomUtils.addChild(ebank_root, HeadPacker.buildHead(TRANCODE, paymentInfo.getBankDetailSeqId()));
        Element body = JDomUtils.addChild(ebank_root, "Body");
        JDomUtils.addChild(body, "payerAcNo", paymentInfo.getAccNo());
        JDomUtils.addChild(body, "payerAcName", paymentInfo.getAccName());
        JDomUtils.addChild(body, "payeeAcNo", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(body, "payeeAcName", paymentInfo.getIncomeAccName());
        // 同行 0，跨行 1；跨行需收款行行号与行名
        JDomUtils.addChild(body, "transferType", paymentInfo.is2SameBank() ? "0" : "1");
        JDomUtils.addChild(body, "payeeBankNo", paymentInfo.getIncomeCnaps());
        JDomUtils.addChild(body, "payeeBankName", paymentInfo.getIncomeBankName());
        // BigDecimal.toString keeps the scale, so an amount of 12.30 goes out as 12.30, not 12.3.
        JDomUtils.addChild(body, "amount", paymentInfo.getAmount().toString());
        // A null or empty explanation becomes an empty remark, so the remark element is always
        // present.
        String remark = StringUtils.isEmpty(paymentInfo.getExplanation()) ? "" : paymentInfo.getExplanation();
        // 明细摘要中 "KD@" 之后为 KD 标记
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            // Runs before the remark is built. The suffix uses getBankDetailSeqId: explanation
            // rent and serial D1 give the remark rentKD@D1.
            PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfo);
            remark = remark + "KD@" + paymentInfo.getBankDetailSeqId();
        }
        JDomUtils.addChild(body, "remark", remark);
        return JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());
    }

    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        // HeadParser reads the common head into a BankResponse, and its code alone decides the
        // state; the body is not read.
        BankResponse bankResponse = HeadParser.parserCommonInfo(root);
        // 受理成功仅表示银行已接收，最终结果以查询为准；其余返回码不能断定失败
        if ("00000000".equalsIgnoreCase(bankResponse.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("交易处理中", "PaymentImpl_2", "ebg-aqap-banks-hbb-dc", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        } else {
            // Any other code, such as E1, marks the payment UNKNOWN rather than FAIL, and the
            // bank's code and message are kept on it.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "PaymentImpl_1", "ebg-aqap-banks-hbb-dc", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        }
        // Wraps the same payment list whose states were just set in place.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    /**
     * 只经 PaymentPretment 分发到此类。
     */
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }
}
