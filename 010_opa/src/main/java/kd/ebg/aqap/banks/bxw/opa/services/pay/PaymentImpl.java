/*
 * Sends one payment to the bank through the SDK's single-payment call and writes the outcome back
 * onto that same PaymentInfo, which is then returned in the response. The merchant number comes
 * from the canal bank parameter, and the app ID comes from appID. QryPaymentImpl, the default
 * status query, rebuilds the transaction number the same way, so both classes must keep the same
 * formula for a later query to find the payment. A deal_result of 0 marks success and 1 marks
 * failure. Any other non-empty value marks the payment submitted, and an empty one marks it
 * unknown and then throws.
 */
package kd.ebg.aqap.banks.bxw.opa.services.pay;

import com.alibaba.fastjson.JSONObject;
import com.xwbank.sdk.entity.singlepayment.SinglePaymentInfo;

import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bxw.opa.services.utils.XWBResponse;
import kd.ebg.aqap.banks.bxw.opa.services.utils.XWUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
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

public class PaymentImpl extends AbstractPayImpl implements IPay {

    public int getBatchSize() {
        // One payment per request, which matches doBiz sending only index 0.
        return 1;
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // The request holds the single payment this call sends.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        String customID = EBContext.getContext().getCustomID();
        try {
            String appID = RequestContextUtils.getBankParameterValue("appID");
            String canal = RequestContextUtils.getBankParameterValue("canal");
            SinglePaymentInfo singlePaymentInfo = new SinglePaymentInfo();
            singlePaymentInfo.setAppId(appID);
            singlePaymentInfo.setVersion("1.0");
            singlePaymentInfo.setMcht_no(canal);
            //交易流水号：明细流水号 + 批次号前13位
            String trans_no = paymentInfo.getBankDetailSeqID() + paymentInfo.getBatchSeqID().substring(0, 13);
            singlePaymentInfo.setTran_no(trans_no);
            singlePaymentInfo.setPriority("HIGH");
            singlePaymentInfo.setPayer_acct_no(paymentInfo.getAccNo());
            singlePaymentInfo.setPayer_acct_name(paymentInfo.getAccName());
            singlePaymentInfo.setPayee_acct_no(paymentInfo.getIncomeAccNo());
            singlePaymentInfo.setPayee_acct_name(paymentInfo.getIncomeAccName());
            // The currency is always sent as CNY, whatever the payment itself states.
            singlePaymentInfo.setCcy("CNY");
            // The amount is cut, not rounded, to two decimals: 100.129 is sent as 100.12, and
            // 100.1 is sent as 100.10.
            singlePaymentInfo.setAmt(paymentInfo.getAmount().setScale(2, RoundingMode.DOWN).toString());
            singlePaymentInfo.setRemark(paymentInfo.getExplanation());
            singlePaymentInfo.setPurpose(paymentInfo.getExplanation());
            singlePaymentInfo.setMsg_spare("00001");
            // For payments to individuals, the payee type depends on the explanation text: if it
            // contains the localized credit-card word the type is CREDIT, otherwise DEBIT. A null
            // explanation would throw here.
            if (paymentInfo.is2Individual()) {
                if (paymentInfo.getExplanation().contains(ResManager.loadKDString("信用卡", "PaymentImpl_0", "ebg-aqap-banks-bxw-opa", new Object[0]))) {
                    singlePaymentInfo.setPayee_acct_type("CREDIT");
                } else {
                    singlePaymentInfo.setPayee_acct_type("DEBIT");
                }
            } else {
                // Company payees are sent as PUBLIC, and a CNAPS bank code is added only when one
                // is present.
                singlePaymentInfo.setPayee_acct_type("PUBLIC");
                if (!StringUtils.isEmpty(paymentInfo.getIncomeCnaps())) {
                    singlePaymentInfo.setPayee_op_bank_code(paymentInfo.getIncomeCnaps());
                }
            }
            XWBResponse xwbResponse = XWUtil.send(singlePaymentInfo, customID);
            if (!xwbResponse.isSuccess()) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回异常信息:%s。", "PaymentImpl_1", "ebg-aqap-banks-bxw-opa", new Object[0]), xwbResponse.getResponseMessage()));
            }
            JSONObject resp = xwbResponse.getData();
            String deal_result = resp.getString("deal_result");//交易结果
            String return_code = resp.getString("return_code");//处理码
            String return_message = resp.getString("return_message");//处理码描述
            if (StringUtils.isEmpty(deal_result)) {
                // The state is set to unknown before the throw, so the PaymentInfo records it even
                // though the call ends in an exception.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易未知", "PaymentImpl_2", "ebg-aqap-banks-bxw-opa", new Object[0]), return_code, return_message);
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回交易状态异常，状态码%1$s，返回信息%2$s。", "PaymentImpl_3", "ebg-aqap-banks-bxw-opa", new Object[0]), return_code, return_message));
            }
            if ("0".equalsIgnoreCase(deal_result)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "PaymentImpl_4", "ebg-aqap-banks-bxw-opa", new Object[0]), return_code, return_message);
            } else if ("1".equalsIgnoreCase(deal_result)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败", "PaymentImpl_5", "ebg-aqap-banks-bxw-opa", new Object[0]), return_code, return_message);
            } else {
                // Any non-empty result other than 0 or 1 is treated as still in process, and the
                // final outcome is left to the query class.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "PaymentImpl_6", "ebg-aqap-banks-bxw-opa", new Object[0]), return_code, return_message);
            }
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("业务处理过程出现异常。", "PaymentImpl_7", "ebg-aqap-banks-bxw-opa", new Object[0]), e);
        }
        // The returned list is the request's own list, now carrying the state set above.
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Status queries for payments sent here go to QryPaymentImpl.
     */
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QryPaymentImpl.class;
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

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // This implementation accepts every payment.
        return true;
    }
}
