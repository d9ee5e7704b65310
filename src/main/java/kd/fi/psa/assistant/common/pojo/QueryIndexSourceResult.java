/*
 * Holds the outcome of an index source query: a total count, the source column definitions and the
 * rows as Object arrays. Nothing here ties the rows to the columns; that depends on the code that
 * fills the object.
 */
package kd.fi.psa.assistant.common.pojo;

import java.util.List;

public class QueryIndexSourceResult {

    /**
     * Set separately from indexDatas, so it need not equal the number of rows held.
     */
    private int totalCount;

    private List<IndexSourceColumn> indexSourceColumns;

    private List<Object[]> indexDatas;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<IndexSourceColumn> getIndexSourceColumns() {
        return indexSourceColumns;
    }

    public void setIndexSourceColumns(List<IndexSourceColumn> indexSourceColumns) {
        this.indexSourceColumns = indexSourceColumns;
    }

    public List<Object[]> getIndexDatas() {
        return indexDatas;
    }

    public void setIndexDatas(List<Object[]> indexDatas) {
        this.indexDatas = indexDatas;
    }

}
