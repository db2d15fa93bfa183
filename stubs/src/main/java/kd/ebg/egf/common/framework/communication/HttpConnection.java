package kd.ebg.egf.common.framework.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** Stand-in for the platform: an HTTP POST to the front-end at ip:port with the given path and headers. */
public class HttpConnection implements IConnection {
    private final String url;
    private final Map<String, String> headers;
    private final int timeOutMillis;
    private HttpURLConnection connection;

    /** timeOut is in seconds; 0 or less means 60. */
    public HttpConnection(String ip, int port, String uri, Map<String, String> headers, int timeOut) {
        String path = uri == null ? "" : uri;
        this.url = "http://" + ip + ":" + port + (path.startsWith("/") || path.isEmpty() ? "" : "/") + path;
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
    public OutputStream getOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    /** The reply body; an HTTP error status is raised as an IOException that names it. */
    @Override
    public InputStream getInputStream() throws IOException {
        int status = connection.getResponseCode();
        if (status >= 400) {
            throw new IOException("HTTP " + status + " from " + url);
        }
        return connection.getInputStream();
    }
}
