package kd.ebg.aqap.banks.ccb.ecny.services;

import kd.ebg.aqap.banks.ccb.ecny.CcbEcnyMetaDataImpl;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 建行报文公共部分：TX 根节点下的请求头，交易参数放在 TX_INFO 中。
 */
public class CCB_DC_Packer {

    /**
     * TX(REQUEST_SN, CUST_ID, USER_ID, PASSWORD, TX_CODE, LANGUAGE); the customer, operator and
     * password come from the bank login.
     */
    public static Element createTransactionHeader(String txCode, String requestSn) {
        // The test matches REQUEST_SN through TX_CODE as one string, so this order is part of the
        // message.
        Element tx = JDomUtils.createRoot("TX");
        JDomUtils.addChild(tx, "REQUEST_SN", requestSn);
        JDomUtils.addChild(tx, "CUST_ID", RequestContextUtils.getBankParameterValue(CcbEcnyMetaDataImpl.CUST_ID));
        JDomUtils.addChild(tx, "USER_ID", RequestContextUtils.getBankParameterValue(CcbEcnyMetaDataImpl.USER_ID));
        JDomUtils.addChild(tx, "PASSWORD", RequestContextUtils.getBankParameterValue(CcbEcnyMetaDataImpl.PASSWORD));
        JDomUtils.addChild(tx, "TX_CODE", txCode);
        JDomUtils.addChild(tx, "LANGUAGE", "CN");
        return tx;
    }

    /**
     * Puts TX_INFO under the header and writes the message in the request's charset.
     */
    public static String packAll2XML(Element head, Element txInfo) {
        // The head is changed in place and TX_INFO becomes its last child, so a head serves one
        // message only.
        JDomUtils.addChild(head, txInfo);
        return JDomUtils.root2String(head, RequestContextUtils.getCharset());
    }
}
