package kd.ebg.aqap.proxy.oversea.utils;

import java.io.IOException;
import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;

import kd.ebg.egf.common.exception.EBExceiptionUtil;

/** Stand-in for the platform: XML helpers over JDOM for the oversea files (namespaced ISO 20022 documents). */
public class JDom11Utils {

    /** Parses the text as it is (it was decoded from that charset), with entities not expanded and no DOCTYPE. */
    public static Document str2Doc(String xml, String charsetName) {
        SAXBuilder builder = new SAXBuilder();
        builder.setExpandEntities(false);
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        try {
            return builder.build(new StringReader(xml));
        } catch (JDOMException | IOException e) {
            throw EBExceiptionUtil.serviceException("cannot parse XML: " + e.getMessage(), e);
        }
    }

    /** The child of that name, or null. */
    public static Element getChildElement(Element parent, String name, Namespace ns) {
        return parent.getChild(name, ns);
    }

    /** The child of that name; its absence is an error. */
    public static Element getUnNullChildElement(Element parent, String name, Namespace ns) {
        Element child = parent.getChild(name, ns);
        if (child == null) {
            throw EBExceiptionUtil.serviceException("element " + parent.getName() + " has no child " + name);
        }
        return child;
    }

    /** The text of the child of that name; its absence is an error. */
    public static String getUnNuLLChildText(Element parent, String name, Namespace ns) {
        return getUnNullChildElement(parent, name, ns).getText();
    }
}
