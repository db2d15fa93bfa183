/*
 * Builds the JSON request messages for balance, transaction-detail, payment and payment-status
 * queries. Each message has a SYS_HEAD part from createHeader and a BODY part with the query
 * fields. The header and some body values come from bank parameters in the current request
 * context, so callers must run where those parameters are set. packPay writes the serial number it
 * generates back into the PaymentInfo, and packQueryPay later reads that same number, so a payment
 * must be packed before its status can be queried.
 */
package kd.ebg.aqap.banks.bbgb.dc.services.utils;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.banks.bbgb.dc.BBGBMetaDataImpl;
import kd.ebg.aqap.banks.bbgb.dc.BankBusinessConfig;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.common.core.utils.BizNoUtil;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;

public class Packer {
    /**
     * Sent with every detail query as turnPageShowNum in string form ("100"), so changing it
     * changes how many rows each page requests.
     */
    public static final int pageSize = 100;

    /**
     * Each pack method calls this once, so each message gets its own sequence number, its own
     * 14-digit yyyyMMddHHmmss local time, and the customer and user ids read from bank parameters
     * at that moment.
     */
    public static JSONObject createHeader() {
        JSONObject header = new JSONObject();
        header.put("seqNo", Sequence.gen18Sequence());
        header.put("tranDate", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        header.put("customerId", RequestContextUtils.getBankParameterValue(BBGBMetaDataImpl.customNo));
        header.put("userId", RequestContextUtils.getBankParameterValue(BBGBMetaDataImpl.userId));
        return header;
    }

    /**
     * The balance body holds only the account number and the bank currency code from the request.
     */
    public static JSONObject packBalance(BankBalanceRequest bankBalanceRequest) {
        JSONObject header = createHeader();
        JSONObject body = new JSONObject();
        BankAcnt acnt = bankBalanceRequest.getAcnt();
        body.put("accountNo", acnt.getAccNo());
        body.put("currencyType", bankBalanceRequest.getBankCurrency());

        JSONObject balanceJson = new JSONObject();
        balanceJson.put("SYS_HEAD", header);
        balanceJson.put("BODY", body);
        return balanceJson;
    }

    /**
     * pageTag is passed through unchanged as turnPageBeginPos, so the caller owns paging and
     * supplies the start position for each page of pageSize requested rows.
     */
    public static JSONObject packDetail(BankDetailRequest bankDetailRequest, String pageTag) {
        JSONObject header = createHeader();
        JSONObject body = new JSONObject();
        body.put("accountNo", bankDetailRequest.getAcnt().getAccNo());

        //-------测试用--------------
        String testDate = RequestContextUtils.getBankParameterValue("testServerDate8");
        // A non-empty testServerDate8 parameter overrides the request range, making start and end
        // the same single day; only when it is empty or missing are the request dates formatted as
        // eight-digit yyyyMMdd strings.
        if (StringUtils.isNotEmpty(testDate)) {
            body.put("startDate", testDate);
            body.put("endDate", testDate);
        } else {//-----------测试用--------------
            body.put("startDate", bankDetailRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
            body.put("endDate", bankDetailRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        }
        body.put("turnPageBeginPos", pageTag);
        body.put("turnPageShowNum", String.valueOf(pageSize));
        // tranKind and histKind are fixed codes sent on every detail query.
        body.put("tranKind", "A");
        body.put("histKind", "0");

        JSONObject detailJson = new JSONObject();
        detailJson.put("SYS_HEAD", header);
        detailJson.put("BODY", body);
        return detailJson;
    }

    public static JSONObject packPay(PaymentInfo paymentInfo) {
        JSONObject header = createHeader();
        JSONObject body = new JSONObject();

        String timeAnd6NumSequence = Sequence.genDateTimeAnd6NumSequence();
        // The bank serial number is the customer number followed by a date-time plus six-digit
        // sequence, so each call produces a new number and a repeated pack of the same payment
        // gets a different one.
        String bankSeqNo = RequestContextUtils.getBankParameterValue(BBGBMetaDataImpl.customNo) + timeAnd6NumSequence;
        // Stored on the payment so packQueryPay can later send the same orderFlowNo; without it
        // the status query would send whatever serial number the payment held before.
        paymentInfo.setBankSerialNo(bankSeqNo);

        body.put("orderFlowNo", bankSeqNo);
        body.put("payAccount", paymentInfo.getAccNo());
        body.put("payAccountName", paymentInfo.getAccName());
        // toPlainString keeps the amount out of exponent form, so an amount held as 1E+3 is sent
        // as "1000" rather than "1E+3".
        body.put("payAmount", paymentInfo.getAmount().toPlainString());
        body.put("recAccount", paymentInfo.getIncomeAccNo());
        body.put("recAccountName", paymentInfo.getIncomeAccName());
        body.put("recAccountOpenBank", paymentInfo.getIncomeBankName());
        body.put("unionBankNo", paymentInfo.getIncomeCnaps());
        boolean addKDFlagToPay = BankBusinessConfig.isAddKDFlagToPay();
        // When the config flag is on, the batch sequence id is recorded as the payment's kdFlagID
        // and also combined with the explanation through BizNoUtil.cont to form payUse; otherwise
        // payUse is the explanation alone.
        if (addKDFlagToPay) {
            paymentInfo.setKdFlagID(paymentInfo.getBankBatchSeqID());
            body.put("payUse", BizNoUtil.cont(paymentInfo.getBankBatchSeqID(), paymentInfo.getExplanation()));
        } else {
            body.put("payUse", paymentInfo.getExplanation());
        }

        JSONObject payJson = new JSONObject();
        payJson.put("SYS_HEAD", header);
        payJson.put("BODY", body);
        return payJson;
    }

    public static JSONObject packQueryPay(PaymentInfo paymentInfo) {
        JSONObject header = createHeader();
        JSONObject body = new JSONObject();

        // The status query body carries only the orderFlowNo that packPay stored as the bank
        // serial number.
        body.put("orderFlowNo", paymentInfo.getBankSerialNo());

        JSONObject queryPayJson = new JSONObject();
        queryPayJson.put("SYS_HEAD", header);
        queryPayJson.put("BODY", body);
        return queryPayJson;
    }
}
