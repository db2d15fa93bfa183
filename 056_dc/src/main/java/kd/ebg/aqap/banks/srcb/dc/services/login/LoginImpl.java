/*
 * Obtains a bank session token and caches it per customer and bank login. getToken first checks a
 * shared cache under getCacheKey. On a miss it takes a distributed lock so that only one caller
 * runs login, while the other callers poll the cache. login packs the request with LoginPacker,
 * sends it, then decrypts and verifies the reply. parseLogin stores the token in the cache with
 * its expiry and returns it. The instance field token carries login's result back to getToken.
 */
package kd.ebg.aqap.banks.srcb.dc.services.login;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.ebg.aqap.banks.srcb.dc.services.Parser;
import kd.ebg.aqap.banks.srcb.dc.services.utils.DecryUtil;
import kd.ebg.aqap.banks.srcb.dc.services.utils.SmUtil;
import kd.ebg.egf.common.cache.CosmicCache;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.impl.AbstractImpl;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.framework.communication.util.IOUtils;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class LoginImpl extends AbstractImpl {

    private EBGLogger log = EBGLogger.getInstance().getLogger(LoginImpl.class);

    private LoginPacker loginPacker = new LoginPacker();
    /**
     * Set only by login, from parseLogin's return value. getToken reads it immediately after
     * calling login.
     */
    private String token = "";

    public String getToken() {
        // 登录锁的key
        String key = getCacheKey();
        String cache_token = CosmicCache.get(key);
        // In unit-test mode a fixed token is returned after the cache read, so no lock is taken
        // and no login is sent.
        boolean unitTest = EBContext.getContext().isUnitTest();
        if(unitTest){
            return	"testToken";
        }
        if (StringUtils.isEmpty(cache_token)) {
            DLock lock = DLock.create(key, ResManager.loadKDString("深圳农商行获取登录token分布式锁。","LoginImpl_0","ebg-aqap-banks-srcb-dc"));
            try {
                // Failing tryLock means another caller is already logging in, so this caller waits
                // for that caller's token to appear in the cache instead of logging in itself.
                if (!lock.tryLock()) {
                    // Budget of 180000 ms, reduced by 700 on each pass. Without a hit, the cache
                    // is checked about 258 times before time goes below zero.
                    long time = 3*60*1000;
                    while (time >= 0) {
                        // 如果当前线程没有获取分布式锁，等待另一个线程获取到Token
                        cache_token = CosmicCache.get(key);
                        if (cache_token != null) {
                            break;
                        }
                        time = time - 700;
                        Thread.sleep(700);
                    }
                    // time is negative only when the loop ran out without a token. A break leaves
                    // it at zero or above.
                    if (time < 0) {
                        // 长时间未能获取到银行Token，一般不可能，防止故障，强制抛出异常，重新执行任务。
                        throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取银行token为空，请重新发起请求。","LoginImpl_1","ebg-aqap-banks-srcb-dc"));
                    }
                } else {
                    // 获取分布式锁成功需要再次检查缓存，本线程被挂起期间其他线程可能已经获取到token
                    cache_token = CosmicCache.get(key);
                    // A null here means this caller must log in. login, through parseLogin, also
                    // puts the new token in the cache for the waiting callers.
                    if (cache_token == null) {
                        // 登录
                        login();
                        cache_token = token;
                    }
                }
            } catch (Exception e) {
                // Every failure lands here, including the timeout exception above and an
                // InterruptedException from sleep. Each is logged and rethrown as a service
                // exception, and the finally block still runs unlock.
                log.error(String.format("获取深圳农商行token出现异常,%s", e.getMessage()));
                throw EBExceiptionUtil.serviceException(e.getMessage(), e);
            } finally {
                // 获取到token后，立即释放分布式锁。
                lock.unlock();
            }
        }
        return cache_token;
    }

    public void login() {
        try {
            String rqstStr = loginPacker.packLogin();

            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
            // The URI comes from the bank parameter "exchangeUri", read from the current request
            // context.
            factory.setHttpHeader("Content-Type", "application/xml;charset=utf-8");
            factory.setUri(RequestContextUtils.getBankParameterValue("exchangeUri"));
            IConnection conn = factory.createExchangeConnection();
            openConnection(conn);
            try (OutputStream outputStream = conn.getOutputStream()) {
                send(outputStream, rqstStr);
                // The request is fully written and the output stream closed before the response is
                // read.
                closeOutputStreamQuietly(outputStream);
                try (InputStream inputStream = conn.getInputStream()) {
                    String rspStr = recv(inputStream);
                    IOUtils.closeInputStreamQuietly(inputStream);
                    // The response is decrypted first and then signature-checked. A failed check
                    // throws before parseLogin runs, so nothing is cached.
                    String decry = DecryUtil.decry(rspStr);
                    boolean verify = SmUtil.verify(decry);
                    if (!verify) {
                        throw EBExceiptionUtil.serviceException(ResManager.loadKDString("响应报文验签不通过。","LoginImpl_2","ebg-aqap-banks-srcb-dc"));
                    }
                    token = parseLogin(decry);
                    closeInputStreamQuietly(inputStream);
                }
            }
        } catch (Exception e) {
            // Any failure, including one from the connection or the crypto step, is rethrown as a
            // service exception that keeps the original cause.
            throw EBExceiptionUtil.serviceException(e.getMessage(), e);
        }
    }

    public String parseLogin(String rspStr) {
        String realResponseMsg = Parser.getRealResponseMsg(rspStr);
        Element root = JDomUtils.string2Root(realResponseMsg, RequestContextUtils.getCharset());
        // The expected layout is root, then Envelope, then Header and Body. If any of these
        // elements is missing, getChild returns null and the next call throws a
        // NullPointerException.
        Element envelope = root.getChild("Envelope");
        Element header = envelope.getChild("Header");
        Element body = envelope.getChild("Body");
        String resultCode = header.getChildTextTrim("ResultCode");
        String resultMessage = header.getChildTextTrim("ResultMessage");
        /**
         * result code = "000000" 表示请求处理成功
         */
        if(!"000000".equalsIgnoreCase(resultCode)){
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("获取token失败，银行返回状态码:%1$s，错误信息:%2$s。","LoginImpl_7","ebg-aqap-banks-srcb-dc"),resultCode,resultMessage));
        }
        String token = body.getChildText("Token");
        if (StringUtils.isEmpty(token)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取token失败，银行返回token为空。","LoginImpl_5","ebg-aqap-banks-srcb-dc"));
        }
        String expiredIn = body.getChildText("ExpiredIn");
        if (StringUtils.isEmpty(expiredIn)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取token失败，银行返回token失效时间为空。","LoginImpl_6","ebg-aqap-banks-srcb-dc"));
        }
        // A non-numeric ExpiredIn throws NumberFormatException.
        int value = Integer.parseInt(expiredIn);
        log.info("银行返回token过期时间:{}", value);
        // -1 is turned into 86400 seconds (one day). Any other value, for example 7200, is used as
        // the number of seconds as it stands.
        if (value == -1) {
            value = 86400;
        }
        // putIfAbsent keeps a token already cached under this key, yet the freshly parsed token is
        // still returned to the caller.
        CosmicCache.putIfAbsentWithExpire(getCacheKey(), token, value, TimeUnit.SECONDS);
        return token;
    }

    /**
     * 缓存key格式: eb_{customID}_{bankLoginID}_token
     */
    public String getCacheKey() {
        String customID = EBContext.getContext().getCustomID();
        String bankLoginID = EBContext.getContext().getBankLoginID();
        // For example, customID "c1" and bankLoginID "b2" give "eb_c1_b2_token".
        return "eb_" + customID + "_" + bankLoginID + "_token";
    }

    public boolean isSSLProxyConnection() {
        // True whenever the context has any proxy type set.
        return EBContext.getContext().getProxyType() != null;
    }

}
