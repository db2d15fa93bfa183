/*
 * Reads the result fields shared by every reply into a BankResponse, so each service checks the
 * same respondCode and respondInfo pair.
 */
package kd.ebg.aqap.banks.gdnxs.dc.services.utils;

import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * The result of a reply: Message/Body respondCode ("000000" is success) and respondInfo.
 */
public class GDNXS_Parser {

    public static BankResponse parserCommonInfo(Element root) {
        Element body = JDomUtils.getChildElement(root, "Body");
        BankResponse response = new BankResponse();
        // Both values come from Body rather than Head and are trimmed before callers compare the
        // code with 000000.
        response.setResponseCode(JDomUtils.getChildTextTrim(body, "respondCode"));
        response.setResponseMessage(JDomUtils.getChildTextTrim(body, "respondInfo"));
        return response;
    }
}
