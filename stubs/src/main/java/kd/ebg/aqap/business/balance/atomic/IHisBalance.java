package kd.ebg.aqap.business.balance.atomic;

import java.time.LocalDate;

import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.framework.bank.api.IBankService;

/** Stand-in for the platform: the past days' balance service. */
public interface IHisBalance extends IBankService {
    EBBankBalanceResponse doBiz(BankBalanceRequest request);

    /** The earliest day the bank answers for; null: no limit. */
    LocalDate limitDate();

    /** How many days one request covers; 0 or less: the whole range at once. */
    default int queryDays() {
        return 0;
    }
}
