/*
 * Shared submit step for the bank's payment transactions. A subclass supplies only its transaction
 * code, its body and its result-query class. pack joins the code and body as "code|#body". parse
 * records the bank's answer on the request's own PaymentInfo objects through Parser.parsePay and
 * returns that same list.
 */
package kd.ebg.aqap.banks.gxnx.cmp.services.payment;

import kd.ebg.aqap.banks.gxnx.cmp.services.utils.HttpAccessUtil;
import kd.ebg.aqap.banks.gxnx.cmp.services.utils.Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

/**
 * 付款提交：请求报文为 "交易码|#报文体"，每个交易只给出自己的报文体、交易码和结果查询；应答由 Parser.parsePay 解析。
 */
public abstract class GxnxCmpPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public void configFactory(ConnectionFactory factory) {
        HttpAccessUtil.configFactory(factory);
    }

    @Override
    public int getBatchSize() {
        // One payment per request by default. SalaryPayImpl raises this to 1000.
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return HttpAccessUtil.buildRequest(getBizCode(), packBody(bankPayRequest));
    }

    /**
     * 本交易的报文体。
     */
    protected abstract String packBody(BankPayRequest bankPayRequest);

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        Parser.parsePay(bankPayRequest.getPaymentInfos(), rspStr);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return null;
    }
}
