/*
 * Submits salary payments to the bank as payroll entries (code 510006). match picks out payments
 * that UseConvertor classes as salary. The shared YnhtbPacker and YnhtbParser build and read the
 * messages. Their status is then checked through the same BatchQueryPayImpl used for ordinary
 * batch transfers.
 */
package kd.ebg.aqap.banks.ynhtb.dc.services.payment.salary;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ynhtb.dc.services.payment.batch.BatchQueryPayImpl;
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
 * 代发工资录入
 **/
public class SalaryPayImpl extends AbstractPayImpl implements IPay {

    /**
     * It reports the same 500-payment batch size as BatchPayImpl.
     */
    @Override
    public int getBatchSize() {
        return 500;
    }

    /**
     * A payment matches if its sub-type is pay or pay_for_salary and isSalary is true. Unlike
     * BatchPayImpl, there is no merge-flag check. For example, a plain pay payment that isSalary
     * reports as salary is accepted here even when it is not flagged to merge.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        boolean flag = "pay_for_salary".equals(paymentInfo.getSubBizType())
                || "pay".equals(paymentInfo.getSubBizType());
        flag=flag&&UseConvertor.isSalary(paymentInfo);
        return flag;
    }

    /**
     * Payroll submissions have no query class of their own and reuse the batch transfer status
     * query.
     */
    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return BatchQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        return YnhtbPacker.packSalaryPay(request);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        return YnhtbParser.parseSalaryPay(request, responseStr);
    }

    @Override
    public String getDeveloper() {
        return "dev_user";
    }

    @Override
    public String getBizCode() {
        return "510006";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资录入", "SalaryPayImpl_0", "ebg-aqap-banks-ynhtb-dc", new Object[0]);
    }

    /**
     * The XML content type is applied after the base factory setup, so it is the header value that
     * is sent.
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "text/xml");
    }
}
