/*
 * Builds the balance-query request for this bank as an "h2h" XML document with a reqInfo header
 * and a req body. The document is serialized in the request charset, Base64-encoded and wrapped in
 * the requestXML element of a SOAP envelope. createRootWithHead supplies the header: the
 * transaction code, a package number, the client code from the bank parameter "check_code", and
 * the request time. pkgNo forms the package number, and packBalanceRequest adds the body and
 * passes the serialized text to transferRequestToWsdl.
 */
package kd.ebg.aqap.banks.mufgb.chn.utils;

import java.io.UnsupportedEncodingException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class Packer {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(Packer.class);

    public static Element createRootWithHead(String transCode) {
        Element root = JDomUtils.createRoot("h2h");
        Element Head = JDomUtils.addChild(root, "reqInfo");
        JDomUtils.addChild(Head, "transCode", transCode);

        // Each call draws a new package number, so two requests built in the same run carry
        // different numbers as long as Sequence keeps incrementing.
        JDomUtils.addChild(Head, "pkgNo", pkgNo());
        String clientCode = RequestContextUtils.getBankParameterValue("check_code");
        JDomUtils.addChild(Head, "clientCode", clientCode);
        // Local wall-clock time to the second, with a literal 'T' separator and no zone offset.
        JDomUtils.addChild(Head, "reqTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
        return root;
    }

    private static String pkgNo() {
        String autoincrementNumber = Sequence.getAutoincrementNumber(6);
        // The six-digit yyMMdd date is put before the sequence value, so numbers from different
        // days cannot collide even if the sequence restarts.
        return LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd")) + autoincrementNumber;
    }

    public static String transferRequestToWsdl(String requestMessage) {
        StringBuilder reqMsg = new StringBuilder();
        try {
            // The whole request XML travels as Base64 text, so its markup needs no escaping inside
            // the envelope.
            String postBaseString = Base64.getEncoder().encodeToString(requestMessage.getBytes(RequestContextUtils.getCharset()));
            reqMsg.append("<soapenv:Envelope \r\n" + "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" \r\n"
                    + "xmlns:ser=\"http://ws.erp.bps.product.mind.com/\">");
            reqMsg.append(" <soapenv:Body>\n");
            reqMsg.append(" <ser:invoke>\n");
            reqMsg.append(" <requestXML>\n");
            reqMsg.append(postBaseString).append("\n");
            reqMsg.append("</requestXML>\n");
            reqMsg.append(" </ser:invoke>\n");
            reqMsg.append(" </soapenv:Body>\n");
            reqMsg.append("</soapenv:Envelope>");
        } catch (UnsupportedEncodingException e) {
        }
        return reqMsg.toString();
    }

    public static String packBalanceRequest(BankBalanceRequest bankBalanceRequest) {
        Element root = createRootWithHead("h2h.001.001");
        // The body is built as its own root and attached after the header, so the children of h2h
        // come in the order reqInfo, then req.
        Element body = JDomUtils.createRoot("req");
        JDomUtils.addChild(body, "accNo", bankBalanceRequest.getAcnt().getAccNo());
        JDomUtils.addChild(body, "beginDate", bankBalanceRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        JDomUtils.addChild(body, "endDate", bankBalanceRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        JDomUtils.addChild(root, body);
        String requestMessage = JDomUtils.root2String(root, RequestContextUtils.getCharset());
        logger.info("余额查询请求报文原文：" + requestMessage);
        return transferRequestToWsdl(requestMessage);
    }


}
