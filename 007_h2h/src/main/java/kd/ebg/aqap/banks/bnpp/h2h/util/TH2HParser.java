/*
 * Reads the head of a bank response into a BankResponse with its code and message. The head and
 * rspcode go through JDomUtils' NotNull getters, while an absent rspMsg is read as blank.
 */
package kd.ebg.aqap.banks.bnpp.h2h.util;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TH2HParser {

    public static BankResponse parseHeader(Element root) {
        Element head = JDomUtils.getChildElementNotNull(root, "head");
        // The localized label passed here names the response code field for the NotNull getter.
        String returnCode = JDomUtils.getChildTextNotNull(head, "rspcode", ResManager.loadKDString("响应码", "TH2HParser_0", "ebg-aqap-banks-bnpp-h2h", new Object[0]));
        String returnMessage = JDomUtils.getChildTextNullAsBlank(head, "rspMsg");
        BankResponse response = new BankResponse();
        response.setResponseCode(returnCode);
        response.setResponseMessage(returnMessage);
        return response;
    }
}
