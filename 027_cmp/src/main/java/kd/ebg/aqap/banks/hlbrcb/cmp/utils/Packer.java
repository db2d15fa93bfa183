/*
 * Builds the Message/Head envelope shared by this bank's requests; callers then add their own
 * Body. Both builders fill TranSourceId, InitiatorId and TranGroupId from bank parameters, fix
 * ChannelId to "01" and AppId to "CMPS", and stamp the current date and HHmmss time. They differ
 * in the trace number. createRoot uses a value from Sequence.gen8Sequence or a given one, while
 * createRoot4Pay takes the payment's detail sequence id and also records the send time on the
 * payment.
 */
package kd.ebg.aqap.banks.hlbrcb.cmp.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Package-based pack tool
 */
public class Packer {

    /**
     * generate pack root element of msg
     * @param tradeCode
     * @return Element pack root node
     */
    public static Element createRoot(String tradeCode) {
        return createRoot(tradeCode, Sequence.gen8Sequence());
    }

    /**
     * generate pack root  of msg
     * @param tradeCode
     * @param seqno  serial no
     * @return Element  pack root node
     */
    public static Element createRoot(String tradeCode, String seqno) {
        Element root = JDomUtils.createRoot("Message");

        Element head = JDomUtils.addChild(root, "Head");

        JDomUtils.addChild(head, "TranSourceId", RequestContextUtils.getBankParameterValue("TranSourceId"));
        JDomUtils.addChild(head, "ChannelId", "01");
        JDomUtils.addChild(head, "AppId", "CMPS");
        JDomUtils.addChild(head, "TranCode", tradeCode);
        JDomUtils.addChild(head, "InitiatorId", RequestContextUtils.getBankParameterValue("InitiatorId"));
        JDomUtils.addChild(head, "TranGroupId", RequestContextUtils.getBankParameterValue("TranGroupId"));
        JDomUtils.addChild(head, "TranDate", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(head, "TranTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("HHmmss")));
        JDomUtils.addChild(head, "TraceNo", seqno);
        return root;
    }

    public static Element createRoot4Pay(String tradeCode, PaymentInfo paymentInfo) {
        Element root = JDomUtils.createRoot("Message");

        Element head = JDomUtils.addChild(root, "Head");

        JDomUtils.addChild(head, "TranSourceId", RequestContextUtils.getBankParameterValue("TranSourceId"));
        JDomUtils.addChild(head, "ChannelId", "01");
        JDomUtils.addChild(head, "AppId", "CMPS");
        JDomUtils.addChild(head, "TranCode", tradeCode);
        JDomUtils.addChild(head, "InitiatorId", RequestContextUtils.getBankParameterValue("InitiatorId"));
        JDomUtils.addChild(head, "TranGroupId", RequestContextUtils.getBankParameterValue("TranGroupId"));
        JDomUtils.addChild(head, "TranDate", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        // Held in a variable so that TranTime and the stored bank reference are the same value;
        // QuerypayImpl later sends it as PrimTranTime.
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HHmmss"));
        JDomUtils.addChild(head, "TranTime", time);
        // The trace number is the payment's own detail sequence id, so the status query can quote
        // it as PrimTraceNo; the one-argument createRoot generates a fresh number instead.
        String seqno = paymentInfo.getBankDetailSeqId();
        // the send time is kept as bank reference so the status query can send it back
        paymentInfo.setBankRefID(time);
        JDomUtils.addChild(head, "TraceNo", seqno);
        return root;
    }

}
