/*
 * Gets a signature for an outgoing message from the front-end signing service and returns only the
 * signed payload. sign passes the text and the EBContext charset to doSign, which posts it over a
 * sign connection from ConnectionFactory; getSignData then cuts the <signed_data> text out of the
 * reply. Every failure is rethrown as a service exception.
 */
package kd.ebg.aqap.banks.sdcs.dc.services;

import com.google.common.base.Preconditions;

import java.io.UnsupportedEncodingException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.log.EBGLogger;

public class SignHelper {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(SignHelper.class);

    public static String sign(String data) {
        EBContext context = EBContext.getContext();
        logger.info("签名原始内容[{}]", data);
        return getSignData(doSign(data, context.getCharsetName()));
    }

    private static String doSign(String data, String charsetName) {

        ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();

        // HTTP头部信息
        int length;
        try {
            // Content-Length counts bytes in the given charset, not characters: under UTF-8 the
            // two-character text 签名 is 6 bytes. An unknown charset name ends the call before any
            // connection is created.
            length = data.getBytes(charsetName).length;
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取签名报文字节长度异常。", "SignHelper_0", "ebg-aqap-banks-sdcs-dc", new Object[0]), e);
        }
        factory.setHttpHeader("Content-Length", Integer.toString(length));
        factory.setHttpHeader("Content-Type", "INFOSEC_SIGN/1.0");
        // Both headers are set on the factory before the sign connection is created from it.
        IConnection conn = factory.createSignConnection();
        String res;
        try {
            res = ConnectionUtil.sendAndGetReceive(conn, data);
            logger.info("签名响应{}", res);

            return res;
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("从前置机获取签名失败。", "SignHelper_1", "ebg-aqap-banks-sdcs-dc", new Object[0]), e);
        }
    }

    /**
     * Takes the text between the first <signed_data> and the first </signed_data>, so
     * <r><signed_data>AB12</signed_data></r> gives AB12. A blank reply, a missing tag or blank
     * content fails a precondition, and that exception is rewrapped below with its message kept.
     */
    private static String getSignData(String signData) {
        try {
            Preconditions.checkArgument(!StringUtils.isBlank(signData), ResManager.loadKDString("签名失败，签名内容为空。", "SignHelper_2", "ebg-aqap-banks-sdcs-dc", new Object[0]));
            // 截取<signed_data>节点内容
            int start = signData.indexOf("<signed_data>");
            int end = signData.indexOf("</signed_data>");
            Preconditions.checkArgument(start >= 0 && end >= 0, ResManager.loadKDString("签名失败，签名返回报文<signed_data>节点不存在或不完整。", "SignHelper_3", "ebg-aqap-banks-sdcs-dc", new Object[0]));
            String data = signData.substring(start + "<signed_data>".length(), end);
            Preconditions.checkArgument(!StringUtils.isBlank(data), ResManager.loadKDString("签名失败，<signed_data>节点内容为空。", "SignHelper_4", "ebg-aqap-banks-sdcs-dc", new Object[0]));

            return data;
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e.getMessage(), e);
        }

    }


}
