/*
 * Builds the RequestHeader for a request: the transaction name, a zh-cn language tag, the local
 * client time as yyyy-MM-dd'T'HH:mm:ss, the user, password and operator read from bank parameters,
 * the caller's batch number and a fixed transCount of 1.
 */
package kd.ebg.aqap.banks.gyb.dc.helper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class GYB_Packer {
    public static Element buildHead(String tr_code, String req_no) {
        Element head = new Element("RequestHeader");
        JDomUtils.addChild(head, "transName", tr_code);
        JDomUtils.addChild(head, "language", "zh-cn");

        JDomUtils.addChild(head, "clientTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));

        String USERID = RequestContextUtils.getParameter().getBankParameter("userID");
        // The password element is filled from the userCif bank parameter, the same value
        // configFactory adds to the request URI.
        String USERPASSWORD = RequestContextUtils.getParameter().getBankParameter("userCif");
        String OPERATORID = RequestContextUtils.getParameter().getBankParameter("operatorID");

        JDomUtils.addChild(head, "userID", USERID);
        JDomUtils.addChild(head, "userPassword", USERPASSWORD);
        JDomUtils.addChild(head, "operatorID", OPERATORID);
        JDomUtils.addChild(head, "batchID", req_no);
        JDomUtils.addChild(head, "transCount", "1");
        return head;
    }
}
