package kd.ebg.aqap.banks.szsrcb.cmp.services;

import java.nio.charset.Charset;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;

import org.jdom2.Element;

/**
 * The frame of every message, both ways: a 10-digit length of what follows it, the encryption flag
 * (MSG_IsEncrypt) and a reserved flag (MSG_Reserved), then the XML; and the code of a reply's head.
 */
public class Common {

    /** The XML framed for sending, its length counted in bytes of the request's charset. */
    public static String createCommonMsg(String xmlMsg) {
        // Counts bytes in the request's charset, not characters, plus 2 for the two flag
        // characters; the 10-digit prefix is not counted. A 100-byte XML gives "0000000102".
        long length = xmlMsg.getBytes(Charset.forName(RequestContextUtils.getCharset())).length + 2L;
        return String.format("%010d", length) + Constants.MSG_IsEncrypt + Constants.MSG_Reserved + xmlMsg;
    }

    /** The XML of a reply, its 12-character frame dropped. */
    public static String parseRecvMsg(String recvMsg) {
        // 12 is the 10-digit length plus the two flags. A reply shorter than 12 characters throws
        // StringIndexOutOfBoundsException; trim drops a trailing newline.
        return recvMsg.substring(12).trim();
    }

    /**
     * The head's succ_flag and ret_code joined by "_" ("0_0000" is success, Constants.BIZ_SUCCESS
     * after the flag), and its ret_info with the ext_info the bank adds.
     */
    public static BankResponse parseBankResponse(Element head) {
        BankResponse response = new BankResponse();
        // A missing succ_flag or ret_code shows up as "null" in the joined code.
        response.setResponseCode(head.getChildTextTrim("succ_flag") + "_" + head.getChildTextTrim("ret_code"));
        String extInfo = head.getChildTextTrim("ext_info");
        String retInfo = head.getChildTextTrim("ret_info");
        // ext_info is appended only when present and non-empty.
        response.setResponseMessage(extInfo == null || extInfo.isEmpty() ? retInfo : retInfo + " " + extInfo);
        return response;
    }
}
