/*
 * Sends salary-style batch payments under transaction code CebankGZBatchPayNewJCOp. The message is
 * built with PackerUtil.packSalary and the reply is read with ParserUtil.parseSalaryResponse. It
 * shares both helpers with SalaryPayImpl and differs in transaction code, query class and which
 * payments match. CommSalaryQueryPayImpl, named by defaultQueryClass, is its status query.
 */
package kd.ebg.aqap.banks.bjb.dc.service.payment.salary;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.bjb.dc.service.PackerUtil;
import kd.ebg.aqap.banks.bjb.dc.service.ParserUtil;
import kd.ebg.aqap.banks.bjb.dc.service.login.LoginImpl;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

/**
 * Description: 通用格式代发工资
 */
public class CommSalaryPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public void configFactory(ConnectionFactory factory) {
        LoginImpl.getInstance().configFactoryForSession(factory, true);
    }

    @Override
    public int getBatchSize() {
        // Unlike the other classes here, the batch size comes from BankBusinessConfig rather than
        // a fixed 60.
        return BankBusinessConfig.getBatchPaySize();
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return CommSalaryQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "ebg_dev";
    }

    @Override
    public String getBizCode() {
        return "CebankGZBatchPayNewJCOp";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资", "CommSalaryPayImpl_0", "ebg-aqap-banks-bjb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // First case: a plain "pay" to an individual at the same bank while the cross-bank
        // reimbursement setting is on; the other-bank counterpart goes to PayImpl.
        if (("pay".equals(paymentInfo.getSubBizType()) && BankBusinessConfig.isCebankKHReimburseOp()
                && paymentInfo.is2Individual() && paymentInfo.is2SameBank())) {
            return true;
        }
        // Second case: salary payments are taken only from cash pool accounts, and
        // SalaryPayImpl.match takes the remaining ones.
        if ("pay_for_salary".equalsIgnoreCase(paymentInfo.getSubBizType())) {
            return BankBusinessConfig.isCashPoolAcnt(paymentInfo.getAccNo());
        }
        return false;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // Must stay equal to getBizCode.
        String transCode = "CebankGZBatchPayNewJCOp";
        return PackerUtil.packSalary(bankPayRequest, transCode);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest paymentRequest, String responseStr) {
        return ParserUtil.parseSalaryResponse(paymentRequest, responseStr);
    }
}
