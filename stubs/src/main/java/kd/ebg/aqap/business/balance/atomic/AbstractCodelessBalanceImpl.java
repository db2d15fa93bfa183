package kd.ebg.aqap.business.balance.atomic;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * Stand-in for the platform's balance template for connectors whose messages are configured (by
 * message structure ID) instead of coded: where pack gives no message, no structure is configured
 * here, and the query fails saying so.
 */
public abstract class AbstractCodelessBalanceImpl extends AbstractBalanceImpl {
    /** The ID of the configured message structure the request is packed with. */
    public abstract String getStructIdPacker();

    @Override
    public EBBankBalanceResponse process(BankBalanceRequest request) {
        String message = pack(request);
        if (message == null) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString(
                    "未配置报文结构%s，无法组装余额查询报文。", "AbstractCodelessBalanceImpl_0", "ebg-aqap-business"),
                    getStructIdPacker()));
        }
        return parse(request, doExchange(message));
    }
}
