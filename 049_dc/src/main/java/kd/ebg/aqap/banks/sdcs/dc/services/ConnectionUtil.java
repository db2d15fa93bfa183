/*
 * Sends one request string over a bank connection and reads the whole reply back.
 * sendAndGetReceive stores the connection in the shared EBContext, opens it and hands its streams
 * to send and recv. Those two methods read the same context: when a proxy type is set they let the
 * stored SSLConnection frame the message, otherwise they use IOUtils directly. They therefore need
 * the context connection to be set first.
 */
package kd.ebg.aqap.banks.sdcs.dc.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.framework.communication.SSLConnection;
import kd.ebg.egf.common.framework.communication.util.IOUtils;
import kd.ebg.egf.common.utils.string.StringUtils;

public class ConnectionUtil {

    public static String sendAndGetReceive(IConnection conn, String sendStr) throws EBServiceException {
        try {
            // Stored before opening so that send and recv can fetch this same connection from the
            // context in proxy mode.
            EBContext.getContext().setConnection(conn);
            conn.openConnection();
            try (OutputStream os = conn.getOutputStream()) {
                send(os, sendStr);
                // The nested resources close in reverse order: the input stream first, then the
                // output stream.
                try (InputStream is = conn.getInputStream()) {
                    return recv(is);
                }
            }
        } catch (IOException e) {
            // I/O failures while opening or streaming are rethrown as an EBServiceException.
            throw EBExceiptionUtil.serviceException(e);
        }
    }
    public static boolean isSSLProxyConnection() {
        return EBContext.getContext().getProxyType() != null;
    }

    public static void send(OutputStream outputStream, String requestStr){
        if (isSSLProxyConnection()) {
            // In proxy mode the context connection must be an SSLConnection, or this cast throws
            // ClassCastException.
            SSLConnection connection = (SSLConnection) EBContext.getContext().getConnection();
            connection.sendMsg(outputStream, requestStr);
        } else {
            IOUtils.sendFully(outputStream, requestStr);
        }
    }

    public static String recv(InputStream inputStream) {
        if (isSSLProxyConnection()) {

            try {
                SSLConnection connection = (SSLConnection) EBContext.getContext().getConnection();
                return connection.getResponse(inputStream);
            } catch (Exception e) {
                // An exception without a message gets a fixed localized text; an
                // EBServiceException keeps its error code; any other exception is rewrapped with
                // its message.
                if (StringUtils.isEmpty(e.getMessage())) {
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取输入流异常。",
                            "ICBC_CMP_Packer_7", "ebg-aqap-banks-icbc-cmp", new Object[0]), e);
                }

                if (e instanceof EBServiceException){
                    throw EBExceiptionUtil.serviceException(e.getMessage(), ((EBServiceException) e).getErrorCode(),e);
                }

                throw EBExceiptionUtil.serviceException(e.getMessage(), e);
            }
        } else {
            return IOUtils.readFully(inputStream);
        }
    }
}
