/*
 * Result query CBE005, shared by the same-bank and the interbank transfer. Its body comes from
 * Packer.packQueryPay. The one-payment batch size and the row parsing are inherited from
 * GxnxCmpQueryPayImpl.
 */
package kd.ebg.aqap.banks.gxnx.cmp.services.payment.querypay;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gxnx.cmp.services.payment.GxnxCmpQueryPayImpl;
import kd.ebg.aqap.banks.gxnx.cmp.services.utils.Packer;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;

/**
 * CBE005 转账结果查询
 */
public class QueryPayImpl extends GxnxCmpQueryPayImpl {

    @Override
    protected String packBody(BankPayRequest bankPayRequest) {
        return Packer.packQueryPay(bankPayRequest);
    }

    @Override
    public String getBizCode() {
        return "CBE005";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("转账结果查询", "QueryPayImpl_CBE005", "ebg-aqap-banks-gxnx-cmp");
    }
}
