/*
 * Copies the trimmed retCode and errMsg texts of an opRep element into a new BankResponse as its
 * code and message.
 */
package kd.ebg.aqap.banks.ocbc.dc.services;

import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;

import org.jdom2.Element;

public class OCBC_DC_Parser {
    public static BankResponse parseHeader(Element opRep) throws EBServiceException {
        BankResponse rsp = new BankResponse();
        // getChildTextTrim returns null when the child is absent, so a reply with no retCode
        // yields a null response code.
        String retCode = opRep.getChildTextTrim("retCode");
        String errMsg = opRep.getChildTextTrim("errMsg");
        rsp.setResponseCode(retCode);
        rsp.setResponseMessage(errMsg);
        return rsp;
    }
}
