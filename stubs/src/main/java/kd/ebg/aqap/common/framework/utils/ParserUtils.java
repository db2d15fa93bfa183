package kd.ebg.aqap.common.framework.utils;

import java.math.BigDecimal;

import org.jdom2.Element;

import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.model.bank.BankAcnt;

/** Stand-in for the platform: checks and conversions that parsers of bank replies share. */
public class ParserUtils {
    public static final BigDecimal ZERO = BigDecimal.ZERO;

    /** Fails unless the reply's code is the success code, with the bank's code and message. */
    public static void checkRspCode(BankResponse response, String successCode) {
        if (!successCode.equals(response.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format("The bank answered %s: %s",
                    response.getResponseCode(), response.getResponseMessage()));
        }
    }

    /** As checkRspCode(response, successCode), the account and the operation named in the message. */
    public static void checkRspCode(BankAcnt acnt, String operation, BankResponse response, String successCode) {
        if (!successCode.equals(response.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format("%s of account %s failed, the bank answered %s: %s",
                    operation, acnt == null ? null : acnt.getAccNo(), response.getResponseCode(),
                    response.getResponseMessage()));
        }
    }

    /** The trimmed text of the child element, which must be there. */
    public static String checkUnNullableElement(Element parent, String name) {
        Element child = parent.getChild(name);
        if (child == null) {
            throw EBExceiptionUtil.serviceException(String.format("The bank's reply has no element %s under %s",
                    name, parent.getName()));
        }
        return child.getTextTrim();
    }

    /** The trimmed text of the child element, which must be there; description names it in the message. */
    public static String getUnNullElementTextValue(Element parent, String name, String description) {
        Element child = parent.getChild(name);
        if (child == null) {
            throw EBExceiptionUtil.serviceException(String.format("The bank's reply has no element %s (%s) under %s",
                    name, description, parent.getName()));
        }
        return child.getTextTrim();
    }

    /** An amount in cents as yuan, e.g. "12345" is 123.45. */
    public static BigDecimal convertCentStr2Yuan(String cents) {
        return new BigDecimal(cents.trim()).movePointLeft(2);
    }
}
