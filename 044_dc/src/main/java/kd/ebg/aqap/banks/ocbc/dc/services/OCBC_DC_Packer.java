/*
 * Builds outgoing request messages. createRoot returns an OCBCEBankData root whose opReq child is
 * already filled with the serial number, the request time, the channel flag "D" and the customer's
 * login parameters; service code adds its own elements to it. createMessageWithHead wraps the
 * serialised XML in a form-style body with empty signData and certString fields.
 */
package kd.ebg.aqap.banks.ocbc.dc.services;

import java.util.Date;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class OCBC_DC_Packer {

    public static Element createRoot() throws EBServiceException {
        // Passing null makes the overload below use a freshly generated sequence as JYXH.
        return createRoot(null);
    }

    public static Element createRoot(String seqId) throws EBServiceException {
        Element root = JDomUtils.createRoot("OCBCEBankData");
        Element opReq = JDomUtils.addChild(root, "opReq");
        // A sequence is generated on every call, but it is used only when seqId is null.
        String rqstReq = Sequence.genSequence();
        JDomUtils.addChild(opReq, "JYXH", seqId == null ? rqstReq : seqId);
        // The request time is 14 digits, running from year down to second, in the server's current
        // time.
        JDomUtils.addChild(opReq, "QQSJ", DateTimeUtils.format(new Date(), "yyyyMMddHHmmss"));
        JDomUtils.addChild(opReq, "QDBS", "D");
        // The value comes from the current request context's bank login parameters, under the keys
        // declared in OcbcDcMetaDataImpl.
        JDomUtils.addChild(opReq, "YHIDKHID", RequestContextUtils.getBankParameterValue("YHIDKHID"));
        Element reqParam = JDomUtils.addChild(opReq, "ReqParam");
        JDomUtils.addChild(reqParam, "KHBH", RequestContextUtils.getBankParameterValue("KHBH"));
        JDomUtils.addChild(reqParam, "YHID", RequestContextUtils.getBankParameterValue("YHID"));
        return root;
    }
    public static String createMessageWithHead(String xmlcontent) throws EBServiceException {
        StringBuilder sb = new StringBuilder();
        // The result has the form msgContent=<xml>&signData=&certString=, with the XML appended as
        // given and both trailing fields left empty.
        sb.append("msgContent=").append(xmlcontent)
                .append("&")
                .append("signData=")
                .append("&")
                .append("certString=");
        return sb.toString();
    }
}
