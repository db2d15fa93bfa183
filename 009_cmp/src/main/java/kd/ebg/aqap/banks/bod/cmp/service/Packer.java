package kd.ebg.aqap.banks.bod.cmp.service;

import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.banks.bod.cmp.BodCmpMetaDataImpl;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Builds the request root "ap" with its head, and the length-prefixed frame that wraps the XML.
 * The callers add the body themselves.
 */
public class Packer {
    /**
     * Without a file, file_flag is sent as 0.
     */
    public static Element createHead(String trCode, String reqNo) {
        return createHead(trCode, reqNo, false);
    }

    /**
     * withFile marks a request whose detail travels in an uploaded file (file_flag 1).
     */
    public static Element createHead(String trCode, String reqNo, boolean withFile) {
        Element root = JDomUtils.createRoot("ap");
        Element head = JDomUtils.addChild(root, "head");
        JDomUtils.addChild(head, "tr_code", trCode);
        JDomUtils.addChild(head, "cms_corp_no", RequestContextUtils.getBankParameterValue(BodCmpMetaDataImpl.CORP_NO));
        JDomUtils.addChild(head, "user_no", "");
        JDomUtils.addChild(head, "org_code", "");
        JDomUtils.addChild(head, "serial_no", "");
        JDomUtils.addChild(head, "req_no", reqNo);
        // A single "now" feeds both tr_acdt and tr_time, so the date and time cannot fall on
        // different sides of midnight.
        LocalDateTime now = LocalDateTime.now();
        JDomUtils.addChild(head, "tr_acdt", now.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(head, "tr_time", now.format(DateTimeFormatter.ofPattern("HHmmss")));
        JDomUtils.addChild(head, "channel", "5");
        JDomUtils.addChild(head, "sign", "");
        JDomUtils.addChild(head, "file_flag", withFile ? "1" : "0");
        JDomUtils.addChild(head, "reserved", "");
        return root;
    }

    /**
     * Frame: a 10-digit zero-padded byte length of what follows, then "00", then the XML.
     */
    public static String buildCommonMsg(String xml) {
        // The "00" is counted in the length. For example, a 98-byte XML gives "0000000100" + "00"
        // + xml.
        String msgBody = "00" + xml;
        // The length counts bytes in the request charset, not chars, so a multibyte character adds
        // several.
        int length = msgBody.getBytes(Charset.forName(RequestContextUtils.getCharset())).length;
        return String.format("%010d", length) + msgBody;
    }
}
