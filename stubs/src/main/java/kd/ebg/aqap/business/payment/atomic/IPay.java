package kd.ebg.aqap.business.payment.atomic;

import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.bank.api.IBankService;

/** Stand-in for the platform: the payment service. */
public interface IPay extends IBankService {
    EBBankPayResponse doBiz(BankPayRequest request);

    /** How many payments one call takes; 0 or less: all of them. */
    int getBatchSize();

    boolean match(PaymentInfo paymentInfo);

    /** The query service that syncs the state of the payments this service sent. */
    Class<? extends IQueryPay> defaultQueryClass();

    /** The service's entry: runs the template unless the connector does it its own way. */
    default EBBankPayResponse pay(BankPayRequest request) {
        return doBiz(request);
    }
}
