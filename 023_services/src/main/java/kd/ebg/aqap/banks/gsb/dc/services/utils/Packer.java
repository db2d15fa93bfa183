package kd.ebg.aqap.banks.gsb.dc.services.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.banks.gsb.dc.GsbDcMetaDataImpl;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * The bank's request frame: Transaction/Head (transaction code, customer number, serial, time) and
 * an empty Body/List/Map for the service to fill. Each transaction is posted to the front-end
 * under its own code.
 */
public class Packer {

    /**
     * Each transaction is posted to its own path, e.g. B2EActBalQry goes to /B2EActBalQry. The
     * header charset comes from the request context.
     */
    public static void configFactory(ConnectionFactory factory, String trsCode) {
        factory.setUri("/" + trsCode);
        factory.setHttpHeader("Content-Type", "text/xml;charset=" + RequestContextUtils.getCharset());
    }

    /** serialNo null: a new one. */
    public static Element buildHead(String trsCode, String serialNo) {
        Element root = JDomUtils.createRoot("Transaction");
        Element head = JDomUtils.addChild(root, "Head");
        JDomUtils.addChild(head, "TrsCode", trsCode);
        JDomUtils.addChild(head, "CifNo", RequestContextUtils.getBankParameterValue(GsbDcMetaDataImpl.CIF_NO));
        JDomUtils.addChild(head, "SerialNo", serialNo == null ? Sequence.genSequence() : serialNo);
        // Local time as 14 digits, e.g. 20261201101112.
        JDomUtils.addChild(head, "TrsTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        // The single empty Map is where each service adds its own fields, e.g. AcNo for the
        // balance query.
        JDomUtils.addChild(JDomUtils.addChild(JDomUtils.addChild(root, "Body"), "List"), "Map");
        return root;
    }
}
