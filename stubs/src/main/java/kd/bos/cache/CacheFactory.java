// Stand-in for the platform's cache factory: one process-wide distributed cache (in memory), local
// memory caches by region and type, and the temp-file cache.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final DistributeSessionlessCache distributeCache = new DistributeSessionlessCache();
    private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return localCaches.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache(config));
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return distributeCache;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
