/*
 * Static helpers: one parses XML text in a given encoding into a JDOM document through JDomUtils,
 * the other zero-pads a number to ten digits.
 */
package kd.ebg.aqap.banks.bjrcb.cmp.utils;

import java.text.NumberFormat;

import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Document;

public class MessageUtil {
	public static org.jdom2.Document string2Doc(String xmlStr, String encoding) throws EBServiceException {
		Document doc = JDomUtils.str2Doc(xmlStr, encoding);
		return doc;
	}

	public static String formatNumber(long num) {
		NumberFormat numFormat = NumberFormat.getInstance();
		numFormat.setMinimumIntegerDigits(10);
		// Example: 345 formats as "0,000,000,345" and becomes "0000000345".
		return numFormat.format(num).replaceAll(",", "");
	}
}
