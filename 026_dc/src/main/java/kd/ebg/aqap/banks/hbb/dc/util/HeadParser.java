/*
 * Reads the return code and message from a response header into a new BankResponse, and leaves any
 * judgement of success to the caller.
 */
package kd.ebg.aqap.banks.hbb.dc.util;

import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class HeadParser {

    public static BankResponse parserCommonInfo(Element head) throws EBServiceException {
        BankResponse bankResponse = new BankResponse();
        // The argument must be the parent of Head, not Head itself, because the parameter is
        // replaced by its Head child before anything is read.
        head = JDomUtils.getChildElement(head, "Head");
        String IBSReturnCode = JDomUtils.getChildText(head, "IBSReturnCode");
        String IBSReturnMsg = JDomUtils.getChildText(head, "IBSReturnMsg");
        bankResponse.setResponseCode(IBSReturnCode);
        bankResponse.setResponseMessage(IBSReturnMsg);
        return bankResponse;

    }

}
