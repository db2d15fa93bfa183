package kd.ebg.aqap.banks.bjrcb.cmp.services;

import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.banks.bjrcb.cmp.utils.MessageUtil;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * The parts every request shares: the ap/head element and the 12-character frame that Parser drops
 * from the replies.
 */
public class Packer {

    /**
     * head(tr_code, req_no: a new request number, tr_acdt: today yyyyMMdd, tr_time: HHmmss, file_flag:
     * whether a file goes with the request). The payment the request is for, if any (null for balance
     * and detail), adds nothing to the head.
     */
    public static Element getCommonHead(String trCode, String fileFlag, PaymentInfo paymentInfo) {
        // One instant feeds both tr_acdt and tr_time, so the date and time cannot straddle
        // midnight.
        LocalDateTime now = LocalDateTime.now();
        Element head = new Element("head");
        JDomUtils.addChild(head, "tr_code", trCode);
        JDomUtils.addChild(head, "req_no", Sequence.gen16Sequence());
        JDomUtils.addChild(head, "tr_acdt", now.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(head, "tr_time", now.format(DateTimeFormatter.ofPattern("HHmmss")));
        JDomUtils.addChild(head, "file_flag", fileFlag);
        return head;
    }

    /**
     * The message framed as the front-end takes it, like the file commands of FileUtil: the length in
     * bytes (GB18030) of what follows the 10-digit length, then the encryption flag given ("0": none)
     * and a reserved "0", then the XML.
     */
    public static String packSendMsg(String xml, String encryptFlag) {
        // The +2 counts the encryption flag and the reserved "0", which are one byte each. For
        // example, 100 bytes of XML gives a length of 102 in the 10-digit field.
        long length = xml.getBytes(Charset.forName("GB18030")).length + 2L;
        return MessageUtil.formatNumber(length) + encryptFlag + "0" + xml;
    }
}
