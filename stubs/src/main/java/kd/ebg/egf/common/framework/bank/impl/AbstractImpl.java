package kd.ebg.egf.common.framework.bank.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;

/**
 * Stand-in for the platform's service base: the steps of one exchange with the front-end machine
 * (configFactory, connection, send, recv), each of which a connector may override, and the marks of
 * how far a service got (EBContext's process flag).
 */
public class AbstractImpl {
    /** The request has been packed. */
    public static final int PROCESS_PACK = 1;
    /** The connection to the front-end is open: the request is going out. */
    public static final int PROCESS_CONNECTED = 2;
    /** The reply has been parsed. */
    public static final int PROCESS_PARSE = 3;

    public ConnectionFactory getConnectionFactory() {
        return ConnectionFactory.getInstanceAutoInit();
    }

    public void configFactory(ConnectionFactory factory) {
    }

    public IConnection getConnection(ConnectionFactory factory) {
        return factory.createExchangeConnection();
    }

    /** A connection to the sign server of the front-end machine. */
    public IConnection getSignConnection(ConnectionFactory factory) {
        return factory.createSignConnection();
    }

    /** A connection to the platform's front proxy on the front-end machine. */
    public IConnection getFrontProxyConnection(ConnectionFactory factory) {
        return factory.createFrontProxyConnection();
    }

    /** An HTTP connection with the factory's path and headers to the given ip and port; timeOut in seconds. */
    public IConnection getAppointHttpConnection(ConnectionFactory factory, String ip, String port, String timeOut) {
        return factory.createHttpConnection(ip, port, timeOut);
    }

    public void openConnection(IConnection connection) {
        try {
            connection.openConnection();
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    public OutputStream getOutputStream(IConnection connection) {
        try {
            return connection.getOutputStream();
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    public InputStream getInputStream(IConnection connection) {
        try {
            return connection.getInputStream();
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    public void send(OutputStream outputStream, String request) {
        try {
            outputStream.write(request.getBytes(RequestContextUtils.getCharset()));
            outputStream.flush();
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /** Reads the whole reply, decoded with the request's charset. */
    public String recv(InputStream inputStream) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            inputStream.transferTo(out);
            return out.toString(RequestContextUtils.getCharset());
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    public void closeOutputStreamQuietly(OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                // nothing to do: the request is done with
            }
        }
    }

    public void closeInputStreamQuietly(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // nothing to do: the reply is done with
            }
        }
    }

    /**
     * One round trip: configFactory, connect, send the request, return the reply. The context's
     * process flag is PROCESS_PACK on entry and PROCESS_CONNECTED once the connection is open.
     */
    protected String doExchange(String request) {
        EBContext.getContext().setProcessFlag(PROCESS_PACK);
        ConnectionFactory factory = getConnectionFactory();
        configFactory(factory);
        IConnection connection = getConnection(factory);
        openConnection(connection);
        EBContext.getContext().setProcessFlag(PROCESS_CONNECTED);
        try (OutputStream out = getOutputStream(connection)) {
            send(out, request);
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
        try (InputStream in = getInputStream(connection)) {
            return recv(in);
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }
}
