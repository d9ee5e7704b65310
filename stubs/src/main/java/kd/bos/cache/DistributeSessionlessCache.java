// Stand-in for the platform's distributed cache: one thread-safe in-memory store of values, lists and
// sets, each key with an optional time-out; an expired key reads as absent.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("unchecked")
public class DistributeSessionlessCache {
    private static class Entry {
        Object value;
        long expireAt = Long.MAX_VALUE;
    }

    /**
     * This store lives only in this process's memory, so nothing is shared between nodes as it is
     * in the platform's distributed cache.
     */
    private final Map<String, Entry> entries = new HashMap<>();

    public synchronized Object get(String key) {
        Entry e = live(key);
        return e == null || e.value instanceof Collection ? null : e.value;
    }

    public synchronized void put(String key, String value) {
        put(key, value, 0, TimeUnit.SECONDS);
    }

    public synchronized void put(String key, String value, int timeoutSeconds) {
        put(key, value, timeoutSeconds, TimeUnit.SECONDS);
    }

    public synchronized void put(String key, String value, int timeout, TimeUnit unit) {
        Entry e = new Entry();
        e.value = value;
        expire(e, timeout, unit);
        entries.put(key, e);
    }

    public synchronized void remove(String... keys) {
        if (keys != null) {
            for (String key : keys) {
                entries.remove(key);
            }
        }
    }

    public synchronized void addList(String key, String[] values, int timeoutSeconds) {
        Entry e = collection(key, true);
        ((List<String>) e.value).addAll(Arrays.asList(values));
        expire(e, timeoutSeconds, TimeUnit.SECONDS);
    }

    public synchronized String[] getList(String key) {
        Entry e = collection(key, false);
        return e == null || ((List<String>) e.value).isEmpty() ? null : ((List<String>) e.value).toArray(new String[0]);
    }

    public synchronized void removeListObject(String key, int index) {
        Entry e = collection(key, false);
        if (e != null && index >= 0 && index < ((List<String>) e.value).size()) {
            ((List<String>) e.value).remove(index);
        }
    }

    public synchronized void addToSet(String key, String[] values, int timeout, TimeUnit unit) {
        Entry e = live(key);
        if (e == null || !(e.value instanceof LinkedHashSet)) {
            e = new Entry();
            e.value = new LinkedHashSet<String>();
            entries.put(key, e);
        }
        ((LinkedHashSet<String>) e.value).addAll(Arrays.asList(values));
        expire(e, timeout, unit);
    }

    public synchronized String[] getSetValues(String key) {
        Entry e = live(key);
        return e == null || !(e.value instanceof LinkedHashSet) || ((LinkedHashSet<?>) e.value).isEmpty()
                ? null : ((LinkedHashSet<String>) e.value).toArray(new String[0]);
    }

    public synchronized void removeSetValues(String key, String[] values) {
        Entry e = live(key);
        if (e != null && e.value instanceof LinkedHashSet && values != null) {
            ((LinkedHashSet<?>) e.value).removeAll(Arrays.asList(values));
        }
    }

    // The live entry of a key, dropping it when its time-out has passed.
    private Entry live(String key) {
        Entry e = entries.get(key);
        if (e != null && System.currentTimeMillis() >= e.expireAt) {
            entries.remove(key);
            return null;
        }
        return e;
    }

    // The list entry of a key; when create is set, a missing (or non-list) entry is replaced by an empty list.
    private Entry collection(String key, boolean create) {
        Entry e = live(key);
        if (e != null && e.value instanceof ArrayList) {
            return e;
        }
        if (!create) {
            return null;
        }
        e = new Entry();
        e.value = new ArrayList<String>();
        entries.put(key, e);
        return e;
    }

    private static void expire(Entry e, int timeout, TimeUnit unit) {
        e.expireAt = timeout > 0 ? System.currentTimeMillis() + unit.toMillis(timeout) : Long.MAX_VALUE;
    }
}
