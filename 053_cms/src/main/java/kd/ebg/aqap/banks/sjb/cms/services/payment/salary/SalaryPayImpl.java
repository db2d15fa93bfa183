/*
 * Submits a salary batch. pack turns every payment of the request into one message through
 * PayPacker, and the shared AbstractSjbCmsPayImpl base does the remaining work. defaultQueryClass
 * ties the batch to SalaryQueryPayImpl for later result queries.
 */
package kd.ebg.aqap.banks.sjb.cms.services.payment.salary;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sjb.cms.services.payment.AbstractSjbCmsPayImpl;
import kd.ebg.aqap.banks.sjb.cms.utils.TConstants;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;

/**
 * 代发工资（300002 交易），明细文件经前置代理上传；结果由 200201 交易按批次号查询。
 */
public class SalaryPayImpl extends AbstractSjbCmsPayImpl {

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return SalaryQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        return PayPacker.packPay(request.getPaymentInfos());
    }

    @Override
    public String getBizCode() {
        return TConstants.CODE_Salary;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资", "SalaryPayImpl_0", "ebg-aqap-banks-sjb-cms");
    }
}
