/*
 * Describes one filter on a statistic dimension: its type and name, the JSON arrays of selected
 * and filterable values, flags for whether filtering is unsupported and whether several values can
 * be selected, and its DimParam. The class is Serializable with a fixed version id. Its DimParam
 * field is Serializable too, which the object graph needs in order to serialise.
 */
package kd.fi.psa.assistant.common.pojo;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;

/**
 * @Description: 统计维度筛选条件
 */
public class DimFilter implements Serializable {

    /**
     * A fixed id means a change to the fields does not by itself change the stream version.
     */
    private static final long serialVersionUID = 1L;
    private String type;
    private String name;
    private JSONArray selectedValues;
    private JSONArray filterValues;
    /**
     * Both flags default to false until set, so an unset filter supports filtering and is
     * single-select.
     */
    private boolean notSupportFilter;
    private boolean multiSelect;
    /***
     * 维度参数
     */
    private DimParam param;


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JSONArray getSelectedValues() {
        return selectedValues;
    }

    public void setSelectedValues(JSONArray selectedValues) {
        this.selectedValues = selectedValues;
    }

    public JSONArray getFilterValues() {
        return filterValues;
    }

    public void setFilterValues(JSONArray filterValues) {
        this.filterValues = filterValues;
    }

    public boolean isNotSupportFilter() {
        return notSupportFilter;
    }

    public void setNotSupportFilter(boolean notSupportFilter) {
        this.notSupportFilter = notSupportFilter;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public DimParam getParam() {
        return param;
    }

    public void setParam(DimParam param) {
        this.param = param;
    }
}
