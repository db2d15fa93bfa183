/*
 * Logs in to the bank's client service and extracts a session id for later requests. pack builds a
 * transaction 0000 request carrying the configured user id and the password passed through
 * PasswordEncrypter. parse checks the response head and returns the body's session_id.
 * getSessionID runs the whole cycle through the inherited doBiz, and payment classes such as
 * InnerPayImpl create a new instance and call it while building each packet.
 */
package kd.ebg.aqap.banks.shrcb.dc.services.login;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.shrcb.dc.utils.Packer;
import kd.ebg.aqap.banks.shrcb.dc.utils.Parser;
import kd.ebg.aqap.banks.shrcb.dc.utils.PasswordEncrypter;
import kd.ebg.aqap.business.login.AbstractLoginImpl;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class LoginImpl extends AbstractLoginImpl {
    EBGLogger logger = EBGLogger.getInstance().getLogger(LoginImpl.class);

    @Override
    public String pack() {
        // A login request has no session yet, so the head is built with an empty session argument.
        Element root = Packer.createCommonHead("0000", "");

        // LinkedHashMap keeps LoginID ahead of LoginPWD in the packed body, in insertion order.
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("LoginID", RequestContextUtils.getBankParameterValue("userID"));
        String base64Pwd = PasswordEncrypter.encrypt(RequestContextUtils.getBankParameterValue("userPWD"));
        param.put("LoginPWD", base64Pwd);

        List<Map<String, Object>> bodyList = new ArrayList<>();
        bodyList.add(param);

        Packer.addBody(root, bodyList);
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public String parse(String responseStr) {
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        BankResponse response = Parser.parserMsgHead(root);

        // Any response code other than 000000 counts as a failed login, and the bank's code and
        // message are both put into the exception text.
        if (!"000000".equals(response.getResponseCode())) {
            EBServiceException ex = EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("登录失败，响应代码：%1$s" + "响应信息：%2$s。",
                            "LoginImpl_3", "ebg-aqap-banks-shrcb-dc", new Object[0]),
                            response.getResponseCode(), response.getResponseMessage()));
            throw ex;
        }

        Element body = root.getChild("body");

        // The value is trimmed, so a session_id made only of whitespace is also rejected by the
        // empty check below.
        String sessionId = body.getChildTextTrim("session_id");

        if (StringUtils.isEmpty(sessionId)) {
            throw EBExceiptionUtil
                    .serviceException(ResManager.loadKDString("银行返回的session_id为空." + "登录失败。", "LoginImpl_2",
                            "ebg-aqap-banks-shrcb-dc", new Object[0]));

        }

        return sessionId;
    }

    @Override
    public String getConnectionURI() {
        // This is the same servlet path that the payment and query classes set in configFactory.
        return "/i2sc-client/ClientServlet/client.do";
    }

    @Override
    public int getTimeout() {
        // 14 * 60 gives 840.
        return 14 * 60;
    }

    @Override
    public String getSessionID() {
        return doBiz();
    }
}
