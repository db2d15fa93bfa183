package kd.ebg.aqap.banks.xmb.dc.service.payment.allocation.transdown;

import java.util.Arrays;

import kd.ebg.aqap.banks.xmb.dc.Packer;
import kd.ebg.aqap.banks.xmb.dc.Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    @Override
    public int getBatchSize() {
        // One payment per query, matching the one-payment batches sent by the allocation-down
        // PaymentImpl.
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return Packer.packQueryPay(bankPayRequest.getPaymentInfoAsArray());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseMsg) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        // Results are written onto the array elements, which are the same PaymentInfo objects
        // carried by the request.
        Parser.parseQueryPayRsp(paymentInfos, responseMsg);
        EBBankPayResponse response = new EBBankPayResponse();
        response.setPaymentInfos(Arrays.asList(paymentInfos));
        return response;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CBE008";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // The same GBK XML content type as the payment request, applied after the base
        // configuration.
        factory.setHttpHeader("Content-Type", "application/xml;charset=GBK");
    }
}
