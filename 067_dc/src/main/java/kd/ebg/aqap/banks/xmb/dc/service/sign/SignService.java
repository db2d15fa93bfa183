/*
 * Gets a signature for a message from a signing server through the platform connection framework.
 * The static sign entry creates a fresh instance and sends the data through dosign. It then pulls
 * the signature out of the server's text reply in getSignedData. Failures along this path surface
 * as EBServiceException.
 */
package kd.ebg.aqap.banks.xmb.dc.service.sign;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.impl.AbstractImpl;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;

public class SignService extends AbstractImpl {
    static EBGLogger logger = EBGLogger.getInstance().getLogger(SignService.class);

    public static String sign(String originData) throws EBServiceException {
        logger.info("---------签名开始----------");
        SignService signService = new SignService();
        // The raw reply goes on to getSignedData as plain text; it is not parsed as XML.
        String sidnedContent = signService.dosign(originData);
        String signedData = signService.getSignedData(sidnedContent);
        logger.info("---------签名完成----------");

        return signedData;
    }

    /**
     * 调用签名服务器签名
     *
     * @param signMsg 需要签名的数据
     * @return 签名服务器返回的签名数据
     * @throws EBServiceException 签名失败，则抛出异常。
     */

    private String dosign(String signMsg) throws EBServiceException {
        EBGLogger logger = EBGLogger.getInstance().getLogger(this.getClass());
        String sidnedContent = null;
        try {
            // An EBServiceException from the send is passed on as is. Any other exception is
            // wrapped with the signing-failed message and logged before it is thrown.
            sidnedContent = sendAndRcv4Sign(signMsg);
        } catch (EBServiceException ex) {
            throw ex;
        } catch (Exception ex) {
            EBServiceException e = EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("签名服务器签名失败,原因:%s",
                            "SignService_10", "ebg-aqap-banks-xmb-dc", new Object[0]),
                            ex.getMessage()), ex);
            logger.error("", e);
            throw e;
        }
        return sidnedContent;
    }

    /**
     * Finds tags by plain text search and takes the first occurrence of each. The reply must hold
     * a result of 0 and a non-empty sign value.
     */
    private String getSignedData(String sidnedContent) throws EBServiceException {
        String ret;
        String signData = "";
        try {
            if (StringUtils.isEmpty(sidnedContent)) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败，签名时银行返回报文为空。",
                        "SignService_1", "ebg-aqap-banks-xmb-dc", new Object[0]));
            }
            int start = sidnedContent.indexOf("<result>");
            int end = sidnedContent.indexOf("</result>");
            if (-1 == start || -1 == end) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败, 签名放回报文中不包含<result></result>节点",
                        "SignService_2", "ebg-aqap-banks-xmb-dc", new Object[0]));
            }
            // The offset skips the opening tag, whose length is the name plus two angle brackets;
            // for a reply starting with <result>0</result>, start is 0, so the text from index 8
            // to 9 is "0".
            ret = sidnedContent.substring(start + "result".length() + 2, end);
            // Any result other than 0 aborts, and the returned value goes into the message.
            if (!("0".equalsIgnoreCase(ret))) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("签名失败, <result>返回值：%s",
                        "SignService_11", "ebg-aqap-banks-xmb-dc", new Object[0]), ret));
            }

            start = sidnedContent.indexOf("<sign>");
            end = sidnedContent.indexOf("</sign>");
            if (-1 == start || -1 == end) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败, 签名放回报文中不包含<sign></sign>节点",
                        "SignService_4", "ebg-aqap-banks-xmb-dc", new Object[0]));
            }
            // Here the offset is start plus 6, the length of <sign>.
            signData = sidnedContent.substring(start + "sign".length() + 2, end);
        } catch (EBServiceException e) {
            throw e;
        } catch (Exception e) {
            // An end tag placed before its start tag makes substring throw, and that exception is
            // wrapped here as a parsing failure.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("签名失败, 解析签名报文异常:%s",
                    "SignService_12", "ebg-aqap-banks-xmb-dc", new Object[0]), e.getMessage()), e);
        }
        if (StringUtils.isEmpty(signData)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败, 签名时银行返回 签名数据<sign>为空.",
                    "SignService_6", "ebg-aqap-banks-xmb-dc", new Object[0]));
        }
        // Windows line breaks are removed first, then lone line feeds, so a signature wrapped over
        // several lines comes back as one line.
        return signData.replaceAll("\r\n", "").replaceAll("\n", "");
    }

    public String sendAndRcv4Sign(String signMsg) throws EBServiceException {
        try {
            ConnectionFactory connectionFactory = getConnectionFactory();
            // The content type is set on the factory before the sign connection is created from
            // it.
            connectionFactory.setHttpHeader("content-type", "INFOSEC_SIGN/1.0;application/xml; charset=GBK");
            IConnection connection = connectionFactory.createSignConnection();
            connection.openConnection();
            // Both streams are opened in try-with-resources, so the input stream closes first and
            // the output stream closes after the reply has been read.
            try (OutputStream outputStream = connection.getOutputStream()) {
                send(outputStream, signMsg);
                try (InputStream inputStream = connection.getInputStream()) {
                    String rcvMsg = recv(inputStream);
                    return rcvMsg;
                }
            }
        } catch (ConnectException e) {
            // A failed connection gets its own message pointing to network or configuration. Other
            // failures carry only the original message into the new exception.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("无法连接签名服务器，请检查网络连接或者配置信息。",
                    "SignService_7", "ebg-aqap-banks-xmb-dc", new Object[0]));
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString(
                    "签名过程中发生异常,原因:%s, 请检查网络通讯情况。", "SignService_13", "ebg-aqap-banks-xmb-dc", new Object[0]), e.getMessage()));
        }
    }
}
