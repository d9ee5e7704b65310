/*
 * Holds dimension filtering state: the selected field codes, a built QFilter, a map keyed by Long,
 * the list of dimension filters, an update flag, and a string key made from the selections. The
 * constructor sets all but that key, which stays null until one of the setUseDimFilterKey
 * overloads runs.
 */
package kd.fi.psa.assistant.common.pojo;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class IndexTreeDimFilter {
    private List<String> selectedFields;

    private QFilter dimQFilter;

    private Map<Long,Object[]> dimFilter;
    private List<QueryDimensionFilter> filters;

    private boolean needUpdateDimFilter;

    private String useDimFilterKey;

    public List<String> getSelectedFields() {
        return selectedFields;
    }

    public void setSelectedFields(List<String> selectedFields) {
        this.selectedFields = selectedFields;
    }

    public QFilter getDimQFilter() {
        return dimQFilter;
    }

    public void setDimQFilter(QFilter dimQFilter) {
        this.dimQFilter = dimQFilter;
    }

    public Map<Long, Object[]> getDimFilter() {
        return dimFilter;
    }

    public void setDimFilter(Map<Long, Object[]> dimFilter) {
        this.dimFilter = dimFilter;
    }

    public List<QueryDimensionFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QueryDimensionFilter> filters) {
        this.filters = filters;
    }

    public boolean isNeedUpdateDimFilter() {
        return needUpdateDimFilter;
    }

    public void setNeedUpdateDimFilter(boolean needUpdateDimFilter) {
        this.needUpdateDimFilter = needUpdateDimFilter;
    }

    public String getUseDimFilterKey() {
        return useDimFilterKey;
    }

    public void setUseDimFilterKey(String useDimFilterKey) {
        this.useDimFilterKey = useDimFilterKey;
    }

    // 按选中字段顺序拼接 "维度编码=取值"，以 "|" 分隔
    public void setUseDimFilterKey(List<String> selectedFields, List<QueryDimensionFilter> filters) {
        StringBuilder dimKeyBuilder = new StringBuilder();
        int size = selectedFields.size();
        // Reads only its arguments, not this object's selectedFields and filters, and overwrites
        // useDimFilterKey. Example: fields [A, B] with a filter only for B whose first value is 5
        // give "|B=5", because a separator follows every field but the last even when that field
        // has no filter; an empty field list gives an empty key.
        for (int i = 0; i < size; i++) {
            String field = selectedFields.get(i);
            // findFirst means a duplicate dimension number uses the earliest filter; only the
            // first selected value is used, it must be a ValueName, and the selected values must
            // not be empty.
            filters.stream().filter(dim -> field.equals(dim.getDimension().getNumber())).findFirst().ifPresent(dimParam -> {
                dimKeyBuilder.append(dimParam.getDimension().getNumber())
                        .append("=").append(dimParam.getSelectedValues().get(0).getValue());
            });
            if (i != size - 1) {
                dimKeyBuilder.append("|");
            }
        }
        useDimFilterKey = dimKeyBuilder.toString();
    }

    public IndexTreeDimFilter(List<String> selectedFields, QFilter dimQFilter, Map<Long, Object[]> dimFilter, List<QueryDimensionFilter> filters, boolean needUpdateDimFilter) {
        this.selectedFields = selectedFields;
        this.dimQFilter = dimQFilter;
        this.dimFilter = dimFilter;
        this.filters = filters;
        this.needUpdateDimFilter = needUpdateDimFilter;
    }
}
