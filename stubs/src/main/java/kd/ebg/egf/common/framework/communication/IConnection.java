package kd.ebg.egf.common.framework.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stand-in for the platform: one exchange with the bank's front-end machine. */
public interface IConnection {
    void openConnection() throws IOException;

    OutputStream getOutputStream() throws IOException;

    InputStream getInputStream() throws IOException;

    /** Ends the exchange and frees the connection. */
    void closeConnection() throws IOException;
}
