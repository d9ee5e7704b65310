// Stands in for the platform's CachedDataSet: rows kept under a cache id (see Algo), read by range or as a DataSet.
package kd.bos.algo;

import java.util.Iterator;

public interface CachedDataSet {

    int getRowCount();

    /** Rows from index from, at most count of them. */
    Iterator<Row> iterator(int from, int count);

    DataSet toDataSet(Algo algo, boolean reuse);
}
