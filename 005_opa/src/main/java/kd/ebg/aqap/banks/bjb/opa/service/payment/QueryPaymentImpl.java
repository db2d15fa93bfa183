/*
 * Queries the outcome of one earlier transfer by the bank serial number that `PaymentImpl.parse`
 * stored as `BankRefID`. `pack` refuses to build a request without that number and sends it as
 * `orderSerialNo` under sub-business type "queryPay". `parse` uses `CommonParser.parseResponse`,
 * which throws unless the envelope status is submit success. It then reads `retCode` from the
 * first entry of the `ret` array, while `errMsg` and `result` come from the top-level object. The
 * result code is mapped to success, failure, submitted or unknown for every payment in the
 * request.
 */
package kd.ebg.aqap.banks.bjb.opa.service.payment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjb.opa.service.utils.CommonPacker;
import kd.ebg.aqap.banks.bjb.opa.service.utils.CommonParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

public class QueryPaymentImpl extends AbstractQueryPayImpl implements IQueryPay {
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);

        // 报文头
        JSONObject requestJson = CommonPacker.createData(paymentInfo.getBatchSeqID(), getBizCode());


        // Without a bank serial number there is nothing to query, so this raises a pay-unknown
        // exception rather than sending an empty order number.
        if (StringUtils.isEmpty(paymentInfo.getBankRefID())) {
            throw EBExceiptionUtil.payUnknownException(ResManager.loadKDString("银行查询流水返回为空",
                    "QueryPaymentImpl_1", "ebg-aqap-banks-bjb-opa", new Object[0]));
        }
        requestJson.put("orderSerialNo", paymentInfo.getBankRefID());
        String xmlRequest = CommonPacker.createRequest("queryPay", requestJson.toJSONString());

        return xmlRequest;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String res) {
        // Throws a service exception carrying the envelope code and message for any status other
        // than `SUBMIT_SUCCESS`; otherwise returns the decoded JSON text.
        res = CommonParser.parseResponse(res);

        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

        JSONObject response = JSONObject.parseObject(res);
        JSONArray ret = response.getJSONArray("ret");
        // Assumes the response has a non-empty `ret` array; only its first entry's `retCode` is
        // consulted.
        JSONObject jsonObject = ret.getJSONObject(0);
        String retCode = jsonObject.getString("retCode");
        String errMsg = response.getString("errMsg");
        String result = response.getString("result");

        // A `retCode` of "0000" only means the query itself worked; the transfer state comes from
        // `result`. For example, result "4" gives SUCCESS, "3" gives FAIL, "1", "2" or "11" give
        // SUBMITED, and anything else, including a missing result, gives UNKNOWN.
        if ("0000".equals(retCode)) {
            if ("4".equals(result)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, PaymentState.SUCCESS.getCnName(), retCode, errMsg);
            } else if ("3".equals(result)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, PaymentState.FAIL.getCnName(), retCode, errMsg);
            } else if ("1".equals(result) || "2".equals(result) || "11".equals(result)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, PaymentState.SUBMITED.getCnName(), retCode, errMsg);
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, PaymentState.UNKNOWN.getCnName(), retCode, errMsg);
            }
        } else {
            // A failed query leaves the payment UNKNOWN instead of FAIL, so a failed lookup never
            // closes a payment as failed.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, PaymentState.UNKNOWN.getCnName(), retCode, errMsg);
        }
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "devuser";
    }

    @Override
    public String getBizCode() {
        return "CebankQryOrderOp";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔转账查询", "QueryPaymentImpl_0", "ebg-aqap-banks-bjb-opa",
                new Object[0]);
    }
}
