package kd.ebg.aqap.business.sign;

import java.util.Collections;
import java.util.Map;

import kd.ebg.egf.common.framework.bank.impl.AbstractImpl;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;

/**
 * Stand-in for the platform's signing template: doBiz sends the data to sign (pack) to the signing
 * server at the connection URI with the connector's headers, and returns the signature parse reads
 * from its reply.
 */
public abstract class AbstractSignImpl extends AbstractImpl {
    /** The data to sign, as the signing server takes it. */
    public abstract String pack();

    /** The signature from the signing server's reply. */
    public abstract String parse(String response);

    /** The path on the signing server. */
    public abstract String getConnectionURI();

    /** The HTTP headers the signing request carries. */
    public Map<String, String> getHttpHeader() {
        return Collections.emptyMap();
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri(getConnectionURI());
        getHttpHeader().forEach(factory::setHttpHeader);
    }

    @Override
    public IConnection getConnection(ConnectionFactory factory) {
        return factory.createSignConnection();
    }

    public String doBiz() {
        return parse(doExchange(pack()));
    }
}
