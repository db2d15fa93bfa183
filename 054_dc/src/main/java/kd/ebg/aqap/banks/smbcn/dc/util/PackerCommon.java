/*
 * Static helpers that build the XML fragments shared by this bank's h2h requests. getHeaderElement
 * fills reqInfo from bank parameters, a date-prefixed package number and the current time.
 * getReqElement(root, transCode) appends that header and an empty req element to a root.
 * getBaseElement adds the accPro account block from getReqElement(accno, currency) to that req,
 * and getOpAccProElement builds the payee block from a PaymentInfo.
 */
package kd.ebg.aqap.banks.smbcn.dc.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.smbcn.dc.SmbcnDcBankBusinessConfig;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class PackerCommon {
    public static Element getHeaderElement(String transCode) {
        Element reqInfo = new Element("reqInfo");
        JDomUtils.addChild(reqInfo, "transCode", transCode);
        JDomUtils.addChild(reqInfo, "verNo", "1.0");
        JDomUtils.addChild(reqInfo, "corpNo", RequestContextUtils.getBankParameterValue("corpNo"));
        JDomUtils.addChild(reqInfo, "operater", RequestContextUtils.getBankParameterValue("operater"));
        JDomUtils.addChild(reqInfo, "vOperater", RequestContextUtils.getBankParameterValue("vOperater"));
        // pkgNo is a six-character yyMMdd prefix followed by the sequence number returned by
        // getAutoincrementNumber(6).
        String prefix  =  DateTimeUtils.format(new Date(),"yyMMdd");
        JDomUtils.addChild(reqInfo, "pkgNo",  prefix + Sequence.getAutoincrementNumber(6));
        // reqTime is built from two separate now() readings joined with "T", giving the form
        // yyyy-MM-dd'T'HH:mm:ss.
        String date =  LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        String timeStr = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        JDomUtils.addChild(reqInfo, "reqTime", date + "T" +  timeStr);
        return reqInfo;
    }

    /**
     * Appends the header before req so reqInfo comes first under root, then returns req for the
     * caller to fill.
     */
    public static Element getReqElement(Element root, String transCode) {
        Element reqInfo = getHeaderElement(transCode);
        JDomUtils.addChild(root, reqInfo);
        Element req = new Element("req");
        JDomUtils.addChild(root, req);
        return req;
    }

    /**
     * Both account attributes are required: a blank branch code or GLSUBCD throws a service
     * exception and discards the partly built accPro; the four reserved fields are always sent
     * empty.
     */
    public static Element getReqElement(String accno, String currency) {
        Element accPro = new Element("accPro");
        String brchCode = SmbcnDcBankBusinessConfig.getbrchCode(accno);
        if (StringUtils.isEmpty(brchCode)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("账号分行代码不能为空，请在账号附加属性维护。", "PackerCommon_0", "ebg-aqap-banks-smbcn-dc", new Object[0]));
        }
        JDomUtils.addChild(accPro, "brchCode", brchCode);
        JDomUtils.addChild(accPro, "accNo", accno);
        JDomUtils.addChild(accPro, "currCode", currency);
        String glSubCode = SmbcnDcBankBusinessConfig.getGLSUBCD(accno);
        if (StringUtils.isEmpty(glSubCode)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("账号 GLSUBCD不能为空，请在账号附加属性维护。", "PackerCommon_1", "ebg-aqap-banks-smbcn-dc", new Object[0]));
        }
        JDomUtils.addChild(accPro, "glSubCode", glSubCode);
        JDomUtils.addChild(accPro, "reserved1", "");
        JDomUtils.addChild(accPro, "reserved2", "");
        JDomUtils.addChild(accPro, "reserved3", "");
        JDomUtils.addChild(accPro, "reserved4", "");
        return accPro;
    }

    public static Element getOpAccProElement(PaymentInfo info) {
        Element opAccPro = new Element("opAccPro");
        JDomUtils.addChild(opAccPro, "accNo", info.getIncomeAccNo());
        JDomUtils.addChild(opAccPro, "accName", info.getIncomeAccName());
        JDomUtils.addChild(opAccPro, "bankName", info.getIncomeBankName());
        // A blank payee province is sent as the localized "other" label, so district is never left
        // empty.
        if (StringUtils.isEmpty(info.getIncomeProvince())) {
            JDomUtils.addChild(opAccPro, "district", ResManager.loadKDString("其他", "PackerCommon_2", "ebg-aqap-banks-smbcn-dc",new Object[0]));
        } else {
            JDomUtils.addChild(opAccPro, "district", info.getIncomeProvince());
        }
        return opAccPro;
    }

    /**
     * Composes the header, req and accPro under root and returns req so callers can append
     * transaction-specific fields after accPro.
     */
    public static Element getBaseElement(Element root, String transCode, String accno, String currency) {
        Element req = getReqElement(root, transCode);
        Element accPro = getReqElement(accno, currency);
        JDomUtils.addChild(req, accPro);
        return req;
    }


}
