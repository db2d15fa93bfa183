/*
 * Copies retCode and retMsg from the entity element inside the body of a response root into a new
 * BankResponse.
 */
package kd.ebg.aqap.banks.nyb.dc.service.util;

import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class Parser {


    public static BankResponse parser(
            Element root) {
        BankResponse bankResponse = new BankResponse();
        // The variable named head holds the body element, and entity is looked up inside it.
        Element head = JDomUtils.getChildElement(root, "body");
        Element entity = JDomUtils.getChildElement(head, "entity");
        String code = JDomUtils.getChildText(entity, "retCode");
        String msg = JDomUtils.getChildText(entity, "retMsg");
        bankResponse.setResponseCode(code);
        bankResponse.setResponseMessage(msg);
        return bankResponse;
    }

}
