/*
 * Sends one same-bank transfer to the bank and records whether the bank accepted it. The framework
 * calls match to pick this class and pack to build the length-prefixed XML request from a single
 * PaymentInfo. It then calls recv to turn the raw reply into the string that parse reads, and
 * parse to set the payment state. Acceptance only moves a payment to SUBMITED. The final success
 * or failure is read later through SameBankQueryPayImpl, which defaultQueryClass names.
 */
package kd.ebg.aqap.banks.jsb.cmp.service.payment.samebank;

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

public class SameBankPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // One payment per request; pack also rejects arrays longer than one, so the two limits
        // must change together.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // The query class sends the same bank batch sequence id as reqSerialNo that pack sends
        // here as req_no, so both must keep using that id.
        return SameBankQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "03020104B0210";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("同行转账", "SameBankPayImpl_0", "ebg-aqap-banks-jsb-cmp");
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // 工资代发不走同行支付
        if ("pay_for_salary".equals(paymentInfo.getSubBizType())) {
            return false;
        }
        // A capital allocation payment is taken even when is2SameBank is false, and pack still
        // sends it with tfrType 1.
        return paymentInfo.is2SameBank() || "pay_for_capital_allocation".equalsIgnoreCase(paymentInfo.getSubBizType());
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        // An empty array passes this check and then fails at index 0, so callers must supply
        // exactly one payment.
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(
                 ResManager.loadKDString("同行转账不支持批量付款。", "SameBankPayImpl_1", "ebg-aqap-banks-jsb-cmp"));
        }
        PaymentInfo paymentInfo = paymentInfos[0];
        // The bank batch sequence id becomes req_no in the head; buildHead returns the ap root
        // with an empty body, which the lines below fill in order.
        Element root = Packer.buildHead( "00003020104B0210", paymentInfos[0].getBankBatchSeqId());
        Element body = JDomUtils.getChildElement(root, "body");
        // 币种
        JDomUtils.addChild(body, "currency",paymentInfo.getCurrency());
        // 付款人账号
        JDomUtils.addChild(body, "payAcctNo",paymentInfo.getAccNo());
        // 付款人名称
        JDomUtils.addChild(body, "payAcctName",paymentInfo.getAccName());
        // 金额
        JDomUtils.addChild(body, "amt",paymentInfos[0].getAmount().toPlainString());
        // 凭证类型
        JDomUtils.addChild(body, "voucherType","");
        // 凭证号 即客户流水号
        JDomUtils.addChild(body, "voucherNo",paymentInfo.getBankDetailSeqId());
        // 收款人账号
        JDomUtils.addChild(body, "rcvAcctNo",paymentInfo.getIncomeAccNo());
        // 收款人名称
        JDomUtils.addChild(body, "rcvAcctName",paymentInfo.getIncomeAccName());
        // 对方行类型  ，1-本行 2-跨行
        JDomUtils.addChild(body, "tfrType","1");
        //摘要
        JDomUtils.addChild(body, "summary",paymentInfo.getExplanation());
        //附言
        JDomUtils.addChild(body, "postscript",paymentInfo.getExplanation());
        String xmlStr = JDomUtils.root2StringWithoutXMLDeclaration(root, RequestContextUtils.getCharset());
        return Packer.buildCommonMsg(xmlStr);
    }


    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        BankResponse bankResponse = Parser.parser(root);
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        // Only 0_0000 counts as accepted; in both branches the bank's own code and message are
        // stored alongside the state.
        if ("0_0000".equals(bankResponse.getResponseCode())) {
            // The list form updates every payment in the request, which pack limits to one.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("提交银行成功", "SameBankPayImpl_2", "ebg-aqap-banks-jsb-cmp"),
                    bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        } else {
            // 响应报文报错后不去处理 直接设为未知状态。
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "SameBankPayImpl_3", "ebg-aqap-banks-jsb-cmp"),
                    bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * 解析接收到的数据，取得业务数据
     */
    @Override
    public String recv(InputStream inputStream) {
        // super.recv reads the raw reply from the stream, and parse receives whatever
        // Parser.parseRecvMsg returns from it.
        String body = super.recv(inputStream);
        return Parser.parseRecvMsg(body);
    }
}
