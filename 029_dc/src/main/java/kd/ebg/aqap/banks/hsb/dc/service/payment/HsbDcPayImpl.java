/*
 * Shared base for HSB_DC payment submissions. It fixes batches at one payment, sets the form and
 * GBK headers, and parses the reply head, marking every payment submitted on 0_0000 and unknown
 * otherwise. Subclasses supply pack, the transaction code and the query class.
 */
package kd.ebg.aqap.banks.hsb.dc.service.payment;

import kd.ebg.aqap.banks.hsb.dc.HSB_DC_Packer;
import kd.ebg.aqap.banks.hsb.dc.HSB_DC_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

/**
 * 付款提交：每批一笔（代发工资一批一次），应答只说明银行是否受理（HSB_DC_Parser.parsePay），结果由各自的查询得知；
 * 各交易给出自己的报文、交易码和结果查询。
 */
public abstract class HsbDcPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // Subclasses pack only the first payment of a request, so each batch must hold exactly
        // one.
        return 1;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        HSB_DC_Parser.parsePay(request.getPaymentInfos(), HSB_DC_Parser.parseResponeCode(HSB_DC_Parser.parseRoot(responseStr)));
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public void configFactory(ConnectionFactory connFactory) {
        HSB_DC_Packer.configFactory(connFactory);
    }

    @Override
    public String getDeveloper() {
        return "ebg_dev";
    }
}
