/*
 * Result query CBE016 for sub-account payments made by CBE013. The body comes from
 * Packer.packQuerySubAcntPay, and matching rows to payments by serialNo and stt is inherited.
 */
package kd.ebg.aqap.banks.gxnx.cmp.services.payment.sub;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gxnx.cmp.services.payment.GxnxCmpQueryPayImpl;
import kd.ebg.aqap.banks.gxnx.cmp.services.utils.Packer;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;

/**
 * CBE016 集团子账户对外付款结果查询
 */
public class QueryPayImpl extends GxnxCmpQueryPayImpl {

    @Override
    protected String packBody(BankPayRequest bankPayRequest) {
        return Packer.packQuerySubAcntPay(bankPayRequest);
    }

    @Override
    public String getBizCode() {
        return "CBE016";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("集团子账户对外付款结果查询", "QueryPayImpl_CBE016", "ebg-aqap-banks-gxnx-cmp");
    }
}
