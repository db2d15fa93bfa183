/*
 * Asks the bank for the status of one earlier payment and maps the answer onto its PaymentInfo.
 * The query repeats the transaction number that PaymentImpl sent, built from the detail sequence
 * ID and the first 13 characters of the batch ID. It uses the same appID and canal bank
 * parameters, with business type 01. The request's payment list is returned with the updated
 * state, and any exception, including a bank error, is rethrown as one generic service exception.
 */
package kd.ebg.aqap.banks.bxw.opa.services.pay;

import com.alibaba.fastjson.JSONObject;
import com.xwbank.sdk.entity.singletransstatusquery.SingleTransStatusQueryInfo;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bxw.opa.services.utils.XWBResponse;
import kd.ebg.aqap.banks.bxw.opa.services.utils.XWUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

public class QryPaymentImpl extends AbstractQueryPayImpl implements IQueryPay {

    public int getBatchSize() {
        // One payment per request, which matches doBiz querying only index 0.
        return 1;
    }


    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        String customID = EBContext.getContext().getCustomID();
        try {
            List<PaymentInfo> paymentInfos = request.getPaymentInfos();
            PaymentInfo paymentInfo = paymentInfos.get(0);
            SingleTransStatusQueryInfo singleTransStatusQueryInfo = new SingleTransStatusQueryInfo();
            String appID = RequestContextUtils.getBankParameterValue("appID");
            String canal = RequestContextUtils.getBankParameterValue("canal");
            singleTransStatusQueryInfo.setAppId(appID);
            singleTransStatusQueryInfo.setMcht_no(canal);
            singleTransStatusQueryInfo.setVersion("1.0");
            singleTransStatusQueryInfo.setBiz_type("01");
            // The account sent is the payee's account from the payment, not the payer's.
            singleTransStatusQueryInfo.setAcct_no(paymentInfo.getIncomeAccNo());
            //原交易流水号
            singleTransStatusQueryInfo.setOrig_tran_no(paymentInfo.getBankDetailSeqID() + paymentInfo.getBatchSeqID().substring(0,13));
            XWBResponse xwbResponse = XWUtil.send(singleTransStatusQueryInfo,customID);
            if (!xwbResponse.isSuccess()){
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回异常信息:%s。","QryPaymentImpl_0","ebg-aqap-banks-bxw-opa",new Object[0]),xwbResponse.getResponseMessage()));
            }
            JSONObject resp = xwbResponse.getData();
            // The status here comes from orig_deal_result, which describes the original payment,
            // unlike the deal_result that PaymentImpl reads.
            String deal_result = resp.getString("orig_deal_result");//原交易状态
            String return_code = resp.getString("return_code");//响应码
            String return_message = resp.getString("return_message");//响应码描述
            // An empty status marks the payment unknown and then throws, so the state is set even
            // though the call fails.
            if (StringUtils.isEmpty(deal_result)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,ResManager.loadKDString("交易未知","QryPaymentImpl_1","ebg-aqap-banks-bxw-opa",new Object[0]), return_code, return_message);
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回交易状态异常，状态码%1$s，返回信息%2$s。","QryPaymentImpl_2","ebg-aqap-banks-bxw-opa",new Object[0]), return_code, return_message));
            }
            if ("0".equalsIgnoreCase(deal_result)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功","QryPaymentImpl_3","ebg-aqap-banks-bxw-opa",new Object[0]), return_code, return_message);
            } else if ("1".equalsIgnoreCase(deal_result)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败","QryPaymentImpl_4","ebg-aqap-banks-bxw-opa",new Object[0]), return_code, return_message);
            } else if ("4".equalsIgnoreCase(deal_result)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("查无此交易","QryPaymentImpl_5","ebg-aqap-banks-bxw-opa",new Object[0]), return_code, return_message);
            }else if ("3".equalsIgnoreCase(deal_result)||"2".equalsIgnoreCase(deal_result)){
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易状态未知","QryPaymentImpl_6","ebg-aqap-banks-bxw-opa",new Object[0]), return_code, return_message);
            }else {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,ResManager.loadKDString("银行处理中","QryPaymentImpl_7","ebg-aqap-banks-bxw-opa",new Object[0]), return_code, return_message);
            }
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("业务处理过程出现异常。","QryPaymentImpl_8","ebg-aqap-banks-bxw-opa",new Object[0]), e);
        }
        // Returns the request's own list; only index 0 has been updated, which matches the batch
        // size of 1.
        return new EBBankPayResponse(request.getPaymentInfos());
    }


    public String pack(BankPayRequest bankPayRequest) {
        return null;
    }

    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String response) {
        return null;
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return null;
    }
}
