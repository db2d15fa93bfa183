package kd.ebg.aqap.banks.jsb.cmp.service.util;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.jdom2.Element;

/**
 * Reads what the bank returns: strips the frame that Packer.buildCommonMsg describes and reads the
 * result of the head.
 */
public class Parser {

    /**
     * The XML of a reply: the frame's 10 length digits and the "00" after them are dropped; an empty
     * reply gives "".
     */
    public static String parseRecvMsg(String msg) {
        if (StringUtils.isEmpty(msg)) {
            return "";
        }
        return msg.substring(12);
    }

    /**
     * The head's result: code succ_flag + "_" + ret_code ("0_0000" is success), message ret_info
     * followed by ext_info when the bank gives one.
     */
    public static BankResponse parser(Element root) {
        Element head = root.getChild("head");
        String succFlag = head.getChildTextTrim("succ_flag");
        String retCode = head.getChildTextTrim("ret_code");
        String retInfo = head.getChildTextTrim("ret_info");
        String extInfo = head.getChildTextTrim("ext_info");
        String message = String.format(ResManager.loadKDString("银行返回信息：%s", "Parser_0", "ebg-aqap-banks-jsb-cmp"), retInfo);
        if (!StringUtils.isEmpty(extInfo)) {
            message += String.format(ResManager.loadKDString("；银行返回附加信息：%s", "Parser_1", "ebg-aqap-banks-jsb-cmp"), extInfo);
        }
        BankResponse response = new BankResponse();
        response.setResponseCode(succFlag + "_" + retCode);
        response.setResponseMessage(message);
        return response;
    }
}
