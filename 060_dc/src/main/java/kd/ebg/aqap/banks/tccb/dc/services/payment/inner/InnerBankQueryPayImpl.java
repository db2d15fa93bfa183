/*
 * Asks the bank for the outcome of a transfer sent by InnerBankPayImpl and maps the answer onto
 * the payment's state. pack identifies the transfer by the payment's package id as Sendjnlno and
 * by the date of its submit success time. parse accepts RET2000 or 0000 in the header and reads
 * TrsStatus from RespondBody/RespondRecord. Only a TrsStatus of 0 or 1 settles the payment as
 * SUCCESS or FAIL; every other outcome leaves it UNKNOWN.
 */
package kd.ebg.aqap.banks.tccb.dc.services.payment.inner;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.tccb.dc.utils.TCommon;
import kd.ebg.aqap.banks.tccb.dc.utils.TPacker;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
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

public class InnerBankQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    EBGLogger log = EBGLogger.getInstance().getLogger(InnerBankQueryPayImpl.class);

    /**
     * One payment per query; pack throws if given more.
     */
    @Override
    public int getBatchSize() {
        return 1; // 这里只能返回1，表明单笔
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "B2eInnerBankStatusQuery";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("行内转账查询", "InnerBankQueryPayImpl_0", "ebg-aqap-banks-tccb-dc", new Object[0]);
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // More than one payment throws; at least one is required, since index 0 is read without a
        // check.
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("不支持批量付款状态同步。", "InnerBankQueryPayImpl_1", "ebg-aqap-banks-tccb-dc", new Object[0]));
        }

        PaymentInfo paymenInfo = paymentInfos[0]; /*****  获取付款信息     *****/
        /*****  生成唯一请求号   *****/
        String req_no = Sequence.genSequence();
        // As in the transfer, the head gets a new sequence on each call; the transfer is
        // identified by Sendjnlno and QueryDate instead.
        String tr_code = "B2eInnerBankStatusQuery";

        /*****  登录用户名,密码,操作者ID      *****/
        String userID = RequestContextUtils.getBankParameterValue("userID");
        String userPassword = RequestContextUtils.getBankParameterValue("userPassword");
        String operatorID = RequestContextUtils.getBankParameterValue("operatorID");

        LocalDateTime now = LocalDateTime.now();
        String reqTime = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));

        /*
         * 2.拼成报文
         */
        org.jdom2.Element transaction = TPacker.createCommonHead(tr_code, userID, userPassword, operatorID, req_no, "1", reqTime);


        /**
         * 3.<RequestBody> root
         */
        org.jdom2.Element RequestBody = JDomUtils.addChild(transaction,"RequestBody");
        org.jdom2.Element RequestRecord = JDomUtils.addChild(RequestBody,"RequestRecord");

        JDomUtils.addChild(RequestRecord, "Sendjnlno",paymenInfo.getPackageId());
        // The payment must carry its submit success time. Only its date, as yyyyMMdd, is sent, so
        // the transfer is looked up on the day it was accepted.
        LocalDateTime sst = paymenInfo.getSubmitSuccessTime();
        JDomUtils.addChild(RequestRecord, "QueryDate", sst.format(DateTimeFormatter.ofPattern("yyyyMMdd")));


        // Encoded with the request context charset, the same as the transfer request.
        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2String(transaction, encoding);
        return xmlMsg;

    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String response) {
        String encoding = RequestContextUtils.getCharset();
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

        Element transaction = JDomUtils.string2Root(response, encoding);
        Element RespondHeader = transaction.getChild("RespondHeader");
        // The header code and message supply the code and message on both UNKNOWN branches.
        BankResponse bankResponse = TCommon.parseBankResponse(RespondHeader);
        Element RespondBody = transaction.getChild("RespondBody");
        // A reply without RespondBody or RespondRecord leaves TrsStatus null.
        Element RespondRecord = RespondBody == null ? null : RespondBody.getChild("RespondRecord");

        String TrsStatus = RespondRecord == null ? null : RespondRecord.getChildTextTrim("TrsStatus"); //交易状态 "0" 交易成功，"1" 交易失败
        /*****  解析交易状态     *****/
        if (("RET2000".equals(bankResponse.getResponseCode())) || ("0000".equals(bankResponse.getResponseCode()))) {
            // This check accepts both RET2000 and 0000, while InnerBankPayImpl accepts only
            // RET2000. With an accepted header, TrsStatus 0 gives SUCCESS and 1 gives FAIL, each
            // recording TrsStatus as the code with an empty message.
            if ("0".equals(TrsStatus)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS,
                        ResManager.loadKDString("交易成功", "InnerBankQueryPayImpl_3", "ebg-aqap-banks-tccb-dc", new Object[0]),
                        TrsStatus, "");
            } else if ("1".equals(TrsStatus)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                        ResManager.loadKDString("交易失败", "InnerBankQueryPayImpl_4", "ebg-aqap-banks-tccb-dc", new Object[0]),
                        TrsStatus, "");
            } else {
                //UNKNOWN
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                        ResManager.loadKDString("交易结果未知", "InnerBankQueryPayImpl_2", "ebg-aqap-banks-tccb-dc", new Object[0]),
                        bankResponse.getResponseCode(), bankResponse.getResponseMessage());
            }
        } else {
            // A header code other than RET2000 or 0000 gives UNKNOWN whatever TrsStatus holds.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "InnerBankQueryPayImpl_2", "ebg-aqap-banks-tccb-dc", new Object[0]),
                    bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Posts to the same "pay" URL as InnerBankPayImpl, with an XML content type in TCommon's
     * encoding.
     */
    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        String encoding = TCommon.getEncoding();
        connectionFactory.setUri(TPacker.getHttpUrl("pay"));
        connectionFactory.setHttpHeader("content-type", "text/xml; charset=" + encoding);
    }

}
