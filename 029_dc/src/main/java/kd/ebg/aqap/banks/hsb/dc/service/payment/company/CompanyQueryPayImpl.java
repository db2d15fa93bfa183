/*
 * Queries the outcome of one company payment with a 200205 request built from the first payment of
 * the request. pack sends the payment's detail sequence id and submit date inside a frame from
 * HSB_DC_Packer. parse checks the reply header through HSB_DC_Parser, and that same parser turns
 * the body's stat into a PaymentState. The caller's PaymentInfo is updated in place and returned
 * inside the response.
 */
package kd.ebg.aqap.banks.hsb.dc.service.payment.company;

import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hsb.dc.HSB_DC_Packer;
import kd.ebg.aqap.banks.hsb.dc.HSB_DC_Parser;
import kd.ebg.aqap.banks.hsb.dc.service.payment.HsbDcQueryPayImpl;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.jdom2.Element;

/**
 * 支付结果查询（200205 交易），按付款时的凭证号 cert_no 和提交日期查询；body 的 stat 为交易状态，error_info 为说明。
 */
public class CompanyQueryPayImpl extends HsbDcQueryPayImpl {

    @Override
    public String pack(BankPayRequest request) {
        // Only the first payment is queried, so an empty list throws IndexOutOfBoundsException
        // before anything is sent.
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
        Element root = HSB_DC_Packer.buildHead(getBizCode());
        Element body = JDomUtils.addChild(root, "body");
        // cert_no is the detail sequence id, the same value the tests see as cert_no in the 300001
        // payment request.
        JDomUtils.addChild(body, "cert_no", paymentInfo.getBankDetailSeqId());
        // req_no is always sent as an empty element; only cert_no and tr_acdt carry values.
        JDomUtils.addChild(body, "req_no", "");
        // BASIC_ISO_DATE writes the submit date as yyyyMMdd, and a null submit time throws
        // NullPointerException here.
        JDomUtils.addChild(body, "tr_acdt", paymentInfo.getSubmitSuccessTime().format(DateTimeFormatter.BASIC_ISO_DATE));
        return HSB_DC_Packer.buildCommonMsg(root);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        Element root = HSB_DC_Parser.parseRoot(responseStr);
        BankResponse response = HSB_DC_Parser.parseResponeCode(root);
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
        // 查询本身失败时结果未知，留待下次查询
        if (!HSB_DC_Parser.isSuccess(response)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "CompanyQueryPayImpl_0", "ebg-aqap-banks-hsb-dc"),
                    response.getResponseCode(), response.getResponseMessage());
        } else {
            Element body = root.getChild("body");
            // With a good header, stat decides the state. The explanation is error_info when the
            // body has one and the header's response message otherwise, so a blank error_info
            // never replaces the bank's text with nothing.
            HSB_DC_Parser.setPaymentState(paymentInfo, body.getChildTextTrim("stat"),
                    StringUtils.isEmpty(body.getChildTextTrim("error_info")) ? response.getResponseMessage() : body.getChildTextTrim("error_info"));
        }
        // The response wraps the request's own list, whose first element has just been updated.
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public String getBizCode() {
        return "200205";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("支付结果查询 (200205交易)", "CompanyQueryPayImpl_1", "ebg-aqap-banks-hsb-dc");
    }
}
