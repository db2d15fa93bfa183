package kd.ebg.egf.common.utils.xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.List;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.Text;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.output.support.AbstractXMLOutputProcessor;
import org.jdom2.output.support.FormatStack;
import org.jdom2.output.support.Walker;

import kd.ebg.egf.common.exception.EBExceiptionUtil;

/** Stand-in for the platform's XML helpers over JDOM 2. */
public class JDomUtils {
    /**
     * Writes an element's text as it was set (line breaks, runs of spaces, padding); an element with no or
     * empty text, and what stands between elements, as the format says.
     */
    private static final AbstractXMLOutputProcessor TEXT_AS_SET = new AbstractXMLOutputProcessor() {
        @Override
        protected Walker buildWalker(FormatStack fstack, List<? extends Content> content, boolean escape) {
            if (content.stream().allMatch(c -> c instanceof Text) && content.stream().anyMatch(c -> !((Text) c).getText().isEmpty())) {
                fstack.setTextMode(Format.TextMode.PRESERVE);
            }
            return super.buildWalker(fstack, content, escape);
        }

        /** Line breaks in text stay as they were set, not the format's line separator. */
        @Override
        protected void printText(Writer out, FormatStack fstack, Text text) throws IOException {
            textRaw(out, fstack.getEscapeOutput() ? Format.escapeText(fstack.getEscapeStrategy(), null, text.getText()) : text.getText());
        }
    };

    public static Element createRoot(String name) {
        Element root = new Element(name);
        new Document(root);
        return root;
    }

    /** Adds the child and returns it. */
    /** Adds the element; one that is the root of its own document is taken out of it first. */
    public static Element addChild(Element parent, Element child) {
        parent.addContent(child.isRootElement() ? child.detach() : child);
        return child;
    }

    public static Element addChild(Element parent, String name) {
        return addChild(parent, new Element(name));
    }

    /** Adds a child with the text (none for null) and returns it. */
    public static Element addChild(Element parent, String name, String text) {
        Element child = addChild(parent, name);
        if (text != null) {
            child.setText(text);
        }
        return child;
    }

    public static Element addChild(Element parent, String name, String text, Namespace namespace) {
        return addChild(parent, name, text).setNamespace(namespace);
    }

    /** The named child, or null when the parent is null or has none. */
    public static Element getChildElement(Element parent, String name) {
        return parent == null ? null : parent.getChild(name);
    }

    /** The named child; a missing one is an error. */
    public static Element getChildElementNotNull(Element parent, String name) {
        Element child = getChildElement(parent, name);
        if (child == null) {
            throw EBExceiptionUtil.serviceException("the reply has no element " + name);
        }
        return child;
    }

    public static String getChildText(Element parent, String name) {
        return parent == null ? null : parent.getChildText(name);
    }

    public static String getChildTextTrim(Element parent, String name) {
        return parent == null ? null : parent.getChildTextTrim(name);
    }

    /** The child's text, "" when the child is missing. */
    public static String getChildTextNullAsBlank(Element parent, String name) {
        String text = getChildText(parent, name);
        return text == null ? "" : text;
    }

    /** The child's text; a missing child is an error. */
    public static String getChildTextNotNull(Element parent, String name) {
        return getChildTextNotNull(parent, name, name);
    }

    /** The child's text; a missing child is an error that names it by its description. */
    public static String getChildTextNotNull(Element parent, String name, String description) {
        String text = getChildText(parent, name);
        if (text == null) {
            throw EBExceiptionUtil.serviceException("the reply has no " + description + " (" + name + ")");
        }
        return text;
    }

    public static String getChildTextTrimNotNull(Element parent, String name, String description) {
        return getChildTextNotNull(parent, name, description).trim();
    }

    /** The element's document (or the element alone) as XML text with a declaration of the charset. */
    public static String root2String(Element root, String charset) {
        return output(root, Format.getCompactFormat().setEncoding(charset));
    }

    /** As root2String, all on one line. */
    public static String root2StringNoIndentLineNoSeparator(Element root, String charset) {
        return output(root, Format.getCompactFormat().setEncoding(charset).setLineSeparator(""));
    }

    /** As root2String, without the XML declaration. */
    public static String root2StringWithoutXMLDeclaration(Element root, String charset) {
        return output(root, Format.getCompactFormat().setEncoding(charset).setOmitDeclaration(true));
    }

    /** The element alone, one element per line without indent, empty elements written out in full, trimmed. */
    public static String element2StringPlain(Element element, String charset) {
        Format format = Format.getPrettyFormat().setEncoding(charset).setIndent("").setExpandEmptyElements(true);
        return new XMLOutputter(format).outputString(element).trim();
    }

    public static Element string2Root(String xml, String charset) {
        return str2Doc(xml, charset).getRootElement();
    }

    public static Document str2Doc(String xml, String charset) {
        try {
            return new SAXBuilder().build(new StringReader(xml));
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException("XML parse failed: " + e.getMessage(), e);
        }
    }

    private static String output(Element root, Format format) {
        XMLOutputter out = new XMLOutputter(format, TEXT_AS_SET);
        return root.getDocument() != null && root.isRootElement() ? out.outputString(root.getDocument()) : out.outputString(root);
    }
}
