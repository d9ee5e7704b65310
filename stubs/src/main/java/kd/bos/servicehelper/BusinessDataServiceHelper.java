// Stands in for the platform's BusinessDataServiceHelper: loads the stored rows themselves (not copies) from the
// in-memory store (DataStore), whatever fields are asked for; makes new unsaved rows.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null, -1);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return DataStore.select(entity, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return byIds(pks, type.getName()).toArray(new DynamicObject[0]);
    }

    /**
     * No cache is kept in this stub: each loadFromCache call reads the store afresh, so rows saved
     * since an earlier call appear at once, whereas the platform serves these loads from its
     * cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return byPk(DataStore.select(entity, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return byPk(DataStore.select(entity, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byPk(byIds(pks, entity));
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.select(entity, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.find(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return DataStore.find(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return DataStore.find(entity, pk);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    private static List<DynamicObject> byIds(Object[] pks, String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            DynamicObject row = DataStore.find(entity, pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static Map<Object, DynamicObject> byPk(Collection<DynamicObject> rows) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        rows.forEach(row -> map.put(row.getPkValue(), row));
        return map;
    }
}
