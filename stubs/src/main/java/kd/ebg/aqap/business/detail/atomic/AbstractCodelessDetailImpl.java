package kd.ebg.aqap.business.detail.atomic;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * Stand-in for the platform's detail template for connectors whose messages are configured (by
 * message structure ID) instead of coded: where pack gives no message, no structure is configured
 * here, and the query fails saying so.
 */
public abstract class AbstractCodelessDetailImpl extends AbstractDetailImpl {
    /** The ID of the configured message structure the request is packed with. */
    public abstract String getStructIdPacker();

    /** The pattern the configured message writes dates with. */
    public String getDateStr() {
        return "yyyyMMdd";
    }

    @Override
    public EBBankDetailResponse process(BankDetailRequest request) {
        String message = pack(request);
        if (message == null) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString(
                    "未配置报文结构%s，无法组装明细查询报文。", "AbstractCodelessDetailImpl_0", "ebg-aqap-business"),
                    getStructIdPacker()));
        }
        return parse(request, doExchange(message));
    }
}
