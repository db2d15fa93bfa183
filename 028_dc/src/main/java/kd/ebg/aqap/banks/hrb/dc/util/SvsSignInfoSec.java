/*
 * Sends a plain-text string to a signing service over HTTP at the given host and port, and returns
 * the trimmed reply as the signature. Any failure other than an EBServiceException is logged and
 * rethrown as a service exception. An empty reply also becomes a service exception, so a caller
 * either gets a non-empty signature or an exception.
 */
package kd.ebg.aqap.banks.hrb.dc.util;

import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.framework.communication.util.IOUtils;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;

/**
 * 哈尔滨银行签名服务：把签名原文发给前置机上的签名服务（ip:signPort），取回签名值。
 */
public class SvsSignInfoSec {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(SvsSignInfoSec.class);

    public static String signData(String srcData, String ip, String port) {
        String sign;
        try {
            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
            // Puts the request context's charset in the Content-Type header, so the signing
            // service knows how the text body is encoded.
            factory.setHttpHeader("Content-Type", "text/plain;charset=" + RequestContextUtils.getCharset());
            IConnection connection = factory.createHttpConnection(ip, port, null);
            connection.openConnection();
            try (OutputStream out = connection.getOutputStream(); InputStream in = connection.getInputStream()) {
                IOUtils.sendFully(out, srcData);
                sign = IOUtils.readFully(in).trim();
            } finally {
                // Closing in finally releases the connection even when sending or reading throws.
                // Try-with-resources has already closed both streams by then.
                connection.closeConnection();
            }
        } catch (EBServiceException e) {
            // Service exceptions already carry their own message, so they pass through as they are
            // instead of being logged and wrapped a second time.
            throw e;
        } catch (Exception e) {
            logger.error("哈尔滨银行签名服务调用异常", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("哈尔滨银行签名服务调用异常。", "SvsSignInfoSec_0", "ebg-aqap-banks-hrb-dc"), e);
        }
        // A reply of only whitespace is trimmed to an empty string and is rejected here as well.
        if (StringUtils.isEmpty(sign)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("哈尔滨银行签名服务未返回签名值。", "SvsSignInfoSec_1", "ebg-aqap-banks-hrb-dc"));
        }
        return sign;
    }
}
