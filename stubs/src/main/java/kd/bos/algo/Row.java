// Stands in for the platform's Row: one row of a data set, read by field name (null when absent).
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {

    Object get(String field);

    BigDecimal getBigDecimal(String field);

    Long getLong(String field);

    String getString(String field);
}
