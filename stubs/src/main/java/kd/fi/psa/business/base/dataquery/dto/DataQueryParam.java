/*
 * Stand-in for the analysis model data query's parameter (a bean read from JSON): index id, model
 * id, row limit (top; -1 = all), dimension filters (dimension number -> members), dimension numbers
 * to leave out (comma list) and measure numbers (comma list).
 */
package kd.fi.psa.business.base.dataquery.dto;

import java.util.List;
import java.util.Map;

public class DataQueryParam {

    private Long fasIndexId;
    private Long modelId;
    private Integer top;
    private Map<String, List<Object>> dimFilters;
    private String excludeDimNums;
    private String measureNumbers;

    public Long getFasIndexId() {
        return fasIndexId;
    }

    public void setFasIndexId(Long fasIndexId) {
        this.fasIndexId = fasIndexId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Integer getTop() {
        return top;
    }

    public void setTop(Integer top) {
        this.top = top;
    }

    public Map<String, List<Object>> getDimFilters() {
        return dimFilters;
    }

    public void setDimFilters(Map<String, List<Object>> dimFilters) {
        this.dimFilters = dimFilters;
    }

    public String getExcludeDimNums() {
        return excludeDimNums;
    }

    public void setExcludeDimNums(String excludeDimNums) {
        this.excludeDimNums = excludeDimNums;
    }

    public String getMeasureNumbers() {
        return measureNumbers;
    }

    public void setMeasureNumbers(String measureNumbers) {
        this.measureNumbers = measureNumbers;
    }
}
