/*
 * Turns the bank's reply to a payment submission into a payment state for a single payment, an
 * array or a list, and the three overloads repeat the same steps. Each one parses the reply with
 * the request charset and reads the common header through ARCU_DC_Parser. If the header code is
 * not "000000", it stops with UNKNOWN and keeps the header's code and message. Otherwise the Body
 * Status decides: only "0" marks the payments SUBMITED, and any other value leaves them UNKNOWN,
 * with getBankMsg supplying the text for the code.
 */
package kd.ebg.aqap.banks.arcu.dc.services.payment.common;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.arcu.dc.services.utils.ARCU_DC_Parser;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 此类用于支付报文通用的解析
 */
public class CommonParser {

    /**
     * Even Status "0" yields SUBMITED here rather than SUCCESS; SUCCESS and FAIL are set only by
     * CommonQueryPayParser when the result is queried.
     */
    public static void parserCommonInfo(PaymentInfo paymentInfo, String rspStr) {
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse bankResponse = ARCU_DC_Parser.parserCommonHeader(root);
        // The header code is compared as an exact string, so a null code counts as not "000000";
        // the payment is then set UNKNOWN, never FAIL, with the header's own code and message as
        // the bank code and text.
        if (!"000000".equals(bankResponse.getResponseCode())) {
            //通讯失败
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", bankResponse.getResponseCode(), bankResponse.getResponseMessage());
            return;
        }
        Element body = JDomUtils.getChildElement(root, "Body");
        // A missing Status element gives whatever getChildText returns, which isSuccess treats as
        // not "0", so the payment ends UNKNOWN.
        String status = JDomUtils.getChildText(body, "Status");
        if (isSuccess(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", status, getBankMsg(status));
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", status, getBankMsg(status));
        }
    }

    /**
     * Same steps as the single-payment overload, but the whole array is handed to EBGBusinessUtils
     * in one call, so all its payments get the same state and code.
     */
    public static void parserCommonInfo(PaymentInfo[] paymentInfos, String rspStr) {
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse bankResponse = ARCU_DC_Parser.parserCommonHeader(root);
        if (!"000000".equals(bankResponse.getResponseCode())) {
            //通讯失败
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankResponse.getResponseCode(), bankResponse.getResponseMessage());
            return;
        }
        Element body = JDomUtils.getChildElement(root, "Body");
        String status = JDomUtils.getChildText(body, "Status");
        if (isSuccess(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", status, getBankMsg(status));
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", status, getBankMsg(status));
        }
    }

    /**
     * Same steps again for a List, also passed whole to EBGBusinessUtils.
     */
    public static void parserCommonInfo(List<PaymentInfo> paymentInfos, String rspStr) {
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse bankResponse = ARCU_DC_Parser.parserCommonHeader(root);
        if (!"000000".equals(bankResponse.getResponseCode())) {
            //通讯失败
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankResponse.getResponseCode(), bankResponse.getResponseMessage());
            return;
        }
        Element body = JDomUtils.getChildElement(root, "Body");
        String status = JDomUtils.getChildText(body, "Status");
        if (isSuccess(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", status, getBankMsg(status));
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", status, getBankMsg(status));
        }
    }

    /**
     * True only for the exact string "0"; null and every other code give false.
     */
    private static boolean isSuccess(String statusCode) {
        if ("0".equals(statusCode)) {//对象交易返回的状态 0=交易成功；1=通讯失败；2=交易失败；3=交易异常；4结果未知；6=预约交易成功；5=交易处理中； 7=交易已被撤销或为审核已删除8交易已落地9=状态未明；
            return true;
        }
        return false;
    }

    /**
     * Maps a status code to a localized message from the ebg-aqap-banks-arcu-dc resource bundle,
     * with the Chinese text as the default. Code 4, null and anything outside 0 to 9 match no
     * branch and return an empty string; for example "5" returns the CommonParser_5 text while "4"
     * returns "". CommonQueryPayParser also calls this for its bank text.
     */
    public static String getBankMsg(String statusCode) {
        String msg = "";
        //0=交易成功；1=通讯失败；2=交易失败；3=交易异常；4结果未知；6=预约交易成功；5=交易处理中； 7=交易已被撤销或为审核已删除8交易已落地9=状态未明
        if ("0".equals(statusCode)) {
            msg = ResManager.loadKDString("交易成功", "CommonParser_1", "ebg-aqap-banks-arcu-dc", new Object[0]);
        } else if ("1".equals(statusCode)) {
            msg = ResManager.loadKDString("通讯失败", "CommonParser_3", "ebg-aqap-banks-arcu-dc", new Object[0]);
        } else if ("2".equals(statusCode)) {
            msg = ResManager.loadKDString("交易失败", "CommonParser_0", "ebg-aqap-banks-arcu-dc", new Object[0]);
        } else if ("3".equals(statusCode)) {
            msg = ResManager.loadKDString("交易异常", "CommonParser_4", "ebg-aqap-banks-arcu-dc", new Object[0]);
        } else if ("5".equals(statusCode)) {
            msg = ResManager.loadKDString("交易处理中", "CommonParser_5", "ebg-aqap-banks-arcu-dc", new Object[0]);
        } else if ("6".equals(statusCode)) {
            msg = ResManager.loadKDString("预约成功", "CommonParser_6", "ebg-aqap-banks-arcu-dc", new Object[0]);
        } else if ("7".equals(statusCode)) {
            msg = ResManager.loadKDString("为审核已删除", "CommonParser_7", "ebg-aqap-banks-arcu-dc", new Object[0]);
        } else if ("8".equals(statusCode)) {
            msg = ResManager.loadKDString("交易已落地", "CommonParser_8", "ebg-aqap-banks-arcu-dc", new Object[0]);
        } else if ("9".equals(statusCode)) {
            msg = ResManager.loadKDString("状态未明", "CommonParser_9", "ebg-aqap-banks-arcu-dc", new Object[0]);
        }
        return msg;
    }

}
