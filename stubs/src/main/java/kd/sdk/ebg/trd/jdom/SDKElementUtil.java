package kd.sdk.ebg.trd.jdom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import kd.sdk.ebg.trd.exception.SDKException;

/** Stand-in for the platform: the SDK's XML helpers: build, read, print and parse through SDKElement. */
public class SDKElementUtil {

    /** Adds an empty child and returns it. */
    public static SDKElement addChild(SDKElement parent, String name) throws SDKException {
        Element child = new Element(name);
        parent.element().addContent(child);
        return new SDKElement(child);
    }

    /** Adds a child holding the text (none for null). */
    public static void addChild(SDKElement parent, String name, String text) throws SDKException {
        Element child = new Element(name);
        if (text != null) {
            child.setText(text);
        }
        parent.element().addContent(child);
    }

    public static SDKElement getChild(SDKElement parent, String name) throws SDKException {
        return parent.getChild(name);
    }

    /** The trimmed text of the child of that name; its absence is an error. */
    public static String getChildTextTrim(SDKElement parent, String name) throws SDKException {
        return parent.getChild(name).element().getTextTrim();
    }

    /** The document of that root element, with its XML declaration naming the charset. */
    public static String root2String(SDKElement root, String charsetName) throws SDKException {
        Element element = root.element();
        Document document = element.getDocument() != null ? element.getDocument() : new Document(element);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new XMLOutputter(Format.getCompactFormat().setEncoding(charsetName)).output(document, out);
            return out.toString(charsetName);
        } catch (IOException e) {
            throw new SDKException("cannot write XML: " + e.getMessage(), e);
        }
    }

    /** The root element of the text as it is (it was decoded from that charset), entities not expanded, no DOCTYPE. */
    public static SDKElement string2Root(String xml, String charsetName) throws SDKException {
        SAXBuilder builder = new SAXBuilder();
        builder.setExpandEntities(false);
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        try {
            return new SDKElement(builder.build(new StringReader(xml)).getRootElement());
        } catch (JDOMException | IOException e) {
            throw new SDKException("cannot parse XML: " + e.getMessage(), e);
        }
    }
}
