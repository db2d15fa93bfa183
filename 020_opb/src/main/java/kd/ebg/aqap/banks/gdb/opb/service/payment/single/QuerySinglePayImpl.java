/*
 * Looks up the outcome of one earlier single transfer at the bank and turns the reply into a
 * payment state. doBiz packs a JSON request with a shared header and the original transfer's date
 * and sequence id, sends it through SendUtil under trade code "1004", and passes the reply to
 * parse. parse checks the header return code, then the body's bizRetCode, then the original
 * transfer's status oriBizSts. It writes the resulting state onto every PaymentInfo in the
 * request.
 */
package kd.ebg.aqap.banks.gdb.opb.service.payment.single;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gdb.opb.util.Packer;
import kd.ebg.aqap.banks.gdb.opb.util.Parser;
import kd.ebg.aqap.banks.gdb.opb.util.SendUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.LocalDateUtil;

public class QuerySinglePayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public EBBankPayResponse doBiz(BankPayRequest rqst) {
        try {
            String rqstStr = pack(rqst);
            String rspStr = SendUtil.send(getBizCode(), rqstStr);
            return parse(rqst, rspStr);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    @Override
    public int getBatchSize() {
        // pack reads only the first PaymentInfo, so one payment per request keeps each payment
        // paired with its own query.
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // The list is assumed to hold at least one entry; an empty list fails here and doBiz wraps
        // the error.
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Header", Packer.createHeader(getBizCode()));
        JSONObject body = new JSONObject();
        jsonObject.put("Body", body);
        // The date of the submit success time and the batch sequence id point back to the
        // transfer, matching the entBizDt and entBizId that SinglePayImpl sent.
        body.put("oriEntBizDt", LocalDateUtil.formatDate(paymentInfo.getSubmitSuccessTime()));
        body.put("oriEntBizId", paymentInfo.getBankBatchSeqID());
        return jsonObject.toString();
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        JSONObject jsonObject = JSONObject.parseObject(rspStr);
        BankResponse response = Parser.parseHeader(jsonObject.getJSONObject("Header"));
        // A header code other than "000000" leaves the state UNKNOWN instead of throwing, so the
        // payment can be queried again; the Body is not read.
        if (!"000000".equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(bankPayRequest.getPaymentInfos(), PaymentState.UNKNOWN, "",
                    response.getResponseCode(), response.getResponseMessage());
            return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
        }
        JSONObject body = jsonObject.getJSONObject("Body");
        String sysRetCode = body.getString("bizRetCode");
        String sysRetInfo = body.getString("bizRetInfo");
        // This one bizRetCode is mapped to FAIL, while any other code except "000000" stays
        // UNKNOWN.
        if ("DEIBISEEER0201".equals(sysRetCode)) {
            EBGBusinessUtils.setPaymentState(bankPayRequest.getPaymentInfos(), PaymentState.FAIL, "", sysRetCode, sysRetInfo);
        } else if (!"000000".equals(sysRetCode)) {
            EBGBusinessUtils.setPaymentState(bankPayRequest.getPaymentInfos(), PaymentState.UNKNOWN, "", sysRetCode, sysRetInfo);
        } else {
            // Only once bizRetCode is "000000" does the original status decide the result: "0"
            // gives FAIL, "1" SUCCESS, "2" SUBMITED, and any other value or null UNKNOWN. For
            // example, oriBizSts "1" with oriBizRetInfo "ok" sets SUCCESS with code "1" and
            // message "ok".
            String oriBizSts = body.getString("oriBizSts");
            String oriBizRetInfo = body.getString("oriBizRetInfo");
            if ("0".equals(oriBizSts)) {
                EBGBusinessUtils.setPaymentState(bankPayRequest.getPaymentInfos(), PaymentState.FAIL, "", oriBizSts, oriBizRetInfo);
            } else if ("2".equals(oriBizSts)) {
                EBGBusinessUtils.setPaymentState(bankPayRequest.getPaymentInfos(), PaymentState.SUBMITED, "", oriBizSts, oriBizRetInfo);
            } else if ("1".equals(oriBizSts)) {
                EBGBusinessUtils.setPaymentState(bankPayRequest.getPaymentInfos(), PaymentState.SUCCESS, "", oriBizSts, oriBizRetInfo);
            } else {
                EBGBusinessUtils.setPaymentState(bankPayRequest.getPaymentInfos(), PaymentState.UNKNOWN, "", oriBizSts, oriBizRetInfo);
            }
        }
        // setPaymentState changes the PaymentInfo objects in the request's own list, and the
        // response wraps that same list.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "ht";
    }

    @Override
    public String getBizCode() {
        return "1004";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询单笔转账结果。", "QuerySinglePayImpl_0", "ebg-aqap-banks-gdb-opb");
    }


}
