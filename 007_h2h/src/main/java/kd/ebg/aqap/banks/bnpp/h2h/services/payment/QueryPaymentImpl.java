/*
 * Asks the bank for the status of one earlier payment with a QUERY_BATCH_PAY message and turns the
 * reply into a payment state. pack sends the batch sequence and detail serial number that
 * PaymentImpl put in its request, so both classes must read the same PaymentInfo fields. parse
 * reads the header with TH2HParser and then the txStatus of the first list entry. This is where a
 * payment is settled as SUCCESS or FAIL, while PaymentImpl.parse stops at SUBMITED.
 */
package kd.ebg.aqap.banks.bnpp.h2h.services.payment;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bnpp.h2h.util.TH2HPacker;
import kd.ebg.aqap.banks.bnpp.h2h.util.TH2HParser;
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
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class QueryPaymentImpl extends AbstractQueryPayImpl implements IQueryPay {

    /**
     * Matches the size check in pack: one payment per query.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        if (paymentInfos.size() > 1) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("仅支持单笔付款。", "QueryPaymentImpl_0", "ebg-aqap-banks-bnpp-h2h"));
        }
        Element simulator = new Element("simulator");
        Element head = TH2HPacker.createHead("QUERY_BATCH_PAY");
        JDomUtils.addChild(simulator, head);

        Element body = JDomUtils.addChild(simulator, "body");
        Element reqPara = JDomUtils.addChild(body, "reqPara");
        // reqCount comes from the list size, which the check above limits to one.
        JDomUtils.addChild(reqPara, "reqCount", "" + paymentInfos.size());
        JDomUtils.addChild(reqPara, "batchSequence", paymentInfos.get(0).getBankBatchSeqId());
        // Every pass reads entry 0, so each list element carries the first payment's serial
        // number. With the single allowed entry this writes exactly one list element.
        for (int i = 0; i < paymentInfos.size(); i++) {
            Element list = JDomUtils.addChild(reqPara, "list");
            JDomUtils.addChild(list, "serialNo", paymentInfos.get(0).getBankDetailSeqId());  //（明细流水号）
        }
        return JDomUtils.root2String(simulator, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        BankResponse rsp = TH2HParser.parseHeader(root);

        // A BIZ_FAIL header gives UNKNOWN here, not FAIL as in PaymentImpl.parse, so a failed
        // query never fails a payment. The next branch gives the same result for every other
        // non-success code, including null.
        if ("BIZ_FAIL".equals(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", "QueryPaymentImpl_1", "ebg-aqap-banks-bnpp-h2h"),rsp.getResponseCode(), rsp.getResponseMessage());
            return new EBBankPayResponse(bankPayRequest.getPaymentInfos());

        }

        if (!"BIZ_SUCCESS".equals(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", "QueryPaymentImpl_1", "ebg-aqap-banks-bnpp-h2h"),rsp.getResponseCode(), rsp.getResponseMessage());
            return new EBBankPayResponse(bankPayRequest.getPaymentInfos());

        }

        Element body = JDomUtils.getChildElementNotNull(root, "body");
        Element rspPara = JDomUtils.getChildElementNotNull(body, "rspPara");
        List<Element> lists = rspPara.getChildren("list");
        // A success header with no list entry leaves the payment UNKNOWN.
        if (lists == null || lists.size() == 0) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("返回报文列表为空。", "QueryPaymentImpl_2", "ebg-aqap-banks-bnpp-h2h"),rsp.getResponseCode(), rsp.getResponseMessage());
            return new EBBankPayResponse(bankPayRequest.getPaymentInfos());

        }
        //查询报文只支持单笔
        Element list = lists.get(0);
        String txStatus = JDomUtils.getChildTextTrim(list, "txStatus");
        // The entry's status code and message are stored with whichever state txStatus selects
        // below.
        Element status = JDomUtils.getChildElement(list, "status");
        String returnCode = JDomUtils.getChildTextTrim(status, "code");
        String returnMsg = JDomUtils.getChildTextTrim(status, "msg");

        // BCC_PAY_SUCCESS gives SUCCESS, and BCC_PAY_FAIL gives FAIL. BCC_PAY_ID_NOT_EXIST also
        // gives FAIL, so a serial number the bank does not know counts as a failed payment.
        // BCC_PAY_SUBMT_SUCCESS keeps SUBMITED, and any other or missing status gives UNKNOWN.
        if ("BCC_PAY_SUCCESS".equals(txStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "QueryPaymentImpl_3", "ebg-aqap-banks-bnpp-h2h"), returnCode, returnMsg);
        } else if ("BCC_PAY_ID_NOT_EXIST".equals(txStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "QueryPaymentImpl_4", "ebg-aqap-banks-bnpp-h2h"), returnCode, returnMsg);
        } else if ("BCC_PAY_FAIL".equals(txStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "QueryPaymentImpl_4", "ebg-aqap-banks-bnpp-h2h"), returnCode, returnMsg);
        } else if ("BCC_PAY_SUBMT_SUCCESS".equals(txStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "QueryPaymentImpl_5", "ebg-aqap-banks-bnpp-h2h"), returnCode, returnMsg);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", "QueryPaymentImpl_1", "ebg-aqap-banks-bnpp-h2h"), returnCode, returnMsg);
        }
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "ht";
    }

    @Override
    public String getBizCode() {
        return "";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("人民币支付状态查询。", "QueryPaymentImpl_6", "ebg-aqap-banks-bnpp-h2h");
    }
}
