// Stand-in for the platform's local memory cache: a thread-safe in-memory map whose entries expire after
// the configured time-out; beyond the maximum size the oldest entry is dropped.
package kd.bos.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {
    private final Map<String, Object[]> entries = new LinkedHashMap<>();
    private final int timeoutSeconds;
    private final int maxItemSize;

    LocalMemoryCache(CacheConfigInfo config) {
        this.timeoutSeconds = config == null ? 0 : config.timeout;
        this.maxItemSize = config == null ? 0 : config.maxItemSize;
    }

    public synchronized void put(String key, Object value) {
        entries.remove(key);
        long expireAt = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        entries.put(key, new Object[]{value, expireAt});
        if (maxItemSize > 0 && entries.size() > maxItemSize) {
            Iterator<String> oldest = entries.keySet().iterator();
            oldest.next();
            oldest.remove();
        }
    }

    public synchronized Object get(String key) {
        Object[] e = entries.get(key);
        if (e != null && System.currentTimeMillis() >= (Long) e[1]) {
            entries.remove(key);
            return null;
        }
        return e == null ? null : e[0];
    }

    public synchronized void remove(String... keys) {
        if (keys != null) {
            for (String key : keys) {
                entries.remove(key);
            }
        }
    }
}
