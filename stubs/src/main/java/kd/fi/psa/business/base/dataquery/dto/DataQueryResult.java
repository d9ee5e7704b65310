/*
 * Stand-in for the analysis model data query's result (a bean): code ("0" = ok), message, total
 * row count, columns ({number, name} each) and the cache id of the rows (Algo.getCacheDataSet).
 */
package kd.fi.psa.business.base.dataquery.dto;

import java.util.List;
import java.util.Map;

public class DataQueryResult {

    private String code;
    private String message;
    private Integer total;
    private List<Map<String, String>> columns;
    private String dataCacheId;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public List<Map<String, String>> getColumns() {
        return columns;
    }

    public void setColumns(List<Map<String, String>> columns) {
        this.columns = columns;
    }

    public String getDataCacheId() {
        return dataCacheId;
    }

    public void setDataCacheId(String dataCacheId) {
        this.dataCacheId = dataCacheId;
    }
}
