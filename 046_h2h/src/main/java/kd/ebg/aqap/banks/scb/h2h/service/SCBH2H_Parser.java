/*
 * Reads the head element of a bank response and copies its return code and message into a
 * BankResponse. Interpreting the code as success or failure is left to the caller.
 */
package kd.ebg.aqap.banks.scb.h2h.service;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class SCBH2H_Parser {

    public static BankResponse parseHeader(Element root) {
        Element Head = JDomUtils.getChildElementNotNull(root, "head");

        // rspcode is read with the not-null helper, which is also passed a localized "response
        // code" label. rspMsg instead falls back to blank when it is absent.
        String IBSReturnCode = JDomUtils.getChildTextNotNull(Head, "rspcode", ResManager.loadKDString("响应码", "SCBH2H_Parser_0", "ebg-aqap-banks-scb-h2h"));
        String IBSReturnMsg = JDomUtils.getChildTextNullAsBlank(Head, "rspMsg");

        BankResponse response = new BankResponse();
        response.setResponseCode(IBSReturnCode);
        response.setResponseMessage(IBSReturnMsg);
        return response;

    }
}
