package kd.ebg.egf.common.utils.xml;

import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import kd.ebg.egf.common.exception.EBExceiptionUtil;

/** Stand-in for the platform's XML helpers over JDOM 2. */
public class JDomUtils {
    public static Element createRoot(String name) {
        Element root = new Element(name);
        new Document(root);
        return root;
    }

    public static Element addChild(Element parent, String name) {
        Element child = new Element(name);
        parent.addContent(child);
        return child;
    }

    public static Element addChild(Element parent, String name, String text) {
        Element child = addChild(parent, name);
        if (text != null) {
            child.setText(text);
        }
        return child;
    }

    /** The named child, or null when the parent is null or has none. */
    public static Element getChildElement(Element parent, String name) {
        return parent == null ? null : parent.getChild(name);
    }

    public static String getChildText(Element parent, String name) {
        return parent == null ? null : parent.getChildText(name);
    }

    public static String getChildTextTrim(Element parent, String name) {
        return parent == null ? null : parent.getChildTextTrim(name);
    }

    /** The element's document (or the element alone) as XML text with a declaration of the charset. */
    public static String root2String(Element root, String charset) {
        XMLOutputter out = new XMLOutputter(Format.getCompactFormat().setEncoding(charset));
        return root.getDocument() != null && root.isRootElement() ? out.outputString(root.getDocument()) : out.outputString(root);
    }

    public static Element string2Root(String xml, String charset) {
        try {
            return new SAXBuilder().build(new StringReader(xml)).getRootElement();
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException("XML parse failed: " + e.getMessage(), e);
        }
    }
}
