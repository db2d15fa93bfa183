/*
 * Reads the bank's reply to a payment request and records a state on the first PaymentInfo.
 * Parser.parserCommonInfo pulls the response code and message from the parsed XML. With code
 * "000000", the body's pay_status becomes SUBMITED if it is in the submited set and UNKNOWN if
 * not. Any other response code gives UNKNOWN, carrying the bank's code and message. In these files
 * only QueryPayParser sets SUCCESS or FAIL.
 */
package kd.ebg.aqap.banks.ncb.dc.payment.samebank;

import java.util.Arrays;

import kd.ebg.aqap.banks.ncb.dc.helper.Constant;
import kd.ebg.aqap.banks.ncb.dc.helper.Parser;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class PayParser {
    /**
     * These are the pay_status codes counted as accepted after submission. The match is an exact
     * string comparison.
     */
    private static String[] submited = new String[]{"1", "3", "4", "5", "7", "8", "9", "14", "16"};

    public PayParser() {
    }

    public void parsePay(PaymentInfo[] paymentInfos, String rspStr) {
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse bankResponse = Parser.parserCommonInfo(root);
        PaymentInfo paymentInfo = paymentInfos[0];
        if ("000000".equals(bankResponse.getResponseCode())) {
            Element resBody = JDomUtils.getChildElement(root, "body");
            // A status that is missing, padded or not in the list falls through to UNKNOWN.
            String status = JDomUtils.getChildText(resBody, "pay_status");
            if (Arrays.asList(submited).contains(status)) {
                // The raw status is stored as the bank code, and its text comes from
                // Constant.PAYSTATUSMAP.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", status, Constant.PAYSTATUSMAP.get(status));
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", status, Constant.PAYSTATUSMAP.get(status));
            }
        } else {
            // A non-"000000" response code still yields UNKNOWN rather than FAIL, keeping the
            // bank's own code and message.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        }

    }
}
