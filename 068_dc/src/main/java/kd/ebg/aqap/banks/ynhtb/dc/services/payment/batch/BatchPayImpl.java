/*
 * Submits merged non-salary transfers to the bank as one batch entry (code 510003). match decides
 * which payments come here. The shared YnhtbPacker and YnhtbParser build and read the messages.
 * The status of a submitted batch is then checked through BatchQueryPayImpl, the query class
 * returned by defaultQueryClass.
 */
package kd.ebg.aqap.banks.ynhtb.dc.services.payment.batch;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ynhtb.dc.utils.YnhtbPacker;
import kd.ebg.aqap.banks.ynhtb.dc.utils.YnhtbParser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.utils.UseConvertor;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

/**
 * 批量转账付款
 **/
public class BatchPayImpl extends AbstractPayImpl implements IPay {

    /**
     * This is the batch size the class reports to the framework, up to 500 payments per
     * submission.
     */
    @Override
    public int getBatchSize() {
        return 500;
    }

    /**
     * A payment matches only if its sub-type is pay or pay_for_salary, it is not classed as salary
     * by UseConvertor, and it is flagged to merge. For example, a pay_for_salary payment that
     * isSalary reports as salary is rejected here and goes to SalaryPayImpl instead.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        boolean flag = "pay".equals(paymentInfo.getSubBizType())
                || "pay_for_salary".equals(paymentInfo.getSubBizType());
        // Because isSalary must be false here and true in SalaryPayImpl, no payment can match both
        // classes. A non-salary payment that is not flagged to merge matches neither.
        flag=flag&&!UseConvertor.isSalary(paymentInfo)&&paymentInfo.is2Merge();
        return flag;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return BatchQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        return YnhtbPacker.packBatchPay(request);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        return YnhtbParser.parseBatchPay(request, responseStr);
    }

    @Override
    public String getDeveloper() {
        return "dev_user";
    }

    @Override
    public String getBizCode() {
        return "510003";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("批量转账录入", "BatchPayImpl_0", "ebg-aqap-banks-ynhtb-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "text/xml");
    }
}
