// Stands in for the platform's QueryServiceHelper: read-only queries on the in-memory store (DataStore) that
// give flat rows keyed by the select list's names (or aliases), one row per entry row for entry fields.
package kd.bos.servicehelper;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

import java.util.List;

public class QueryServiceHelper {

    public static boolean exists(String entity, QFilter... filters) {
        return !DataStore.select(entity, filters, null, 1).isEmpty();
    }

    /** By primary key; a QFilter or QFilter[] given here (a single QFilter binds to this overload) filters. */
    public static boolean exists(String entity, Object pk) {
        if (pk instanceof QFilter f) {
            return exists(entity, new QFilter[] {f});
        }
        if (pk instanceof QFilter[] fs) {
            return exists(entity, fs);
        }
        return DataStore.find(entity, pk) != null;
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy,
            int top) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(DataStore.query(entity, fields, filters, orderBy, top));
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The flat rows of the named table of the data file as a DataSet (algoKey only names the query). */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters,
            String orderBy) {
        return Algo.dataSetOf(DataStore.query(entity, fields, filters, orderBy, -1).stream()
                .map(DynamicObject::getValues).toList());
    }
}
