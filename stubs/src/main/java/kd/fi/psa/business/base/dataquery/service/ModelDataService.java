/*
 * Stand-in for the analysis model data service (working replacement on the data stand-in). A
 * model's data are the rows of the data file's table
 *   "$modeldata": {"model": modelId, "<dimension number>": member, ..., "<measure number>": amount}
 * querySummaryData sums them by the model's dimensions (psa_analysismodel {id, dimension_entry
 * [{dimension: psa_dimension row}]} in entry order, else the rows' fields that are psa_dimension
 * numbers, else those that are not measures) less excludeDimNums, keeping the rows whose members
 * match dimFilters (filters on fields the model lacks are ignored). The measures are
 * measureNumbers, else the rows' numeric fields that are no psa_dimension numbers. Columns: the kept
 * dimensions (psa_dimension name), then the measures (named by the index's aggmeasure, else by
 * number). total counts the summed rows, top > 0 keeps that many; the rows go to
 * Algo.putCacheDataSet.
 */
package kd.fi.psa.business.base.dataquery.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.fi.psa.business.base.dataquery.dto.DataQueryParam;
import kd.fi.psa.business.base.dataquery.dto.DataQueryResult;
import kd.fi.psa.business.base.fas.service.FactTable;

public class ModelDataService {

    public DataQueryResult querySummaryData(DataQueryParam param) {
        DataQueryResult result = new DataQueryResult();
        try {
            if (param == null || param.getModelId() == null) {
                result.setCode("1");
                result.setMessage("modelId is empty");
                return result;
            }
            String model = FactTable.key(param.getModelId());
            List<DynamicObject> rows = new ArrayList<>();
            Set<String> fields = new LinkedHashSet<>();
            for (DynamicObject row : DataStore.rows("$modeldata")) {
                if (model.equals(FactTable.key(row.getValues().get("model")))) {
                    rows.add(row);
                    fields.addAll(row.getValues().keySet());
                }
            }
            fields.remove("model");

            Map<String, String> dims = modelDims(param.getModelId());
            if (dims.isEmpty()) {
                for (String field : fields) {
                    DynamicObject dim = FactTable.dimensionByNumber(field);
                    if (dim != null) {
                        dims.put(field, dim.getString("name"));
                    }
                }
            }
            Map<String, String> measures = new LinkedHashMap<>();
            if (param.getMeasureNumbers() != null && !param.getMeasureNumbers().trim().isEmpty()) {
                for (String number : param.getMeasureNumbers().split(",")) {
                    measures.put(number.trim(), measureName(param.getFasIndexId(), number.trim()));
                }
            } else {
                for (DynamicObject row : rows) {
                    row.getValues().forEach((field, value) -> {
                        if (value instanceof Number && !"model".equals(field) && !dims.containsKey(field)
                                && FactTable.dimensionByNumber(field) == null) {
                            measures.putIfAbsent(field, measureName(param.getFasIndexId(), field));
                        }
                    });
                }
            }
            if (dims.isEmpty()) {
                for (String field : fields) {
                    if (!measures.containsKey(field)) {
                        dims.put(field, field);
                    }
                }
            }
            Map<String, Set<String>> filters = new LinkedHashMap<>();
            if (param.getDimFilters() != null) {
                param.getDimFilters().forEach((number, members) -> {
                    if (dims.containsKey(number) || fields.contains(number)) {
                        filters.put(number, FactTable.keys(members));
                    }
                });
            }
            if (param.getExcludeDimNums() != null) {
                for (String number : param.getExcludeDimNums().split(",")) {
                    dims.remove(number.trim());
                }
            }

            Map<List<String>, Map<String, Object>> groups = new LinkedHashMap<>();
            for (DynamicObject row : rows) {
                if (!passes(row, filters)) {
                    continue;
                }
                List<String> key = new ArrayList<>();
                for (String dim : dims.keySet()) {
                    key.add(FactTable.key(row.getValues().get(dim)));
                }
                Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                    Map<String, Object> newGroup = new LinkedHashMap<>();
                    dims.keySet().forEach(dim -> newGroup.put(dim, row.getValues().get(dim)));
                    return newGroup;
                });
                for (String measure : measures.keySet()) {
                    BigDecimal amount = FactTable.decimal(row.getValues().get(measure));
                    if (amount != null) {
                        BigDecimal sum = (BigDecimal) group.get(measure);
                        group.put(measure, sum == null ? amount : sum.add(amount));
                    }
                }
            }

            List<Map<String, Object>> data = new ArrayList<>(groups.values());
            int top = param.getTop() == null ? -1 : param.getTop();
            if (top > 0 && data.size() > top) {
                data = new ArrayList<>(data.subList(0, top));
            }
            List<Map<String, String>> columns = new ArrayList<>();
            dims.forEach((number, name) -> columns.add(column(number, name)));
            measures.forEach((number, name) -> columns.add(column(number, name)));

            result.setCode("0");
            result.setMessage("");
            result.setTotal(groups.size());
            result.setColumns(columns);
            result.setDataCacheId(Algo.putCacheDataSet(data));
        } catch (RuntimeException e) {
            result.setCode("1");
            result.setMessage(String.valueOf(e.getMessage()));
        }
        return result;
    }

    /** dimension number -> name of the model's dimension entries, in entry order. */
    private static Map<String, String> modelDims(Long modelId) {
        Map<String, String> dims = new LinkedHashMap<>();
        DynamicObject model = DataStore.find("psa_analysismodel", modelId);
        Object entries = model == null ? null : model.getValues().get("dimension_entry");
        if (entries instanceof Collection) {
            for (Object entry : (Collection<?>) entries) {
                Object ref = ((DynamicObject) entry).getValues().get("dimension");
                DynamicObject dim = ref instanceof DynamicObject ? (DynamicObject) ref
                        : FactTable.dimension(FactTable.refId((DynamicObject) entry, "dimension"));
                if (dim != null && dim.getString("number") != null) {
                    dims.put(dim.getString("number"), dim.getString("name"));
                }
            }
        }
        return dims;
    }

    private static String measureName(Long fasIndexId, String number) {
        DynamicObject fasIndex = fasIndexId == null ? null : DataStore.find("psa_fasindex", fasIndexId);
        Object measure = fasIndex == null ? null : fasIndex.getValues().get("aggmeasure");
        if (measure instanceof DynamicObject && number.equals(((DynamicObject) measure).getString("number"))) {
            return ((DynamicObject) measure).getString("name");
        }
        return number;
    }

    private static boolean passes(DynamicObject row, Map<String, Set<String>> filters) {
        for (Map.Entry<String, Set<String>> filter : filters.entrySet()) {
            String member = FactTable.key(row.getValues().get(filter.getKey()));
            if (!filter.getValue().isEmpty() && (member == null || !filter.getValue().contains(member))) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> column(String number, String name) {
        Map<String, String> column = new LinkedHashMap<>();
        column.put("number", number);
        column.put("name", name);
        return column;
    }
}
