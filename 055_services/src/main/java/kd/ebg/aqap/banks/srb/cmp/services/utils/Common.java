package kd.ebg.aqap.banks.srb.cmp.services.utils;

import java.nio.charset.Charset;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.jdom2.Element;

/**
 * The frame of a message to and from the front-end: a 10-digit zero-padded length in bytes of the
 * rest, "00", then the XML.
 */
public class Common {

    /** The request frame of the XML, its length counted in bytes of the bank's charset. */
    public static String createCommonMsg(String xml) {
        String msgBody = "00" + xml;
        // The count is in bytes, not characters. A 10-character ASCII XML gives "0000000012" +
        // "00" + XML, and each Chinese character in GBK adds two to the count.
        int length = msgBody.getBytes(Charset.forName(RequestContextUtils.getCharset())).length;
        return String.format("%010d", length) + msgBody;
    }

    /** The XML of a reply frame: what follows its 12-character head; "" for an empty reply. */
    public static String parseRecvMsg(String input) {
        if (StringUtils.isEmpty(input)) {
            return "";
        }
        // This skips the 10-digit length and the "00" without checking them, so a non-empty input
        // must be at least 12 characters long.
        return input.substring(12);
    }

    /** The reply head's result: code succ_flag + "_" + ret_code ("0_0000" is success), and the bank's message. */
    public static BankResponse parseBankResponse(Element head) {
        BankResponse response = new BankResponse();
        String ext_info = head.getChildTextTrim("ext_info");
        String responseMessage = String.format(ResManager.loadKDString("银行返回信息：%s", "Common_0", "ebg-aqap-banks-srb-cmp", new Object[0]),
                head.getChildTextTrim("ret_info"));
        // The extra text is appended only when ext_info is present and non-empty.
        if (!StringUtils.isEmpty(ext_info)) {
            responseMessage += String.format(ResManager.loadKDString("；银行返回附加信息：%s", "Common_1", "ebg-aqap-banks-srb-cmp", new Object[0]), ext_info);
        }
        response.setResponseCode(head.getChildTextTrim("succ_flag") + "_" + head.getChildTextTrim("ret_code"));
        response.setResponseMessage(responseMessage);
        return response;
    }
}
