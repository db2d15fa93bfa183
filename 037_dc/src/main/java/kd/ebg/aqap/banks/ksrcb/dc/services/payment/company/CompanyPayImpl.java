/*
 * Sends a single domestic corporate payment to the bank as an XML message and reads back only
 * whether the bank accepted it. pack fills a common head and body from the one PaymentInfo, and
 * recv unwraps the raw reply through TCommon before parse reads it. parse never settles the final
 * result; it marks the item submitted or unknown. CompanyQueryPayImpl, named by defaultQueryClass,
 * later polls for the outcome using the same cert_no value.
 */
package kd.ebg.aqap.banks.ksrcb.dc.services.payment.company;

import java.io.InputStream;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ksrcb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.ksrcb.dc.utils.TCommon;
import kd.ebg.aqap.banks.ksrcb.dc.utils.TPacker;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.route.PayTypeEnum;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class CompanyPayImpl extends AbstractPayImpl implements IPay {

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
        return ResManager.loadKDString("对外支付","CompanyPayImpl_0","ebg-aqap-banks-ksrcb-dc",new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // The sub-business type is compared to the overseas name ignoring case, so any other type
        // passes, including null.
        String bizType = paymentInfo.getSubBizType();
        boolean b = !PayTypeEnum.OVERSEA_PAY.getName().equalsIgnoreCase(bizType);
        // Only requests with exactly one item match; a totalCount of 2 is rejected, in line with a
        // batch size of 1 and pack reading only the first entry.
        b = b && (paymentInfo.getTotalCount().intValue() == 1);
        return b;
    }

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Payments sent here are polled through this class, which looks them up by the batch
        // sequence id packed as cert_no below.
        return CompanyQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Only the first item is used; match and getBatchSize keep requests to one item.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        String tr_code = "300001";
        // The head is built from the trade code and a freshly generated sequence, and the body
        // element is taken from the element TPacker returns.
        Element ap = TPacker.createCommonHead(tr_code, Sequence.genSequence());
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "pay_acno", paymentInfo.getAccNo());
        JDomUtils.addChild(body, "pay_cur_code", paymentInfo.getCurrency());
        JDomUtils.addChild(body, "pay_acname", paymentInfo.getAccName());
        JDomUtils.addChild(body, "as_flag", "");
        JDomUtils.addChild(body, "as_acno", "");
        JDomUtils.addChild(body, "as_acname", "");
        JDomUtils.addChild(body, "pay_accaddr", "");
        JDomUtils.addChild(body, "cert_type", "");
        // cert_no carries the bank batch sequence id, and the query packs the same field to find
        // this payment, so the two must stay in step.
        JDomUtils.addChild(body, "cert_no", paymentInfo.getBankBatchSeqId());
        JDomUtils.addChild(body, "rcv_acno", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(body, "rcv_cur_code", paymentInfo.getCurrency());
        JDomUtils.addChild(body, "rcv_acname", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(body, "rcv_accaddr", "");
        JDomUtils.addChild(body, "rcv_bank_no", paymentInfo.getIncomeCnaps());
        JDomUtils.addChild(body, "rcv_bank_name", paymentInfo.getIncomeBankName());
        JDomUtils.addChild(body, "amt", paymentInfo.getAmount().toString());
        // Each flag maps a boolean to a string: same bank gives 0, otherwise 1; urgent gives 1,
        // otherwise 0; same city gives 0, otherwise 1.
        JDomUtils.addChild(body, "bank_flag", paymentInfo.is2SameBank() ? "0" : "1");
        JDomUtils.addChild(body, "urgency_flag", paymentInfo.is2Urgent() ? "1" : "0");
        JDomUtils.addChild(body, "area_flag", paymentInfo.is2SameCity() ? "0" : "1");
        // //add KD info to Purpose, begin
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            // The detail sequence id is assigned before it is read on the next line, so purpose
            // becomes that id followed by KD@ and the explanation.
            PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfo);
            JDomUtils.addChild(body, "purpose", paymentInfo.getBankDetailSeqId() + "KD@" + paymentInfo.getExplanation());
        } else {
            JDomUtils.addChild(body, "purpose", paymentInfo.getExplanation());
        }

        // //add KD info to Purpose, end
        JDomUtils.addChild(body, "postscript", "");
        // The message is serialised in the request charset without an XML declaration, then
        // wrapped by TCommon before it is sent.
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, RequestContextUtils.getCharset());
        return TCommon.createCommonMsg(xmlMsg);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        Element ap = JDomUtils.string2Root(responseStr, EBContext.getContext().getCharsetName());
        Element head = ap.getChild("head");
        // Only the head is read; the body of the reply plays no part in the state set here.
        BankResponse bankResponse = TCommon.parseBankResponse(head);
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // A response code of 0_0000 marks the item submitted. Any other code gives UNKNOWN rather
        // than FAIL, so the final state is left to the query.
        if ("0_0000".equals(bankResponse.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中","CompanyPayImpl_1","ebg-aqap-banks-ksrcb-dc",new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易状态未知","CompanyPayImpl_2","ebg-aqap-banks-ksrcb-dc",new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String recv(InputStream inputStream) {
        // The raw reply is read by the superclass and then unwrapped by TCommon, so parse receives
        // the XML text.
        return TCommon.parseRecvMsg(super.recv(inputStream));
    }
}
