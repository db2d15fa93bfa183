/*
 * Reads the Head return code and message of a bank XML reply into a BankResponse. It also holds a
 * two-decimal zero for the unused side of a transaction amount.
 */
package kd.ebg.aqap.banks.jxnx.dc.services;

import java.math.BigDecimal;

import kd.ebg.egf.common.framework.bank.info.BankResponse;

import org.jdom2.Element;

public class Parser {

    public static final BigDecimal ZERO = new BigDecimal("0.00");

    /**
     * Expects root to have a Head child. JDOM returns null for a missing child, so without one
     * this call fails with a NullPointerException.
     */
    public static BankResponse parseHeader(Element root)
    {
        BankResponse rsp = new BankResponse();
        Element head = root.getChild("Head");
        String iBSReturnCode = head.getChildTextTrim("IBSReturnCode");
        String iBSReturnMsg = head.getChildTextTrim("IBSReturnMsg");
        rsp.setResponseCode(iBSReturnCode);
        rsp.setResponseMessage(iBSReturnMsg);
        return rsp;
    }
}
