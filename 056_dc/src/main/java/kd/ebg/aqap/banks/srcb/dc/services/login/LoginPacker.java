/*
 * Builds the login request. Packer supplies the header for request code "10001", and a Body is
 * added with AppId and AppSecret taken from bank parameters. The XML is serialised, signed through
 * SmUtil.sign and SM2-encrypted to hex. The result is prefixed with the BankCertId parameter.
 */
package kd.ebg.aqap.banks.srcb.dc.services.login;

import kd.ebg.aqap.banks.srcb.dc.services.Packer;
import kd.ebg.aqap.banks.srcb.dc.services.utils.EncryUtil;
import kd.ebg.aqap.banks.srcb.dc.services.utils.SmUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class LoginPacker {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(LoginPacker.class);

    public String packLogin() {
        Element root = Packer.packHeader("10001", "");
        //Body 请求数据
        Element envelope = root.getChild("Envelope");
        Element body = JDomUtils.addChild(envelope, "Body");
        // AppId
        JDomUtils.addChild(body, "AppId", RequestContextUtils.getBankParameterValue("AppId"));
        // AppSecret
        JDomUtils.addChild(body, "AppSecret", RequestContextUtils.getBankParameterValue("AppSecret"));
        String request = JDomUtils.root2String(root, RequestContextUtils.getCharset());
        //对报文进行签名
        String sign = SmUtil.sign(request);
        // 报文含AppSecret，只记录长度
        logger.info("加密前报文长度:{}", sign.length());
        String encry = EncryUtil.encry(sign);
        // The BankCertId prefix stays in plain text; only the signed payload is encrypted.
        return RequestContextUtils.getBankParameterValue("BankCertId") + encry;
    }
}
