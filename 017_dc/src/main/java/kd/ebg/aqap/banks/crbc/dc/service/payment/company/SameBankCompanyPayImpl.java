/*
 * Builds and sends a same-bank company payment for one payment detail and records it as submitted.
 * pack puts the payer account, name and currency, a remark cut to 100 characters, the detail
 * sequence id as SEQ_NO, the amount, and the payee account and name into BODY. It sends no payee
 * bank fields and wraps the element with CommonUtil.getPackerData under the same-bank business
 * code. parse stores the bank's STATUS and RETMSG but sets SUBMITED whatever they hold.
 * CompanyQueryPayImpl, returned by defaultQueryClass, later resolves the result by querying with
 * that same sequence id as SERIALNO.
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
 * <p>行内对公付款</p>
 * 提交后的状态按明细逐笔查询。
 *
 */
public class SameBankCompanyPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // pack and parse read only index 0, relying on this size of 1.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return CompanyQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);

        //业务报文
        Element body = new Element("BODY");
        //付款方帐号
        JDomUtils.addChild(body, "BASE_ACCT_NO", paymentInfo.getAccNo());
        // 付款方名称
        JDomUtils.addChild(body, "ACCT_NAME", paymentInfo.getAccName());
        // 币别
        JDomUtils.addChild(body, "CCY", paymentInfo.getCurrency());
        //摘要，最多100个字符
        String explanation = paymentInfo.getExplanation();
        // This applies the same 100-character cut as the cross-bank class. A null or short remark
        // is sent as is, and a 120-character one loses its last 20 characters.
        if (StringUtils.isNotEmpty(explanation)) {
            if (explanation.length() > 100) {
                explanation = explanation.substring(0, 100);
            }
        }
        JDomUtils.addChild(body, "NARRATIVE", explanation);
        // 付款序号
        JDomUtils.addChild(body, "SEQ_NO", paymentInfo.getBankDetailSeqId());
        // 付款金额
        JDomUtils.addChild(body, "TRAN_AMT", paymentInfo.getAmount().toPlainString());
        // 收款人账号
        JDomUtils.addChild(body, "CP_ACCT_NO", paymentInfo.getIncomeAccNo());
        // 收款人名称
        JDomUtils.addChild(body, "CP_ACCT_NAME", paymentInfo.getIncomeAccName());
        String requestStr = CommonUtil.getPackerData(Constants.SAME_BANK_COMPANY_PAYMENT, body);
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

        // Submission never yields SUCCESS or FAIL here. STATUS is kept only as the bank's code on
        // the SUBMITED state, and a later query through CompanyQueryPayImpl moves the payment on.
        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, PaymentState.SUBMITED.getCnName(), status, retMsg);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "kdev";
    }

    @Override
    public String getBizCode() {
        return Constants.SAME_BANK_COMPANY_PAYMENT;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("同行对公付款", "SameBankCompanyPayImpl_0", "ebg-aqap-banks-crbc-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        //不参与自动识别
        return false;
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        // This is the same URI path as the cross-bank and query classes. Only the business code
        // inside the packed message differs.
        connectionFactory.setUri("/presystem/access");
    }
}
