/*
 * Logs in to the bank to get a session id, and points later transaction connections at the bank's
 * request servlet with that id attached. pack() builds the login XML with LoginPacker, signs it
 * with SignHelper and sends it as a form body, and LoginParser turns the reply into the session
 * id. pack() must run before getConnectionFactory(), because it saves the body length in the
 * request context and the factory reads it back for Content-Length. Payment classes call
 * configFactoryForSession on the shared singleton, which runs the inherited doBiz login flow and
 * can first clear the cached token so a new session is opened.
 */
package kd.ebg.aqap.banks.bjb.dc.service.login;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjb.dc.service.sign.SignHelper;
import kd.ebg.aqap.business.login.AbstractLoginImpl;
import kd.ebg.egf.common.cache.CosmicCache;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;

/**
 * 北京银行登录交易
 *
 */
public class LoginImpl extends AbstractLoginImpl {

    EBGLogger log = EBGLogger.getInstance().getLogger(LoginImpl.class);

    /**
     * Path of the session servlet, used both in the log line and as the login connection URI.
     */
    public static String LOGIN_URL = "/servlet/com.bccb.inbs.api.servlet.APISessionReqServlet";

    /**
     * Value handed to the inherited login framework through getTimeout.
     */
    private static final int SESSION_TIMEOUT = 180;

    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built object to
     * another thread.
     */
    private static volatile LoginImpl instance;


    @Override
    public String pack() {
        String packLogin = LoginPacker.packLogin();
        String sign = SignHelper.sign(packLogin);
        // The signed payload goes in the reqData form field beside a fixed netType field, which
        // matches the form-urlencoded content type set in getConnectionFactory.
        String requestStr = "netType=3" + "&reqData=" + sign;
        log.infoPrivacy("北京银行执行登录url:, " +
                        LOGIN_URL + "请求报文：\n " + requestStr);
        // getConnectionFactory reads this value back for Content-Length, so it only holds once
        // pack has run in the same request context.
        RequestContextUtils.setRunningParam("length", Integer.toString(requestStr.length()));
        return requestStr;
    }

    @Override
    public String parse(String loginRec) {
        return LoginParser.parser(loginRec);
    }

    @Override
    public String getConnectionURI() {
        return LOGIN_URL;
    }


    @Override
    public ConnectionFactory getConnectionFactory() {
        ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
        factory.setUri(getConnectionURI());
        factory.setHttpHeader("User-Agent", "API");
        factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
        factory.setHttpHeader("Content-Length", RequestContextUtils.getRunningParam("length"));
        return factory;
    }

    @Override
    public int getTimeout() {
        return SESSION_TIMEOUT;
    }

    /**
     * Checks twice so that the lock is taken only while the instance is still null, and only one
     * LoginImpl is ever created.
     */
    public static LoginImpl getInstance() {
        if (instance == null) {
            synchronized (LoginImpl.class) {
                if (instance == null) {
                    instance = new LoginImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Key is scoped to the current customer and bank login, for example customID C1 and
     * bankLoginID L1 give eb_bjbC1_L1_token.
     */
    private String getTokenKey() {
        String customID = EBContext.getContext().getCustomID();
        String bankLoginID = EBContext.getContext().getBankLoginID();
        return "eb_bjb" + customID + "_" + bankLoginID + "_token";
    }

    /**
     * needNew clears the cached token before logging in. Content-Length is not set here, unlike
     * the login factory. Any EBServiceException from the login is rethrown as a service exception
     * with a localized retry message.
     */
    public void configFactoryForSession(ConnectionFactory factory, boolean needNew) {
        try {
            factory.setHttpHeader("User-Agent", "API");
            factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
            String sessionId = getSession(needNew);
            factory.setUri("/servlet/com.bccb.inbs.api.servlet.APIReqServlet" + "?dse_sessionId=" + sessionId);
        } catch (EBServiceException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("登录获取dse_sessionId失败，请重试。", "LoginImpl_2", "ebg-aqap-banks-bjb-dc"), e);
        }
    }


    private String getSession() {
        return getSession(false);
    }

    /**
     * Runs doBiz on the singleton instead of on this object, and returns its result as the session
     * id.
     */
    private String getSession(boolean newSession) {

        if (newSession) {
            clearToken();
        }

        LoginImpl login = LoginImpl.getInstance();
        String sessionId = login.doBiz();
        return sessionId;
    }

    /**
     * Clears the inherited token first and then deletes this bank's cache entry, so both are gone
     * before the next login.
     */
    public void clearToken() {
        super.clearToken();
        CosmicCache.delete(getTokenKey());
    }
}
