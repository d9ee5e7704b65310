// Stands in for the platform's ORM: row metadata of an entity's fields, the type of each inferred from the
// values stored in the in-memory store (DataStore): LongType, DateType, StringType, or NullType if none.
package kd.bos.orm;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public interface ORM {

    static ORM create() {
        return (entity, fields) -> {
            Map<String, Field> meta = new HashMap<>();
            for (String f : fields.split(",")) {
                DataType type = typeOf(entity, f.trim());
                meta.put(f.trim(), () -> type);
            }
            return meta::get;
        };
    }

    /** Row metadata of the given (comma separated) fields of an entity. */
    RowMeta createRowMeta(String entity, String fields);

    private static DataType typeOf(String entity, String field) {
        for (DynamicObject row : DataStore.rows(entity)) {
            Object v = DataStore.resolve(row, field, Collections.emptyMap());
            if (v instanceof DynamicObject d) {
                v = d.getPkValue();
            }
            if (v == null) {
                continue;
            }
            if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof BigInteger
                    || (v instanceof BigDecimal b && b.scale() <= 0)) {
                return DataType.LongType;
            }
            if (v instanceof Date || v instanceof LocalDate || v instanceof LocalDateTime
                    || (v instanceof String s && s.matches("\\d{4}-\\d{2}-\\d{2}.*") && DataStore.toDate(s) != null)) {
                return DataType.DateType;
            }
            return DataType.StringType;
        }
        return DataType.NullType;
    }
}
