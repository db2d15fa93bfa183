/*
 * Reads bank responses and turns their return codes into errors or payment states. parserRep
 * checks a response opRep and throws on a serial mismatch, a timeout or a failure. parserPayResult
 * strips the 56-character header from a submit response and sets one state on every given payment.
 * parserQueryResult reads a result query's opRep together with its RepParam state.
 */
package kd.ebg.aqap.banks.sdcs.dc.services;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class ParserHelper {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(ParserHelper.class);

    /**
     * setThreadSeq must already hold the serial of this request, and msg prefixes every error
     * text. The checks run in order, so a serial mismatch is reported even when the code is a
     * timeout.
     */
    public static void parserRep(String msg,Element opRep){
        // JDOM returns null for a missing child, so a missing serialNo or hostReturnCode makes
        // equals or Pattern.matches throw NullPointerException.
        String serialNo=opRep.getChildTextTrim(Constants.SERIAL_NO);
        String returnCode=opRep.getChildTextTrim(Constants.RETURN_CODE);
        String errMsg=opRep.getChildTextTrim(Constants.ERRO_MSG);
        if (!serialNo.equals(PackerHelper.getThreadSeq())) {
            logger.info("请求序列号与返回报文序列号不符"+ PackerHelper.getThreadSeq()+":"+serialNo);
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("%s请求序列号与返回报文序列号不符。",
                    "ParserHelper_7", "ebg-aqap-banks-sdcs-dc", new Object[0]),msg));
        }
        // Example: "99" matches "9+" and throws as a timeout; "0000" passes both checks; "E001"
        // fails "0+" and throws with the code and message joined by a space.
        if (Pattern.matches(Constants.TIMEOUT_CODE, returnCode)) {
            logger.info("请求超时"+returnCode);
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("%1$s请求超时%2$s。",
                    "ParserHelper_8","ebg-aqap-banks-sdcs-dc",new Object[0]), msg, StringUtils.catWithSpace(returnCode,errMsg)));
        }
        if (!Pattern.matches(Constants.SUCCESS_CODE, returnCode)) {
            logger.info("请求超时"+returnCode);
            throw EBExceiptionUtil.serviceException(msg+StringUtils.catWithSpace(returnCode,errMsg));
        }
    }

    /**
     * A submit becomes SUBMITED only on success; a timeout or any other code leaves every payment
     * UNKNOWN, and this method never sets FAIL.
     */
    public static void parserPayResult(List<PaymentInfo>paymentInfos,String responseStr){
        // The first 56 characters are the fixed header (23+25+8); the rest is XML in the context
        // charset.
        Element root = JDomUtils.string2Root(responseStr.substring(Constants.REPORT_HANDER_LENGTH), EBContext.getContext().getCharsetName());
        Element opRep=root.getChild(Constants.OPREP);
        opRep.getChildTextTrim(Constants.SERIAL_NO);
        String returnCode=opRep.getChildTextTrim(Constants.RETURN_CODE);
        String errMsg=opRep.getChildTextTrim(Constants.ERRO_MSG);
        if (Pattern.matches(Constants.TIMEOUT_CODE, returnCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知",
                    "ParserHelper_2", "ebg-aqap-banks-sdcs-dc", new Object[0]),returnCode,errMsg);
        } else if (Pattern.matches(Constants.SUCCESS_CODE, returnCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中",
                    "ParserHelper_3", "ebg-aqap-banks-sdcs-dc", new Object[0]),returnCode,errMsg);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知",
                    "ParserHelper_2", "ebg-aqap-banks-sdcs-dc", new Object[0]),returnCode,errMsg);
        }
    }

    /**
     * On success, the RepParam state decides: "1" gives SUCCESS, "2" gives FAIL and "3" gives
     * SUBMITED. Any other state sets nothing. Every payment in the list gets the same state.
     */
    public static void parserQueryResult(List<PaymentInfo>paymentInfo,Element opRep){
        opRep.getChildTextTrim(Constants.SERIAL_NO);
        String returnCode=opRep.getChildTextTrim(Constants.RETURN_CODE);
        String errMsg=opRep.getChildTextTrim(Constants.ERRO_MSG);
        if (Pattern.matches(Constants.TIMEOUT_CODE, returnCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知",
                    "ParserHelper_2", "ebg-aqap-banks-sdcs-dc", new Object[0]),returnCode,errMsg);
        } else if (Pattern.matches(Constants.SUCCESS_CODE, returnCode)) {
            Element repParam=opRep.getChild(Constants.REP_PARAM);
            String state=repParam.getChildTextTrim("state");
            String errorMessage=repParam.getChildTextTrim("errorMessage");
            // For "1" and "2" the bank's state and errorMessage are recorded; for "3" the outer
            // return code and message are recorded instead.
            if("1".equals(state)){
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功",
                        "ParserHelper_4", "ebg-aqap-banks-sdcs-dc", new Object[0]),state,errorMessage);
            }else if("2".equals(state)){
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败",
                        "ParserHelper_5", "ebg-aqap-banks-sdcs-dc", new Object[0]),state,errorMessage);
            }else if("3".equals(state)){
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中",
                        "ParserHelper_3", "ebg-aqap-banks-sdcs-dc", new Object[0]),returnCode,errMsg);
            }
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易状态未知",
                    "ParserHelper_6", "ebg-aqap-banks-sdcs-dc", new Object[0]),returnCode,errMsg);
        }
    }

    public static Map<String,PaymentInfo> getPaymentInfoMap(List<PaymentInfo> paymentInfos){
        // Keys are bank detail sequence ids; a duplicate id makes Collectors.toMap throw
        // IllegalStateException.
        return paymentInfos.stream().collect(Collectors.toMap(PaymentInfo::getBankDetailSeqId,paymentInfo -> paymentInfo));
    }

    /**
     * Only an exact "COMPLETE" or "FAIL" maps to SUCCESS or FAIL; any other value, including null,
     * gives UNKNOWN.
     */
    public static PaymentState getState(String state){
        return "COMPLETE".equals(state)  ?PaymentState.SUCCESS:
                "FAIL".equals(state)?PaymentState.FAIL:PaymentState.UNKNOWN;
    }
}
