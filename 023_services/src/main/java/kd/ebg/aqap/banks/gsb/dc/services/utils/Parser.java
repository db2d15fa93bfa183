/*
 * Reads the reply's Head into a BankResponse and trims both texts. A root with no Head gives a
 * response whose code and message are both null, rather than an exception.
 */
package kd.ebg.aqap.banks.gsb.dc.services.utils;

import kd.ebg.egf.common.framework.bank.info.BankResponse;

import org.jdom2.Element;

/** The reply's Head: ReturnCode ("000000" is success) and ReturnMsg. */
public class Parser {

    public static BankResponse parser(Element root) {
        Element head = root.getChild("Head");
        BankResponse response = new BankResponse();
        response.setResponseCode(head == null ? null : head.getChildTextTrim("ReturnCode"));
        response.setResponseMessage(head == null ? null : head.getChildTextTrim("ReturnMsg"));
        return response;
    }
}
