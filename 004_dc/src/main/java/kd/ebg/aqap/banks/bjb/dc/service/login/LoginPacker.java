/*
 * Builds the login request XML: a BCCBEBankData root holding a CebankUserLogonOp request head with
 * a fresh sequence number, whose ReqParam carries the userID and userPWD bank parameters.
 */
package kd.ebg.aqap.banks.bjb.dc.service.login;

import kd.ebg.aqap.banks.bjb.dc.service.PackerUtil;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class LoginPacker {

    public static String packLogin() {
        Element root = new Element("BCCBEBankData");
        Element head = PackerUtil.createRequestHead("CebankUserLogonOp", Sequence.genSequence());
        Element parm = new Element("ReqParam");
        JDomUtils.addChild(parm, "userID", RequestContextUtils.getBankParameterValue("userID"));
        JDomUtils.addChild(parm, "userPWD", RequestContextUtils.getBankParameterValue("userPWD"));
        // ReqParam sits inside the head element, not directly under the root.
        JDomUtils.addChild(head, parm);
        JDomUtils.addChild(root, head);
        // Serialized in the request context charset.
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }
}
