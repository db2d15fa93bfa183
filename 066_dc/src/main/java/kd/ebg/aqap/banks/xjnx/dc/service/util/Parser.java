/*
 * Reads the bank's return code and error message from the response root into a BankResponse. The
 * code is trimmed while errMsg is taken as is, and the message is the code and text joined by
 * catWithSpace so callers can show both.
 */
package kd.ebg.aqap.banks.xjnx.dc.service.util;

import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.jdom2.Element;

public class Parser {
    public static BankResponse parseHeader(Element ebank) {
        BankResponse rsp = new BankResponse();
        String retCode = ebank.getChildTextTrim("retCode");
        String retMsg = ebank.getChildText("errMsg");
        rsp.setResponseCode(retCode);
        rsp.setResponseMessage(StringUtils.catWithSpace(retCode, retMsg));
        return rsp;
    }
}
