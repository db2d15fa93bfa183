package kd.ebg.aqap.banks.xmb.dc.service.loginout;

import java.util.Date;

import kd.ebg.aqap.banks.xmb.dc.Packer;
import kd.ebg.aqap.banks.xmb.dc.service.sign.SignService;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class LoginAndOutPacker {
    public static String packLoginMsg(String sequenceComm) throws EBServiceException {
        Element XCCBEBankData = new Element("XCCBEBankData");
        Element opReq = JDomUtils.addChild(XCCBEBankData, "opReq");
        JDomUtils.addChild(opReq, "serialNo", sequenceComm);
        JDomUtils.addChild(opReq, "reqTime", DateUtil.formatDateTime(new Date()));
        Element ReqParam = JDomUtils.addChild(opReq, "ReqParam");
        JDomUtils.addChild(ReqParam, "userID", RequestContextUtils.getBankParameterValue("userID"));
        JDomUtils.addChild(ReqParam, "userPWD", RequestContextUtils.getBankParameterValue("userPWD"));
        String xmlMessage = Packer.packFormatXmlMsg(XCCBEBankData, "GBK");
        String signData = SignService.sign(xmlMessage);
        // "-1" fills the session id slot that payment messages fill with a real session, since at
        // login no session exists yet.
        return Packer.packAll("-1", "CBE001", signData);
    }

}
