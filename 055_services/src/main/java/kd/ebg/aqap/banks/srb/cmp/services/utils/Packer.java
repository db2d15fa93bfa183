package kd.ebg.aqap.banks.srb.cmp.services.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Builds the request root "ap": the common head of a transaction and an empty body for the caller
 * to fill.
 */
public class Packer {

    /**
     * @param tr_code  transaction code, e.g. 200110
     * @param req_no   request number
     * @param fileFlag "1" where the transaction's records go in an uploaded file, else "0"
     */
    public static Element createCommonHead(String tr_code, String req_no, String fileFlag) {
        Element ap = JDomUtils.createRoot("ap");
        Element head = JDomUtils.addChild(ap, "head");
        JDomUtils.addChild(head, "tr_code", tr_code);
        // These head fields always go out empty, and so does sign below.
        JDomUtils.addChild(head, "cms_corp_no", "");
        JDomUtils.addChild(head, "user_no", "");
        JDomUtils.addChild(head, "org_code", "");
        JDomUtils.addChild(head, "serial_no", "");
        JDomUtils.addChild(head, "req_no", req_no);
        // one moment for both, so that date and time never straddle midnight
        LocalDateTime now = LocalDateTime.now();
        JDomUtils.addChild(head, "tr_acdt", now.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(head, "tr_time", now.format(DateTimeFormatter.ofPattern("HHmmss")));
        // The channel is fixed at 5 for every transaction.
        JDomUtils.addChild(head, "channel", "5");
        JDomUtils.addChild(head, "sign", "");
        JDomUtils.addChild(head, "file_flag", fileFlag);
        JDomUtils.addChild(head, "reserved", "");
        // The body is added last and left empty; callers fill it through the returned root.
        JDomUtils.addChild(ap, "body");
        return ap;
    }
}
