package kd.ebg.aqap.business.balance.atomic;

import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.framework.bank.api.IBankService;

/** Stand-in for the platform: the balance service. */
public interface IBalance extends IBankService {
    EBBankBalanceResponse doBiz(BankBalanceRequest request);

    /** Whether this service is the one for the request, where a bank version registers several. */
    default boolean match(BankBalanceRequest request) {
        return true;
    }

    /** The service's entry: runs the template unless the connector does it its own way. */
    default EBBankBalanceResponse balance(BankBalanceRequest request) {
        return doBiz(request);
    }
}
