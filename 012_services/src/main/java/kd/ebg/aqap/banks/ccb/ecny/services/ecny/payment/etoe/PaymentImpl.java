/*
 * Connects the NWXM05 wallet transfer to the payment framework. pack delegates to PayPacker. parse
 * runs PayParser over the same payment array and wraps the request's payments in the response.
 * defaultQueryClass sends result queries to QueryPaymentImpl, whose NWXM06 request looks the
 * payment up by its bank batch sequence id. The batch size of one matches PayPacker, which throws
 * for arrays of more than one element.
 */
package kd.ebg.aqap.banks.ccb.ecny.services.ecny.payment.etoe;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

public class PaymentImpl extends AbstractPayImpl implements IPay {

    /**
     * 指定该接口实现支持的批量大小
     *
     * @return
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    /**
     * 指定该接口对应的查询接口实现类
     *
     * @return
     */
    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPaymentImpl.class;
    }


    /**
     * 明确开发者信息
     *
     * @return
     */
    @Override
    public String getDeveloper() {
        return "lee";
    }


    /**
     * 返回该类对应的交易码
     *
     * @return
     */
    @Override
    public String getBizCode() {
        return "NWXM05";
    }


    /**
     * 返回该类对应的交易描述
     *
     * @return
     */
    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("NWXM05DC/EP钱包通用转账交易。",
                "PaymentImpl_0", "ebg-aqap-banks-ccb-ecny", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }


    /**
     * 拼装银行请求报文
     *
     * @param request
     * @return
     */
    @Override
    public String pack(BankPayRequest request) {
        // getPaymentInfoAsArray supplies the array PayPacker expects. More than one element makes
        // packing throw a service exception instead of returning XML.
        return new PayPacker().packPay(request.getPaymentInfoAsArray());
    }

    /**
     * 解析银行请求回来的报文，并作相应的错误处理
     *
     * @param request
     * @param responseStr
     * @return
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        // The response is built from request.getPaymentInfos(), not from anything parsePay
        // returns. Parsing therefore has an effect here only through its side effects or by
        // throwing.
        PayParser parser = new PayParser();
        parser.parsePay(request.getPaymentInfoAsArray(), responseStr);
        return new EBBankPayResponse(request.getPaymentInfos());
    }
}
