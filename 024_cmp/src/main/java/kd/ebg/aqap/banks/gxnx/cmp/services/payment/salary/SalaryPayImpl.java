/*
 * Submits salary payouts as CBE009, with the body from Packer.packSalary. It names
 * QuerySalaryPayImpl (CBE011) as their result query.
 */
package kd.ebg.aqap.banks.gxnx.cmp.services.payment.salary;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gxnx.cmp.services.payment.GxnxCmpPayImpl;
import kd.ebg.aqap.banks.gxnx.cmp.services.utils.Packer;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;

/**
 * CBE009 代发工资
 */
public class SalaryPayImpl extends GxnxCmpPayImpl {

    @Override
    public int getBatchSize() {
        // Up to 1000 payments per request. parsePay then decides one state from the single
        // response head and applies it to the whole batch.
        return 1000;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QuerySalaryPayImpl.class;
    }

    @Override
    protected String packBody(BankPayRequest bankPayRequest) {
        return Packer.packSalary(bankPayRequest);
    }

    @Override
    public String getBizCode() {
        return "CBE009";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资", "SalaryPayImpl_CBE009", "ebg-aqap-banks-gxnx-cmp");
    }
}
