/*
 * Stand-in for the dimension attribution service (working replacement on the data file's "$fact"
 * rows, see FactTable). For each request group: the current value sums the index's rows of the
 * group's orgs, periods and dimGroups members, the base value the same rows of the same period last
 * year (type "1"), of the previous period ("2") or of the budget index in the same period ("3").
 * The agent index (psa_agentindex {id, dimentry [{dimension, dimnesstype "0" org / "1" period,
 * dimtotalvalue}]}) names the org and period dimensions; its other dimensions with a total value
 * are held at that member, as the index calculation's callers do. Then, per analysis dimension,
 * each member's change (current - base, its rows alone; the total member left out) is its
 * dimValueIndexDiff and its share of the total change its dimValueInfluence. A dimension lists its
 * dimValueTopN members of largest influence, and its dimInfluence is their summed influence;
 * dimResults keep the dimTopN dimensions of largest dimInfluence, dimValueResults the dimValueTopN
 * members of largest influence, dimValueAbsResults the dimValueAbsTopN of largest |change|.
 * resultCode "1" no current data, "2" no base data, "3" no change, else "0".
 */
package kd.fi.psa.business.base.fas.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.fi.psa.business.base.fas.service.dto.AnalysisAgentIndexOutput;
import kd.fi.psa.business.base.fas.service.dto.AnalysisAgentIndexOutput.DimResult;
import kd.fi.psa.business.base.fas.service.dto.AnalysisAgentIndexOutput.DimValueName;
import kd.fi.psa.business.base.fas.service.dto.AnalysisAgentIndexOutput.DimValueResult;
import kd.fi.psa.business.base.fas.service.dto.AnalysisAgentIndexOutput.GroupResult;
import kd.fi.psa.business.base.fas.service.dto.AnalysisAgentIndexOutput.Result;
import kd.fi.psa.business.base.fas.service.dto.AnalysisAgentIndexParam;
import kd.fi.psa.business.base.fas.service.dto.AnalysisAgentIndexParam.DimGroup;
import kd.fi.psa.business.base.fas.service.dto.AnalysisAgentIndexParam.ParamGroup;

public class AgentIndexAttributionService {

    public AnalysisAgentIndexOutput analysisFasIndex(AnalysisAgentIndexParam param) {
        AnalysisAgentIndexOutput output = new AnalysisAgentIndexOutput();
        try {
            for (ParamGroup group : param.getParamGroups()) {
                output.getResults().add(analyse(param, group));
            }
            output.setErrCode("0");
            output.setErrMsg("");
        } catch (RuntimeException e) {
            output.setErrCode("1");
            output.setErrMsg(e.getMessage() == null ? e.toString() : e.getMessage());
            output.setResults(new ArrayList<>());
        }
        return output;
    }

    private Result analyse(AnalysisAgentIndexParam param, ParamGroup group) {
        // The agent index's org and period dimensions and the total members of its dimensions.
        String orgDim = null;
        String periodDim = null;
        Map<String, String> totals = new HashMap<>();
        DynamicObject agentIndex = group.getAgentIndexId() == null ? null : DataStore.find("psa_agentindex", group.getAgentIndexId());
        for (DynamicObject entry : rows(agentIndex == null ? null : agentIndex.getValues().get("dimentry"))) {
            String dimId = FactTable.key(FactTable.refId(entry, "dimension"));
            String necessity = entry.getString("dimnesstype");
            if ("0".equals(necessity)) {
                orgDim = dimId;
            } else if ("1".equals(necessity)) {
                periodDim = dimId;
            }
            String total = entry.getString("dimtotalvalue");
            if (dimId != null && total != null && !total.isEmpty()) {
                totals.put(dimId, total);
            }
        }
        orgDim = orgDim != null ? orgDim : FactTable.orgDim(Collections.emptyList());
        periodDim = periodDim != null ? periodDim : FactTable.periodDim(Collections.emptyList());

        Result result = new Result();
        GroupResult groupResult = new GroupResult();
        groupResult.setAgentIndexId(group.getAgentIndexId());
        groupResult.setFasIndexId(group.getFasIndexId());
        groupResult.setBudgetIndexId(group.getBudgetIndexId());
        result.setGroupResult(groupResult);

        Map<String, Set<String>> in = new LinkedHashMap<>();
        filter(in, groupResult, orgDim, group.getOrgIds());
        filter(in, groupResult, periodDim, group.getPeriodIds());
        for (DimGroup dimGroup : list(group.getDimGroups())) {
            DynamicObject dim = FactTable.dimensionByNumber(dimGroup.getDimNumber());
            if (dim == null) {
                throw new IllegalArgumentException("no dimension " + dimGroup.getDimNumber());
            }
            filter(in, groupResult, FactTable.key(dim.getPkValue()), dimGroup.getDimValues());
        }
        Set<String> heldAtTotal = new LinkedHashSet<>();
        for (Map.Entry<String, String> total : totals.entrySet()) {
            if (!in.containsKey(total.getKey()) && !total.getKey().equals(orgDim) && !total.getKey().equals(periodDim)) {
                in.put(total.getKey(), Collections.singleton(total.getValue()));
                heldAtTotal.add(total.getKey());
            }
        }

        String type = param.getAttributionType();
        Function<String, String> shift = "1".equals(type) ? FactTable::lastYear : "2".equals(type) ? FactTable::previous : null;
        Long baseIndex = "3".equals(type) ? group.getBudgetIndexId() : group.getFasIndexId();
        Map<String, Set<String>> none = Collections.emptyMap();
        Map<List<String>, FactTable.Sum> current = FactTable.sum(group.getFasIndexId(), in, none, Collections.emptyList(), periodDim, null);
        Map<List<String>, FactTable.Sum> base = baseIndex == null ? Collections.emptyMap()
                : FactTable.sum(baseIndex, in, none, Collections.emptyList(), periodDim, shift);
        BigDecimal currentValue = current.isEmpty() ? null : current.values().iterator().next().value;
        BigDecimal baseValue = base.isEmpty() ? null : base.values().iterator().next().value;
        result.setCurrentIndexValue(currentValue);
        result.setBaseIndexValue(baseValue);
        if (currentValue == null) {
            return code(result, "1", "当前期间没有指标数据。");
        }
        if (baseValue == null) {
            return code(result, "2", "对比期间没有指标数据。");
        }
        BigDecimal totalChange = currentValue.subtract(baseValue);
        if (totalChange.signum() == 0) {
            return code(result, "3", "指标值与对比期间相同，没有变化。");
        }

        int valueTopN = topN(param.getDimValueTopN());
        List<DimValueResult> allValues = new ArrayList<>();
        List<DimResult> dimResults = new ArrayList<>();
        for (String number : list(group.getAnalysisDimNumbers())) {
            DynamicObject dim = FactTable.dimensionByNumber(number);
            if (dim == null) {
                continue;
            }
            String dimId = FactTable.key(dim.getPkValue());
            Map<String, Set<String>> dimIn = new LinkedHashMap<>(in);
            if (!dimIn.containsKey(dimId) || heldAtTotal.contains(dimId)) {
                dimIn.put(dimId, Collections.emptySet());
            }
            Map<String, Set<String>> notIn = totals.containsKey(dimId)
                    ? Collections.singletonMap(dimId, Collections.singleton(totals.get(dimId))) : none;
            List<String> groupDims = Collections.singletonList(dimId);
            Map<List<String>, FactTable.Sum> memberCurrent = FactTable.sum(group.getFasIndexId(), dimIn, notIn, groupDims, periodDim, null);
            Map<List<String>, FactTable.Sum> memberBase = baseIndex == null ? Collections.emptyMap()
                    : FactTable.sum(baseIndex, dimIn, notIn, groupDims, periodDim, shift);
            Map<List<String>, Object> members = new LinkedHashMap<>();
            memberCurrent.forEach((key, sum) -> members.put(key, sum.members.get(0)));
            memberBase.forEach((key, sum) -> members.putIfAbsent(key, sum.members.get(0)));

            List<DimValueResult> values = new ArrayList<>();
            for (Map.Entry<List<String>, Object> member : members.entrySet()) {
                BigDecimal change = amount(memberCurrent.get(member.getKey())).subtract(amount(memberBase.get(member.getKey())));
                DimValueResult value = new DimValueResult();
                value.setDimNumber(number);
                value.setDimName(dim.getString("name"));
                value.setDimValue(member.getValue());
                value.setDimValueName(FactTable.memberName(dim, member.getValue()));
                value.setDimValueIndexDiff(change);
                value.setDimValueInfluence(change.divide(totalChange, 6, RoundingMode.HALF_UP));
                values.add(value);
            }
            values.sort(Comparator.comparing(DimValueResult::getDimValueInfluence).reversed());
            allValues.addAll(values);
            DimResult dimResult = new DimResult();
            dimResult.setDimNumber(number);
            dimResult.setDimName(dim.getString("name"));
            dimResult.setDimValueResults(new ArrayList<>(values.subList(0, Math.min(valueTopN, values.size()))));
            dimResult.setDimInfluence(dimResult.getDimValueResults().stream()
                    .map(DimValueResult::getDimValueInfluence).reduce(BigDecimal.ZERO, BigDecimal::add));
            dimResults.add(dimResult);
        }
        dimResults.sort(Comparator.comparing(DimResult::getDimInfluence).reversed());
        result.setDimResults(top(dimResults, topN(param.getDimTopN())));
        allValues.sort(Comparator.comparing(DimValueResult::getDimValueInfluence).reversed());
        // Copies, so that no member object appears twice in the JSON (no "$ref" whatever the writer).
        result.setDimValueResults(copies(top(allValues, valueTopN)));
        List<DimValueResult> byAmount = new ArrayList<>(allValues);
        byAmount.sort(Comparator.comparing((DimValueResult v) -> v.getDimValueIndexDiff().abs()).reversed());
        result.setDimValueAbsResults(copies(top(byAmount, topN(param.getDimValueAbsTopN()))));
        return code(result, "0", "");
    }

    /** Keeps the members of one dimension and lists them in the group result. */
    private static void filter(Map<String, Set<String>> in, GroupResult groupResult, String dimId, List<Object> members) {
        if (dimId == null || members == null) {
            return;
        }
        in.put(dimId, FactTable.keys(members));
        DynamicObject dim = FactTable.dimension(dimId);
        for (Object member : members) {
            DimValueName value = new DimValueName();
            value.setDimNumber(FactTable.dimNumber(dimId));
            value.setDimName(dim == null ? null : dim.getString("name"));
            value.setDimValue(member);
            value.setDimValueName(FactTable.memberName(dim, member));
            groupResult.getDimGroups().add(value);
        }
    }

    private static Result code(Result result, String code, String message) {
        result.setResultCode(code);
        result.setResultMsg(message);
        return result;
    }

    private static BigDecimal amount(FactTable.Sum sum) {
        return sum == null ? BigDecimal.ZERO : sum.value;
    }

    private static int topN(Integer n) {
        return n == null || n < 0 ? Integer.MAX_VALUE : n;
    }

    private static <T> List<T> top(List<T> list, int n) {
        return new ArrayList<>(list.subList(0, Math.min(n, list.size())));
    }

    private static List<DimValueResult> copies(List<DimValueResult> values) {
        List<DimValueResult> copies = new ArrayList<>(values.size());
        for (DimValueResult value : values) {
            DimValueResult copy = new DimValueResult();
            copy.setDimNumber(value.getDimNumber());
            copy.setDimName(value.getDimName());
            copy.setDimValue(value.getDimValue());
            copy.setDimValueName(value.getDimValueName());
            copy.setDimValueInfluence(value.getDimValueInfluence());
            copy.setDimValueIndexDiff(value.getDimValueIndexDiff());
            copies.add(copy);
        }
        return copies;
    }

    private static <T> List<T> list(List<T> list) {
        return list == null ? Collections.emptyList() : list;
    }

    private static List<DynamicObject> rows(Object entries) {
        List<DynamicObject> rows = new ArrayList<>();
        if (entries instanceof Collection) {
            for (Object entry : (Collection<?>) entries) {
                rows.add((DynamicObject) entry);
            }
        }
        return rows;
    }
}
