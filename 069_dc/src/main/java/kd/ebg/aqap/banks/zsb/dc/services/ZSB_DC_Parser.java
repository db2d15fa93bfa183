package kd.ebg.aqap.banks.zsb.dc.services;

import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.jdom2.Element;

public class ZSB_DC_Parser {

    /**
     * The response code joins the head's succ_flag and ret_code with "_", so success reads "0_0000".
     */
    public static BankResponse parseResponeCode(Element root) throws EBServiceException {
        Element head = root.getChild("head");
        BankResponse response = new BankResponse();
        response.setResponseCode(head.getChildTextTrim("succ_flag") + "_" + head.getChildTextTrim("ret_code"));
        String ret_info = head.getChildTextTrim("ret_info");
        String ext_info = head.getChildTextTrim("ext_info");
        // ext_info is appended after ";" only when present, e.g. "info 2001;more".
        response.setResponseMessage(StringUtils.isEmpty(ext_info) ? ret_info : ret_info + ";" + ext_info);
        return response;
    }

    /**
     * Drops the 10-character length field and the "00" that follows it, leaving the XML.
     */
    public static String parseRecvMsg(String msg) {
        if (StringUtils.isEmpty(msg)) {
            return "";
        }
        // The input must be at least 12 characters long. Anything shorter throws
        // StringIndexOutOfBoundsException.
        return msg.substring(12);
    }
}
