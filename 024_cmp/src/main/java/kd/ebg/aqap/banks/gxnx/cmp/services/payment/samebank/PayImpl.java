/*
 * Submits a same-bank transfer as CBE003, with the body from Packer.packSameBankPay and one
 * payment per request. Results come from querypay.QueryPayImpl (CBE005), which the interbank
 * transfer also uses. Only the transaction code and the body differ from that transfer.
 */
package kd.ebg.aqap.banks.gxnx.cmp.services.payment.samebank;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gxnx.cmp.services.payment.GxnxCmpPayImpl;
import kd.ebg.aqap.banks.gxnx.cmp.services.payment.querypay.QueryPayImpl;
import kd.ebg.aqap.banks.gxnx.cmp.services.utils.Packer;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;

/**
 * CBE003 同行转账
 */
public class PayImpl extends GxnxCmpPayImpl {

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    protected String packBody(BankPayRequest bankPayRequest) {
        return Packer.packSameBankPay(bankPayRequest);
    }

    @Override
    public String getBizCode() {
        return "CBE003";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("同行转账", "PayImpl_CBE003", "ebg-aqap-banks-gxnx-cmp");
    }
}
