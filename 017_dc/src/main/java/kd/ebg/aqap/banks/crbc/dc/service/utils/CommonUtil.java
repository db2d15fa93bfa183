/*
 * Shared framing for this bank's XML messages. getPackerData wraps a BODY under a CRBANK root with
 * a HEAD holding the transaction code and send time. resSuccessCheck parses a reply and lets it
 * through only when the HEAD return code is "000000". Both use the request context's charset, so
 * outgoing and incoming text use the same encoding.
 */
package kd.ebg.aqap.banks.crbc.dc.service.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class CommonUtil {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(CommonUtil.class);

    /**
     * 拼接HEAD头 并将拼接成的字符串返回
     */
    public static String getPackerData(String tranCode, Element body) throws EBServiceException {
        Element head = new Element("HEAD");
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        // TRAN_TIME is local time as fourteen digits: year, month, day, hour, minute, second.
        String formatTime = LocalDateTime.now().format(dateTimeFormatter);
        JDomUtils.addChild(head, "TRAN_CODE", tranCode);
        JDomUtils.addChild(head, "TRAN_TIME", formatTime);
        //HEAD
        Element root = new Element("CRBANK");
        // HEAD is added before BODY, so it comes first in the message.
        JDomUtils.addChild(root,head);
        //BODY
        JDomUtils.addChild(root,body);
        String encoding = RequestContextUtils.getCharset();
        String requestStr = JDomUtils.root2String(root, encoding);
        return requestStr;
    }

    /**
     * 判断接口返回报文是否成功
     */
    public static Element resSuccessCheck(String res) {
        String encoding = RequestContextUtils.getCharset();
        Element element = JDomUtils.string2Root(res, encoding);

        Element head = element.getChild("HEAD");
        String retCode = head.getChildTextTrim("RET_CODE");
        String retMsg = head.getChildTextTrim("RET_MSG");
        // A missing RET_CODE gives null, which also fails this check; the bank's code and message
        // are turned into the tip text of the thrown service exception.
        if (!"000000".equals(retCode)) {
            logger.error("接口响应失败{}", new Object[]{retMsg});
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(retCode, retMsg));
        }
        return element;
    }

}
