/*
 * Two helpers for building messages: left zero-padding of a string, and the byte length of an XML
 * element serialized without indentation or line breaks.
 */
package kd.ebg.aqap.banks.sdcs.dc.services;

import java.io.UnsupportedEncodingException;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class StringHelper {

    /**
     * 在字符串左侧补零至指定长度
     *
     * @param str    原字符串，为空时原样返回
     * @param length 目标长度
     */
    public static String leftAddZero(String str, int length) {
        // Pads by formatting 0 to the missing width: "12" to length 5 uses %03d, giving 00012; a
        // string already at or over the length comes back unchanged.
        if (!StringUtils.isEmpty(str) && str.length() < length)
            return String.format("%0" + (length - str.length()) + "d", 0) + str;
        else
            return str;
    }

    /**
     * 将Element转换为无缩进、无换行的字符串后，按当前字符集取其字节长度
     */
    public static String getElementLength(Element element) {
        int length;
        try {
            // A clone is serialized, not the caller's element, and the byte count uses the same
            // charset as the serialization.
            length = JDomUtils.root2StringNoIndentLineNoSeparator(element.clone(),RequestContextUtils.getCharset()).getBytes(RequestContextUtils.getCharset()).length;
        } catch (UnsupportedEncodingException e ) {
            throw EBExceiptionUtil.serviceException(e);
        }
        return String.valueOf(length);
    }

}
