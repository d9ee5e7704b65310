// Stands in for the platform's DeleteServiceHelper: removes the rows that pass the filters from the in-memory
// store (DataStore) and tells how many.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        Set<DynamicObject> gone = new HashSet<>(DataStore.select(entity, filters, null, -1));
        List<DynamicObject> rows = DataStore.rows(entity);
        rows.removeIf(gone::contains);
        return gone.size();
    }
}
