/*
 * Reads the bank's login reply, which has the form sessionId|xml, checks that the XML reports
 * success, and returns the session id part.
 */
package kd.ebg.aqap.banks.bjb.dc.service.login;

import com.google.common.base.Preconditions;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjb.dc.service.ParserUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class LoginParser {
    public static EBGLogger logger = EBGLogger.getInstance().getLogger(LoginParser.class);

    public static String parser(String loginReq){
        // Removes one pair of surrounding double quotes, for example "S1|<x/>" in quotes becomes
        // S1|<x/>.
        if (loginReq.startsWith("\"")&&loginReq.endsWith("\"")) {
            loginReq = loginReq.substring(1, loginReq.length() - 1);
        }
        // 返回格式：sessionId|响应报文
        int index = loginReq.indexOf("|");

        // A reply with no '|' throws IllegalArgumentException before any XML is parsed.
        Preconditions.checkArgument(index>=0, ResManager.loadKDString("登录交易出现异常，银行未返回约定格式数据。",
                "LoginParser_0", "ebg-aqap-banks-bjb-dc"));

        // Everything after the first '|' is parsed as GB18030, whatever the context charset is.
        Element root = JDomUtils.string2Root(loginReq.substring(index + 1),"GB18030");

        BankResponse bankResponse = ParserUtil.parserRep(root);
        // Any response code other than "0" throws IllegalArgumentException, and the message
        // carries the bank's code and text.
        Preconditions.checkArgument("0".equalsIgnoreCase(bankResponse.getResponseCode()), String.format(ResManager.loadKDString("登录交易出现异常，银行返回码：[%1$s],错误信息：[%2$s]", "LoginParser_3", "ebg-aqap-banks-bjb-dc"),bankResponse.getResponseCode(),bankResponse.getResponseMessage()));

        // Everything before the first '|', for example S123|<...> gives S123.
        String sessionId = loginReq.substring(0, index);
        return sessionId;
    }
}
