package kd.ebg.aqap.business.apply.atomic;

import kd.ebg.aqap.business.apply.bank.BankQueryApplyRequest;
import kd.ebg.aqap.business.apply.bank.EBBankQueryApplyResponse;
import kd.ebg.egf.common.framework.bank.api.IBankService;

/** Stand-in for the platform: the service that queries the state of a sign-up. */
public interface IQueryApply extends IBankService {
    EBBankQueryApplyResponse doBiz(BankQueryApplyRequest request);
}
