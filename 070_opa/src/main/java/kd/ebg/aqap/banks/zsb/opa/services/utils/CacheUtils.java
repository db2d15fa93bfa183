/*
 * Wraps one distributed sessionless cache region named customRegion and namespaces every key with
 * the prefix "EB_ZSB_OPA.". Each method applies the prefix itself, so callers pass the bare appid
 * and must not prefix it again.
 */
package kd.ebg.aqap.banks.zsb.opa.services.utils;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class CacheUtils {

    //获取缓存类实现
    public static DistributeSessionlessCache cosmicCache = CacheFactory
            .getCommonCacheFactory()
            .getDistributeSessionlessCache("customRegion");

    /**
     * e.g. "A1" becomes "EB_ZSB_OPA.A1"; a null key yields "EB_ZSB_OPA.null" by string
     * concatenation.
     */
    public static String getKey(String key) {
        return "EB_ZSB_OPA." + key;
    }

    public static String get(String key) {
        return (String) cosmicCache.get(getKey(key));
    }

    /**
     * 如果缓存不存在，直接存放 ，如果已经存在，返回已经存在的值
     */
    public static String putIfAbsentWithExpire(String key, String value, int num, TimeUnit timeUnit) {
        key = getKey(key);
        if (cosmicCache.contains(key)) {
            return (String) cosmicCache.get(key);
        } else {
            cosmicCache.put(key, value, num, timeUnit);
        }
        return value;
    }

    public static void delete(String key) {
        key = getKey(key);
        if (cosmicCache.contains(key)) {
            cosmicCache.remove(key);
        }
    }
}
