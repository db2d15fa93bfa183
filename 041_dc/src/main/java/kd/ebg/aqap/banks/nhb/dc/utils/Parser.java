package kd.ebg.aqap.banks.nhb.dc.utils;

import java.math.BigDecimal;

import kd.ebg.egf.common.framework.bank.info.BankResponse;

import org.jdom2.Element;

/**
 * What the services share in reading the bank's replies.
 */
public class Parser {

    /** Zero at the scale of the bank's amounts, for the side of a statement line that did not move. */
    public static final BigDecimal ZERO = new BigDecimal("0.00");

    /** The head's IBSReturnCode and IBSReturnMsg; "000000" is success, which the caller checks. */
    public static BankResponse parseHead(Element root) {
        Element head = root.getChild("Head");
        BankResponse response = new BankResponse();
        // Both texts are trimmed, so whitespace around "000000" still compares as success.
        response.setResponseCode(head.getChildTextTrim("IBSReturnCode"));
        response.setResponseMessage(head.getChildTextTrim("IBSReturnMsg"));
        return response;
    }
}
