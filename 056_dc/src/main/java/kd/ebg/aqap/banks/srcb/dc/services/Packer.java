/*
 * Builds the XML skeleton shared by the bank requests. createRoot makes a BHpay root holding a
 * single Envelope. packHeader fills a Header under that Envelope with a fixed version and signing
 * flag, the caller's transaction code, a fresh sequence number, institution and certificate values
 * from the bank parameters, the current time and, when one is given, a session token. Callers then
 * add their own Body to the same Envelope.
 */
package kd.ebg.aqap.banks.srcb.dc.services;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class Packer {

    public static Element packHeader(String transCode, String token) {
        Element root = createRoot();
        Element envelope = root.getChild("Envelope");

        Element header =JDomUtils.addChild(envelope, "Header");

        JDomUtils.addChild(header, "Version", "1.0.0");
        JDomUtils.addChild(header, "TranId", transCode);
        JDomUtils.addChild(header, "SeqNo", Sequence.gen16Sequence());
        JDomUtils.addChild(header, "InstId", RequestContextUtils.getBankParameterValue("InstId"));
        JDomUtils.addChild(header, "InstName", RequestContextUtils.getBankParameterValue("InstName"));
        JDomUtils.addChild(header, "CertId", RequestContextUtils.getBankParameterValue("CertId"));
        JDomUtils.addChild(header, "AppId", RequestContextUtils.getBankParameterValue("AppId"));
        JDomUtils.addChild(header, "SignAlgFlag", "1");
        // yyyy-MM-dd HH:mm:ss,SSS
        JDomUtils.addChild(header, "Date", LocalDateTime.now().
                format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS")));

        // A null or empty token leaves the Token element out entirely rather than sending it
        // empty.
        if(!StringUtils.isEmpty(token)){
            JDomUtils.addChild(header, "Token", token);
        }

        return root;
    }


    public static Element createRoot(){
        // The Envelope created here is the element that packHeader and the callers later look up
        // with getChild("Envelope"), so its name must stay in step with those lookups.
        Element bHpay = new Element("BHpay");
        Element envelope = JDomUtils.addChild(bHpay,"Envelope");
        envelope.setAttribute("id","Envelope");
        return bHpay;
    }
}
