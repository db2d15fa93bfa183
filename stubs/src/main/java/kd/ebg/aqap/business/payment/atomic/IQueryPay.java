package kd.ebg.aqap.business.payment.atomic;

import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.egf.common.framework.bank.api.IBankService;

/** Stand-in for the platform: the payment state query service. */
public interface IQueryPay extends IBankService {
    EBBankPayResponse doBiz(BankPayRequest request);

    /** How many payments one call takes; 0 or less: all of them. */
    int getBatchSize();

    /** The service's entry: runs the template unless the connector does it its own way. */
    default EBBankPayResponse queryPay(BankPayRequest request) {
        return doBiz(request);
    }
}
