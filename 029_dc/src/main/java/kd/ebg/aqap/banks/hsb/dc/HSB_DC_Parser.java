/*
 * Reads HSB_DC responses. The XML after any length prefix is parsed, the head's success flag and
 * return code form the response code, and the return text plus any extra text form the message.
 * Payment submissions map a success code to submitted and any other code to unknown. Result
 * queries map the transaction state to success, failure, processing or unknown through
 * EBGBusinessUtils.
 */
package kd.ebg.aqap.banks.hsb.dc;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 响应报文：ap/head 的 succ_flag、ret_code 组成响应码（成功为 0_0000），ret_info、ext_info 为说明。
 */
public class HSB_DC_Parser {

    /** 交易状态中视为银行处理中的值。 */
    private static final List<String> PROCESSING = Arrays.asList("0", "2", "3", "4", "5", "A", "C", "D", "E");

    /**
     * 响应报文从 "<ap>" 起为 XML，之前的报文长度等前缀略去。
     */
    public static Element parseRoot(String responseStr) {
        // If "<ap>" is absent, indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        return JDomUtils.string2Root(responseStr.substring(responseStr.indexOf("<ap>")), RequestContextUtils.getCharset());
    }

    public static BankResponse parseResponeCode(Element root) {
        Element head = root.getChild("head");
        String message = head.getChildTextTrim("ret_info");
        String extInfo = head.getChildTextTrim("ext_info");
        // Extra info is appended after an underscore only when it is present, so ret_info "low"
        // with ext_info "A1" gives "low_A1".
        if (!StringUtils.isEmpty(extInfo)) {
            message = message + "_" + extInfo;
        }
        BankResponse response = new BankResponse();
        // For example, succ_flag 0 and ret_code 0000 give 0_0000, the only code isSuccess accepts.
        // A missing element contributes "null" to its part.
        response.setResponseCode(head.getChildTextTrim("succ_flag") + "_" + head.getChildTextTrim("ret_code"));
        response.setResponseMessage(message);
        return response;
    }

    public static boolean isSuccess(BankResponse response) {
        return "0_0000".equals(response.getResponseCode());
    }

    /**
     * 交易状态 stat：9 成功；1、6、7 失败；0、2、3、4、5、A、C、D、E 处理中；其他未知。
     */
    public static void setPaymentState(PaymentInfo paymentInfo, String stat, String info) {
        // The three sets are disjoint, so the order of the checks does not change the result. Any
        // other value, including null, falls through to unknown.
        if ("9".equals(stat)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "HSB_DC_Parser_0", "ebg-aqap-banks-hsb-dc"), stat, info);
        } else if ("1".equals(stat) || "6".equals(stat) || "7".equals(stat)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "HSB_DC_Parser_1", "ebg-aqap-banks-hsb-dc"), stat, info);
        } else if (PROCESSING.contains(stat)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "HSB_DC_Parser_2", "ebg-aqap-banks-hsb-dc"), stat, info);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "HSB_DC_Parser_3", "ebg-aqap-banks-hsb-dc"), stat, info);
        }
    }

    /**
     * 付款提交的应答：0_0000 为银行已受理（结果由查询得知），其他响应码结果未知，不重复提交。
     */
    public static void parsePay(List<PaymentInfo> paymentInfos, BankResponse response) {
        // Every payment in the batch gets the same state, code and message.
        if (isSuccess(response)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "HSB_DC_Parser_2", "ebg-aqap-banks-hsb-dc"),
                    response.getResponseCode(), response.getResponseMessage());
        } else {
            // A non-success reply does not show that the payment was not made, so the payment is
            // left unknown rather than marked failed.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "HSB_DC_Parser_3", "ebg-aqap-banks-hsb-dc"),
                    response.getResponseCode(), response.getResponseMessage());
        }
    }
}
