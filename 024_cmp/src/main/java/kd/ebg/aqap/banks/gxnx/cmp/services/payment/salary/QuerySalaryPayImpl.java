/*
 * Result query CBE011 for salary batches, with its body from Packer.packQuerySalary.
 */
package kd.ebg.aqap.banks.gxnx.cmp.services.payment.salary;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gxnx.cmp.services.payment.GxnxCmpQueryPayImpl;
import kd.ebg.aqap.banks.gxnx.cmp.services.utils.Packer;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;

/**
 * CBE011 代发工资结果查询
 */
public class QuerySalaryPayImpl extends GxnxCmpQueryPayImpl {

    @Override
    public int getBatchSize() {
        // Up to 1000 payments per query, matching SalaryPayImpl, so one submitted batch can be
        // checked in a single request.
        return 1000;
    }

    @Override
    protected String packBody(BankPayRequest bankPayRequest) {
        return Packer.packQuerySalary(bankPayRequest);
    }

    @Override
    public String getBizCode() {
        return "CBE011";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资结果查询", "QuerySalaryPayImpl_CBE011", "ebg-aqap-banks-gxnx-cmp");
    }
}
