/*
 * Sends one cross-bank transfer (transaction code 200006) per request and maps the bank's
 * immediate reply to a payment state. Final results are left to QuerypayImpl. pack takes the
 * single PaymentInfo, rounds its amount to two places and fills in the payer, payee and remark.
 * Many optional fields are sent empty. parse marks the payment submitted on "0000" and unknown
 * otherwise, never failed. match picks this class for payments that are not to the same bank.
 */
package kd.ebg.aqap.banks.hlbrcb.cmp.services.payment.diffbank;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hlbrcb.cmp.services.payment.querypay.QuerypayImpl;
import kd.ebg.aqap.banks.hlbrcb.cmp.utils.Packer;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class PayImpl extends AbstractPayImpl implements IPay {
    @Override
    public int getBatchSize() {
        // A batch size of 1 is why pack reads only the PaymentInfo at index 0.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Payments left in SUBMITED or UNKNOWN state by parse are resolved through this query
        // class.
        return QuerypayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // 支付信息集合
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // 当前方法paymentInfos里面有且只有一个值，取第0个值
        PaymentInfo paymentInfo = paymentInfos.get(0);
        // Root 根节点
        Element root = Packer.createRoot4Pay("200006", paymentInfo);
        // The amount is written twice: as Amt directly under the root and as Amount inside Body.
        // Both use half-up rounding to two places, so 100.005 becomes "100.01" and 100 becomes
        // "100.00".
        Element body = JDomUtils.addChild(root, "Body");
        // 转账金额
        String amout = paymentInfo.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toString();

        //Amt
        JDomUtils.addChild(root, "Amt", amout);

        // 付款人信息
        //付款人账号
        JDomUtils.addChild(body, "PayerAcctNo", paymentInfo.getAccNo());
        //付款人户名
        JDomUtils.addChild(body, "PayerAcctName", paymentInfo.getAccName());
        //付款人地址
        JDomUtils.addChild(body, "PayerAddress", "");
        //业务客户号
        JDomUtils.addChild(body, "Bmo", "");
        //业务类型
        JDomUtils.addChild(body, "Drawmode", "1");
        // 证件类型
        JDomUtils.addChild(body, "Idtype", "");
        // 证件号码
        JDomUtils.addChild(body, "Idno", "");
        // 交易金额
        JDomUtils.addChild(body, "Amount", amout);
        // 收款人信息
        //收款人账号
        JDomUtils.addChild(body, "PayeeAcctNo", paymentInfo.getIncomeAccNo());
        //收款人户名
        JDomUtils.addChild(body, "PayeeAcctName", paymentInfo.getIncomeAccName());
        //收款人地址
        JDomUtils.addChild(body, "RecvAddress", "");
        //开户行号
        JDomUtils.addChild(body, "OpenBankNo", "");
        //收款人开户行行号
        JDomUtils.addChild(body, "RecvBankNo", "");
        //收款人开户行
        JDomUtils.addChild(body, "payeebank", "");
        //收款人开户行行名
        JDomUtils.addChild(body, "payeebankname", "");
        //代理代码
        JDomUtils.addChild(body, "agencycode", "");
        //备注
        JDomUtils.addChild(body, "Remark", paymentInfo.getUseCn());
        // 返回xml串
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String respXml) {
        // 支付请求信息
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

        // 根节点
        Element root = JDomUtils.string2Root(respXml, RequestContextUtils.getCharset());
        // Head节点
        Element head = root.getChild("Head");

        //交易返回码
        String respCode = head.getChildTextTrim("RspCode");
        // 交易返回信息
        String respInfo = head.getChildTextTrim("RspMsg");

        // The code must equal "0000" exactly. Every other code, including explicit errors, becomes
        // UNKNOWN rather than failed, so the final state comes from the status query.
        if ("0000".equals(respCode)) {
            // 成功
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "PayImpl_0", "ebg-aqap-banks-hlbrcb-cmp", new Object[0]), respCode, respInfo);
        } else {
            // 未知
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未知", "PayImpl_1", "ebg-aqap-banks-hlbrcb-cmp", new Object[0]), respCode, respInfo);
        }

        // The request's own PaymentInfo list is returned with its states already set by
        // setPaymentState.
        return new EBBankPayResponse(paymentInfos);

    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Unlike the detail service, no business code is reported here.
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    /**
     * 跨行转账时匹配，true表示跨行转账
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // True exactly when is2SameBank is false, so same-bank transfers are never routed to this
        // class.
        return !paymentInfo.is2SameBank();
    }
}
