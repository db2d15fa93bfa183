/*
 * Builds the head element of an outgoing bank request: current date and time, the business type,
 * an empty token and a sequence number. The one-argument form generates the sequence itself.
 */
package kd.ebg.aqap.banks.bnpp.h2h.util;

import java.util.Date;

import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TH2HPacker {

    public static Element createHead(String bizType) {
        // Each call draws a new value from Sequence, so two heads built this way carry different
        // sequence numbers.
        return createHead(bizType, Sequence.genSequence());
    }

    public static Element createHead(String bizType, String seqno) {
        Element head = new Element("head");
        JDomUtils.addChild(head, "reqDate", DateTimeUtils.formatDate(new Date()));
        JDomUtils.addChild(head, "reqTime", DateTimeUtils.formatTime(new Date()));
        JDomUtils.addChild(head, "bizType", bizType);
        JDomUtils.addChild(head, "token", "");
        JDomUtils.addChild(head, "sequence", seqno);
        return head;
    }
}
