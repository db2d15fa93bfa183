/*
 * Builds the start of every request message for this bank. The ROOT element carries trans code,
 * the CUSTNO bank parameter, the serial number and the current local date and time. Callers add
 * their business fields directly under it.
 */
package kd.ebg.aqap.banks.ghb.dc.services.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class GHB_DC_Packer {

    /**
     * 报文流水号，18位
     */
    public static String getSeqNo() {
        return Sequence.gen18Sequence();
    }

    /**
     * 报文头：交易码、客户号、流水号、交易日期与时间；业务字段与其同级加在根节点下
     */
    public static Element createHead(String seqNo, String transCode) {
        // A single now value feeds both TRANDATE and TRANTIME, so the two cannot straddle
        // midnight.
        LocalDateTime now = LocalDateTime.now();
        Element root = JDomUtils.createRoot("ROOT");
        JDomUtils.addChild(root, "TRANSCODE", transCode);
        JDomUtils.addChild(root, "CUSTNO", RequestContextUtils.getBankParameterValue("CUSTNO"));
        JDomUtils.addChild(root, "SEQNO", seqNo);
        JDomUtils.addChild(root, "TRANDATE", now.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(root, "TRANTIME", now.format(DateTimeFormatter.ofPattern("HHmmss")));
        return root;
    }
}
