// Stands in for the platform's Field: one field of row metadata, with its value type.
package kd.bos.algo;

public interface Field {

    DataType getDataType();
}
