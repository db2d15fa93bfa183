/*
 * Sends a single cross-bank transfer to the bank and records whether the bank accepted it. pack
 * builds the transfer message for exactly one payment, keyed by the payment's bank batch sequence
 * id. parse reads the reply and marks the payment submitted or unknown. A successful submission is
 * not final, because the outcome is later obtained through OtherBankQueryPayImpl, which looks the
 * transfer up by that same id.
 */
package kd.ebg.aqap.banks.jsb.cmp.service.payment.otherbank;

import java.io.InputStream;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.jsb.cmp.service.util.Packer;
import kd.ebg.aqap.banks.jsb.cmp.service.util.Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class OtherBankPayImpl extends AbstractPayImpl implements IPay {

    /**
     * One payment per request, which the length check in pack enforces.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return OtherBankQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {

        return "";
    }

    @Override
    public String getBizCode() {
        return "03020104B0211";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("跨行转账", "OtherBankPayImpl_0", "ebg-aqap-banks-jsb-cmp",
                new Object[0]);
    }

    /**
     * Accepts every payment except salary payments and payments to the same bank.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        if ("pay_for_salary".equals(paymentInfo.getSubBizType())) {
            return false;
        }
        return !paymentInfo.is2SameBank();
    }

    @Override
    public String pack(BankPayRequest request) {

        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("跨行转账不支持批量付款。",
                    "OtherBankPayImpl_1", "ebg-aqap-banks-jsb-cmp", new Object[0]));
        }
        PaymentInfo paymentInfo = paymentInfos[0];
        // The payment's bank batch sequence id is the serial in the message header.
        // OtherBankQueryPayImpl later sends the same id as reqSerialNo to find this transfer.
        Element root = Packer.buildHead("00003020104B0211", paymentInfos[0].getBankBatchSeqId());
        Element body = JDomUtils.getChildElement(root, "body");

        // "1" means same bank and "2" means another bank. Payments accepted by match are not
        // same-bank, so they send "2".
        JDomUtils.addChild(body, "bankFlag", paymentInfo.is2SameBank() ? "1" : "2");
        JDomUtils.addChild(body, "urgentFlag", paymentInfo.is2Urgent() ? "1" : "0");
        JDomUtils.addChild(body, "rcvBankNo", paymentInfo.getIncomeCnaps());
        JDomUtils.addChild(body, "rcvBankName", paymentInfo.getIncomeBankName());
        JDomUtils.addChild(body, "currency", paymentInfo.getCurrency());
        JDomUtils.addChild(body, "payAcctNo", paymentInfo.getAccNo());
        JDomUtils.addChild(body, "payAcctName", paymentInfo.getAccName());
        // toPlainString keeps the amount out of exponent notation, so a value such as 1E+3 is sent
        // as "1000".
        JDomUtils.addChild(body, "amt", paymentInfos[0].getAmount().toPlainString());
        JDomUtils.addChild(body, "rcvAcctNo", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(body, "rcvAcctName", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(body, "tfrType", "1");
        // The payment explanation fills both the summary and the postscript fields.
        JDomUtils.addChild(body, "summary", paymentInfo.getExplanation());
        JDomUtils.addChild(body, "postscript", paymentInfo.getExplanation());

        String xmlStr = JDomUtils.root2StringWithoutXMLDeclaration(root,
                RequestContextUtils.getCharset());
        return Packer.buildCommonMsg(xmlStr);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {

        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        BankResponse bankResponse = Parser.parser(root);
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        // Even a success code only marks the payments SUBMITED, because acceptance by the bank is
        // not the final result. Any other code leaves the first payment UNKNOWN, which covers the
        // whole request since the batch size is 1.
        if ("0_0000".equals(bankResponse.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("提交银行成功", "OtherBankPayImpl_2", "ebg-aqap-banks-jsb-cmp",
                            new Object[0]), bankResponse.getResponseCode(),
                    bankResponse.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", "OtherBankPayImpl_3",
                            "ebg-aqap-banks-jsb-cmp", new Object[0]),
                    bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Unwraps the raw reply through Parser before parse receives it.
     */
    @Override
    public String recv(InputStream inputStream) {
        return Parser.parseRecvMsg(super.recv(inputStream));
    }

}
