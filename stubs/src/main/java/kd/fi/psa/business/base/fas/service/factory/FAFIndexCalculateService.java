/*
 * Stand-in for the financial index calculation service (working replacement on the data file's
 * "$fact" rows, see FactTable). commitMix(fasIndexId, null, {comparisonType, params, notIn}) sums
 * the index's fact rows: params maps a psa_dimension id to members (a non-empty array keeps those,
 * an empty one gives one row per member), a dimension left out is summed over, notIn drops members.
 * Each row has one column per dimension number in params (the member as stored), the value as
 * "_index_<psa_fasindex number>" and "_c00_", and for each other code asked of comparisonType
 * (FasIndexComparisonEnum): "_c05_" the same period last year, "_c01_" the growth rate against it
 * ((value - base) / |base|), "_c02_" the difference to it; "_c06_" the previous period, "_c03_" and
 * "_c04_" rate and difference against it (BigDecimal, null when a side is missing). The period
 * dimension is the one whose members are psa_analysisperiod rows; last year's period and the
 * previous one come from their startdate/enddate. The rows are stored with Algo.putCacheDataSet
 * and the returned mutable map holds "cacheId".
 */
package kd.fi.psa.business.base.fas.service.factory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.fi.psa.business.base.fas.service.FactTable;

public class FAFIndexCalculateService {

    public Map<String, Object> commitMix(Long fasIndexId, Object option, Map<String, Object> mixParams) {
        Set<String> codes = new LinkedHashSet<>();
        Object comparisonType = mixParams.get("comparisonType");
        for (String code : String.valueOf(comparisonType == null ? "00" : comparisonType).split(",")) {
            if (!code.trim().isEmpty()) {
                codes.add(code.trim());
            }
        }
        Map<String, Set<String>> in = filters(mixParams.get("params"));
        Map<String, Set<String>> notIn = filters(mixParams.get("notIn"));
        List<String> groupDims = new ArrayList<>(in.keySet());
        String periodDim = FactTable.periodDim(groupDims);

        Map<List<String>, FactTable.Sum> current = FactTable.sum(fasIndexId, in, notIn, groupDims, periodDim, null);
        Map<List<String>, FactTable.Sum> lastYear = codes.contains("05") || codes.contains("01") || codes.contains("02")
                ? FactTable.sum(fasIndexId, in, notIn, groupDims, periodDim, FactTable::lastYear) : Collections.emptyMap();
        Map<List<String>, FactTable.Sum> previous = codes.contains("06") || codes.contains("03") || codes.contains("04")
                ? FactTable.sum(fasIndexId, in, notIn, groupDims, periodDim, FactTable::previous) : Collections.emptyMap();

        // Groups with base data only are kept when their periods were asked for by name.
        Map<List<String>, List<Object>> groups = new LinkedHashMap<>();
        current.forEach((group, sum) -> groups.put(group, sum.members));
        if (periodDim == null || !in.containsKey(periodDim) || !in.get(periodDim).isEmpty()) {
            lastYear.forEach((group, sum) -> groups.putIfAbsent(group, sum.members));
            previous.forEach((group, sum) -> groups.putIfAbsent(group, sum.members));
        }

        String valueColumn = "_index_" + FactTable.fasIndexNumber(fasIndexId);
        List<Map<String, Object>> rows = new ArrayList<>(groups.size());
        for (Map.Entry<List<String>, List<Object>> group : groups.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < groupDims.size(); i++) {
                row.put(FactTable.dimNumber(groupDims.get(i)), group.getValue().get(i));
            }
            BigDecimal value = value(current, group.getKey());
            BigDecimal lastYearValue = value(lastYear, group.getKey());
            BigDecimal previousValue = value(previous, group.getKey());
            row.put(valueColumn, value);
            row.put("_c00_", value);
            for (String code : codes) {
                switch (code) {
                    case "05" -> row.put("_c05_", lastYearValue);
                    case "01" -> row.put("_c01_", rate(value, lastYearValue));
                    case "02" -> row.put("_c02_", diff(value, lastYearValue));
                    case "06" -> row.put("_c06_", previousValue);
                    case "03" -> row.put("_c03_", rate(value, previousValue));
                    case "04" -> row.put("_c04_", diff(value, previousValue));
                    default -> { }
                }
            }
            rows.add(row);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("cacheId", Algo.putCacheDataSet(rows));
        result.put("rowCount", rows.size());
        return result;
    }

    /** dimension id -> members, from a map whose values are arrays or collections. */
    private static Map<String, Set<String>> filters(Object filters) {
        Map<String, Set<String>> result = new LinkedHashMap<>();
        if (filters instanceof Map) {
            for (Map.Entry<?, ?> filter : ((Map<?, ?>) filters).entrySet()) {
                result.put(FactTable.key(filter.getKey()), FactTable.keys(filter.getValue()));
            }
        }
        return result;
    }

    private static BigDecimal value(Map<List<String>, FactTable.Sum> sums, List<String> group) {
        FactTable.Sum sum = sums.get(group);
        return sum == null ? null : sum.value;
    }

    private static BigDecimal rate(BigDecimal value, BigDecimal base) {
        if (value == null || base == null || base.signum() == 0) {
            return null;
        }
        return value.subtract(base).divide(base.abs(), 6, RoundingMode.HALF_UP);
    }

    private static BigDecimal diff(BigDecimal value, BigDecimal base) {
        return value == null || base == null ? null : value.subtract(base);
    }
}
