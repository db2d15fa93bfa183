/*
 * Reads a response's header retCode and retMsg into a BankResponse. BalanceImpl treats any
 * non-empty code as a failure of the whole call.
 */
package kd.ebg.aqap.banks.tfyh.dc.services;

import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class Parser {

    public static BankResponse parser(Element root) {
        BankResponse bankResponse = new BankResponse();
        Element head = JDomUtils.getChildElement(root, "header");
        String code = JDomUtils.getChildText(head, "retCode");
        String msg = JDomUtils.getChildText(head, "retMsg");
        bankResponse.setResponseCode(code);
        bankResponse.setResponseMessage(msg);
        return bankResponse;
    }
}
