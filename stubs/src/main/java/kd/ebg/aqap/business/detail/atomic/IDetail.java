package kd.ebg.aqap.business.detail.atomic;

import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.egf.common.framework.bank.api.IBankService;

/** Stand-in for the platform: the today's statement service. */
public interface IDetail extends IBankService {
    EBBankDetailResponse doBiz(BankDetailRequest request);

    /** The service's entry: runs the template unless the connector does it its own way. */
    default EBBankDetailResponse detail(BankDetailRequest request) {
        return doBiz(request);
    }
}
