/*
 * Queries the outcome of batches sent by SalaryPayImpl, using transaction code
 * CebankQryGZBatchDetailNewOp. pack delegates to PackerUtil.packSalaryQuery and parse to
 * ParserUtil.parseSalaryQueryResponse, the same helpers CommSalaryQueryPayImpl calls with its own
 * code.
 */
package kd.ebg.aqap.banks.bjb.dc.service.payment.salary;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjb.dc.service.PackerUtil;
import kd.ebg.aqap.banks.bjb.dc.service.ParserUtil;
import kd.ebg.aqap.banks.bjb.dc.service.login.LoginImpl;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

/**
 * Description: 代发工资(新模式)查询
 */
public class SalaryQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {


    @Override
    public void configFactory(ConnectionFactory factory) {
        // Passes false, like every query class here.
        LoginImpl.getInstance().configFactoryForSession(factory, false);
    }

    @Override
    public int getBatchSize() {
        return 60;
    }

    @Override
    public String getDeveloper() {
        return "ebg_dev";
    }

    @Override
    public String getBizCode() {
        return "CebankQryGZBatchDetailNewOp";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询代发工资(新模式)", "SalaryQueryPayImpl_0", "ebg-aqap-banks-bjb-dc", new Object[0]);
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // Must stay equal to getBizCode.
        String transCode = "CebankQryGZBatchDetailNewOp";
        return PackerUtil.packSalaryQuery(bankPayRequest, transCode);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest paymentRequest, String responseStr) {
        return ParserUtil.parseSalaryQueryResponse(paymentRequest, responseStr);
    }
}
