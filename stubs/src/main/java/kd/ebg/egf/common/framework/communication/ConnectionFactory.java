package kd.ebg.egf.common.framework.communication;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * Stand-in for the platform: opens connections to the bank's front-end machine named by the bank
 * login parameters "ip" and "exchangePort", over the bank version's exchange protocol (TCP, else
 * HTTP: the front-end is reached over plain HTTP for "HTTPS" too). The sign server and the front
 * proxy are other ports of the same machine ("signPort", "frontProxy_Port"), reached over the same
 * transport; where a run does not set their port, the exchange port serves. When the request goes
 * through the platform's proxy (the context names a proxy type), the connections are SSLConnection
 * over the same transports.
 */
public class ConnectionFactory {
    private String ip;
    private int port;
    private String protocol;
    private int timeOut;
    private String uri = "";
    private final Map<String, String> httpHeaders = new LinkedHashMap<>();

    public static ConnectionFactory getInstanceAutoInit() {
        EBContext context = EBContext.getContext();
        ConnectionFactory factory = new ConnectionFactory();
        factory.ip = RequestContextUtils.getBankParameterValue("ip");
        String port = RequestContextUtils.getBankParameterValue("exchangePort");
        if (port == null || port.isBlank()) {
            throw EBExceiptionUtil.serviceException("the bank login parameter exchangePort is not set");
        }
        factory.port = Integer.parseInt(port.trim());
        String protocol = RequestContextUtils.getBankParameterValue("exchangeProtocol");
        factory.protocol = protocol != null ? protocol : context.getExchangeProtocol();
        String timeOut = RequestContextUtils.getBankParameterValue("timeout");
        factory.timeOut = timeOut != null && !timeOut.isBlank() ? Integer.parseInt(timeOut.trim()) : context.getTimeOut();
        return factory;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setHttpHeader(String name, String value) {
        httpHeaders.put(name, value);
    }

    public void addHeader(String name, String value) {
        httpHeaders.put(name, value);
    }

    public IConnection createExchangeConnection() {
        return viaProxy(create(protocol, ip, port, timeOut));
    }

    /** A connection to the sign server: parameter "signPort". */
    public IConnection createSignConnection() {
        return viaProxy(create(protocol, ip, portParameter("signPort"), timeOut));
    }

    /**
     * A connection to the front proxy: parameters "frontProxy_Port" (or "frontProxy_port") and
     * "frontProxy_timeOut" in minutes.
     */
    public IConnection createFrontProxyConnection() {
        int proxyPort = portParameter(RequestContextUtils.getBankParameterValue("frontProxy_Port") != null
                ? "frontProxy_Port" : "frontProxy_port");
        String minutes = RequestContextUtils.getBankParameterValue("frontProxy_timeOut");
        int proxyTimeOut = minutes != null && !minutes.isBlank() ? Integer.parseInt(minutes.trim()) * 60 : timeOut;
        return create(protocol, ip, proxyPort, proxyTimeOut);
    }

    /**
     * An HTTP connection with this factory's path and headers to the given ip and port (the exchange
     * port where none is given); timeOut in seconds.
     */
    public IConnection createHttpConnection(String ip, String port, String timeOut) {
        int appointedPort = port != null && !port.isBlank() ? Integer.parseInt(port.trim()) : this.port;
        int appointedTimeOut = timeOut != null && !timeOut.isBlank() ? Integer.parseInt(timeOut.trim()) : this.timeOut;
        return new HttpConnection(ip != null ? ip : this.ip, appointedPort, uri, httpHeaders, appointedTimeOut);
    }

    private IConnection create(String protocol, String ip, int port, int timeOut) {
        if ("TCP".equalsIgnoreCase(protocol)) {
            return new TcpConnection(ip, port, timeOut);
        }
        return new HttpConnection(ip, port, uri, httpHeaders, timeOut);
    }

    private static IConnection viaProxy(IConnection connection) {
        EBContext context = EBContext.getContext();
        return context != null && context.getProxyType() != null ? new SSLConnection(connection) : connection;
    }

    private int portParameter(String key) {
        String value = RequestContextUtils.getBankParameterValue(key);
        return value != null && !value.isBlank() ? Integer.parseInt(value.trim()) : port;
    }
}
