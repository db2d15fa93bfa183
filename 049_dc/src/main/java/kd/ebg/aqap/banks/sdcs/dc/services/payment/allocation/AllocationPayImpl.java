/*
 * Sends a fund-allocation payment, one payment per request. pack creates a new serial and saves it
 * on the payment as "pay_serial", so that PaymentQuery can later ask about the same order. It then
 * builds the parameter map from the payment, adds a summary code and wraps everything as XML.
 * parse passes the raw reply to ParserHelper.parserPayResult, which sets the state on the
 * request's payment objects.
 */
package kd.ebg.aqap.banks.sdcs.dc.services.payment.allocation;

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

/**
 * 划拨支付。
 */
public class AllocationPayImpl extends AbstractPayImpl implements IPay {
    @Override
    public int getBatchSize() {
        return 1;
    }

    /**
     * Results of this payment are read back through PaymentQuery, which depends on the pay_serial
     * that pack stores.
     */
    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return PaymentQuery.class;
    }

    @Override
    public String getDeveloper() {
        return "Ranko";
    }

    @Override
    public String getBizCode() {
        return "enterpriseAcctranPay";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("划拨", "AllocationPayImpl_0", "ebg-aqap-banks-sdcs-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // The match ignores case, so "PAY_FOR_CAPITAL_ALLOCATION" also selects this class.
        return "pay_for_capital_allocation".equalsIgnoreCase(paymentInfo.getSubBizType());
    }

    @Override
    public String pack(BankPayRequest request) {
        String serial = PackerHelper.getSeq();
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);

        // This must happen in pack, before the message is sent; if the serial is not stored, the
        // later query throws an unknown-state exception.
        PaymentInfoSysFiled.set(paymentInfo, "pay_serial", serial);

        Map<String, String> param = PackerHelper.packParam(paymentInfo);
        // The summary code is chosen by the payment's use text through PackerHelper.DSCRPCODEMAP,
        // and it is added after packParam so it sits alongside the common fields.
        param.put("dscrpcode", PackerHelper.DSCRPCODEMAP.get(paymentInfo.getUseCn()));// 摘要代码对应支付详情

        return PackerHelper.packXML(param, getBizCode(), serial);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {

        ParserHelper.parserPayResult(request.getPaymentInfos(), responseStr);

        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri(PackerHelper.addUrl());
    }

}
