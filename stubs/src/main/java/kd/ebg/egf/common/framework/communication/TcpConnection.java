package kd.ebg.egf.common.framework.communication;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Stand-in for the platform: a plain TCP exchange with the front-end at ip:port. Closing the output
 * stream only ends the request, so the reply can still be read.
 */
public class TcpConnection implements IConnection {
    private final String ip;
    private final int port;
    private final int timeOutMillis;
    private Socket socket;

    public TcpConnection(String ip, int port, int timeOut) {
        this.ip = ip;
        this.port = port;
        this.timeOutMillis = (timeOut > 0 ? timeOut : 60) * 1000;
    }

    @Override
    public void openConnection() throws IOException {
        socket = new Socket(ip, port);
        socket.setSoTimeout(timeOutMillis);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return new FilterOutputStream(socket.getOutputStream()) {
            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                out.write(buffer, offset, length);
            }

            @Override
            public void close() throws IOException {
                flush();
                if (!socket.isClosed() && !socket.isOutputShutdown()) {
                    socket.shutdownOutput();
                }
            }
        };
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public void closeConnection() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
