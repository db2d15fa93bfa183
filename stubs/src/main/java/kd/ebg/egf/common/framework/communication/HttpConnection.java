package kd.ebg.egf.common.framework.communication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Stand-in for the platform: an HTTP POST to the front-end at ip:port with the given path and headers.
 * The output stream collects the request body; the POST goes out when the reply is first read, so a
 * caller may take both streams before writing.
 */
public class HttpConnection implements IConnection {
    private final String url;
    private final Map<String, String> headers;
    private final int timeOutMillis;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private HttpURLConnection connection;
    private InputStream reply;

    /** timeOut is in seconds; 0 or less means 60. */
    public HttpConnection(String ip, int port, String uri, Map<String, String> headers, int timeOut) {
        String path = uri == null ? "" : uri;
        // characters a URL may not hold as they are (e.g. '|' in a query) are sent percent-encoded
        String safePath = path.replace("|", "%7C").replace(" ", "%20");
        this.url = "http://" + ip + ":" + port + (path.startsWith("/") || path.isEmpty() ? "" : "/") + safePath;
        this.headers = headers;
        this.timeOutMillis = (timeOut > 0 ? timeOut : 60) * 1000;
    }

    @Override
    public void openConnection() throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(timeOutMillis);
        connection.setReadTimeout(timeOutMillis);
        headers.forEach(connection::setRequestProperty);
    }

    @Override
    public OutputStream getOutputStream() {
        return body;
    }

    /**
     * The reply body, read once the request has gone out; an HTTP error status is raised as an
     * IOException that names it.
     */
    @Override
    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                return exchange().read();
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return exchange().read(buffer, offset, length);
            }

            @Override
            public void close() throws IOException {
                if (reply != null) {
                    reply.close();
                }
            }
        };
    }

    private InputStream exchange() throws IOException {
        if (reply == null) {
            if (connection == null) {
                throw new IOException("connection to " + url + " is not open");
            }
            try (OutputStream out = connection.getOutputStream()) {
                body.writeTo(out);
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            reply = connection.getInputStream();
        }
        return reply;
    }

    @Override
    public void closeConnection() {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
