package kd.ebg.aqap.banks.sde.dc.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Reads the bank's replies: the Message root, and the code and message of its Head.
 */
public class SDEParserUtils {

    /**
     * The reply is GBK XML, as the requests are; an empty reply is the bank's fault, not a parse error.
     */
    public static Element parseRspToRoot(String rsp) {
        // Null or empty fails here with a message, before any XML parsing is attempted.
        if (StringUtils.isEmpty(rsp)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文为空。",
                    "SDEParserUtils_0", "ebg-aqap-banks-sde-dc"));
        }
        return JDomUtils.string2Root(rsp, "GBK");
    }

    /**
     * Head/IBSReturnCode and Head/IBSReturnMsg; "000000" is success.
     */
    public static BankResponse parseResponse(Element root) {
        // The Head must be present in every reply.
        Element head = JDomUtils.getChildElementNotNull(root, "Head");
        BankResponse response = new BankResponse();
        // Trimmed, so callers can compare the code with "000000" exactly.
        response.setResponseCode(JDomUtils.getChildTextTrim(head, "IBSReturnCode"));
        response.setResponseMessage(JDomUtils.getChildTextTrim(head, "IBSReturnMsg"));
        return response;
    }
}
