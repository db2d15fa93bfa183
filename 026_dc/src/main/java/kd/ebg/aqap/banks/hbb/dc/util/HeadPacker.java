/*
 * Builds the Head element that starts an outgoing request, carrying the transaction code, a
 * timestamp taken at the moment of the call and the request number as the journal number.
 */
package kd.ebg.aqap.banks.hbb.dc.util;

import java.util.Date;

import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class HeadPacker {
    public static Element buildHead(String tr_code, String req_no) throws EBServiceException {
        Element head = new Element("Head");
        JDomUtils.addChild(head, "_TransactionId", tr_code);
        Date d = new Date();
        JDomUtils.addChild(head, "ERPTrsTimestamp", DateUtils.getFormatDate(d));
        JDomUtils.addChild(head, "ERPJnlNo", req_no);
        // IP, MAC and CifSeq are still added as child elements, each with empty text.
        JDomUtils.addChild(head, "IP", "");
        JDomUtils.addChild(head, "MAC", "");
        JDomUtils.addChild(head, "CifSeq", "");
        return head;

    }

}
