/*
 * Reads the common result from a parsed bank reply into a BankResponse and decides whether that
 * result means a timeout. The request classes call parserCommonInfo first and check its code
 * before they read the Body.
 */
package kd.ebg.aqap.banks.fjhxb.dc.services;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class FJHXB_Parser {

    public static BankResponse parserCommonInfo(Element root) {
        BankResponse bankResponse = new BankResponse();
        String code;
        String msg;

        // A top-level error element takes precedence over the Head: the code becomes the literal
        // "error" and the message is that element's text.
        Element error = JDomUtils.getChildElement(root,"error");
        if (error != null) {
            code = "error";
            msg = JDomUtils.getChildText(root,"error");
        } else {
            Element head = JDomUtils.getChildElement(root,"Head");
            code = JDomUtils.getChildText(head,"IBSReturnCode");
            msg = JDomUtils.getChildText(head,"IBSReturnMsg");
        }
        bankResponse.setResponseCode(code);
        bankResponse.setResponseMessage(msg);
        return bankResponse;
    }
    public static Boolean isTimeOut(BankResponse bankResponse) {
        // A timeout needs two conditions: the code equals OUT_TIME_CODE, and the message contains
        // the localized text loaded under key FJHXB_Parser_0.
        if (FJHXB_Util.OUT_TIME_CODE.equals(bankResponse.getResponseCode()) && bankResponse.getResponseMessage().indexOf(ResManager.loadKDString("超时","FJHXB_Parser_0","ebg-aqap-banks-fjhxb-dc",new Object[0])) != -1) {
            return true;
        }
        return false;
    }
}
