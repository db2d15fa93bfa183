package kd.ebg.aqap.banks.gyb.dc.payment.otherbank.superBank;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;

/**
 * Cross-bank transfer of at most 50000, which the bank carries over its super online banking
 * channel: the same request as the ordinary cross-bank transfer, its result asked by its own query.
 */
public class TransferOtherBankImpl extends kd.ebg.aqap.banks.gyb.dc.payment.otherbank.TransferOtherBankImpl {

    /**
     * Pack and parse are inherited unchanged. Only the query differs, asked through
     * B2eQuerySuperBankTransferResult4UTF8.
     */
    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return TransferOtherBankQueryImpl.class;
    }

    @Override
    public String getBizDesc() {
        // Own resource key, so this channel shows apart from the ordinary cross-bank transfer.
        return ResManager.loadKDString("跨行转账（超级网银）", "TransferOtherBankImpl_1", "ebg-aqap-banks-gyb-dc", new Object[0]);
    }
}
