/*
 * Builds and reads a single-transfer payment for the bank's open platform. `pack` takes the first
 * `PaymentInfo` of the request and fills a JSON body with payer, payee, the amount in cents and
 * routing flags. It wraps that body in a one-element `opReqSet` array and passes it to
 * `CommonPacker`, which encodes it into an XML envelope under sub-business type "pay". `parse`
 * first checks the envelope status through `CommonParser`: a pre-submit failure marks the payment
 * failed, and any status other than submit success marks it unknown. Only after that does it read
 * `resultCode` and the bank serial number from the decoded JSON. `QueryPaymentImpl` later needs
 * that serial number to learn the final outcome.
 */
package kd.ebg.aqap.banks.bjb.opa.service.payment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjb.opa.service.utils.CommonPacker;
import kd.ebg.aqap.banks.bjb.opa.service.utils.CommonParser;
import kd.ebg.aqap.banks.bjb.opa.service.utils.ResBean;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.entity.biz.status.UpdateOpState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.log.EBGLogger;

public class PaymentImpl extends AbstractPayImpl implements IPay {
    EBGLogger logger = EBGLogger.getInstance().getLogger(PaymentImpl.class);

    @Override
    public int getBatchSize() {
        // One payment per request, which is why `pack` and `parse` only ever touch index 0 of the
        // payment list.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPaymentImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
        // 报文头
        JSONObject requestJson = CommonPacker.createData(paymentInfo.getBatchSeqID(), getBizCode());

        JSONObject opReqSet = new JSONObject();
        // 付款单位名称
        opReqSet.put("payEnpName", paymentInfo.getAccName());
        // 付款账号
        opReqSet.put("payAcct", paymentInfo.getAccNo());
        // 收款账号
        opReqSet.put("recAcct", paymentInfo.getIncomeAccNo());
        // 收款单位
        opReqSet.put("recAcctName", paymentInfo.getIncomeAccName());
        // 收款银行
        opReqSet.put("recBankName", paymentInfo.getIncomeBankName());
        // 转账金额 以分为单位
        BigDecimal amount = paymentInfo.getAmount();
        // Converts yuan to cents as a plain integer string, e.g. 12.34 becomes 1234.00, then scale
        // 0 gives "1234". `setScale(0)` has no rounding mode, so an amount with a nonzero third
        // decimal such as 12.345 throws `ArithmeticException` here.
        opReqSet.put("amount", amount.multiply(new BigDecimal(100)).setScale(0).toPlainString());
        // 付款用途
        opReqSet.put("payUse", paymentInfo.getExplanation());
        // 备注
        opReqSet.put("remark", paymentInfo.getExplanation());

        // The checks run in order: same bank wins over same city, and everything else falls to the
        // remote branch with flags "2"/"2".
        if (paymentInfo.is2SameBank()) {
            // 跨行标志 0-行内 1-同城 2-异地
            opReqSet.put("transFlag", "0");
            // 1-大额 2-小额 0-行内
            opReqSet.put("transmitType", "0");
        } else if (paymentInfo.is2SameCity()) {
            opReqSet.put("transFlag", "1");
            opReqSet.put("transmitType", "2");
        } else {
            opReqSet.put("transFlag", "2");
            opReqSet.put("transmitType", "2");
        }
        // 对私对公标志
        if (paymentInfo.is2Individual()) {
            opReqSet.put("recDepType", "1");
        } else {
            opReqSet.put("recDepType", "0");
        }
        opReqSet.put("isAgreeFlag", "1");

        JSONArray array = new JSONArray();
        // The bank expects a list even for one transfer, so the single payee object goes into a
        // one-element array.
        array.add(opReqSet);

        // 报文体
        requestJson.put("opReqSet", array);

        // The JSON is serialized only after the body is complete, because `createRequest`
        // base64-encodes the finished string.
        String xmlRequest = CommonPacker.createRequest("pay", requestJson.toJSONString());

        return xmlRequest;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String res) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

        ResBean resBean = CommonParser.parseCommonResponse(res);
        // `BEFORE_SUBMIT_FAIL` is the only envelope status treated as a definite failure; the
        // payment is marked FAIL with the PAY_FAIL update operation so it is not queried as
        // pending.
        if ("BEFORE_SUBMIT_FAIL".equals(resBean.getRetCode())) {
            logger.error("代理程序提交银行失败");
            EBGBusinessUtils.setPaymentState(paymentInfos.get(0), PaymentState.FAIL, PaymentState.FAIL.getCnName(), resBean.getRetCode(), resBean.getRetMes());
            paymentInfos.get(0).setBackErrorMsg(resBean.getRetMes());
            paymentInfos.get(0).setUpdateOperation(UpdateOpState.PAY_FAIL.getId());

            return new EBBankPayResponse(paymentInfos);
        } else if (!"SUBMIT_SUCCESS".equals(resBean.getRetCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos.get(0), PaymentState.UNKNOWN, PaymentState.UNKNOWN.getCnName(), resBean.getRetCode(), resBean.getRetMes());
            return new EBBankPayResponse(paymentInfos);
        }

        res = resBean.getData();

        JSONObject response = JSONObject.parseObject(res);
        String retCode = response.getString("resultCode");
        String errMsg = response.getString("errMsg");
        String orderSerialNo = response.getString("orderSerialNo");

        // "000000" only moves the payment to SUBMITED, not SUCCESS; the final state comes from
        // `QueryPaymentImpl`. The serial number is stored in both branches because the query's
        // `pack` throws when `BankRefID` is empty.
        if ("000000".equals(retCode)) {
            bankPayRequest.getPaymentInfos().get(0).setBankRefID(orderSerialNo);
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, PaymentState.SUBMITED.getCnName(), retCode, errMsg);
        } else {
            bankPayRequest.getPaymentInfos().get(0).setBankRefID(orderSerialNo);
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
        return "CebankPayWithNewPrecontractOp";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔转账", "PaymentImpl_0", "ebg-aqap-banks-bjb-opa",
                new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Returns false, so this class is never picked by matching; `PretreatmentImpl` assigns it
        // by class name instead.
        return false;
    }
}
