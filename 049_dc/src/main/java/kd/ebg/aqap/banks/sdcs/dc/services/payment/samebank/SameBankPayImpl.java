/*
 * Handles same-bank transfers one payment at a time. A payment is chosen when its sub-business
 * type is "pay" and it goes to the same bank. It is packed into an XML request sent to the URI
 * from PackerHelper, and the reply is parsed against the same PaymentInfo list. Follow-up status
 * queries use PaymentQuery.
 */
package kd.ebg.aqap.banks.sdcs.dc.services.payment.samebank;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sdcs.dc.services.PackerHelper;
import kd.ebg.aqap.banks.sdcs.dc.services.ParserHelper;
import kd.ebg.aqap.banks.sdcs.dc.services.payment.PaymentQuery;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public class SameBankPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // A batch size of 1 is why pack reads only index 0 of the payment list.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return PaymentQuery.class;
    }

    @Override
    public String getDeveloper() {
        return "Developer";
    }

    @Override
    public String getBizCode() {
        return "enterpriseAccPay";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("同行转账","SameBankPayImpl_0",
                "ebg-aqap-banks-sdcs-dc",new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // The "pay" check ignores case, and the payment must also go to the same bank.
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType()) && paymentInfo.is2SameBank();
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        String serial = PackerHelper.getSeq();
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        // The serial is saved as the "pay_serial" field before packing, so the payment keeps the
        // same serial that packXML puts in the request.
        PaymentInfoSysFiled.set(paymentInfo, "pay_serial", serial);
        Map<String, String> param = PackerHelper.packParam(paymentInfo);
        String reqData = PackerHelper.packXML(param, this.getBizCode(), serial);
        return reqData;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String resXml) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        ParserHelper.parserPayResult(paymentInfos,resXml);
        // The response wraps the same list that was passed to the parser.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        connectionFactory.setUri(PackerHelper.addUrl());
    }
}
