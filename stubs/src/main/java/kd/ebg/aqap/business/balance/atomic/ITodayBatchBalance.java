package kd.ebg.aqap.business.balance.atomic;

import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.framework.bank.api.IBankService;

/** Stand-in for the platform: today's balance service that takes several accounts in one request. */
public interface ITodayBatchBalance extends IBankService {
    EBBankBalanceResponse doBiz(BankBalanceRequest request);

    /** How many accounts one request takes. */
    int limit();
}
