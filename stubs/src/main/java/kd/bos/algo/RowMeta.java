// Stands in for the platform's RowMeta: the fields of a row, by name (null for an unknown name).
package kd.bos.algo;

public interface RowMeta {

    Field getField(String name);
}
