/*
 * Submits a batch of outgoing payments and records whether the bank accepted it. packBatchPay
 * builds a head with the pay service id and the first payment's batch sequence id, and a body from
 * all payments in the batch. parsePay reads only the reply head. A success code marks every
 * payment submitted, and any other code marks every payment unknown. Final results are left to the
 * query class returned by defaultQueryClass.
 */
package kd.ebg.aqap.banks.lzccb.dc.service.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.lzccb.dc.service.constant.CodeConstant;
import kd.ebg.aqap.banks.lzccb.dc.service.utils.CommonUtil;
import kd.ebg.aqap.banks.lzccb.dc.service.utils.RequestPacker;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.bank.info.BankResponse;

import org.jdom2.Element;

public class CompanyPayImpl extends AbstractPayImpl implements IPay {
    @Override
    public int getBatchSize() {
        return 200;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return CompanyQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return packBatchPay(bankPayRequest);
    }


    /**
     * The array must hold at least one payment, because the head takes its sequence id from the
     * first entry; an empty batch throws.
     */
    public String packBatchPay(BankPayRequest bankPayRequest) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        // 头部报文
        Element head = RequestPacker
                .getHeadPackerData(CodeConstant.SERVICE_ID_PAY, "1", paymentInfos[0].getBankBatchSeqId());
        // 请求体报文
        Element body = RequestPacker.getPayRequestBody(paymentInfos);
        String requestStr = RequestPacker.getRequest(head, body);

        return requestStr;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String res) {
        // The reply body is never read, so per-payment results from the bank are not used here.
        parsePay(bankPayRequest.getPaymentInfoAsArray(), res);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());

    }

    public void parsePay(PaymentInfo[] paymentInfos, String response) {
        // 一、解析和校验银行返回报文
        Element element = CommonUtil.getResponseElement(response);
        Element head = element.getChild("head");

        // 银行响应码解析，以及响应信息
        BankResponse headRsp = CommonUtil.parseBankResponse(head);
        String bankStatus = headRsp.getResponseCode();
        // 受理成功置为已提交，否则置为未知
        if (CodeConstant.BANK_RES_SUCCESS.equals(headRsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, PaymentState.SUBMITED.getCnName(),
                    bankStatus, headRsp.getResponseMessage());
        } else {
            // A rejected code gives unknown rather than failed, so a refused submit is never
            // recorded as failed by this class.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, PaymentState.UNKNOWN.getCnName(), bankStatus,
                    headRsp.getResponseMessage());
        }
    }


    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return CodeConstant.SERVICE_ID_PAY;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("批量对外支付","CompanyPayImpl_2","ebg-aqap-banks-lzccb-dc",new Object[0]);
    }


    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Always false, so this class never claims a payment through match.
        return false;
    }
}
