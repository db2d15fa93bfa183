package kd.ebg.aqap.business.apply.atomic;

import kd.ebg.aqap.business.apply.bank.BankApplyRequest;
import kd.ebg.aqap.business.apply.bank.EBBankApplyResponse;
import kd.ebg.egf.common.framework.bank.api.IBankService;

/** Stand-in for the platform: the service that signs an account up for bank functions. */
public interface IApply extends IBankService {
    EBBankApplyResponse doBiz(BankApplyRequest request);
}
