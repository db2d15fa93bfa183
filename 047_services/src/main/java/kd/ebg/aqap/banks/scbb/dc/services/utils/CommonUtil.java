/*
 * Builds the XML request header and checks the bank's XML responses. A response is parsed with the
 * request charset, and an "error" child takes precedence over the Head's return code and message.
 * Any code other than "000000" is logged and raised as a service exception.
 */
package kd.ebg.aqap.banks.scbb.dc.services.utils;

import java.util.Date;

import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Description:工具类
 */
public class CommonUtil {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(CommonUtil.class);

    /**
     * The header carries the transaction code, the journal number and the current time as
     * formatted by DateUtil.
     */
    public static Element buildHead(String tr_code, String req_no) {
        Element head = new Element("Head");
        JDomUtils.addChild(head, "TrsCode", tr_code);
        JDomUtils.addChild(head, "ERPJnlNo", req_no);
        JDomUtils.addChild(head, "ERPTrsTimestamp", DateUtil.formatDate4Oracle(new Date()));
        return head;
    }

    public static Element resSuccessCheck(String res) {
        String encoding = RequestContextUtils.getCharset();
        Element element = JDomUtils.string2Root(res, encoding);
        String code;
        String msg;
        Element error = JDomUtils.getChildElement(element, "error");
        if (error != null) {
            // Setting the code to "error" makes the success check below always fail for error
            // responses.
            code = "error";
            msg = JDomUtils.getChildText(element, "error");
        } else {
            Element head = JDomUtils.getChildElement(element, "Head");
            code = JDomUtils.getChildText(head, "IBSReturnCode");
            msg = JDomUtils.getChildText(head, "IBSReturnMsg");
        }

        // The literal is compared first, so a null code also fails.
        if (!"000000".equals(code)) {
            logger.error("接口响应失败{}",msg);
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(code, msg));
        }
        // Returns the parsed root so callers can read the body without parsing again.
        return element;
    }
}
