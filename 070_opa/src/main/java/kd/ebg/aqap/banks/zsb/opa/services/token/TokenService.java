/*
 * Supplies the bank access token for the current request's appid, reading it from the shared
 * distributed cache and asking the bank SDK only on a miss. On a miss, callers contend for a
 * distributed lock named after the cache key. The thread that gets the lock rechecks the cache,
 * calls getTokenFromBank and stores the result for 15 minutes, while the others poll the cache
 * until a token appears or about three minutes pass. The clearToken overloads delete the cached
 * entry when a bank error text mentions token, so the next getToken fetches a new one. No token is
 * held in fields; the cache is the only shared state.
 */
package kd.ebg.aqap.banks.zsb.opa.services.token;

import com.czb.sap.sdk.ServiceBean;
import com.czb.sap.sdk.exception.SdkException;
import com.czb.sap.sdk.inf.GetTokenIn;
import com.czb.sap.sdk.inf.GetTokenOut;

import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.ebg.aqap.banks.zsb.opa.ZsbOpaMetaDataImpl;
import kd.ebg.aqap.banks.zsb.opa.services.utils.CacheUtils;
import kd.ebg.aqap.banks.zsb.opa.services.utils.SdkInit;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.biz.IToken;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.string.StringUtils;

public class TokenService implements IToken {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(TokenService.class);
    /**
     * Substring searched for in bank error descriptions and SDK error parameters; String.contains
     * is case-sensitive, so "Token" would not trigger a clear.
     */
    public static final String TOKEN_ERROR = "token";

    private static TokenService instance;

    /**
     * Lazily creates one shared instance under the class lock; the constructor is public, but the
     * class keeps no instance state, so every instance reads the same cache.
     */
    public static synchronized TokenService getInstance() {
        if (instance == null) {
            instance = new TokenService();
        }
        return instance;
    }

    public TokenService() {
    }

    /**
     * 浙商银行 只有一个APPID
     */
    @Override
    public String getToken() {
        // appid comes from the bank parameters of the current request context, so both the token
        // and its lock are per appid.
        String appId = RequestContextUtils.getBankParameterValue(ZsbOpaMetaDataImpl.appid);
        // key serves only as the lock name; it equals the cache key CacheUtils builds internally,
        // e.g. "EB_ZSB_OPA.A1" for appid "A1".
        String key = CacheUtils.getKey(appId);
        String token = CacheUtils.get(appId);
        if (StringUtils.isEmpty(token)) {
            //加锁 防止多线程获取数据
            DLock lock = DLock.create(key, String.format(ResManager.loadKDString("%s获取token分布式锁。",
                    "TokenService_0", "ebg-aqap-banks-zsb-opa",
                    new Object[0]), appId));
            try {
                //如果获取锁失败,一直循环获取
                if (!lock.tryLock()) {
                    //退出循环的超时时间
                    long time = 180 * 1000;
                    // The 180000 ms budget drops by 700 on each pass, so after 258 passes it
                    // reaches -600 and the loop ends: about 180 s of sleeping and 259 cache reads.
                    // A token found earlier breaks out with time still non-negative.
                    while (time >= 0) {
                        token = CacheUtils.get(appId);
                        if (StringUtils.isNotEmpty(token)) {
                            break;
                        }
                        time -= 700;
                        Thread.sleep(700);
                    }
                    // Only an exhausted budget gets here with a negative value; a break always
                    // leaves time at zero or above.
                    if (time < 0) {
                        throw EBExceiptionUtil.serviceException(
                                ResManager.loadKDString("获取银行token为空，请重新发起请求。",
                                        "TokenService_1", "ebg-aqap-banks-zsb-opa",
                                        new Object[0])
                        );
                    }
                } else {
                    //获取到锁后，再次去检查缓存
                    token = CacheUtils.get(appId);
                    //如果缓存里没有
                    if (StringUtils.isEmpty(token)) {
                        // Only the lock holder calls the bank. The return value of
                        // putIfAbsentWithExpire is ignored, so this thread returns the token it
                        // fetched even if the cache already held one.
                        token = getTokenFromBank(appId);
                        //缓存时间设置为15分钟
                        CacheUtils.putIfAbsentWithExpire(appId, token, 15, TimeUnit.MINUTES);
                    }
                }
            } catch (Exception e) {
                // Failures here, including an interrupt during Thread.sleep, are logged with the
                // appid and rethrown as a service exception that keeps the cause.
                logger.error(String.format("获取%s的token异常", appId), e);
                throw EBExceiptionUtil.serviceException(
                        ResManager.loadKDString("获取token出现异常。",
                                "TokenService_2", "ebg-aqap-banks-zsb-opa",
                                new Object[0]), e);
            } finally {
                lock.unlock();
            }
        } else {
            logger.info("获取缓存中的token");
        }
        return token;
    }

    @Override
    public String getBankVersion() {
        return "ZSB_OPA";
    }

    /**
     * Goes straight to the SDK, bypassing cache and lock; each call gets a fresh trace number, and
     * the service is looked up by the same tenant key SdkInit.init registers its configuration
     * under.
     */
    public static String getTokenFromBank(String appId) {
        try {
            GetTokenIn tokenIn = new GetTokenIn();
            tokenIn.setTraceno(Sequence.genSequence());
            GetTokenOut tokenOut = ServiceBean.getService(SdkInit.getTenantKey()).getToken(tokenIn);
            String statusCode = tokenOut.getResultcode();
            String statusDesc = tokenOut.getResultdesc();
            // Any result code other than "000000" (compared ignoring case) becomes a service
            // exception built from the code and description; the token is read only on success.
            if (!"000000".equalsIgnoreCase(statusCode)) {
                throw EBExceiptionUtil
                        .serviceException(ShowTipUtil.getResponseErrorTips(statusCode, statusDesc));
            }

            String token = tokenOut.getToken();
            logger.info("{}获取token成功", appId);
            return token;
        } catch (SdkException e) {
            // SDK failures become a service exception whose message carries the SDK error code and
            // parameters.
            throw EBExceiptionUtil.serviceException(SdkInit.sdkError(e), e);
        }
    }

    /**
     * 清除token
     */
    public static void clearToken(String error) {
        // Null or empty input becomes "", which never contains "token", so nothing is cleared.
        if (StringUtils.isEmpty(error)) {
            error = "";
        }
        if (error.contains(TOKEN_ERROR)) {
            TokenService.getInstance().clearToken();
        }
    }

    @Override
    public void clearToken() {
        // Deletes the cache entry for the current request's appid, so the next getToken misses and
        // fetches again.
        String appId = RequestContextUtils.getBankParameterValue(ZsbOpaMetaDataImpl.appid);
        CacheUtils.delete(appId);
    }

    /**
     * 清除token
     */
    public static void clearToken(SdkException e) {
        // Only the error parameters are inspected, not the error code; an empty value clears
        // nothing.
        if (StringUtils.isNotEmpty(e.getErrorParams())) {
            if (e.getErrorParams().contains(TOKEN_ERROR)) {
                TokenService.getInstance().clearToken();
            }
        }
    }
}
