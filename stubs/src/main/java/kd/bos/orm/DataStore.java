// Stand-in only (the platform has no such class): the in-memory store of entity rows behind the data
// stand-ins, loaded from the JSON data file, with the small query engine they share (paths, comparisons,
// select lists, order by).
package kd.bos.orm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class DataStore {

    private static final Map<String, List<DynamicObject>> TABLES = new ConcurrentHashMap<>();
    /**
     * Largest all-digit id read from the data file; newId returns the next one, so loaded ids 5
     * and 12 make the first new id 13.
     */
    private static final AtomicLong LAST_ID = new AtomicLong();
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private DataStore() {
    }

    /** A {"$ref": entity, "id": id} object of the data file, replaced by that row once all rows are read. */
    private record Ref(String entity, Object id) {
    }

    /** One result row of a query: the stored row, the entry rows chosen for it, and what is handed out. */
    private record Hit(DynamicObject row, Map<String, Object> ctx, DynamicObject out) {
        Object value(String key) {
            return out.getValues().containsKey(key) ? out.getValues().get(key) : resolve(row, key, ctx);
        }
    }

    // ---- loading ----

    public static void load(String path) {
        try {
            loadJson(Files.readString(Path.of(path), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void loadJson(String json) {
        JSONObject root = JSON.parseObject(json, Feature.OrderedField, Feature.DisableSpecialKeyDetect);
        TABLES.clear();
        LAST_ID.set(0);
        for (Map.Entry<String, Object> table : root.entrySet()) {
            if (!(table.getValue() instanceof JSONArray)) {
                throw new IllegalArgumentException("data file: \"" + table.getKey() + "\" must be an array of rows");
            }
            List<DynamicObject> rows = new ArrayList<>();
            for (Object o : (JSONArray) table.getValue()) {
                rows.add(toRow(table.getKey(), (JSONObject) o));
            }
            TABLES.put(table.getKey(), new CopyOnWriteArrayList<>(rows));
        }
        // Linking waits until every table is read, so a $ref may name a row in a later table; a
        // target that is not found becomes a row holding only its id.
        for (List<DynamicObject> rows : TABLES.values()) {
            for (DynamicObject row : rows) {
                link(row);
            }
        }
    }

    private static DynamicObject toRow(String entity, JSONObject json) {
        DynamicObject row = new DynamicObject(entity);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            row.getValues().put(e.getKey(), convert(e.getValue()));
        }
        Object id = row.getValues().get("id");
        if (id != null && id.toString().matches("\\d{1,18}")) {
            LAST_ID.accumulateAndGet(Long.parseLong(id.toString()), Math::max);
        }
        return row;
    }

    private static Object convert(Object v) {
        if (v instanceof JSONObject o) {
            return o.containsKey("$ref") ? new Ref(o.getString("$ref"), convert(o.get("id"))) : toRow(null, o);
        }
        if (v instanceof JSONArray a) {
            // allMatch is true for an empty array, so [] becomes an empty entry collection, while
            // an array holding any non-object stays a plain list.
            boolean rows = a.stream().allMatch(x -> x instanceof JSONObject);
            List<Object> list = new ArrayList<>();
            for (Object x : a) {
                list.add(convert(x));
            }
            if (!rows) {
                return list;
            }
            DynamicObjectCollection col = new DynamicObjectCollection();
            for (Object x : list) {
                col.add(x instanceof Ref r ? new RefRow(r) : (DynamicObject) x);
            }
            return col;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte || v instanceof BigInteger) {
            return ((Number) v).longValue();
        }
        return v;
    }

    /** Marks a $ref standing in an entry collection until link replaces it. */
    private static class RefRow extends DynamicObject {
        final Ref ref;

        RefRow(Ref ref) {
            this.ref = ref;
        }
    }

    private static void link(DynamicObject row) {
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof Ref r) {
                e.setValue(target(r));
            } else if (v instanceof DynamicObjectCollection col) {
                for (int i = 0; i < col.size(); i++) {
                    if (col.get(i) instanceof RefRow rr) {
                        col.set(i, target(rr.ref));
                    } else {
                        link(col.get(i));
                    }
                }
            } else if (v instanceof DynamicObject d) {
                link(d);
            }
        }
    }

    private static DynamicObject target(Ref r) {
        DynamicObject row = find(r.entity(), r.id());
        if (row == null) {
            row = new DynamicObject(r.entity());
            row.set("id", r.id());
        }
        return row;
    }

    // ---- the store ----

    public static List<DynamicObject> rows(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new CopyOnWriteArrayList<>());
    }

    public static long newId() {
        return LAST_ID.incrementAndGet();
    }

    public static DynamicObject find(String entity, Object id) {
        List<DynamicObject> rows = TABLES.get(entity);
        if (rows == null || id == null) {
            return null;
        }
        String key = text(id);
        for (DynamicObject row : rows) {
            if (key.equals(text(row.get("id")))) {
                return row;
            }
        }
        return null;
    }

    // ---- queries ----

    /** The stored rows (not copies) of an entity that pass all filters (null filters are skipped). */
    public static List<DynamicObject> select(String entity, QFilter[] filters, String orderBy, int top) {
        List<Hit> hits = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            if (matches(row, Collections.emptyMap(), filters)) {
                hits.add(new Hit(row, Collections.emptyMap(), row));
            }
        }
        return finish(hits, orderBy, top);
    }

    /**
     * Flat rows (new objects) for a select list "a, b.c, d as e" (or "d e"), keyed by the names as written or the
     * alias; a reference gives its id; a field under an entry gives one row per entry row. "*", null or
     * empty gives copies of the whole rows.
     */
    public static List<DynamicObject> query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<String[]> cols = new ArrayList<>();
        if (fields != null) {
            for (String f : fields.split(",")) {
                // For "d as e" the parts are d, as, e and the alias is the last one, e; a lone "d"
                // is its own alias.
                String[] parts = f.trim().split("\\s+");   // "expr", "expr alias" or "expr as alias"
                if (!parts[0].isEmpty() && !"*".equals(parts[0])) {
                    cols.add(new String[] {parts[0], parts[parts.length - 1]});
                }
            }
        }
        List<String> paths = cols.stream().map(c -> c[0]).toList();
        List<Hit> hits = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            for (Map<String, Object> ctx : expand(row, paths, Collections.emptyMap())) {
                if (!matches(row, ctx, filters)) {
                    continue;
                }
                DynamicObject out = new DynamicObject(entity);
                if (cols.isEmpty()) {
                    out.getValues().putAll(row.getValues());
                }
                for (String[] c : cols) {
                    Object v = resolve(row, c[0], ctx);
                    out.getValues().put(c[1], v instanceof DynamicObject d ? d.getPkValue() : v);
                }
                hits.add(new Hit(row, ctx, out));
            }
        }
        return finish(hits, orderBy, top);
    }

    public static boolean matches(DynamicObject row, Map<String, Object> ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row, ctx)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static List<DynamicObject> finish(List<Hit> hits, String orderBy, int top) {
        Comparator<Hit> order = null;
        for (String part : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            // Hit.value looks up the output column first, so an alias can be sorted on, then falls
            // back to a path on the stored row.
            Comparator<Hit> c = (x, y) -> compare(x.value(w[0]), y.value(w[0]));
            c = w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? c.reversed() : c;
            order = order == null ? c : order.thenComparing(c);
        }
        if (order != null) {
            hits.sort(order);
        }
        List<DynamicObject> out = new ArrayList<>();
        for (Hit h : hits) {
            // A top of zero or less means no limit.
            if (top > 0 && out.size() >= top) {
                break;
            }
            out.add(h.out());
        }
        return out;
    }

    /**
     * The value at a path "a.b.c": walks into references; a reference held as an id answers "id" with it;
     * at an entry collection takes the row chosen in ctx (keyed by the collection's path), else the first.
     */
    public static Object resolve(DynamicObject row, String path, Map<String, Object> ctx) {
        if (row.getValues().containsKey(path)) {
            return row.getValues().get(path);
        }
        Object cur = row;
        String at = "";
        for (String seg : path.split("\\.")) {
            at = at.isEmpty() ? seg : at + "." + seg;
            if (cur instanceof DynamicObject d) {
                cur = d.get(seg);
            } else if (cur == null || !"id".equals(seg)) {
                return null;
            }
            if (cur instanceof Collection<?> c) {
                cur = ctx.containsKey(at) ? ctx.get(at) : c.stream().findFirst().orElse(null);
            }
        }
        return cur;
    }

    /**
     * Every choice of entry rows along the given paths (one map per combination, path of the collection ->
     * chosen row, null for an empty collection), starting from the choices already fixed.
     */
    public static List<Map<String, Object>> expand(DynamicObject row, Collection<String> paths,
            Map<String, Object> fixed) {
        for (String path : paths) {
            Object cur = row;
            String at = "";
            for (String seg : path.split("\\.")) {
                if (!(cur instanceof DynamicObject d)) {
                    break;
                }
                at = at.isEmpty() ? seg : at + "." + seg;
                cur = d.get(seg);
                if (!(cur instanceof Collection<?> c)) {
                    continue;
                }
                if (fixed.containsKey(at)) {
                    cur = fixed.get(at);
                    continue;
                }
                List<Map<String, Object>> out = new ArrayList<>();
                // An empty collection adds a single null choice, so the row still yields one
                // result; each branch re-walks all paths, so a.b over 2 rows of a, each with 3
                // rows of b, gives six maps.
                for (Object e : c.isEmpty() ? Collections.singletonList(null) : c) {
                    Map<String, Object> next = new HashMap<>(fixed);
                    next.put(at, e);
                    out.addAll(expand(row, paths, next));
                }
                return out;
            }
        }
        return Collections.singletonList(fixed);
    }

    // ---- values ----

    /**
     * Orders two values: nulls first; a reference by its id; booleans with "1"/"0"/"true"; dates as dates
     * (strings parsed); numbers numerically whatever their type (numeric strings against a number); else text.
     */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a.equals(b)) {
            return 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a), y = bool(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (isDate(a) || isDate(b) || (dateText(a) && dateText(b))) {
            Date x = toDate(a), y = toDate(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a), y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject d) {
            return d.getPkValue();
        }
        return v instanceof Character ? v.toString() : v;
    }

    private static boolean isDate(Object v) {
        return v instanceof Date || v instanceof LocalDate || v instanceof LocalDateTime;
    }

    private static boolean dateText(Object v) {
        return v instanceof String s && s.matches("\\d{4}-\\d{2}-\\d{2}.*");
    }

    private static Boolean bool(Object v) {
        if (v instanceof Boolean b) {
            return b;
        }
        if (v instanceof Number n) {
            return n.doubleValue() != 0;
        }
        String s = v.toString().trim();
        if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
            return true;
        }
        // Empty text counts as false; other text gives null, so compare moves on to the date,
        // number and text rules.
        return "0".equals(s) || "false".equalsIgnoreCase(s) || s.isEmpty() ? false : null;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal b) {
            return b;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A Date from a Date, LocalDate(Time), epoch milliseconds or a "yyyy-MM-dd[ HH:mm[:ss]]" string; else null. */
    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDate d) {
            return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDateTime d) {
            return Date.from(d.atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof Number n) {
            return new Date(n.longValue());
        }
        String s = v.toString().trim();
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = format.parse(s, pos);
            // The whole string must be consumed, so "yyyy-MM-dd HH:mm:ss" fails on a value with
            // milliseconds and the next pattern takes it.
            if (d != null && pos.getIndex() == s.length()) {
                return d;
            }
        }
        return null;
    }

    /** The text of a value: dates as "yyyy-MM-dd HH:mm:ss", decimals plain, a reference its id. */
    public static String text(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date d) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        }
        if (v instanceof BigDecimal b) {
            return b.toPlainString();
        }
        if (v instanceof DynamicObject d) {
            return text(d.getPkValue());
        }
        return v.toString();
    }
}
