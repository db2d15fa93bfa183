/*
 * Shared result-query step. Each subclass gives its transaction code and body, and pack sends
 * "code|#body" to the same endpoint as the submit. parse lets Parser.parseQueryPay set each
 * PaymentInfo's state from the rows matched by serialNo, then returns the request's list.
 */
package kd.ebg.aqap.banks.gxnx.cmp.services.payment;

import kd.ebg.aqap.banks.gxnx.cmp.services.utils.HttpAccessUtil;
import kd.ebg.aqap.banks.gxnx.cmp.services.utils.Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

/**
 * 付款结果查询：请求报文为 "交易码|#报文体"，每个交易只给出自己的报文体和交易码；应答由 Parser.parseQueryPay 解析。
 */
public abstract class GxnxCmpQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public void configFactory(ConnectionFactory factory) {
        HttpAccessUtil.configFactory(factory);
    }

    @Override
    public int getBatchSize() {
        // One payment per query unless a subclass overrides it. QuerySalaryPayImpl uses 1000, the
        // same size as the salary batch it checks.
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
        Parser.parseQueryPay(bankPayRequest.getPaymentInfos(), rspStr);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return null;
    }
}
