/*
 * Builds and reads the bank exchange for a single cross-bank transfer. pack turns one PaymentInfo
 * into an XML request under a common header, the framework sends it to the "pay" URL that
 * configFactory sets, and parse maps the response header code onto the payment's state. A response
 * code of RET2000 only means the bank accepted the request, so the payment is left SUBMITED. Its
 * final outcome is left to OutterBankQueryPayImpl, which defaultQueryClass names. The batch size
 * of one and the length check in pack together keep each request to a single payment.
 */
package kd.ebg.aqap.banks.tccb.dc.services.payment.outter;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.tccb.dc.utils.TCommon;
import kd.ebg.aqap.banks.tccb.dc.utils.TPacker;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class OutterBankPayImpl extends AbstractPayImpl implements IPay {
    EBGLogger log = EBGLogger.getInstance().getLogger(OutterBankPayImpl.class);

    @Override
    public int getBatchSize() {
        // Kept at 1 to agree with pack, which rejects more than one payment.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return OutterBankQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "B2eTransferOutBank";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("跨行转账","OutterBankPayImpl_0","ebg-aqap-banks-tccb-dc",new Object[0]);
    }

    /**
     * payment information matches bank specification
     *
     * @param paymentInfo
     * @return
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Always false, so this implementation claims no payment through match.
        return false;
    }

    /**
     * pack agreement
     *
     * @param request
     * @return
     */
    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        // More than one payment is rejected here; an empty array passes this check and fails at
        // the index read below.
        if (paymentInfos.length > 1) {//模板不支持批量
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("暂不支持批量付款。","OutterBankPayImpl_1","ebg-aqap-banks-tccb-dc",new Object[0]));
        }
        PaymentInfo paymentInfo = paymentInfos[0];

        // A fresh sequence on each call becomes the header request number, which is separate from
        // the Sendjnlno sent in the body.
        String req_no = Sequence.genSequence();
        String tr_code = "B2eTransferOutBank";
        // Credentials and the operator come from the bank parameters of the current request
        // context, so pack must run inside that context.
        String userID = RequestContextUtils.getBankParameterValue("userID");
        String userPassword = RequestContextUtils.getBankParameterValue("userPassword");
        String operatorID = RequestContextUtils.getBankParameterValue("operatorID");
        LocalDateTime now = LocalDateTime.now();
        // Local time with no zone, to the second, with a literal T between the date and time
        // parts, used as the header timestamp.
        String d = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        Element transaction = TPacker.createCommonHead(tr_code, userID, userPassword, operatorID, req_no, "1", d);
        Element RequestBody = JDomUtils.addChild(transaction, "RequestBody");
        Element RequestRecord = JDomUtils.addChild(RequestBody, "RequestRecord");
        JDomUtils.addChild(RequestRecord, "AcctNo", paymentInfo.getAccNo());
        JDomUtils.addChild(RequestRecord, "PayeeAcctNo", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(RequestRecord, "PayeeAcctName", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(RequestRecord, "Amount", paymentInfo.getAmount().toString());
        JDomUtils.addChild(RequestRecord, "PayeeBankName", paymentInfo.getIncomeBankName());
        JDomUtils.addChild(RequestRecord, "PayeeAddress", paymentInfo.getIncomeBankAddress());
        JDomUtils.addChild(RequestRecord, "Note", paymentInfo.getExplanation());
        // The package id goes out as Sendjnlno, and the status query sends the same value to find
        // this transfer again.
        JDomUtils.addChild(RequestRecord, "Sendjnlno", paymentInfo.getPackageId());
        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2String(transaction, encoding);
        return xmlMsg;
    }

    /**
     * parse bank return
     *
     * @param request
     * @param responseStr
     * @return
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        String encoding = RequestContextUtils.getCharset();

        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        Element transaction = JDomUtils.string2Root(responseStr, encoding);
        Element RespondHeader = transaction.getChild("RespondHeader");
        BankResponse response = TCommon.parseBankResponse(RespondHeader);

        // Any header code other than RET2000 leaves the state UNKNOWN rather than FAIL, keeping
        // the bank's code and message on each payment.
        if(!"RET2000".equals(response.getResponseCode())){
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知","OutterBankPayImpl_2","ebg-aqap-banks-tccb-dc",new Object[0])
                    , response.getResponseCode(), response.getResponseMessage());
        }else{
            // RET2000 confirms only receipt, so SUBMITED waits for the status query to give the
            // final result.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行已接收","OutterBankPayImpl_3","ebg-aqap-banks-tccb-dc",new Object[0])
                    , response.getResponseCode(), response.getResponseMessage());
        }


        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * config HttpMaker connection factory
     *
     * @param factory
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        String encoding = TCommon.getEncoding();
        // This class and the status query both post to the URL that TPacker gives for "pay".
        factory.setUri(TPacker.getHttpUrl("pay"));
        factory.setHttpHeader("content-type", "text/xml; charset=" + encoding);
    }
}
