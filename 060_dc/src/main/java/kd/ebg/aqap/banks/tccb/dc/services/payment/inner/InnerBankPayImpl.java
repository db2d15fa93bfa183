/*
 * Sends one transfer between two accounts at the same bank as a B2eTransferInBank XML request and
 * records whether the bank accepted it. pack fills one RequestRecord with payer, payee, amount,
 * note, and the payment's package id as Sendjnlno. parse reads only the reply header, marking the
 * payment SUBMITED on RET2000 and UNKNOWN otherwise. The final success or failure is left to
 * InnerBankQueryPayImpl, which defaultQueryClass names, and which looks the transfer up by that
 * same package id.
 */
package kd.ebg.aqap.banks.tccb.dc.services.payment.inner;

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

public class InnerBankPayImpl extends AbstractPayImpl implements IPay {
    EBGLogger log = EBGLogger.getInstance().getLogger(InnerBankPayImpl.class);

    /**
     * A batch size of 1 means one payment per request; pack also throws if given more.
     */
    @Override
    public int getBatchSize() {
        return 1; // 返回的batch等于1时，只能单笔
    }

    /**
     * Names the status query class that later settles the SUBMITED or UNKNOWN state this class
     * leaves behind.
     */
    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return InnerBankQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "";
    }
    //B2eTransferInBank--行内转账接下来的接口：B2eInnerBankStatusQuery

    @Override
    public String getBizCode() {
        return "B2eTransferInBank";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("行内转账", "InnerBankPayImpl_0", "ebg-aqap-banks-tccb-dc", new Object[0]);
    }

    /**
     * Accepts no PaymentInfo; the result does not depend on any of its fields.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false; //返回true就能生效
    }

    /**
     * @param bankPayRequest
     * @return 构建的报文
     */
    @Override
    public String pack(BankPayRequest bankPayRequest) {

        // Only one payment is sent and more than one throws; at least one must be present, since
        // paymentInfos[0] is read directly.
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("暂不支持批量付款。", "InnerBankPayImpl_1", "ebg-aqap-banks-tccb-dc", new Object[0]));
        }

        PaymentInfo paymentInfo = paymentInfos[0];

        /*
         * 1.context//Parameter start
         */
        String resultStr = "";

        /*****  生成唯一请求号   *****/
        String req_no = Sequence.genSequence();
        // The head gets a newly generated sequence on each call; the status query later finds the
        // transfer by Sendjnlno, not by this value.
        String tr_code = "B2eTransferInBank";

        /*****  登录用户名,密码,操作者ID      *****/
        String userID = RequestContextUtils.getBankParameterValue("userID");
        String userPassword = RequestContextUtils.getBankParameterValue("userPassword");
        String operatorID = RequestContextUtils.getBankParameterValue("operatorID");
        LocalDateTime now = LocalDateTime.now();
        String reqTime = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        /*****  //Parameter end  *****/

        /*
         * 2.生成根,按照规定格式<RequestBody></RequestBody>
         */
        org.jdom2.Element transaction = TPacker.createCommonHead(tr_code, userID, userPassword, operatorID, req_no, "1", reqTime);

        /**
         * 3.<RequestBody> root
         */
        org.jdom2.Element RequestBody = JDomUtils.addChild(transaction, "RequestBody");
        org.jdom2.Element RequestRecord = JDomUtils.addChild(RequestBody, "RequestRecord");

        JDomUtils.addChild(RequestRecord, "AcctNo", paymentInfo.getAccNo());
        JDomUtils.addChild(RequestRecord, "PayeeAcctNo", paymentInfo.getIncomeAccNo());
        // Amount is sent as BigDecimal.toString of the payment amount, so its scale passes through
        // unchanged, e.g. 100.50 is sent as 100.50 and 100 as 100.
        JDomUtils.addChild(RequestRecord, "Amount", paymentInfo.getAmount().toString());
        // Note carries the payment explanation. The following Sendjnlno carries the package id,
        // which InnerBankQueryPayImpl sends back to look this transfer up.
        JDomUtils.addChild(RequestRecord, "Note", paymentInfo.getExplanation());
        //交易流水
        JDomUtils.addChild(RequestRecord, "Sendjnlno", paymentInfo.getPackageId());
        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2String(transaction, encoding);

        return xmlMsg;
    }

    /**
     * @param bankPayRequest
     * @param response
     * @return 返回响应的结果
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String response) {
        // Only RespondHeader is read and the reply body is never inspected, so even an accepted
        // transfer is never marked SUCCESS here.
        String encoding = RequestContextUtils.getCharset();
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

        Element transaction = JDomUtils.string2Root(response, encoding); //解析银行返回的xml字符串
        Element RespondHeader = transaction.getChild("RespondHeader");
        /**
         * 报文头
         */
        BankResponse bankResponse = TCommon.parseBankResponse(RespondHeader);

        /**
         * 付款状态同步
         */
        if (!"RET2000".equals(bankResponse.getResponseCode())) {
            // Any header code other than RET2000, error codes included, gives UNKNOWN rather than
            // FAIL, keeping the bank's code and message on every payment in the list.
            EBGBusinessUtils.setPaymentState(paymentInfos,
                    PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "InnerBankPayImpl_2", "ebg-aqap-banks-tccb-dc", new Object[0]),
                    bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        } else {
            /**
             * 没有返回状态信息，默认为已接收
             */
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行已接收", "InnerBankPayImpl_3", "ebg-aqap-banks-tccb-dc", new Object[0]),
                    bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        }

        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * This class and the status query both post to the URL that TPacker gives for the "pay" key.
     */
    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        String encoding = TCommon.getEncoding();
        connectionFactory.setUri(TPacker.getHttpUrl("pay"));
        connectionFactory.setHttpHeader("content-type", "text/xml; charset=" + encoding);
    }
}
