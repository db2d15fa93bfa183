/*
 * Sends a single same-bank company transfer as transaction 0010 and maps the bank's reply back
 * onto the payment. pack logs in afresh through LoginImpl to get a session id, builds the common
 * head with that id and the payment's bank detail sequence id, and adds one body row holding
 * payer, payee, currency, amount and usage. parse hands the reply to Parser.parsePayRsp. Status
 * follow-up uses InnerQueryPayImpl, which defaultQueryClass returns.
 */
package kd.ebg.aqap.banks.shrcb.dc.services.payment.company.inner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.shrcb.dc.services.login.LoginImpl;
import kd.ebg.aqap.banks.shrcb.dc.utils.Packer;
import kd.ebg.aqap.banks.shrcb.dc.utils.Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 同行对公转账（交易码 0010），仅支持单笔
 */
public class InnerPayImpl extends AbstractPayImpl implements IPay {
    @Override
    public int getBatchSize() {
        // Each request carries one payment, and pack refuses any request with more.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return InnerQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // More than one payment is refused here, and an empty list would fail at get(0) below, so
        // exactly one payment is required.
        if (paymentInfos.size() > 1) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("同行付款不支持批量付款。", "InnerPayImpl_0", "ebg-aqap-banks-shrcb-dc", new Object[0]));
        }
        PaymentInfo paymentInfo = paymentInfos.get(0);

        LoginImpl loginImpl = new LoginImpl();
        // A new login is made for every packet, so each transfer costs an extra round trip to the
        // bank before the payment itself.
        String sessionId = loginImpl.getSessionID();

        // The session id from the login above goes into the head together with this payment's bank
        // detail sequence id.
        Element root = Packer.createCommonHead("0010", sessionId, paymentInfo.getBankDetailSeqId());
        List<Map<String, Object>> bodyList = new ArrayList<>();

        // Insertion order is kept, so the fields appear in the body in the order they are put
        // here.
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("PayerAcctNo", paymentInfo.getAccNo());
        param.put("PayeeAcctNo", paymentInfo.getIncomeAccNo());
        param.put("PayeeAcctName", paymentInfo.getIncomeAccName());
        param.put("PayCurr", paymentInfo.getCurrency());
        param.put("PayAmount", paymentInfo.getAmount().toString());
        param.put("PayUsage", paymentInfo.getExplanation());
        bodyList.add(param);

        Packer.addBody(root, bodyList);
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        // The same list that Parser.parsePayRsp receives with the raw reply is wrapped in the
        // response, so any results it records on those PaymentInfo objects are returned.
        Parser.parsePayRsp(paymentInfos, responseStr);

        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "0010";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("同行对公转账", "InnerPayImpl_1", "ebg-aqap-banks-shrcb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // This uses the same servlet path as the login, and every request built from this factory
        // carries the Content-Encoding header.
        factory.setUri("/i2sc-client/ClientServlet/client.do");
        factory.setHttpHeader("Content-Encoding", "utf-8");
    }
}
