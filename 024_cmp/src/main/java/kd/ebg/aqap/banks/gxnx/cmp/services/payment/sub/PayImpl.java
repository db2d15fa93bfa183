/*
 * Submits an outgoing payment from a group sub-account as CBE013, with the body from
 * Packer.packSubAcntPay.
 */
package kd.ebg.aqap.banks.gxnx.cmp.services.payment.sub;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gxnx.cmp.services.payment.GxnxCmpPayImpl;
import kd.ebg.aqap.banks.gxnx.cmp.services.utils.Packer;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;

/**
 * CBE013 集团子账户对外付款
 */
public class PayImpl extends GxnxCmpPayImpl {

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // There is no import for it, so this QueryPayImpl is the one in this package: the CBE016
        // sub-account query, not the CBE005 query used by the transfers.
        return QueryPayImpl.class;
    }

    @Override
    protected String packBody(BankPayRequest bankPayRequest) {
        return Packer.packSubAcntPay(bankPayRequest);
    }

    @Override
    public String getBizCode() {
        return "CBE013";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("集团子账户对外付款", "PayImpl_CBE013", "ebg-aqap-banks-gxnx-cmp");
    }
}
