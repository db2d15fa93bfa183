package kd.ebg.aqap.business.detail.atomic;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * Stand-in for the platform's detail template for overseas banks whose statements come as files
 * (read by the connector's file handlers) and whose messages are configured, not coded: where pack
 * gives no message, there is nothing to ask the bank, and the query fails saying so.
 */
public abstract class AbstractCodelssForeignDetailImpl extends AbstractDetailImpl {
    @Override
    public EBBankDetailResponse process(BankDetailRequest request) {
        String message = pack(request);
        if (message == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString(
                    "该银行的明细由银行文件提供，未配置查询报文。", "AbstractCodelssForeignDetailImpl_0",
                    "ebg-aqap-business"));
        }
        return parse(request, doExchange(message));
    }
}
