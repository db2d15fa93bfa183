/*
 * Queries the bank for the final state of an earlier payment. pack sends one payment's bank batch
 * sequence ID as HistoryERPJnlNo in a B2ETrsResultQry message. parse first checks the head return
 * code and then maps TrsStateCode to a payment state for every payment in the request.
 * configFactory adds the OpNo login value to the URI, as the balance and detail queries do.
 */
package kd.ebg.aqap.banks.szns.dc.services.payment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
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
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.sdk.ebg.trd.exception.SDKException;
import kd.sdk.ebg.trd.jdom.SDKElement;
import kd.sdk.ebg.trd.jdom.SDKElementUtil;

/**
 * 交易状态查询
 */
public class QryPaymentImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        // Only one payment goes in each query, which is why pack reads only index 0.
        return 1;
    }
    @Override
    public String pack(BankPayRequest bankPayRequest) {
        try {
            List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
            PaymentInfo paymentInfo = paymentInfos.get(0);
            // Each query gets a fresh 18-character sequence as its own journal number. The
            // transaction code matches getBizCode.
            SDKElement root = Packer.buildHead("B2ETrsResultQry", Sequence.gen18Sequence());
            SDKElement body = SDKElementUtil.getChild(root, "Body");
            // Adds the field directly under Body, next to the empty List created by buildHead.
            SDKElementUtil.addChild(body, "HistoryERPJnlNo", paymentInfo.getBankBatchSeqId());
            return SDKElementUtil.root2String(root, RequestContextUtils.getCharset());
        } catch (SDKException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        try {
            List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
            SDKElement root = SDKElementUtil.string2Root(rspStr, RequestContextUtils.getCharset());
            BankResponse bankResponse = Parser.parseHeader(root);
            // Any head code other than 000000 means the query itself failed. The payment's real
            // outcome is still unknown, so it is marked UNKNOWN with the bank's code and message
            // rather than FAIL.
            if (!"000000".equals(bankResponse.getResponseCode())) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "QryPaymentImpl_0", "ebg-aqap-banks-szns-dc", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
                return new EBBankPayResponse(paymentInfos);
            }
            SDKElement mapElement = root.getChild("Body");

            SDKElementUtil.getChildTextTrim(mapElement, "ReturnCode");
            String TrsStateCode = SDKElementUtil.getChildTextTrim(mapElement, "TrsStateCode");
            SDKElementUtil.getChildTextTrim(mapElement, "TrsStateMsg");
            // Maps the status codes 00 to 04 to localized text: reversed, success, failed,
            // refunded, submitted to the central bank.
            Map<String, String> tranStatMap = new HashMap<String, String>() {
                {
                    put("00", ResManager.loadKDString("冲正", "QryPaymentImpl_1", "ebg-aqap-banks-szns-dc", new Object[0]));
                    put("01", ResManager.loadKDString("成功", "QryPaymentImpl_2", "ebg-aqap-banks-szns-dc", new Object[0]));
                    put("02", ResManager.loadKDString("失败", "QryPaymentImpl_3", "ebg-aqap-banks-szns-dc", new Object[0]));
                    put("03", ResManager.loadKDString("已退汇", "QryPaymentImpl_4", "ebg-aqap-banks-szns-dc", new Object[0]));
                    put("04", ResManager.loadKDString("已提交人行", "QryPaymentImpl_5", "ebg-aqap-banks-szns-dc", new Object[0]));
                }
            };
            // For example, code 01 gives SUCCESS. 00, 02 and 03 give FAIL, because a reversal or a
            // refund means the funds did not arrive. 04 gives SUBMITED, which is still in
            // progress.
            if ("01".equals(TrsStateCode)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QryPaymentImpl_6", "ebg-aqap-banks-szns-dc", new Object[0]),TrsStateCode, tranStatMap.get(TrsStateCode));
            } else if ("00".equals(TrsStateCode)||"02".equals(TrsStateCode)||"03".equals(TrsStateCode)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "QryPaymentImpl_7", "ebg-aqap-banks-szns-dc", new Object[0]), TrsStateCode, tranStatMap.get(TrsStateCode));
            }  else if ("04".equals(TrsStateCode)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "QryPaymentImpl_8", "ebg-aqap-banks-szns-dc", new Object[0]),  TrsStateCode, tranStatMap.get(TrsStateCode));
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "QryPaymentImpl_0", "ebg-aqap-banks-szns-dc", new Object[0]), TrsStateCode, tranStatMap.get(TrsStateCode));
            }
            // Returns the same PaymentInfo list, now updated in place.
            return new EBBankPayResponse(paymentInfos);
        } catch (SDKException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // For example, if OpNo is op01, the URI becomes
        // /eweb/B2ETrsResultQry.do?userPassword=op01&SIGDATA=1.
        String uri = "/eweb/" + this.getBizCode() + ".do?userPassword=";
        uri = uri + RequestContextUtils.getParameter().getBankParameter("OpNo")+ "&" + "SIGDATA=1";
        factory.setUri(uri);
        super.configFactory(factory);
    }


    @Override
    public String getDeveloper() {
        return "JDOE";
    }

    @Override
    public String getBizCode() {
        // The same code is used as TrsCode in pack and in the URI.
        return "B2ETrsResultQry";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("银企直联交易状态查询", "QryPaymentImpl_9", "ebg-aqap-banks-szns-dc", new Object[0]);
    }
}
