/*
 * Turns a reply string into its root element using the request's charset, and reads the result
 * code and message that sit directly under that root.
 */
package kd.ebg.aqap.banks.ghb.dc.services.utils;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class GHB_DC_Parser {

    public static Element parseString2Root(String rspStr) {
        return JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
    }

    /**
     * 返回码（000000 为成功）与返回信息
     */
    public static BankResponse parseResponse(Element root) {
        BankResponse response = new BankResponse();
        // A missing RETCODE gives null, which never equals 000000.
        response.setResponseCode(root.getChildTextTrim("RETCODE"));
        response.setResponseMessage(root.getChildTextTrim("RETMSG"));
        return response;
    }
}
