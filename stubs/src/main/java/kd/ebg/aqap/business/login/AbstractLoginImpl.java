package kd.ebg.aqap.business.login;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.bank.impl.AbstractImpl;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

/**
 * Stand-in for the platform's login template: doBiz gives the session (token) of the current bank
 * login, logging in (pack, exchange at the connection URI, parse) when there is none or it is older
 * than getTimeout seconds. Sessions are kept in memory (a distributed cache on the platform).
 */
public abstract class AbstractLoginImpl extends AbstractImpl {
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    private static final class Session {
        final String token;
        final long until;

        Session(String token, long until) {
            this.token = token;
            this.until = until;
        }
    }

    /** The login message. */
    public abstract String pack();

    /** The session (token) from the bank's reply; throws where the login failed. */
    public abstract String parse(String response);

    /** The path on the front-end machine the login goes to. */
    public abstract String getConnectionURI();

    /** How many seconds a session holds. */
    public abstract int getTimeout();

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri(getConnectionURI());
    }

    /** The session of the current bank login, logging in where needed. */
    public String doBiz() {
        String key = sessionKey();
        Session session = SESSIONS.get(key);
        if (session != null && session.until > System.currentTimeMillis()) {
            return session.token;
        }
        synchronized (SESSIONS) {
            session = SESSIONS.get(key);
            if (session != null && session.until > System.currentTimeMillis()) {
                return session.token;
            }
            String token = parse(doExchange(pack()));
            SESSIONS.put(key, new Session(token, System.currentTimeMillis() + getTimeout() * 1000L));
            return token;
        }
    }

    public String getSessionID() {
        return doBiz();
    }

    /** Drops the session of the current bank login, so the next call logs in again. */
    public void clearToken() {
        SESSIONS.remove(sessionKey());
    }

    /** One session per login service, bank version, customer and bank login. */
    private String sessionKey() {
        EBContext context = EBContext.getContext();
        return getClass().getName() + "|" + context.getBankVersionID() + "|" + context.getCustomID() + "|"
                + context.getBankLoginID();
    }
}
