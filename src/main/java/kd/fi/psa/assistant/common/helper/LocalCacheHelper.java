/*
 * Stores and reads diagnosis data in the shared distributed cache under a psa_diagnosis_ key
 * prefix. Non-string content is serialized to JSON on write and parsed back on read. A per-account
 * local memory cache is touched only when entries are removed, where both caches are cleared for
 * the same prefixed keys. Read and write failures are logged and swallowed, so callers see null or
 * a silent no-op.
 */
package kd.fi.psa.assistant.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class LocalCacheHelper {
    private static final Log log = LogFactory.getLog(LocalCacheHelper.class);
    private static final String KEY_PREFIX = "psa_diagnosis_";
    /**
     * This configuration applies only to the local memory cache: a 3600-second timeout and at most
     * 10000 items.
     */
    private static final CacheConfigInfo cacheConfig = new CacheConfigInfo();

    static {
        cacheConfig.setTimeout(3600);//default timeout
        cacheConfig.setMaxItemSize(10000);//default max size
    }

    private static LocalMemoryCache getLocalMemoryCache() {
        // The cache is keyed by the current account id and the region name "psa", so each account
        // gets its own local cache.
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "psa", cacheConfig);
    }

    public static void put(String key, Object content) {
        // The default lifetime is two days.
        put(key, content, 2, TimeUnit.DAYS);
    }

    public static void put(String key, Object content, int timeout, TimeUnit timeUnit) {
        try {
            // Null content is ignored, so it never overwrites or clears an existing entry.
            if (content == null) { return; }
            String value = "";
            // Strings are stored as they are and other objects are stored as JSON. A stored String
            // therefore reads back unchanged through getObject(key).
            if (content instanceof String) {
                value = (String) content;
            } else {
                value = JSON.toJSONString(content);
            }
            DistributedCacheHelper.getCache().put(KEY_PREFIX + key, value, timeout, timeUnit);
        } catch (Exception e) {
            log.error("put error:", e);
        }
    }

    public static String getObject(String key) {
        // Returns the raw stored text, or null when absent. The key is prefixed here, so callers
        // pass the unprefixed key.
        return (String) DistributedCacheHelper.getCache().get(KEY_PREFIX + key);
    }

    public static <T> T getObject(String key, Class<T> tClass) {
        try {
            String value = getObject(key);
            // A missing or empty value gives null without parsing. JSON that does not fit tClass
            // is caught below and also gives null.
            if (StringUtils.isEmpty(value)) {
                return null;
            }
            return JSON.parseObject(value, tClass);
        } catch (Exception e) {
            log.error("getObject error:", e);
        }
        return null;
    }

    public static JSONArray getJSONArray(String key) {
        try {
            String value = getObject(key);
            if (StringUtils.isEmpty(value)) {
                return null;
            }
            // Expects the stored text to be a JSON array. A JSON object or malformed text is
            // logged and returns null.
            return JSON.parseArray(value);
        } catch (Exception e) {
            log.error("getJSONArray error:", e);
        }
        return null;
    }

    /**
     * A null array is ignored. Otherwise every key is prefixed and removed from both the
     * distributed cache and this account's local memory cache.
     */
    public static void remove(String... keys) {
        if (keys != null) {
            String[] prefixedKeys = Arrays.stream(keys).map((key)->KEY_PREFIX + key).toArray(String[]::new);
            DistributedCacheHelper.getCache().remove(prefixedKeys);
            getLocalMemoryCache().remove(prefixedKeys);
        }
    }
}
