package kd.ebg.egf.common.framework.bank.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;

/**
 * Stand-in for the platform's service base: the steps of one exchange with the front-end machine
 * (configFactory, connection, send, recv), each of which a connector may override.
 */
public abstract class AbstractImpl {

    public ConnectionFactory getConnectionFactory() {
        return ConnectionFactory.getInstanceAutoInit();
    }

    public void configFactory(ConnectionFactory factory) {
    }

    public IConnection getConnection(ConnectionFactory factory) {
        return factory.createExchangeConnection();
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

    /** One round trip: configFactory, connect, send the request, return the reply. */
    protected String doExchange(String request) {
        ConnectionFactory factory = getConnectionFactory();
        configFactory(factory);
        IConnection connection = getConnection(factory);
        openConnection(connection);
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
