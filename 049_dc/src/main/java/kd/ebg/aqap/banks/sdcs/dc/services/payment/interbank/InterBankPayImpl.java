/*
 * Sends a single transfer to an account at another bank. match takes plain "pay" payments whose
 * payee is not at the same bank. pack generates a serial and stores it as "pay_serial" for
 * PaymentQuery. It then fills the request from the payment: payer, payee, payee CNAPS code,
 * amount, a route chosen by amount and the current time. parse hands the reply to
 * ParserHelper.parserPayResult, which records the state on the request's payment.
 */
package kd.ebg.aqap.banks.sdcs.dc.services.payment.interbank;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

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
 * 跨行转账支付。
 */
public class InterBankPayImpl extends AbstractPayImpl implements IPay {
    @Override
    public int getBatchSize() {
        return 1;
    }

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
        return "otherAccPay";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("跨行转账", "InterBankPayImpl_0", "ebg-aqap-banks-sdcs-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Unlike the allocation and salary matchers, this comparison is case-sensitive, and
        // same-bank "pay" payments are not matched here.
        return Objects.equals(paymentInfo.getSubBizType(), "pay") && !paymentInfo.is2SameBank();
    }

    @Override
    public String pack(BankPayRequest request) {
        String serial = PackerHelper.getSeq();
        // The batch size is 1, so only the first payment is packed.
        PaymentInfo payInfo = request.getPaymentInfos().get(0);

        PaymentInfoSysFiled.set(payInfo, "pay_serial", serial);

        Map<String, String> map = new HashMap<>(16);
        map.put("payAccount", payInfo.getAccNo());
        map.put("payAccountName", payInfo.getAccName());
        map.put("recAccount", payInfo.getIncomeAccNo());
        map.put("recAccountName", payInfo.getIncomeAccName());
        map.put("recAccountOpenBank", payInfo.getIncomeCnaps());
        map.put("recAccountOpenBankName", payInfo.getIncomeBankName());
        map.put("payAmount", payInfo.getAmount().toString());
        // 汇路：金额不低于50000用5，否则用7
        map.put("remRoute", payInfo.getAmount().compareTo(new BigDecimal(50000)) >= 0 ? "5" : "7");
        map.put("currencyType", payInfo.getCurrency());

        map.put("payUse", payInfo.getExplanation());

        // orderFlowNo carries the same serial that was stored as pay_serial, which is the value
        // PaymentQuery later sends back to the bank.
        map.put("orderFlowNo", serial);
        // The transaction time is taken when pack runs, not when the payment was created.
        map.put("trsDateTime", PackerHelper.formatDateTime(LocalDateTime.now()));

        return PackerHelper.packXML(map, getBizCode(), serial);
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
