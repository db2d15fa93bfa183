/*
 * Asks the bank for the result of a single company payment. pack builds the query from the
 * request's payment list, and recv passes the raw reply through TCommon.parseRecvMsg before parse
 * sees it. parse then hands that reply to PaymentParser, which writes the state onto the first
 * payment, and returns the whole list as the response.
 */
package kd.ebg.aqap.banks.sjb.cms.services.payment.company;

import java.io.InputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sjb.cms.services.payment.PaymentParser;
import kd.ebg.aqap.banks.sjb.cms.services.payment.allocation.QueryPayPacker;
import kd.ebg.aqap.banks.sjb.cms.utils.TCommon;
import kd.ebg.aqap.banks.sjb.cms.utils.TConstants;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;

/**
 * 支付结果查询（200205 交易），按付款时的包号（凭证号）和提交日期查询。
 */
public class CompanyQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        // parse reads only index 0 of the payment list, so with a larger batch every payment after
        // the first would come back unchanged.
        return 1;
    }

    @Override
    public String pack(BankPayRequest request) {
        return QueryPayPacker.packQueryPay(request.getPaymentInfos());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String response) {
        PaymentParser.parseQueryPay(request.getPaymentInfos().get(0), response);
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public String recv(InputStream inputStream) {
        return TCommon.parseRecvMsg(super.recv(inputStream));
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return TConstants.CODE_PaymentState;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("支付结果查询", "CompanyQueryPayImpl_0", "ebg-aqap-banks-sjb-cms");
    }
}
