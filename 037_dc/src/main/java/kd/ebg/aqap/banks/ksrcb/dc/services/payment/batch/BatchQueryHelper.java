/*
 * Sends one request over a sign connection and reads its reply. It uses the SSL proxy connection's
 * own send and receive when a proxy type is set, and plain full-stream IO otherwise.
 * openConnection must run before send and recv, because it stores the connection in EBContext and
 * both read it back from there.
 */
package kd.ebg.aqap.banks.ksrcb.dc.services.payment.batch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.framework.communication.SSLConnection;
import kd.ebg.egf.common.framework.communication.util.IOUtils;
import kd.ebg.egf.common.utils.string.StringUtils;

public class BatchQueryHelper {
    /**
     * 发送请求、接收响应
     */
    public static String sendAndReceive(String content) throws EBServiceException {
        try {
            // Any failure in creating, opening, writing or reading, checked or not, is wrapped
            // into a service exception by the outer catch.
            ConnectionFactory connectionFactory = ConnectionFactory.getInstanceAutoInit();
            IConnection connection = connectionFactory.createSignConnection();
            openConnection(connection);
            try (OutputStream outputStream = connection.getOutputStream()) {
                send(outputStream, content, "1");
                // The input stream is opened only after send has written the whole request, while
                // the output stream is still open.
                try (InputStream inputStream = connection.getInputStream()) {
                    String rspStr = recv(inputStream, "1");
                    return rspStr;
                }
            }
        } catch (Throwable t) {
            throw EBExceiptionUtil.serviceException(t);
        }
    }

    /**
     * 打开连接 用于支持前置连接
     */
    public static void openConnection(IConnection connection) {
        try {
            // The connection is stored before opening so that send and recv can fetch it from the
            // context. An IOException from opening is rethrown with its message.
            EBContext.getContext().setConnection(connection);
            connection.openConnection();
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("打开连接异常：%s", "BatchQueryHelper_2", "ebg-aqap-banks-ksrcb-dc", new Object[0]), e.getMessage()),
                    e);
        }
    }

    /**
     * 接收 用于支持前置连接
     */
    public static String recv(InputStream inputStream, String bizSeqId) {
        // With a proxy type set, the context connection is cast to SSLConnection, so
        // openConnection must have stored one.
        if (isSSLProxyConnection()) {
            try {
                SSLConnection connection = (SSLConnection) EBContext.getContext().getConnection();
                return connection.getResponse(inputStream);
            } catch (Exception e) {
                // Errors keep their original message where one exists, and an EBServiceException
                // also keeps its error code. An empty message is replaced by a generic text.
                if (StringUtils.isEmpty(e.getMessage())) {
                    throw EBExceiptionUtil.serviceException(
                            ResManager.loadKDString("获取输入流异常。", "BatchQueryHelper_1", "ebg-aqap-banks-ksrcb-dc", new Object[0]),
                            e);
                }
                if (e instanceof EBServiceException) {
                    throw EBExceiptionUtil.serviceException(e.getMessage(), ((EBServiceException) e).getErrorCode(), e);
                }
                throw EBExceiptionUtil.serviceException(e.getMessage(), e);
            }
        }
        return IOUtils.readFully(inputStream);//读取全部数据

    }

    /**
     * 是否走ssl
     */
    public static boolean isSSLProxyConnection() {
        // Any non-null proxy type selects the SSL path; the value itself is not inspected.
        return EBContext.getContext().getProxyType() != null;
    }

    /**
     * 发送 用于支持前置连接
     */
    public static void send(OutputStream outputStream, String requestStr, String bizSeqId) {
        if (isSSLProxyConnection()) {
            SSLConnection connection = (SSLConnection) EBContext.getContext().getConnection();
            connection.sendMsg(outputStream, requestStr);
        } else {
            IOUtils.sendFully(outputStream, requestStr);
        }
    }
}
