/*
 * Frames outgoing XML and unpacks bank replies. createCommonMsg prefixes a body with its byte
 * length. getResponseElement strips a 12-character prefix and parses the rest with the request
 * charset. parseBankResponse and resSuccessCheck read the head's flag and code into a
 * "succ_flag_ret_code" string, where "0_0000" means success.
 */
package kd.ebg.aqap.banks.lzccb.dc.service.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringFormater;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 公共方法
 */
public class CommonUtil {

    private static final EBGLogger logger = EBGLogger.getInstance()
            .getLogger(CommonUtil.class);
    /**
     * 请求报文处理
     * @param xml 报文
     * @return
     * @throws EBServiceException
     */
    public static String createCommonMsg(String xml) throws EBServiceException {
        // Example: a 98-byte xml becomes a 100-byte body, so the head encodes 100 in 10 characters
        // and the whole frame is 110 bytes.
        int digital = 10;
        String msgBody = "00" + xml;
        int msgBodyLen = getLength(msgBody);
        // 报文头为报文体的字节长度，格式化为10位
        String msgHead = formatLen(String.valueOf(msgBodyLen), digital);

        return msgHead + msgBody;
    }

    /**
     * 根据系统编码获取字符串长度（格式化报文头部长度）
     *
     * @param str
     * @return
     * @throws EBServiceException
     */
    public static int getLength(String str) throws EBServiceException {

        String encoding = RequestContextUtils.getCharset();
        try {
            // Length is counted in bytes of the request charset, so a multi-byte character counts
            // more than once. A failed encoding is logged and yields 0.
            int length = str.getBytes(encoding).length;
            return length;
        } catch (Exception e) {
            logger.error("获取字符串长度出错：" + str + ", encoding:" + encoding, e);
            return 0;
        }
    }

    /**
     * 格式化请求报文头部长度
     * @param msgLen 需要格式化的原报文长度
     * @param len 需要设置的格式化的长度
     * @return
     */
    public static String formatLen(String msgLen, int len) {
        try {
            // Any formatting error is logged and gives an empty string, which leaves the frame
            // without its length head.
            return StringFormater.formatLen(msgLen, len, true, '0',
                    RequestContextUtils.getCharset());
        } catch (Exception e) {
            logger.error("格式化字符串出错。", e);
            return "";
        }
    }

    /**
     * 获取响应节点的Element
     * @param response 响应报文
     * @return
     */
    public static Element getResponseElement(String response) {
        String resData = parseRecvMsg(response);
        if (StringUtils.isEmpty(resData)) {
            logger.error("=======返回的响应报文为空=======");
            throw new EBServiceException(ResManager.loadKDString("返回的响应报文为空。","CommonUtil_0", "ebg-aqap-banks-lzccb-dc", new Object[0]));
        }
        String encoding = RequestContextUtils.getCharset();
        Element element = JDomUtils.string2Root(resData, encoding);
        return element;
    }

    /**
     * 解析返回报文：去掉前12位，取报文体部分
     * @param input
     * @return
     */
    public static String parseRecvMsg(String input) {
        logger.info("接收的返回报文数据："+input);
        // Twelve characters matches the width of the 10-digit length plus the "00" prefix that
        // createCommonMsg writes. Empty input gives "", which makes getResponseElement throw.
        return !StringUtils.isEmpty(input) ? input.substring(12) : "";
    }

    /**
     * 获取响应报文的返回码
     * @param head 报文头部
     * @return
     */
    public static BankResponse parseBankResponse(Element head) {
        BankResponse response = new BankResponse();
        String succFlag = head.getChildTextTrim("succ_flag");
        String retCode = head.getChildTextTrim("ret_code");
        String retInfo = head.getChildTextTrim("ret_info");
        String extInfo = head.getChildTextTrim("ext_info");
        String responseMessage = retInfo;
        // ext_info is appended after an underscore only when present, so "ok" with "x" gives
        // "ok_x".
        if (!StringUtils.isEmpty(extInfo)) {
           responseMessage = responseMessage + "_" +extInfo;
        }
        // Example: succ_flag "0" and ret_code "0000" give "0_0000".
        response.setResponseCode(succFlag + "_" +retCode);
        response.setResponseMessage(responseMessage);
        return response;
    }

    /**
     * 解析返回报文判断响应是否成功
     * @param element 报文节点
     */
    public static void resSuccessCheck(Element element) {
        Element head = element.getChild("head");
        BankResponse bankResponse = parseBankResponse(head);
        // Any other code becomes a service exception carrying the tip built from the code and
        // message.
        if(!"0_0000".equals(bankResponse.getResponseCode())) {
            logger.error("响应失败====retCode："+bankResponse.getResponseCode() + "===异常信息:"+bankResponse.getResponseMessage());
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(bankResponse.getResponseCode(), bankResponse.getResponseMessage()));
        }else {
            logger.info("响应成功====retCode："+bankResponse.getResponseCode()+ "===返回信息:"+bankResponse.getResponseMessage());
        }
    }
}
