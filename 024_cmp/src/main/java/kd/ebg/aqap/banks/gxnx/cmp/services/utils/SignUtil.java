/*
 * Each call takes the charset from the request context and uses it for the text/plain Content-Type
 * header, for encoding the outgoing string and for decoding the reply. The reply text is returned
 * without any parsing. Callers share the single instance from getInstance, and the instance keeps
 * no state between calls.
 */
package kd.ebg.aqap.banks.gxnx.cmp.services.utils;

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

/**
 * 签名服务客户端：把待签名串发给前置机上的签名服务（ip:signPort），取回签名服务的应答报文
 * （head/result、head/title、body/sign，由 Packer 解析）。
 */
public class SignUtil {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(SignUtil.class);
    private static final SignUtil INSTANCE = new SignUtil();

    private SignUtil() {
    }

    public static SignUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Opens a new sign connection for every call, writes the whole string, then reads the whole
     * reply. The streams in the try-with-resources close before the finally block closes the
     * connection.
     */
    public String sendAndRecvMsg(String signDataStr) {
        String charset = RequestContextUtils.getCharset();
        try {
            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
            factory.setHttpHeader("Content-Type", "text/plain; charset=" + charset);
            IConnection connection = factory.createSignConnection();
            connection.openConnection();
            try (OutputStream out = connection.getOutputStream(); InputStream in = connection.getInputStream()) {
                IOUtils.sendFully(out, signDataStr, charset);
                return IOUtils.readFully(in, charset);
            } finally {
                connection.closeConnection();
            }
        } catch (EBServiceException e) {
            // Service exceptions pass through as they are, so they are neither logged here nor
            // wrapped a second time.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a connect or read error, is logged with its cause and
            // rethrown as a service exception carrying the localized sign-failure text.
            logger.error("签名服务调用异常", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名服务调用异常。", "SignUtil_0",
                    "ebg-aqap-banks-gxnx-cmp"), e);
        }
    }
}
