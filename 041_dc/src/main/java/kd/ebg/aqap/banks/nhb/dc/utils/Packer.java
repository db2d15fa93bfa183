package kd.ebg.aqap.banks.nhb.dc.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import kd.ebg.aqap.banks.nhb.dc.NhbMetaDataImpl;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * The parts every request shares: the message head and the front-end's address of a transaction.
 */
public class Packer {

    /**
     * The head of a request: transaction code, the time it is sent and the customer number; a
     * payment adds its own ERPJnlNo after these.
     */
    public static Element createHead(String trsCode) {
        Element head = new Element("Head");
        JDomUtils.addChild(head, "TrsCode", trsCode);
        // The time is the local clock when the head is built, not when the payment was made.
        JDomUtils.addChild(head, "ERPTrsTimestamp", DateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        // CifNo comes from the bank parameters of the current request context.
        JDomUtils.addChild(head, "CifNo", RequestContextUtils.getBankParameterValue(NhbMetaDataImpl.CifNo));
        return head;
    }

    /**
     * The front-end's path of a transaction, with the communication password as userPassword, e.g.
     * /eweb/B2EActBalQry.do?userPassword=...
     */
    public static String getUrl(String trsCode) {
        String password = RequestContextUtils.getBankParameterValue(NhbMetaDataImpl.Cifpd);
        // A null password is sent as empty. Encoding keeps characters such as '&', '+' or '=' in
        // the password from splitting the query string.
        return "/eweb/" + trsCode + ".do?userPassword=" + URLEncoder.encode(password == null ? "" : password, StandardCharsets.UTF_8);
    }
}
