/*
 * Builds the request that asks the bank for the result of an earlier payment, identified by that
 * payment's serial number and original request time.
 */
package kd.ebg.aqap.banks.arcu.dc.services.payment.common;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.banks.arcu.dc.services.utils.ARCU_DC_Packer;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 组装支付状态查询报文
 */
public class CommonQueryPayPacker {

    /**
     * The header gets a fresh sequence and the current time, while the Body carries the caller's
     * serial and original time as fourteen digits, year through second.
     */
    public static Element getCommonHeader(String seqence, LocalDateTime transDate) {
        Element root = ARCU_DC_Packer.getCommonHeader("B2ETransResultQry", Sequence.genSequence(), LocalDateTime.now());
        Element body = JDomUtils.addChild(root, "Body");
        JDomUtils.addChild(body, "OrgSerialNo", seqence);
        JDomUtils.addChild(body, "OrgReqTime", transDate.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        return root;
    }

}
