/*
 * Reads the bank's XML replies to payment submits and result queries and writes states onto
 * PaymentInfo objects through EBGBusinessUtils. parseRoot turns the text into a JDOM root, and
 * TCommon.parseBankResponse reads the head. Code 0_0000 is the only success code. parsePay sets
 * one state on the whole list. parseQueryPay checks the head first and then maps the body's stat
 * through setPaymentState.
 */
package kd.ebg.aqap.banks.sjb.cms.services.payment;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sjb.cms.utils.TCommon;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 付款类交易的应答：提交的受理结果，及查询中的交易状态 stat。
 */
public class PaymentParser {

    /** 交易状态中视为银行处理中的值。 */
    private static final List<String> PROCESSING = Arrays.asList("0", "2", "3", "4", "5", "A", "C", "D", "E");

    public static Element parseRoot(String rspStr) {
        // The text is decoded with the charset of the current request context.
        return JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
    }

    /**
     * 0_0000 为银行已受理（结果由查询得知），其他响应码结果未知，不重复提交。
     */
    public static void parsePay(List<PaymentInfo> paymentInfos, String rspStr) {
        BankResponse response = TCommon.parseBankResponse(parseRoot(rspStr).getChild("head"));
        if ("0_0000".equals(response.getResponseCode())) {
            // The head's code and message are stored on each payment along with the state.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "PaymentParser_0", "ebg-aqap-banks-sjb-cms"),
                    response.getResponseCode(), response.getResponseMessage());
        } else {
            // parsePay never sets FAIL. Any code other than 0_0000 leaves every payment UNKNOWN,
            // so only a later query can settle the outcome.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "PaymentParser_1", "ebg-aqap-banks-sjb-cms"),
                    response.getResponseCode(), response.getResponseMessage());
        }
    }

    /**
     * 交易状态 stat：9 成功；1、6、7 失败；0、2、3、4、5、A、C、D、E 处理中；其他未知。
     */
    public static void setPaymentState(PaymentInfo paymentInfo, String stat, String info) {
        // The checks run in order. Stat 6 gives FAIL, A gives SUBMITED, and 8 or B gives UNKNOWN.
        // A missing stat arrives as null, matches none of the checks and falls through to UNKNOWN.
        if ("9".equals(stat)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "PaymentParser_2", "ebg-aqap-banks-sjb-cms"), stat, info);
        } else if ("1".equals(stat) || "6".equals(stat) || "7".equals(stat)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "PaymentParser_3", "ebg-aqap-banks-sjb-cms"), stat, info);
        } else if (PROCESSING.contains(stat)) {
            // While the bank is still processing, the payment stays SUBMITED, with the stat as
            // code and the bank's info as message.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "PaymentParser_0", "ebg-aqap-banks-sjb-cms"), stat, info);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "PaymentParser_1", "ebg-aqap-banks-sjb-cms"), stat, info);
        }
    }

    /**
     * 200205 支付结果查询的应答：查询失败时结果未知，否则按 body 的 stat、error_info 定状态。
     */
    public static void parseQueryPay(PaymentInfo paymentInfo, String rspStr) {
        Element ap = parseRoot(rspStr);
        BankResponse response = TCommon.parseBankResponse(ap.getChild("head"));
        if (!"0_0000".equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "PaymentParser_1", "ebg-aqap-banks-sjb-cms"),
                    response.getResponseCode(), response.getResponseMessage());
            // Returning here keeps the body from being read when the head reports a failed query.
            return;
        }
        Element body = ap.getChild("body");
        // error_info becomes the message for every outcome, not only for failures.
        setPaymentState(paymentInfo, body.getChildTextTrim("stat"), body.getChildTextTrim("error_info"));
    }
}
