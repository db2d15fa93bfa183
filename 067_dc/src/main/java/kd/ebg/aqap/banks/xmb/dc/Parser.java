/*
 * Parses the bank's replies, which carry a pipe-separated header before the first '#' and an XML
 * body after it. parserMsgHead and parserSessionID read the header fields, and getXmlRoot parses
 * the body. parsePayRsp and parseQueryPayRsp use both: a header code other than 0000, or an empty
 * body, leaves the first payment UNKNOWN, and otherwise the JYZT status in opRep/opResult picks
 * its state. parserHead reads the return code from the XML body instead of the header.
 * findPaymentInfo matches a reply back to a payment by account and amount.
 */
package kd.ebg.aqap.banks.xmb.dc;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class Parser {

    /**
     * Takes the text before the first '#' and splits it on '|'. Field 1 becomes the response code
     * and field 2, if present, the message. For example "S1|0000|ok#<xml>" gives code 0000 and
     * message ok. Content without '#', or with fewer than two fields, fails inside the try and is
     * rethrown as a service exception.
     */
    public static BankResponse parserMsgHead(String content) throws EBServiceException {
        if (StringUtils.isEmpty(content)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析消息头错误，银行返回报文为空。", "Parser_0", "ebg-aqap-banks-xmb-dc", new Object[0]));
        }
        BankResponse response = new BankResponse();
        try {
            String msg = content.substring(0, content.indexOf("#"));
            String[] contents = msg.split("\\|");
            response.setResponseCode(contents[1]);
            // String.split drops trailing empty fields, so "S1|0000|" yields only two fields and
            // leaves the message unset.
            if (contents.length >= 3) {
                response.setResponseMessage(contents[2]);
            }
            return response;
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("解析消息头异常, 异常信息：%s", "Parser_10", "ebg-aqap-banks-xmb-dc", new Object[0]), e.getMessage()), e);
        }
    }

    /**
     * Returns field 0 of the same header, the session number. A null content, a missing '#' or an
     * empty first field all end in a service exception.
     */
    public static String parserSessionID(String content) throws EBServiceException {
        String sessionId = "";
        try {
            String msg = content.substring(0, content.indexOf("#"));
            String[] contents = msg.split("\\|");
            sessionId = contents[0];
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("解析消息头异常，异常信息：%s。", "Parser_11", "ebg-aqap-banks-xmb-dc", new Object[0]), e.getMessage()), e);
        }
        if (StringUtils.isEmpty(sessionId)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("登录失败, 登录时银行返回报文的会话编号（sessionId）为空.", "Parser_3", "ebg-aqap-banks-xmb-dc", new Object[0]));
        }
        return sessionId;
    }



    /**
     * Keeps everything after the first '#'. When there is no '#', indexOf gives -1, so -1 + 1 = 0
     * and the whole content is parsed. Returns null for an empty body, which callers turn into an
     * UNKNOWN state or an exception. The charset comes from the current request context.
     */
    public static Element getXmlRoot(String content) throws EBServiceException {
        content = content.substring(content.indexOf("#") + 1);
        if (StringUtils.isEmpty(content)) {
            return null;
        }
        return JDomUtils.string2Root(content, RequestContextUtils.getCharset());
    }

    /**
     * Sets the state of paymentInfos[0] only, so the array must hold at least one payment and any
     * other entries are left as they were. After submission, JYZT 90, 91 and 50 all mean the bank
     * is still processing, while 99 and any other value leave the result unknown.
     */
    public static void parsePayRsp(PaymentInfo[] paymentInfos, String rspStr) throws EBServiceException {
        BankResponse response = parserMsgHead(rspStr);
        if (!"0000".equalsIgnoreCase(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "Parser_4", "ebg-aqap-banks-xmb-dc", new Object[0]), response.getResponseCode(), response.getResponseMessage());
            return;
        }
        Element root = getXmlRoot(rspStr);
        if (root == null) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "Parser_4", "ebg-aqap-banks-xmb-dc", new Object[0]), "", "");
            return;
        }
        // opRep and opResult must be present, since getChild returns null for a missing child and
        // the next call on it would throw.
        Element opRep = root.getChild("opRep");
        Element opResult = opRep.getChild("opResult");
        String JYZT = opResult.getChildTextTrim("JYZT");
        String SBYY = opResult.getChildTextTrim("SBYY");
        if ("90".equalsIgnoreCase(JYZT)) {
            // For status 90 the code passed on is an empty string rather than JYZT, though SBYY is
            // still recorded.
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "Parser_5", "ebg-aqap-banks-xmb-dc",new Object[0]),"", SBYY);
        }else if ("99".equalsIgnoreCase(JYZT)) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "Parser_4", "ebg-aqap-banks-xmb-dc",new Object[0]), JYZT, SBYY);
        } else if ("91".equalsIgnoreCase(JYZT)) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "Parser_5", "ebg-aqap-banks-xmb-dc",new Object[0]), JYZT, SBYY);
        } else if ("50".equalsIgnoreCase(JYZT)) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "Parser_5", "ebg-aqap-banks-xmb-dc",new Object[0]), JYZT, SBYY);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "Parser_4", "ebg-aqap-banks-xmb-dc",new Object[0]), JYZT, SBYY);
        }
    }

    /**
     * Makes the same header and body checks as parsePayRsp, but reads JYZT as a final query
     * result. 90 becomes SUCCESS, 91 FAIL and 50 stays SUBMITED, while 99 or any other value is
     * UNKNOWN. Only paymentInfos[0] is updated.
     */
    public static void parseQueryPayRsp(PaymentInfo[] paymentInfos, String rspStr) throws EBServiceException {
        BankResponse response = parserMsgHead(rspStr);
        if (!"0000".equalsIgnoreCase(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "Parser_4", "ebg-aqap-banks-xmb-dc", new Object[0]), response.getResponseCode(), response.getResponseMessage());
            return;
        }
        Element root = getXmlRoot(rspStr);
        if (root == null) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "Parser_4", "ebg-aqap-banks-xmb-dc", new Object[0]), "", "");
            return;
        }
        Element opRep = root.getChild("opRep");
        Element opResult = opRep.getChild("opResult");
        String JYZT = opResult.getChildTextTrim("JYZT");
        String SBYY = opResult.getChildTextTrim("SBYY");
        if ("90".equalsIgnoreCase(JYZT)) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.SUCCESS,ResManager.loadKDString("交易成功","Parser_6", "ebg-aqap-banks-xmb-dc",new Object[0]),"", SBYY);
        }else if ("99".equalsIgnoreCase(JYZT)) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "Parser_4", "ebg-aqap-banks-xmb-dc",new Object[0]), JYZT, SBYY);
        } else if ("91".equalsIgnoreCase(JYZT)) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.FAIL, ResManager.loadKDString("交易失败", "Parser_7", "ebg-aqap-banks-xmb-dc",new Object[0]), JYZT, SBYY);
        } else if ("50".equalsIgnoreCase(JYZT)) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "Parser_5", "ebg-aqap-banks-xmb-dc",new Object[0]), JYZT, SBYY);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "Parser_4", "ebg-aqap-banks-xmb-dc",new Object[0]), JYZT, SBYY);
        }
    }

    /**
     * Returns the first payment whose income account equals recAccount, ignoring case, and whose
     * amount equals the given one. Returns null when none match, and later duplicates are never
     * reached.
     */
    public static PaymentInfo findPaymentInfo(PaymentInfo[] paymentInfos, String recAccount, String amount) throws EBServiceException {
        // The amount is normalised to plain two-decimal form first. It is then compared numerically
        // with the stored BigDecimal, so the scale does not matter. For example, "100"
        // becomes "100.00" and matches a stored amount of 100.0.
        amount = BigDecimalHelper.plain2(BigDecimalHelper.str2BigDecimal(amount));
        for (PaymentInfo pay : paymentInfos) {
            if (pay.getIncomeAccNo().equalsIgnoreCase(recAccount) && pay.getAmount().compareTo(BigDecimalHelper.str2BigDecimal(amount)) == 0) {
                return pay;
            }
        }
        return null;
    }

    /**
     * Unlike parserMsgHead, takes the code and message from hostReturnCode and hostErrorMessage
     * inside opRep/opResult of the XML body. Empty content or an empty body throws. getChildText
     * yields null for a missing element, so the response can carry a null code.
     */
    public static BankResponse parserHead(String content) throws EBServiceException {
        if (StringUtils.isEmpty(content)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析错误，银行返回报文为空。", "Parser_8", "ebg-aqap-banks-xmb-dc", new Object[0]));
        }
        BankResponse response = new BankResponse();
        Element root = getXmlRoot(content);
        if (root == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析消息头异常，报文为空。", "Parser_9", "ebg-aqap-banks-xmb-dc", new Object[0]));
        }
        Element opRep = root.getChild("opRep");
        Element opResult = opRep.getChild("opResult");
        try {
            String msg = opResult.getChildText("hostErrorMessage");
            String code = opResult.getChildText("hostReturnCode");
            response.setResponseCode(code);
            response.setResponseMessage(msg);
            return response;
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("解析消息头异常, 异常信息：%s", "Parser_10", "ebg-aqap-banks-xmb-dc", new Object[0]), e.getMessage()), e);
        }
    }
}
