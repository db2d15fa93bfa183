/*
 * Polls the bank for the result of one corporate payment and turns the reply into a final or
 * interim state. pack looks the payment up by the batch sequence id sent as cert_no and by its
 * accounting date. The date comes from the submit time unless a test date is configured. recv
 * unwraps the raw reply through TCommon. parse checks the head's response code first and reads the
 * body status only when that code is 0_0000.
 */
package kd.ebg.aqap.banks.ksrcb.dc.services.payment.company;

import java.io.InputStream;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ksrcb.dc.utils.TCommon;
import kd.ebg.aqap.banks.ksrcb.dc.utils.TPacker;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class CompanyQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "200205";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String pack(BankPayRequest request) {
        String tr_code = "200205";
        Element ap = TPacker.createCommonHead(tr_code, Sequence.genSequence());
        Element body = ap.getChild("body");
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Only the first payment is queried, which matches the batch size of 1.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        // This must equal the cert_no sent by CompanyPayImpl, or the bank cannot match the query
        // to the payment.
        JDomUtils.addChild(body, "cert_no", paymentInfo.getBankBatchSeqId());
        JDomUtils.addChild(body, "req_no", "");
        // The submit success time is formatted as yyyyMMdd, for example a payment submitted on the
        // third of March of some year becomes that year followed by 0303.
        String date = paymentInfos.get(0).getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // A non-empty time_for_test bank parameter replaces the real submit date in tr_acdt. An
        // empty or missing value falls back to the computed date.
        String testTime = RequestContextUtils.getBankParameterValue("time_for_test");
        if (!StringUtils.isEmpty(testTime)) {
            JDomUtils.addChild(body, "tr_acdt", testTime);
        } else {
            JDomUtils.addChild(body, "tr_acdt", date);
        }
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, RequestContextUtils.getCharset());
        return TCommon.createCommonMsg(xmlMsg);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        Element ap = JDomUtils.string2Root(responseStr, EBContext.getContext().getCharsetName());
        Element head = ap.getChild("head");
        BankResponse bankResponse = TCommon.parseBankResponse(head);
        // A failed query is not read as a failed payment: the item is marked UNKNOWN, and the
        // method returns before the body is read.
        if (!"0_0000".equals(bankResponse.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankResponse.getResponseCode(), bankResponse.getResponseMessage());
            return new EBBankPayResponse(request.getPaymentInfos());
        }
        Element body = ap.getChild("body");
        String stat = body.getChildTextTrim("stat");
        String error_info = body.getChildTextTrim("error_info");
        // The message combines the bank status code and error text and is stored for every
        // non-success outcome.
        String retMsg = String.format(ResManager.loadKDString("银行返回结果[状态:%1$s;说明信息:%2$s]","CompanyQueryPayImpl_6","ebg-aqap-banks-ksrcb-dc",new Object[0]), stat, error_info);
        // stat: 9 success; 1/6/7 failed; 0/2/3/4/5/A/C/D/E still processing; anything else unknown
        if ("9".equals(stat)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("交易成功","CompanyQueryPayImpl_2","ebg-aqap-banks-ksrcb-dc",new Object[0]), stat, ResManager.loadKDString("交易成功","CompanyQueryPayImpl_2","ebg-aqap-banks-ksrcb-dc",new Object[0]));
        } else if ("1".equals(stat) || "6".equals(stat) || "7".equals(stat)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败","CompanyQueryPayImpl_3","ebg-aqap-banks-ksrcb-dc",new Object[0]), stat, retMsg);
        } else if ("0".equals(stat) || "2".equals(stat) || "3".equals(stat) || "4".equals(stat) || "5".equals(stat) || "A".equals(stat) || "C".equals(stat) || "D".equals(stat) || "E".equals(stat)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中","CompanyQueryPayImpl_4","ebg-aqap-banks-ksrcb-dc",new Object[0]), stat, retMsg);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知","CompanyQueryPayImpl_5","ebg-aqap-banks-ksrcb-dc",new Object[0]), stat, retMsg);
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String recv(InputStream inputStream) {
        // The raw reply is read by the superclass and then unwrapped by TCommon, the same way the
        // payment class does it.
        return TCommon.parseRecvMsg(super.recv(inputStream));
    }
}
