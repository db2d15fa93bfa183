package kd.ebg.aqap.banks.sxnxs.dc.services.utils;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Reads the result a reply's Head gives.
 */
public class ParserRsp {

    /**
     * Code: the Head's RetStatus ("S" success); message: its RetCode followed by RetMsg, so that it
     * starts with the bank's code (e.g. "DPS9000 ..." for no data).
     */
    public static BankResponse parseRsp(String responseXml) {
        Element root = JDomUtils.string2Root(responseXml, RequestContextUtils.getCharset());
        Element head = root.getChild("Head");
        BankResponse response = new BankResponse();
        // Only RetStatus decides success. RetCode travels in the message, so callers look there
        // for codes such as the no-data DPS9000.
        response.setResponseCode(head.getChildTextTrim("RetStatus"));
        response.setResponseMessage(StringUtils.catWithSpace(head.getChildTextTrim("RetCode"), head.getChildTextTrim("RetMsg")));
        return response;
    }
}
