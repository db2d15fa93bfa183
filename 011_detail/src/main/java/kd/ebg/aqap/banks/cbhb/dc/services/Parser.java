package kd.ebg.aqap.banks.cbhb.dc.services;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Reads the head of the bank's replies; the caller compares the code with the success value 000000.
 */
public class Parser
{
    /**
     * Scale 2 matters here because BigDecimal.equals treats 0.00, 0 and 0.0 as different values.
     */
    public static final BigDecimal ZERO = new BigDecimal("0.00");

    /**
     * A reply without a head or without its response code is rejected here.
     */
    public static BankResponse parseHeader(Element root)
    {
        Element head = JDomUtils.getChildElementNotNull(root, "head");
        String respCode = JDomUtils.getChildTextNotNull(head, "RespCode", ResManager.loadKDString("响应码", "Parser_0", "ebg-aqap-banks-cbhb-dc", new Object[0]));
        // RespMsg is optional and only the code must be present.
        String respMsg = JDomUtils.getChildTextNullAsBlank(head, "RespMsg");
        return new BankResponse(respCode, respMsg);
    }
}
