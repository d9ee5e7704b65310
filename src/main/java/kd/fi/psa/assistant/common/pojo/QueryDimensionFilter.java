/*
 * Builds the candidate member list for one dimension filter. The two-argument constructor loads
 * member key/name rows from a Dimension, either for the given ids or for all members under a
 * limit. It turns those rows into filterValues and valueNameMap and records the dimension id and
 * number in param. Java serialization skips the transient dimension field, so a rebuilt instance
 * must call init to recreate it and to rebuild valueNameMap from filterValues.
 */
package kd.fi.psa.assistant.common.pojo;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.fi.psa.assistant.business.helper.ExcelHelper;
import kd.fi.psa.assistant.common.exception.DimValuesReachMaximumException;

import org.apache.commons.lang.ArrayUtils;

public class QueryDimensionFilter {

    /** 不支持过滤条件 **/
    private boolean notSupportFilter = false;

    /** 维度 **/
    private transient Dimension dimension;

    /** 维度成员值与名称的映射 **/
    private Map<String, String> valueNameMap;

    /** 已选中枚举值 **/
    private List<ValueName> selectedValues;

    /** 候选枚举值 **/
    private List<ValueName> filterValues;

    /** 其它参数 **/
    private Map<String, String> param;

    public boolean isNotSupportFilter() {
        return notSupportFilter;
    }

    public void setNotSupportFilter(boolean notSupportFilter) {
        this.notSupportFilter = notSupportFilter;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public Map<String, String> getValueNameMap() {
        return valueNameMap;
    }

    public void setValueNameMap(Map<String, String> valueNameMap) {
        this.valueNameMap = valueNameMap;
    }

    public List<ValueName> getSelectedValues() {
        return selectedValues;
    }

    public void setSelectedValues(List<ValueName> selectedValues) {
        this.selectedValues = selectedValues;
    }

    public List<ValueName> getFilterValues() {
        return filterValues;
    }

    public void setFilterValues(List<ValueName> filterValues) {
        this.filterValues = filterValues;
    }

    public Map<String, String> getParam() {
        return param;
    }

    public void setParam(Map<String, String> param) {
        this.param = param;
    }

    public QueryDimensionFilter() {}

    public QueryDimensionFilter(Long dimensionId, Object[] strValues) {
        dimension = new Dimension(dimensionId);
        List<Object[]> pkValues = null;
        if (ArrayUtils.isNotEmpty(strValues)) {
            // Each value passes through String.valueOf and then Long.valueOf, so both "101" and
            // 101 become 101L, while a non-numeric value throws NumberFormatException.
            pkValues = dimension.queryPKValueNames(Arrays.stream(strValues).map(v -> Long.valueOf(String.valueOf(v))).toArray(Long[]::new));
        } else {
            try {
                // With no ids given, all members are requested with a limit of 100000; if the
                // limit exception is caught below, pkValues stays null.
                pkValues = dimension.queryAllPKValueNames(Dimension.MAX_DIM_VALUES);
            } catch (DimValuesReachMaximumException ex) {
                // Marks the filter as unsupported. Because pkValues stays null, filterValues and
                // valueNameMap stay null too.
                notSupportFilter = true;
            }
        }
        if (pkValues != null) {
            filterValues = new ArrayList<>(pkValues.size());
            valueNameMap = Maps.newHashMapWithExpectedSize(pkValues.size());
            for (Object[] pkValue : pkValues) {
                // Column 0 is the member key, turned into a string by ExcelHelper, and column 1 is
                // its name. A duplicate key keeps the later name in valueNameMap, while
                // filterValues keeps both entries.
                String key = ExcelHelper.dataValueToString(pkValue[0]);
                String name = (String) pkValue[1];
                valueNameMap.put(key, name);
                filterValues.add(new ValueName(key, name));
            }
        }
        // Runs on every path, including the unsupported one, so dimId and dimNumber are always
        // present after this constructor.
        param = Maps.newHashMapWithExpectedSize(2);
        param.put("dimId", dimensionId.toString());
        param.put("dimNumber", dimension.getNumber());
    }

    /**
     * Recreates the dimension and, only when filterValues is set, rebuilds valueNameMap from it.
     * With null filterValues the existing map is left as it was, and param is never touched here.
     */
    public void init(Long dimensionId) {
        dimension = new Dimension(dimensionId);
        if (filterValues != null) {
            valueNameMap = Maps.newHashMapWithExpectedSize(filterValues.size());
            for (ValueName valueName : filterValues) {
                valueNameMap.put(valueName.getValue(), valueName.getName());
            }
        }
    }

}
