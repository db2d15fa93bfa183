/*
 * Builds the Head element that starts every request in this package. It carries the transaction
 * code, the caller's journal number and a send timestamp.
 */
package kd.ebg.aqap.banks.fjhxb.dc.services;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class FJHXB_Packer {

    public static Element buildHead(String tr_code, String req_no) {
        Element head = new Element("Head");
        JDomUtils.addChild(head, "TrsCode", tr_code);
        JDomUtils.addChild(head, "ERPJnlNo", req_no);
        // The timestamp is taken when the Head is built, so each call stamps the moment the
        // request is packed.
        JDomUtils.addChild(head, "ERPTrsTimestamp", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        return head;
    }
}
