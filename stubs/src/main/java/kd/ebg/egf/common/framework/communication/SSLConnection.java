package kd.ebg.egf.common.framework.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kd.ebg.egf.common.framework.communication.util.IOUtils;

/**
 * Stand-in for the platform: the connection used when the front-end is reached through the platform's
 * proxy. Here it goes to the same front-end over the same plain transport as the connection it wraps,
 * and sends and reads the messages whole in the request's charset.
 */
public class SSLConnection implements IConnection {
    private final IConnection transport;

    public SSLConnection(IConnection transport) {
        this.transport = transport;
    }

    @Override
    public void openConnection() throws IOException {
        transport.openConnection();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return transport.getOutputStream();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return transport.getInputStream();
    }

    @Override
    public void closeConnection() throws IOException {
        transport.closeConnection();
    }

    public void sendMsg(OutputStream outputStream, String message) {
        IOUtils.sendFully(outputStream, message);
    }

    public String getResponse(InputStream inputStream) {
        return IOUtils.readFully(inputStream);
    }
}
