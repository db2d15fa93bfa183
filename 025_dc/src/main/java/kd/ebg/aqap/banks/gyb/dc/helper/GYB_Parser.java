/*
 * Reads respondCode and respondInfo from a reply's RespondHeader into a new BankResponse, whose
 * code callers test before reading the reply body.
 */
package kd.ebg.aqap.banks.gyb.dc.helper;

import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class GYB_Parser {
    public static BankResponse parserCommonInfo(Element root) {
        BankResponse bankResponse = new BankResponse();
        Element head = JDomUtils.getChildElement(root, "RespondHeader");

        String code = JDomUtils.getChildText(head, "respondCode");
        String msg = JDomUtils.getChildText(head, "respondInfo");

        bankResponse.setResponseCode(code);
        bankResponse.setResponseMessage(msg);
        return bankResponse;
    }
}
