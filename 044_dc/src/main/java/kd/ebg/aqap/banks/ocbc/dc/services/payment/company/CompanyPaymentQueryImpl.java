/*
 * Asks the bank's transaction-verification service for the state of payments. QueryPayPacker
 * builds the message from the request's payments. QueryPayParser writes each result back into
 * those same PaymentInfo objects, which are then returned. A batch size of one means each request
 * carries a single payment.
 */
package kd.ebg.aqap.banks.ocbc.dc.services.payment.company;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

/**
 * Transaction verification [srv008_transactionVerify] of one payment by the serial it was sent with.
 */
public class CompanyPaymentQueryImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String pack(BankPayRequest request) {
        return QueryPayPacker.packQueryPay(request.getPaymentInfos().toArray(new PaymentInfo[0]));
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String response) {
        List<PaymentInfo> payments = request.getPaymentInfos();
        // The parser updates the payments in place and its return value is not used, so the
        // response wraps the request's own list.
        QueryPayParser.parseQueryPay(payments.toArray(new PaymentInfo[0]), response);
        return new EBBankPayResponse(payments);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // The path is /srv008_transactionVerify, taken from getBizCode.
        factory.setUri("/" + getBizCode());
        factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded;charset=" + RequestContextUtils.getCharset());
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "srv008_transactionVerify";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("动帐交易查证", "CompanyPaymentQueryImpl_0", "ebg-aqap-banks-ocbc-dc");
    }
}
