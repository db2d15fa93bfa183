/*
 * Shared helpers for this bank's online requests. getCommonHeader builds the Message root with a
 * Head holding the serial number, the request time and the transaction code, in that order, and
 * creates no Body. getURI builds the request path with two query parameters: the URL-encoded bank
 * password and a signature flag of 1 or 0.
 */
package kd.ebg.aqap.banks.arcu.dc.services.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class ARCU_DC_Packer
{
    /**
     * 构造报文头
     * 各种联机交易的报文结构如以下格式，不同交易仅要求不同字段
     *
     * <Message>
     *      <Head>
     *      <!-- 报文头 -->
     *      <SerialNo>1234567890</SerialNo>
     *      <!-- 流水号 -->
     *      <ReqTime>20100930234348</ReqTime>
     *      <!-- 请求时间 -->
     *      <TrsCode>B2EACInfoQry</TrsCode>
     *      <!-- 交易代码 -->
     *      </Head>
     *      <Body>
     *      <!-- 报文体 -->
     *      <AcctType>1</AcctType>
     *      <Curr>001</Curr>
     *      </ Body >
     *  </Message>
     *
     */
    public static Element getCommonHeader(String transCode, String sequence, LocalDateTime requestDate)
    {
        Element root = JDomUtils.createRoot("Message");
        Element head = JDomUtils.addChild(root, "Head");
        JDomUtils.addChild(head, "SerialNo", sequence);
        // The time is written to the second with no separators, e.g. 2010-09-30 23:43:48 becomes
        // 20100930234348.
        JDomUtils.addChild(head, "ReqTime", requestDate.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        JDomUtils.addChild(head, "TrsCode", transCode);
        return root;
    }

    public static String getURI()
    {
        // The no-argument form never asks for signing, so it always yields SIGDATA=0.
        return getURI(false);
    }

    public static String getURI(boolean isSignData)
    {

        StringBuilder uriBuilder = new StringBuilder();
        // The bank password parameter is URL encoded before it is placed in the query string.
        String userCipher = RequestContextUtils.getBankParameterValue("password");
        // If the password parameter is absent, userCipher stays null, and StringBuilder.append
        // writes it as the text "null".
        if (userCipher != null) {
            userCipher = URLEncoder.encode(userCipher, StandardCharsets.UTF_8);
        }
        // 签名标记
        int signData = isSignData ? 1 : 0;
        // Example: a password of a+b with signing on gives
        // /bweb/b2econnect.do?userPassword=a%2Bb&SIGDATA=1.
        uriBuilder.append(Constant.REQUSET_URI).append('?').append(Constant.USER_CIPHER).append('=').append(userCipher).
                append('&').append(Constant.SIG_DATA).append('=').append(signData);
        return uriBuilder.toString();
    }

}
