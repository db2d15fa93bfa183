/*
 * Builds the common XML request head for this bank and offers date and time formatting helpers. It
 * also offers a check for special characters in text fields. createHead stamps the current date
 * and time, the business type and a sequence number. A subBizType element is added only for
 * balance requests when the new balance source is configured. The one-argument overload supplies a
 * generated 16-digit sequence number.
 */
package kd.ebg.aqap.banks.scb.h2h.service;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import kd.ebg.aqap.banks.scb.h2h.BankBusinessConfig;
import kd.ebg.aqap.banks.scb.h2h.Constants;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class SCBH2H_Packer {

    /**
     * Compact formats without separators, for example 2024-03-05 becomes 20240305 and 09:07:30
     * becomes 090730.
     */
    public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
    public static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HHmmss");
    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    public static String formatDate(LocalDate localDate) {
        return localDate.format(DATE_FORMATTER);
    }

    public static String formatTime(LocalTime localDate) {
        return localDate.format(TIME_FORMATTER);
    }


    public static Element createHead(String bizType, String seqno) {
        Element head = new Element("head");
        // reqDate and reqTime come from DateTimeUtils on the current Date, not from the formatters
        // declared above.
        JDomUtils.addChild(head, "reqDate", DateTimeUtils.formatDate(new Date()));
        JDomUtils.addChild(head, "reqTime", DateTimeUtils.formatTime(new Date()));
        JDomUtils.addChild(head, "bizType", bizType);
        // For example, bizType BALANCE with the setting "new" gives subBizType NEW_BALANCE. With
        // "old", or any other bizType, the element is left out.
        if (Constants.BALANCE.equals(bizType) && BankBusinessConfig.isUseNewBalance()) {
            JDomUtils.addChild(head, "subBizType", Constants.NEW_BALANCE);
        }
        // The token element is always written, but empty.
        JDomUtils.addChild(head, "token", "");
        JDomUtils.addChild(head, "sequence", seqno);
        return head;
    }

    public static Element createHead(String bizType) {
        // Generates a new sequence number on each call, so two heads built this way get different
        // sequence values.
        return createHead(bizType, Sequence.gen16Sequence());
    }

    /**
     * 判断是否包含特殊字符串
     */
    public static boolean isContainsStrangeStr(String content) {
        // Null or empty input counts as having no special characters.
        if (StringUtils.isEmpty(content)) {
            return false;
        }
        for (int i = 0; i < content.length(); i++) {
            char ch = content.charAt(i);
            // Flags any one of 18 characters. Characters such as '-', ',', '.', '/', '(' and ')'
            // are not flagged, so "A-B/C" returns false while "A_B" returns true.
            if (ch == '~' || ch == '!' || ch == '@' || ch == '#' || ch == '$' || ch == '%'
                    || ch == '^' || ch == '&' || ch == '*' || ch == '_'
                    || ch == '{' || ch == '}' || ch == '"' || ch == '`'
                    || ch == '=' || ch == '[' || ch == ']' || ch == ';'
            ) {
                return true;
            }
        }
        return false;
    }
}
