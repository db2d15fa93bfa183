/*
 * Builds the common XML request envelope. The header carries the trade code, the serial id, and
 * the corporate code read from the current request's bank parameters; the body is left empty for
 * callers to fill.
 */
package kd.ebg.aqap.banks.tfyh.dc.services;

import kd.ebg.aqap.banks.tfyh.dc.TFYHDCMetaDataImpl;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class Packer {

    public static Element buildTranHead(String txCode, String seqNo) {
        Element request = JDomUtils.createRoot("request");
        Element header = JDomUtils.addChild(request, "header");
        JDomUtils.addChild(header, "tradeCode", txCode);
        JDomUtils.addChild(header, "corpCode", RequestContextUtils.getBankParameterValue(TFYHDCMetaDataImpl.CORPCODE));
        JDomUtils.addChild(header, "serialId", seqNo);
        // Callers fetch this body by name and add their own elements; BalanceImpl, for example,
        // adds a list holding the account code.
        JDomUtils.addChild(request, "body");
        return request;
    }
}
