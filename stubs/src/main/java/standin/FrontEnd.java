package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the bank's front-end machine: a loopback server, HTTP, HTTPS or plain TCP, that answers each
 * request with the next reply handed to it and keeps the requests it received (their bodies, and for
 * HTTP their paths and headers). Without a reply left, HTTP answers 500 and TCP closes the connection empty.
 */
public class FrontEnd implements AutoCloseable {
    private final Queue<String> replies = new ConcurrentLinkedQueue<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    private final List<Headers> headers = Collections.synchronizedList(new ArrayList<>());
    private final Charset charset;
    private HttpServer http;
    private ServerSocket tcp;

    private FrontEnd(String charset) {
        this.charset = Charset.forName(charset);
    }

    /**
     * Starts on a free port of 127.0.0.1; "TCP" gives plain TCP, anything else HTTP, or HTTPS with the key of
     * a PKCS12 store (empty password) where one is given.
     */
    public static FrontEnd start(String protocol, String charset, byte[] keyStore) throws IOException {
        FrontEnd frontEnd = new FrontEnd(charset);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if ("TCP".equalsIgnoreCase(protocol)) {
            frontEnd.tcp = new ServerSocket(0, 50, loopback);
            Thread thread = new Thread(frontEnd::serveTcp, "front-end-tcp");
            thread.setDaemon(true);
            thread.start();
        } else {
            frontEnd.http = keyStore == null ? HttpServer.create(new InetSocketAddress(loopback, 0), 0)
                    : https(new InetSocketAddress(loopback, 0), keyStore);
            frontEnd.http.createContext("/", frontEnd::serveHttp);
            frontEnd.http.start();
        }
        return frontEnd;
    }

    private static HttpsServer https(InetSocketAddress address, byte[] keyStore) throws IOException {
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(new ByteArrayInputStream(keyStore), new char[0]);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, new char[0]);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(address, 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            return server;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot serve HTTPS with that key store", e);
        }
    }

    public void reply(String... texts) {
        Collections.addAll(replies, texts);
    }

    public List<String> received() {
        return new ArrayList<>(received);
    }

    public List<String> paths() {
        return new ArrayList<>(paths);
    }

    public List<Headers> headers() {
        return new ArrayList<>(headers);
    }

    public int port() {
        return http != null ? http.getAddress().getPort() : tcp.getLocalPort();
    }

    private void serveHttp(HttpExchange exchange) throws IOException {
        paths.add(exchange.getRequestURI().toString());
        headers.add(exchange.getRequestHeaders());
        received.add(new String(exchange.getRequestBody().readAllBytes(), charset));
        String reply = replies.poll();
        byte[] body = (reply != null ? reply : "no reply left").getBytes(charset);
        exchange.sendResponseHeaders(reply != null ? 200 : 500, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveTcp() {
        while (!tcp.isClosed()) {
            try (Socket socket = tcp.accept()) {
                received.add(new String(readRequest(socket), charset));
                String reply = replies.poll();
                if (reply != null) {
                    socket.getOutputStream().write(reply.getBytes(charset));
                    socket.getOutputStream().flush();
                }
            } catch (IOException e) {
                // closed, or the client went away: serve the next one
            }
        }
    }

    /** Reads until the client ends its output, or until it has sent something and then paused for 300 ms. */
    private static byte[] readRequest(Socket socket) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[8192];
        socket.setSoTimeout(10_000);
        try {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                socket.setSoTimeout(300);
            }
        } catch (SocketTimeoutException idle) {
            // the request is complete
        }
        return out.toByteArray();
    }

    @Override
    public void close() throws IOException {
        if (http != null) {
            http.stop(0);
        }
        if (tcp != null) {
            tcp.close();
        }
    }
}
