/*
 * Builds the skeleton request document. It has an ap root and a head that holds the transaction
 * code, the request number, the current date (yyyyMMdd) and time (HHmmss), channel "5", a file
 * flag and several empty fields. An empty body follows for callers to fill. The two overloads
 * differ only in file_flag, which is "0" in the two-argument form and supplied by the caller in
 * the other.
 */
package kd.ebg.aqap.banks.ksrcb.dc.utils;

import java.util.Date;

import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TPacker {

    public static Element createCommonHead(String tr_code, String req_no) throws EBServiceException {
        Element ap = JDomUtils.createRoot("ap");
        Element head = JDomUtils.addChild(ap, "head");
        JDomUtils.addChild(head, "tr_code", tr_code);
        JDomUtils.addChild(head, "cms_corp_no", "");
        JDomUtils.addChild(head, "user_no", "");
        JDomUtils.addChild(head, "org_code", "");
        JDomUtils.addChild(head, "serial_no", "");
        JDomUtils.addChild(head, "req_no", req_no);
        // A single Date feeds both tr_acdt and tr_time, so the date and time come from one instant
        // and cannot straddle midnight.
        Date d = new Date();
        JDomUtils.addChild(head, "tr_acdt", DateTimeUtils.format(d, "yyyyMMdd"));
        JDomUtils.addChild(head, "tr_time", DateTimeUtils.format(d, "HHmmss"));
        JDomUtils.addChild(head, "channel", "5");
        JDomUtils.addChild(head, "sign", "");
        JDomUtils.addChild(head, "file_flag", "0");
        JDomUtils.addChild(head, "reserved", "");
        // The body is added after the head, so the children of ap always come in the order head,
        // then body.
        JDomUtils.addChild(ap, "body");
        return ap;
    }


    public static Element createCommonHead(String tr_code, String req_no, String fileFlag) throws EBServiceException {
        Element ap = JDomUtils.createRoot("ap");
        Element head = JDomUtils.addChild(ap, "head");
        JDomUtils.addChild(head, "tr_code", tr_code);
        JDomUtils.addChild(head, "cms_corp_no", "");
        JDomUtils.addChild(head, "user_no", "");
        JDomUtils.addChild(head, "org_code", "");
        JDomUtils.addChild(head, "serial_no", "");
        JDomUtils.addChild(head, "req_no", req_no);
        Date d = new Date();
        JDomUtils.addChild(head, "tr_acdt", DateTimeUtils.format(d, "yyyyMMdd"));
        JDomUtils.addChild(head, "tr_time", DateTimeUtils.format(d, "HHmmss"));
        JDomUtils.addChild(head, "channel", "5");
        JDomUtils.addChild(head, "sign", "");
        // fileFlag is written as given, so a null or unexpected value goes into the head
        // unchecked.
        JDomUtils.addChild(head, "file_flag", fileFlag);
        JDomUtils.addChild(head, "reserved", "");
        JDomUtils.addChild(ap, "body");
        return ap;
    }

}
