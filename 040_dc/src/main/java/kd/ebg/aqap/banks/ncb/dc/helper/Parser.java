/*
 * Reads the reply's head into a BankResponse with the trimmed ret_code and ret_msg. It decides
 * nothing itself, so each caller compares the code, with "000000" meaning success.
 */
package kd.ebg.aqap.banks.ncb.dc.helper;

import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Reads the reply head: ret_code ("000000" is success) and ret_msg.
 */
public class Parser {

    public static BankResponse parserCommonInfo(Element root) {
        Element head = JDomUtils.getChildElement(root, "head");
        BankResponse response = new BankResponse();
        response.setResponseCode(JDomUtils.getChildTextTrim(head, "ret_code"));
        response.setResponseMessage(JDomUtils.getChildTextTrim(head, "ret_msg"));
        return response;
    }
}
