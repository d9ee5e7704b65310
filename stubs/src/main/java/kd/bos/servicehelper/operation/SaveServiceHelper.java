// Stands in for the platform's SaveServiceHelper: gives new rows and entry rows their ids and keeps the rows
// in the in-memory store (DataStore) under their entity; a row saved again stays the one stored.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;

import java.util.List;

public class SaveServiceHelper {

    /** Returns the saved rows. */
    public static Object[] save(DynamicObject[] rows) {
        if (rows == null) {
            return new Object[0];
        }
        for (DynamicObject row : rows) {
            if (row != null) {
                giveIds(row);
                store(row);
            }
        }
        return rows;
    }

    public static void update(DynamicObject[] rows) {
        save(rows);
    }

    private static void giveIds(DynamicObject row) {
        Object id = row.getPkValue();
        if (id == null || "".equals(id.toString().trim()) || "0".equals(id.toString())) {
            row.set("id", DataStore.newId());
        }
        for (Object v : row.getValues().values()) {
            if (v instanceof DynamicObjectCollection entries) {
                entries.forEach(SaveServiceHelper::giveIds);
            }
        }
    }

    private static void store(DynamicObject row) {
        if (row.getEntityName() == null) {
            return;
        }
        List<DynamicObject> rows = DataStore.rows(row.getEntityName());
        synchronized (rows) {
            if (rows.contains(row)) {
                return;
            }
            DynamicObject old = DataStore.find(row.getEntityName(), row.getPkValue());
            if (old != null) {
                rows.set(rows.indexOf(old), row);
            } else {
                rows.add(row);
            }
        }
    }
}
