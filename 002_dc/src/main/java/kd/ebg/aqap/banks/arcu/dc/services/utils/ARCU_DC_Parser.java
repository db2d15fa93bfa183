/*
 * Turns the Head of a bank reply's root element into a BankResponse holding its ReturnCode and
 * ReturnMsg, leaving the caller to decide success from the code.
 */
package kd.ebg.aqap.banks.arcu.dc.services.utils;

import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class ARCU_DC_Parser
{
    /**
     * 解析报文头：Message/Head 下的 ReturnCode（000000 为成功）与 ReturnMsg
     */
    public static BankResponse parserCommonHeader(Element root)
    {
        Element head = JDomUtils.getChildElement(root, "Head");
        BankResponse bankResponse = new BankResponse();
        bankResponse.setResponseCode(JDomUtils.getChildText(head, "ReturnCode"));
        bankResponse.setResponseMessage(JDomUtils.getChildText(head, "ReturnMsg"));
        return bankResponse;
    }
}
