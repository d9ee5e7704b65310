/*
 * Holds the outcome of an index detail query: a total count, the column definitions and the rows
 * as Object arrays. Nothing here ties the rows to the columns; that depends on the code that fills
 * the object.
 */
package kd.fi.psa.assistant.common.pojo;

import java.util.List;

public class QueryIndexDetailResult {

    /**
     * Set separately from indexDatas, so it need not equal the number of rows held.
     */
    private int totalCount;

    private List<IndexDetailColumn> indexDetailColumns;

    private List<Object[]> indexDatas;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<IndexDetailColumn> getIndexDetailColumns() {
        return indexDetailColumns;
    }

    public void setIndexDetailColumns(List<IndexDetailColumn> indexDetailColumns) {
        this.indexDetailColumns = indexDetailColumns;
    }

    public List<Object[]> getIndexDatas() {
        return indexDatas;
    }

    public void setIndexDatas(List<Object[]> indexDatas) {
        this.indexDatas = indexDatas;
    }
}
