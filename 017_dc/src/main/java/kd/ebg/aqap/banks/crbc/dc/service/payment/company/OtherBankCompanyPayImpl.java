/*
 * Builds and sends a cross-bank company payment for one payment detail and records it as
 * submitted. pack maps the payer, the payee, the payee bank name and CNAPS code, the amount, a
 * localized purpose text and a remark cut to 100 characters into a BODY element. It then wraps
 * that element with CommonUtil.getPackerData under the cross-bank business code. parse reads
 * STATUS and RETMSG, but whatever STATUS holds it sets SUBMITED. The final outcome comes from
 * CompanyQueryPayImpl, named by defaultQueryClass, which queries by the same detail sequence id
 * that is sent here as SERIALNO.
 */
package kd.ebg.aqap.banks.crbc.dc.service.payment.company;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.crbc.dc.service.utils.CommonUtil;
import kd.ebg.aqap.banks.crbc.dc.service.utils.Constants;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * <p>跨行对公付款</p>
 *
 */
public class OtherBankCompanyPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // pack and parse read only index 0 of the payment list, relying on this size of 1.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // The query class is shared with SameBankCompanyPayImpl, so both kinds of payment are
        // followed up by the same TRAN_STATE mapping.
        return CompanyQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        //业务报文
        Element body = new Element("BODY");
        //付款方帐号
        JDomUtils.addChild(body, "PAYERACC", paymentInfo.getAccNo());
        // 付款方名称
        JDomUtils.addChild(body, "PAYERNAME", paymentInfo.getAccName());
        // 币别
        JDomUtils.addChild(body, "CURRENCY", paymentInfo.getCurrency());
        // 付款方开户行名称
        JDomUtils.addChild(body, "PAYERACCBANK", "");
        // 收款人类型
        JDomUtils.addChild(body, "CUSTMERTYPE", "2");
        // 收款人账号
        JDomUtils.addChild(body, "PAYEEACC", paymentInfo.getIncomeAccNo());
        // 收款人名称
        JDomUtils.addChild(body, "PAYEENAME", paymentInfo.getIncomeAccName());
        // 收款人开户行名称
        JDomUtils.addChild(body, "PAYEEACCBANKNAME", paymentInfo.getIncomeBankName());
        // 收款人开户行号
        JDomUtils.addChild(body, "PAYEEACCBANK", paymentInfo.getIncomeCnaps());
        // 交易金额
        JDomUtils.addChild(body, "AMOUNT", paymentInfo.getAmount().toPlainString());
        //业务类型：跨行(0)
        JDomUtils.addChild(body, "TRANSFERTYPE", "0");
        //用途
        JDomUtils.addChild(body, "PAYUSE", ResManager
                .loadKDString("跨行转出",
                        "OtherBankCompanyPayImpl_0",
                        "ebg-aqap-banks-crbc-dc",
                        new Object[0]));
        //摘要，最多100个字符
        String explanation = paymentInfo.getExplanation();
        // A null or empty remark passes through unchanged, and a 150-character remark is cut to
        // its first 100 characters. The cut counts Java chars.
        if (StringUtils.isNotEmpty(explanation)) {
            if (explanation.length() > 100) {
                explanation = explanation.substring(0, 100);
            }
        }
        JDomUtils.addChild(body, "REMARK", explanation);
        //业务序号. 就是明细id
        JDomUtils.addChild(body, "SERIALNO", paymentInfo.getBankDetailSeqId());
        String requestStr = CommonUtil.getPackerData(Constants.OTHER_BANK_COMPANY_PAYMENT, body);
        return requestStr;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String res) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        Element element = CommonUtil.resSuccessCheck(res);
        //业务报文
        Element body = element.getChild("BODY");
        String status = body.getChildText("STATUS");
        String retMsg = body.getChildText("RETMSG");
        // This step never sets SUCCESS or FAIL. The bank's STATUS and RETMSG are only stored
        // alongside the SUBMITED state.
        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, PaymentState.SUBMITED.getCnName(), status, retMsg);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "kdev";
    }

    @Override
    public String getBizCode() {
        return Constants.OTHER_BANK_COMPANY_PAYMENT;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("跨行对公付款", "OtherBankCompanyPayImpl_1", "ebg-aqap-banks-crbc-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        //不参与自动识别
        return false;
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        // This is the same URI path used by the same-bank and query classes. Requests differ by
        // the business code that is passed into CommonUtil.getPackerData.
        connectionFactory.setUri("/presystem/access");
    }
}
