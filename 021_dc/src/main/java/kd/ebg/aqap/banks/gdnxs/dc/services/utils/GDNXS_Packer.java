package kd.ebg.aqap.banks.gdnxs.dc.services.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.banks.gdnxs.dc.GDNXSDCMetaDataImpl;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * The head of a request message:
 * <pre>
 * &lt;Message&gt;
 *     &lt;Head&gt;&lt;SerialNo&gt;流水号&lt;/SerialNo&gt;&lt;ReqTime&gt;20261201093015&lt;/ReqTime&gt;&lt;TrsCode&gt;B2EActBalQry&lt;/TrsCode&gt;&lt;/Head&gt;
 *     &lt;Body&gt;...&lt;/Body&gt;
 * &lt;/Message&gt;
 * </pre>
 */
public class GDNXS_Packer {

    /**
     * The Head element; the request time's date is the login setting signDate4Test where one is
     * given (a bank test server whose date is not today), else today's.
     */
    public static Element buildHead(String trsCode, String serialNo) {
        Element head = new Element("Head");
        JDomUtils.addChild(head, "SerialNo", serialNo);
        // One timestamp, taken once, so the date and time parts agree.
        String reqTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        String testDate = RequestContextUtils.getBankParameterValue(GDNXSDCMetaDataImpl.signDate4Test);
        if (StringUtils.isNotEmpty(testDate)) {
            // signDate4Test replaces the first eight characters and keeps today's time. With
            // 20200102 at 09:30:15, ReqTime is 20200102093015. The value is used as given, without
            // a length check.
            reqTime = testDate + reqTime.substring(8);
        }
        JDomUtils.addChild(head, "ReqTime", reqTime);
        JDomUtils.addChild(head, "TrsCode", trsCode);
        return head;
    }
}
