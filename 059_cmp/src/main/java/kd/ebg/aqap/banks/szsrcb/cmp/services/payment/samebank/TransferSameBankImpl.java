/*
 * Sends one same-bank payment to the bank as an XML request and turns the bank's reply into
 * payment states. pack builds the request from the first payment, recv passes the raw reply
 * through Common, and parse reads the reply head to mark the payments submitted or unknown. The
 * final outcome is left to QueryPay, the default query class.
 */
package kd.ebg.aqap.banks.szsrcb.cmp.services.payment.samebank;

import java.io.InputStream;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.szsrcb.cmp.services.Common;
import kd.ebg.aqap.banks.szsrcb.cmp.services.Packer;
import kd.ebg.aqap.banks.szsrcb.cmp.services.payment.QueryPay;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TransferSameBankImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // One payment per request, which is why pack reads only the first entry of the array.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPay.class;
    }

    //一条明细
    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();

        String tr_code = "03020104B0210";
        // The transaction code here must match the one returned by getBizCode.
        Element ap = Packer.createCommonHead(tr_code, paymentInfos[0].getBankBatchSeqId(), "0");

        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "currency", paymentInfos[0].getCurrency());
        JDomUtils.addChild(body, "payAcctNo", paymentInfos[0].getAccNo());
        JDomUtils.addChild(body, "payAcctName", paymentInfos[0].getAccName());


        // 保留两位小数，截断多余位数
        String amount = paymentInfos[0].getAmount().setScale(2, 1).toPlainString();
        // For example, 12.349 becomes "12.34" and 5 becomes "5.00".
        JDomUtils.addChild(body, "amt", amount);
        JDomUtils.addChild(body, "rcvAcctNo", paymentInfos[0].getIncomeAccNo());
        JDomUtils.addChild(body, "rcvAcctName", paymentInfos[0].getIncomeAccName());
        JDomUtils.addChild(body, "tfrType", "1");

        // An empty explanation falls back to a localized default text, and the same text fills
        // both summary and postscript.
        String exp = StringUtils.isEmpty(paymentInfos[0].getExplanation()) ? ResManager.loadKDString("银企付款", "TransferSameBankImpl_0", "ebg-aqap-banks-szsrcb-cmp", new Object[0]) : paymentInfos[0].getExplanation();
        JDomUtils.addChild(body, "summary", exp);
        JDomUtils.addChild(body, "postscript", exp);
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, RequestContextUtils.getCharset());
        // The XML is written without a declaration in the request charset, then wrapped by Common
        // before sending.
        return Common.createCommonMsg(xmlMsg);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element ap = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element head = ap.getChild("head");
        BankResponse response = Common.parseBankResponse(head);

        // Only code "0_0000" counts as accepted, and even then the payment is only marked
        // submitted; the final result comes from the query.
        if ("0_0000".equals(response.getResponseCode())){
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "TransferSameBankImpl_1", "ebg-aqap-banks-szsrcb-cmp", new Object[0]),
                    response.getResponseCode(), response.getResponseMessage());

        }else{
            // Any other code marks the payment unknown rather than failed, leaving the result to
            // the query.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "TransferSameBankImpl_2", "ebg-aqap-banks-szsrcb-cmp", new Object[0]),
                    response.getResponseCode(), response.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Same transaction code as the one packed into the request head.
        return "03020104B0210";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("同行付款", "TransferSameBankImpl_3", "ebg-aqap-banks-szsrcb-cmp", new Object[0]);
    }


    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Always false, so this check never selects this implementation for a payment.
        return false;
    }


    @Override
    public String recv(InputStream inputStream) {
        // The superclass reads the raw stream, and Common then processes it before parse receives
        // it as rspStr.
        return Common.parseRecvMsg(super.recv(inputStream));
    }
}
