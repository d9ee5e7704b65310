// Stands in for the platform's QFilter: a condition "property op value" with and/or appended in place,
// evaluated on in-memory rows (test). A property under an entry keeps a row when one of its entry rows
// matches; "a.b" walks references; a reference compares by its id.
package kd.bos.orm.query;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class QFilter {

    private record Nest(boolean and, QFilter filter) {
    }

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Nest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Nest(true, filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Nest(false, filter));
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * Stand-in only: whether a stored row passes this filter, with some entry rows already chosen
     * (entry path -> row, as a flat query row has them); properties under other entries match when
     * one of their rows does.
     */
    public boolean test(DynamicObject row, Map<String, Object> chosen) {
        List<String> paths = new ArrayList<>();
        collectPaths(paths);
        for (Map<String, Object> ctx : DataStore.expand(row, paths, chosen)) {
            if (eval(row, ctx)) {
                return true;
            }
        }
        return false;
    }

    private void collectPaths(List<String> paths) {
        paths.add(property);
        nests.forEach(n -> n.filter().collectPaths(paths));
    }

    // and/or are applied left to right: a.and(b).or(c) is (a and b) or c
    private boolean eval(DynamicObject row, Map<String, Object> ctx) {
        boolean result = leaf(row, ctx);
        for (Nest n : nests) {
            result = n.and() ? result && n.filter().eval(row, ctx) : result || n.filter().eval(row, ctx);
        }
        return result;
    }

    private boolean leaf(DynamicObject row, Map<String, Object> ctx) {
        // a numeric literal as property ("1" = 1) stands for itself
        Object v = property.matches("-?\\d+") && !row.getValues().containsKey(property)
                ? property : DataStore.resolve(row, property, ctx);
        switch (cp) {
            case "=":
                return same(v, value);
            case ">=":
                return v != null && value != null && DataStore.compare(v, value) >= 0;
            case "<":
                return v != null && value != null && DataStore.compare(v, value) < 0;
            case "<=":
                return v != null && value != null && DataStore.compare(v, value) <= 0;
            case "in":
                return values().stream().anyMatch(x -> same(v, x));
            case "like":
                return v != null && value != null && like(DataStore.text(v), value.toString());
            case "is not null":
                return v != null && !"".equals(v.toString().trim());
            default:
                throw new IllegalArgumentException("QFilter: unknown compare type " + cp);
        }
    }

    private static boolean same(Object a, Object b) {
        return a == null || b == null ? a == null && b == null : DataStore.compare(a, b) == 0;
    }

    private List<Object> values() {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection<?> c) {
            list.addAll(c);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public String toString() {
        Object shown = value != null && value.getClass().isArray() ? values() : value;
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + DataStore.text(shown));
        for (Nest n : nests) {
            sb.append(n.and() ? " AND (" : " OR (").append(n.filter()).append(')');
        }
        return sb.toString();
    }
}
