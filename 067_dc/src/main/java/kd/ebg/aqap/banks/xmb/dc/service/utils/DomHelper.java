/*
 * Serializes a JDOM element to an XML string in pretty format with a chosen encoding and indent.
 */
package kd.ebg.aqap.banks.xmb.dc.service.utils;

import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class DomHelper {

    //将Element对象里的信息转化为字符串
    public static String element2StringPlain(Element element, String encoding) {

        return element2String(element, encoding, "", false);
    }

    public static String element2String(Element element, String encoding, String ident, boolean newLine) {
        XMLOutputter outputter = new XMLOutputter();
        Format format = Format.getPrettyFormat();
        format.setEncoding(encoding);
        format.setIndent(ident);
        // Empty elements print as a start and end tag pair, not a self-closing tag. The result is
        // then trimmed of surrounding whitespace.
        format.setExpandEmptyElements(Boolean.TRUE);
        outputter.setFormat(format);
        String xml = outputter.outputString(element).trim();
        return xml;
    }


}
