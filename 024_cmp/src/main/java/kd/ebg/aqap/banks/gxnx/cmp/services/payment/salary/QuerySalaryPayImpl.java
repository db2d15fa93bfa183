package kd.ebg.aqap.banks.gxnx.cmp.services.payment.salary;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gxnx.cmp.services.utils.Packer;
import kd.ebg.aqap.banks.gxnx.cmp.services.utils.Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

/**
 * CBE011 代发工资结果查询
 */
public class QuerySalaryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/corporbank/httpAccess");
        factory.setHttpHeader("Content-Type", "text/xml; charset=UTF-8");
    }

    @Override
    public int getBatchSize() {
        return 1000;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return getBizCode() + "|#" + Packer.packQuerySalary(bankPayRequest);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        Parser.parseQueryPay(bankPayRequest.getPaymentInfos(), rspStr);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return null;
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
