package kd.ebg.aqap.banks.tccb.dc.utils;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;

import org.jdom2.Element;

/**
 * Shared helpers for TCCB_DC requests and replies.
 */
public class TCommon {

    /**
     * The request's charset, which the content-type header names.
     */
    public static String getEncoding() {
        return RequestContextUtils.getCharset();
    }

    /**
     * Reads respondCode and respondInfo of the RespondHeader; a missing one stays null.
     */
    public static BankResponse parseBankResponse(Element respondHeader) {
        BankResponse response = new BankResponse();
        // The code is passed on as is; judging it is left to each caller.
        response.setResponseCode(respondHeader.getChildTextTrim("respondCode"));
        response.setResponseMessage(respondHeader.getChildTextTrim("respondInfo"));
        return response;
    }
}
