package kd.ebg.aqap.banks.sxnxs.dc.services.utils;

import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.banks.sxnxs.dc.SxnxsDcMetaDataImpl;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Builds what every request shares: the Request root with its Head, and the frame it is sent in.
 */
public class MessageUtil {

    /**
     * A Request root whose Head names the service code and the transaction code (e.g. S11510 and
     * YQBC03), the request's serial number, its date and time, and the enterprise code and operator
     * of the login settings; the caller adds the Body.
     */
    public static Element getHead(String serviceCode, String transCode, String seqNo) {
        Element request = JDomUtils.createRoot("Request");
        Element head = JDomUtils.addChild(request, "Head");
        // One clock reading feeds both TransDate and TransTime, so the two cannot straddle
        // midnight.
        LocalDateTime now = LocalDateTime.now();
        JDomUtils.addChild(head, "ServiceCode", serviceCode);
        JDomUtils.addChild(head, "TransCode", transCode);
        JDomUtils.addChild(head, "SeqNo", seqNo);
        JDomUtils.addChild(head, "TransDate", now.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(head, "TransTime", now.format(DateTimeFormatter.ofPattern("HHmmss")));
        // CorpNo and OpNo come from the bank parameters of the current request context; they are
        // the same for every message.
        JDomUtils.addChild(head, "CorpNo", RequestContextUtils.getBankParameterValue(SxnxsDcMetaDataImpl.CorpNo));
        JDomUtils.addChild(head, "OpNo", RequestContextUtils.getBankParameterValue(SxnxsDcMetaDataImpl.OpNo));
        return request;
    }

    /** The XML behind its length in bytes of the request charset, as 8 digits padded with zeros. */
    public static String getSendMsg(String xml) {
        // The prefix counts bytes, not characters; with multi-byte text such as Chinese names the
        // two differ. A 1234-byte XML gives "00001234".
        int length = xml.getBytes(Charset.forName(RequestContextUtils.getCharset())).length;
        return String.format("%08d", length) + xml;
    }
}
