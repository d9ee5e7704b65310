/*
 * Wraps a single shared distributed cache with string get and put operations. remove also clears a
 * derived "_index" entry through LocalCacheHelper.
 */
package kd.fi.psa.assistant.common.helper;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class DistributedCacheHelper {

    /**
     * One cache instance is obtained when the class loads and is shared by all callers, including
     * LocalCacheHelper.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

    public static DistributeSessionlessCache getCache(){
        return cache;
    }

    public static String get(String key) {
        // The value is cast to String, so a non-string entry stored under the key would cause a
        // ClassCastException.
        return (String) cache.get(key);
    }

    public static void set(String key, String value) {
        cache.put(key, value);
    }

    public static void set(String key, String value, int timeoutSeconds) {
        cache.put(key, value, timeoutSeconds);
    }

    /**
     * The companion entry is removed through LocalCacheHelper, which prefixes it with
     * psa_diagnosis_. The main key is removed unprefixed.
     */
    public static void remove(String key) {
        LocalCacheHelper.remove(key + "_index");
        cache.remove(key);
    }

}
