package kd.ebg.aqap.banks.sde.dc.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * The parts every request to the bank shares: the Message root with its Head, and the front-end's
 * address of a transaction.
 */
public class SDEPackerUtils {

    /**
     * Message root holding the Head: transaction code, the enterprise's journal number of this request
     * and the time it is packed, e.g. "2024-01-31 09:05:00".
     */
    public static Element createRootWithHead(String erpJnlNo, String trsCode) {
        Element root = JDomUtils.createRoot("Message");
        Element head = JDomUtils.addChild(root, "Head");
        // TrsCode must come before ERPJnlNo, the order in which the bank reads them.
        JDomUtils.addChild(head, "TrsCode", trsCode);
        JDomUtils.addChild(head, "ERPJnlNo", erpJnlNo);
        // The server's local time at the moment of packing.
        JDomUtils.addChild(head, "ERPTrsTimestamp", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        return root;
    }

    /**
     * 请求地址: /eweb/交易码.do?userPassword=密码&SIGDATA=1
     */
    public static void configFactory(ConnectionFactory connectionFactory, String trsCode) {
        connectionFactory.setHttpHeader("Content-Type", "application/xml");
        // E.g. B2EActBalQry with password pw1 gives
        // "/eweb/B2EActBalQry.do?userPassword=pw1&SIGDATA=1".
        connectionFactory.setUri("/eweb/" + trsCode + ".do?userPassword="
                + RequestContextUtils.getBankParameterValue("userPassword") + "&SIGDATA=1");
    }
}
