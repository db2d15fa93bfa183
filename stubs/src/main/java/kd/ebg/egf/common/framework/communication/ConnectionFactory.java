package kd.ebg.egf.common.framework.communication;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;

/**
 * Stand-in for the platform: opens connections to the bank's front-end machine named by the bank
 * login parameters "ip" and "exchangePort", over the bank version's exchange protocol (TCP, else
 * HTTP: the front-end is reached over plain HTTP for "HTTPS" too).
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
        factory.port = Integer.parseInt(RequestContextUtils.getBankParameterValue("exchangePort"));
        String protocol = RequestContextUtils.getBankParameterValue("exchangeProtocol");
        factory.protocol = protocol != null ? protocol : context.getExchangeProtocol();
        String timeOut = RequestContextUtils.getBankParameterValue("timeout");
        factory.timeOut = timeOut != null ? Integer.parseInt(timeOut) : 0;
        return factory;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setHttpHeader(String name, String value) {
        httpHeaders.put(name, value);
    }

    public IConnection createExchangeConnection() {
        if ("TCP".equalsIgnoreCase(protocol)) {
            return new TcpConnection(ip, port, timeOut);
        }
        return new HttpConnection(ip, port, uri, httpHeaders, timeOut);
    }
}
