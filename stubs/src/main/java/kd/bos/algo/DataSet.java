// Stands in for the platform's DataSet: a one-pass sequence of rows, iterable and closeable (close throws nothing).
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    @Override
    void close();
}
