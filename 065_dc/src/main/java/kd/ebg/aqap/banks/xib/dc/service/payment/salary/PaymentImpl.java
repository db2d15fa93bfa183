/*
 * Submits a salary batch payment to the bank and reads back whether the bank accepted it. pack
 * checks that every payment in the request has the same bank batch sequence id and paying account
 * as the first one. It then builds one CNY detail per payment, adds a count and a total, and wraps
 * the body in a signed message with code IESI109010. parse turns the reply's header code into a
 * submitted or unknown state for all payments. Final outcomes are then looked up through
 * QueryImpl, which sends the same batch id back as batchNo.
 */
package kd.ebg.aqap.banks.xib.dc.service.payment.salary;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Packer;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public class PaymentImpl extends AbstractPayImpl implements IPay {

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The payment and the status query use the same endpoint path.
        factory.setUri("/ifspesi/dbe/api");
        factory.setHttpHeader("Content-Type", "text/json");
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfoList = bankPayRequest.getPaymentInfos();
        PaymentInfo[] paymentInfos = paymentInfoList.toArray(new PaymentInfo[paymentInfoList.size()]);

        JsonObject body = new JsonObject();
        String batchNo = "";
        String debitAcctNo = "";
        JsonArray transList = new JsonArray();
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (int i = 0; i < paymentInfos.length; i++) {
            JsonObject transDetail = new JsonObject();

            // Batch-level fields are read from the first payment, and each later payment is
            // checked against them.
            if (i == 0) {
                batchNo = paymentInfos[i].getBankBatchSeqId();
                debitAcctNo = paymentInfos[i].getAccNo();
                body.addProperty("batchNo", batchNo);
                body.addProperty("debitAcctNo", debitAcctNo);
                body.addProperty("debitAcctName", paymentInfos[i].getAccName());
            } else {
                // The comparison ignores case. Any mismatch stops packing with a service
                // exception, so no part of a mixed request is sent.
                if ((!batchNo.equalsIgnoreCase(paymentInfos[i].getBankBatchSeqId()))
                        || (!debitAcctNo.equalsIgnoreCase(paymentInfos[i].getAccNo()))) {
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("本次工资支付的批次ID和付款账户不一致。", "PaymentImpl_7", "ebg-aqap-banks-xib-dc", new Object[0]));
                }
            }
            transDetail.addProperty("transId", paymentInfos[i].getId());
            transDetail.addProperty("creditAcctNo", paymentInfos[i].getIncomeAccNo());
            transDetail.addProperty("creditAcctName", paymentInfos[i].getIncomeAccName());
            // Null amounts are left out of the total. For example, 100.00, null and 250.50 give a
            // totalAmount of 350.50.
            if (paymentInfos[i].getAmount() != null) {
                totalAmount = totalAmount.add(paymentInfos[i].getAmount());
            }
            // The amount goes in as a string. Concatenating with an empty string writes a null
            // amount as the text "null".
            transDetail.addProperty("amount", paymentInfos[i].getAmount() + "");
            transDetail.addProperty("currency", "CNY");
            transList.add(transDetail);
        }
        // totalNumber is the count of details built, which is the number of payments in the
        // request.
        body.addProperty("totalNumber", Integer.valueOf(transList.size()));
        body.addProperty("totalAmount", totalAmount);
        body.add("transList", transList);
        // The body is wrapped under the IESI109010 header first, and that wrapped text is what
        // gets passed to sign.
        String reqstMsg = XMB_Packer.createHeadRoot("IESI109010", body);
        return XMB_Packer.sign(reqstMsg);
    }


    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseText) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        BankResponse rsp = XMB_Parser.paseHeadRoot(responseText);
        String responseCode = rsp.getResponseCode();
        String responseMessage = rsp.getResponseMessage();
        // Only "00000" (in any case) or "000000" counts as accepted. Any other code marks all
        // payments UNKNOWN rather than failed, so their real outcome is left to the status query.
        if ((!"00000".equalsIgnoreCase(responseCode)) && (!"000000".equals(rsp.getResponseCode()))) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", responseCode, responseMessage);
        } else {
            // SUBMITED only records that the bank took the batch. Success or failure per payment
            // comes from QueryImpl.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", responseCode, responseMessage);
        }
        return new EBBankPayResponse(paymentInfos);
    }


    @Override
    public String getDeveloper() {
        return "DEV";
    }


    @Override
    public String getBizCode() {
        return "IESI109010";
    }


    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资交易指令提交。", "PaymentImpl_8", "ebg-aqap-banks-xib-dc", new Object[0]);
    }


    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }


    @Override
    public int getBatchSize() {
        // Fifty payments per batch, which matches the query side's batch size.
        return 50;
    }


    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryImpl.class;
    }

}
