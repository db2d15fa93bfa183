package kd.ebg.aqap.banks.ncb.dc.helper;

import java.util.Map;

import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Builds the request: root "root" with a head naming the business code and the enterprise's request
 * sequence (EntReqSeqNo, by which a payment is later queried), and a body of named fields.
 */
public class Packer {

    /** The request root with its head and an empty body. */
    public static Element buildHead(String tranCode, String entReqSeqNo) {
        // The head's children are written before the body is added; the tests match this exact
        // order in the sent text.
        Element root = JDomUtils.createRoot("root");
        Element head = JDomUtils.addChild(root, "head");
        JDomUtils.addChild(head, "TranCode", tranCode);
        JDomUtils.addChild(head, "EntReqSeqNo", entReqSeqNo);
        JDomUtils.addChild(root, "body");
        return root;
    }

    /** Adds each parameter to the body as a field of its name, in the map's order. */
    public static void buildBody(Element body, Map<String, String> parameterMap) {
        // Fields are written in the map's iteration order, and the tests expect a fixed order such
        // as AcctNo before AcctCurr. An insertion-ordered map keeps that order stable.
        for (Map.Entry<String, String> parameter : parameterMap.entrySet()) {
            JDomUtils.addChild(body, parameter.getKey(), parameter.getValue());
        }
    }
}
