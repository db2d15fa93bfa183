/*
 * Sends salary batches from accounts that are not cash pool accounts, under transaction code
 * CebankGZBatchPayNewOp. Packing and parsing use the same PackerUtil.packSalary and
 * ParserUtil.parseSalaryResponse helpers as CommSalaryPayImpl, with only the transaction code
 * differing. SalaryQueryPayImpl is the paired query.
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
 * Description: 代发工资(新模式)
 */
public class SalaryPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public void configFactory(ConnectionFactory factory) {
        LoginImpl.getInstance().configFactoryForSession(factory, true);
    }

    @Override
    public int getBatchSize() {
        // Returns a fixed 60, whereas CommSalaryPayImpl reads its size from configuration.
        return 60;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return SalaryQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "ebg_dev";
    }

    @Override
    public String getBizCode() {
        return "CebankGZBatchPayNewOp";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资(新模式)", "SalaryPayImpl_0", "ebg-aqap-banks-bjb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // An exact "pay_for_salary" subtype goes here or to CommSalaryPayImpl depending only on
        // whether the payer is a cash pool account, so each such payment matches exactly one of
        // the two.
        if ("pay_for_salary".equals(paymentInfo.getSubBizType())) {
            return !BankBusinessConfig.isCashPoolAcnt(paymentInfo.getAccNo());
        }
        return false;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // Must stay equal to getBizCode.
        String transCode = "CebankGZBatchPayNewOp";
        return PackerUtil.packSalary(bankPayRequest, transCode);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest paymentRequest, String responseStr) {
        return ParserUtil.parseSalaryResponse(paymentRequest, responseStr);
    }
}
