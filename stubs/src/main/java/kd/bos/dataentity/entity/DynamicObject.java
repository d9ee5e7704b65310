// Stands in for the platform's DynamicObject: one row of an entity, a map of field -> value. A value is
// plain, a reference (a nested row, or an id), or an entry (DynamicObjectCollection). "a.b" walks into
// references; "<field>.id" and "<field>_id" give a reference's id however it is held.
package kd.bos.dataentity.entity;

import kd.bos.orm.DataStore;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The live field map (stand-in only). */
    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * An undefined field name without a dot gives null here, unlike the platform's DynamicObject,
     * which throws for a property its type does not define.
     */
    public Object get(String name) {
        if (name == null) {
            return null;
        }
        if (values.containsKey(name) || name.indexOf('.') < 0) {
            return field(name);
        }
        return DataStore.resolve(this, name, Collections.emptyMap());
    }

    private Object field(String name) {
        if (values.containsKey(name) || !name.endsWith("_id")) {
            return values.get(name);
        }
        Object ref = values.get(name.substring(0, name.length() - 3));
        return ref instanceof DynamicObject d ? d.getPkValue() : ref instanceof Collection ? null : ref;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        return DataStore.text(get(name));
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject d) {
            v = d.getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number n) {
            return n.longValue();
        }
        if (v instanceof Boolean b) {
            return b ? 1L : 0L;
        }
        if (v instanceof Date d) {
            return d.getTime();
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean b) {
            return b;
        }
        if (v instanceof Number n) {
            return n.doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public Date getDate(String name) {
        return DataStore.toDate(get(name));
    }

    /** The referenced row; a reference held as an id gives a row holding only that id. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject || v instanceof Collection) {
            return v instanceof DynamicObject d ? d : null;
        }
        DynamicObject ref = new DynamicObject();
        ref.set("id", v);
        return ref;
    }

    /** The entry rows; created empty (and kept) when the field has none yet. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection col) {
            return col;
        }
        DynamicObjectCollection col = new DynamicObjectCollection();
        if (v instanceof Collection<?> c) {
            c.stream().filter(x -> x instanceof DynamicObject).forEach(x -> col.add((DynamicObject) x));
        }
        if (name.indexOf('.') < 0) {
            values.put(name, col);
        }
        return col;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(entityName == null ? "" : entityName).append('{');
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (sb.charAt(sb.length() - 1) != '{') {
                sb.append(", ");
            }
            sb.append(e.getKey()).append('=');
            if (v instanceof DynamicObject d && d.entityName == null && d.getPkValue() == null) {
                sb.append(d);
            } else if (v instanceof DynamicObject d) {
                sb.append(d.entityName == null ? "" : d.entityName).append("#").append(d.getPkValue());
            } else if (v instanceof Collection<?> c) {
                sb.append(c.size()).append(" rows");
            } else {
                sb.append(DataStore.text(v));
            }
        }
        return sb.append('}').toString();
    }
}
