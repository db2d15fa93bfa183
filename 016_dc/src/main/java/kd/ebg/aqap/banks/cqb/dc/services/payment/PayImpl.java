/*
 * Sends payments one per batch. Packing and parsing go to the shared packer and parser, and
 * QueryPayImpl is named as the default class for checking payment status. match accepts only the
 * pay and pay_for_salary sub business types, ignoring case.
 */
package kd.ebg.aqap.banks.cqb.dc.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cqb.dc.services.CQB_DC_Packer;
import kd.ebg.aqap.banks.cqb.dc.services.CQB_DC_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

/***
 *
 * @Description                  重庆银行 批量转账
 */
public class PayImpl extends AbstractPayImpl implements IPay {
    @Override
    public int getBatchSize() {
        // A batch size of 1 means each BankPayRequest carries one payment, even though the packer
        // method is the batch one.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return CQB_DC_Packer.packBatchPay(bankPayRequest);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String s) {
        return CQB_DC_Parser.parseBatchPay(bankPayRequest, s);
    }


    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "4409";
    }

    @Override
    public String getBizDesc() {
        String desc = ResManager.loadKDString("批量转账", "PayImpl_0", "ebg-aqap-banks-cqb-dc", new Object[0]);
        return desc;
    }


    @Override
    public boolean match(PaymentInfo paymentInfo) {

        // Calling equalsIgnoreCase on the literal makes a null sub business type return false
        // instead of throwing.
        return "pay_for_salary".equalsIgnoreCase(paymentInfo.getSubBizType()) ||
                "pay".equalsIgnoreCase(paymentInfo.getSubBizType());
    }
}
