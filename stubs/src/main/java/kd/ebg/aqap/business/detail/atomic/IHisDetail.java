package kd.ebg.aqap.business.detail.atomic;

import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.egf.common.framework.bank.api.IBankService;

/** Stand-in for the platform: the past days' statement service. */
public interface IHisDetail extends IBankService {
    EBBankDetailResponse doBiz(BankDetailRequest request);

    /** The service's entry: runs the template unless the connector does it its own way. */
    default EBBankDetailResponse hisDetail(BankDetailRequest request) {
        return doBiz(request);
    }
}
