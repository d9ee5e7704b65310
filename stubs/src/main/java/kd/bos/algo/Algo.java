// Stands in for the platform's Algo: the data set engine, here in-memory rows (maps). Services store result rows
// with putCacheDataSet (stand-in only) and callers read them back with getCacheDataSet(id).
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Algo {

    private static final Map<String, List<Map<String, Object>>> CACHE = new ConcurrentHashMap<>();

    public static Algo create(String name) {
        return new Algo() {
        };
    }

    /** The rows stored under the id, or null if none are. */
    public static CachedDataSet getCacheDataSet(String id) {
        List<Map<String, Object>> rows = id == null ? null : CACHE.get(id);
        return rows == null ? null : new Cached(rows);
    }

    /** Stand-in only: keeps the rows and returns a new cache id for them. */
    public static String putCacheDataSet(List<Map<String, Object>> rows) {
        String id = UUID.randomUUID().toString();
        CACHE.put(id, new ArrayList<>(rows));
        return id;
    }

    /** Stand-in only: a DataSet over the rows. */
    public static DataSet dataSetOf(List<Map<String, Object>> rows) {
        return new Rows(rows.iterator());
    }

    private record Cached(List<Map<String, Object>> rows) implements CachedDataSet {
        public int getRowCount() {
            return rows.size();
        }

        public Iterator<Row> iterator(int from, int count) {
            int start = Math.min(Math.max(from, 0), rows.size());
            return new Rows(rows.subList(start, Math.min(rows.size(), start + Math.max(count, 0))).iterator());
        }

        public DataSet toDataSet(Algo algo, boolean reuse) {
            return dataSetOf(rows);
        }
    }

    private static class Rows implements DataSet {
        private final Iterator<Map<String, Object>> source;

        Rows(Iterator<Map<String, Object>> source) {
            this.source = source;
        }

        public Iterator<Row> iterator() {
            return this;
        }

        public boolean hasNext() {
            return source.hasNext();
        }

        public Row next() {
            if (!source.hasNext()) {
                throw new NoSuchElementException();
            }
            return new MapRow(source.next());
        }

        public void close() {
        }
    }

    private static class MapRow implements Row {
        private final DynamicObject values = new DynamicObject();

        MapRow(Map<String, Object> map) {
            values.getValues().putAll(map);
        }

        public Object get(String field) {
            return values.getValues().get(field);
        }

        public BigDecimal getBigDecimal(String field) {
            return get(field) == null ? null : values.getBigDecimal(field);
        }

        public Long getLong(String field) {
            return get(field) == null ? null : values.getLong(field);
        }

        public String getString(String field) {
            return get(field) == null ? null : values.getString(field);
        }

        @Override
        public String toString() {
            return values.getValues().toString();
        }
    }
}
