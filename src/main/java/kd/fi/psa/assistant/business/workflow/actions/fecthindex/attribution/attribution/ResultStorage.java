/*
 * Keeps attribution result rows in one static in-memory list, shared by every caller of this
 * class. Each row is a map built from the store call's arguments, plus parent and child names
 * looked up through Relationships. Every read and write locks on the list itself. Rows remain
 * until clearStoredResults empties the whole list, so runs are told apart only by the run_id key
 * that getResultsForRun filters on.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.attribution;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * @className: ResultStorage
 * @description 归因分析结果存储类 (使用内存存储)
 */
public class ResultStorage {

    // 在内存中存储所有归因结果的列表
    private static final List<Map<String, Object>> STORED_RESULTS_LIST = new ArrayList<>();

    /**
     * 将单个归因结果条目存储到内存列表中。
     * @param analysisRunId 分析运行的唯一标识符。
     * @param parentMetricId 父指标ID。
     * @param childMetricId 子指标ID。
     * @param basePeriodValueParent 基期父指标值。
     * @param currentPeriodValueParent 当期父指标值。
     * @param parentChange 父指标变化。
     * @param contributionAbsolute 子指标的绝对贡献。
     * @param contributionPercentage 子指标的百分比贡献。
     * @param attributionMethodUsed 使用的归因方法。
     * @param attributionLevel 归因级别。
     * @param dimensionSliceTuple 维度切片。
     * @param lineageDefinitionsToUse 血缘关系定义（用于获取指标名称）。
     * @param isLeafContribution 是否为叶子贡献。
     * @param childBaseVal 子指标的基期值。
     * @param childCurrVal 子指标的当期值。
     */
    public static void storeAttributionResultEntry(
            String analysisRunId,
            String parentMetricId,
            String childMetricId,
            double basePeriodValueParent,
            double currentPeriodValueParent,
            double parentChange,
            double contributionAbsolute,
            double contributionPercentage,
            String attributionMethodUsed,
            int attributionLevel,
            List<String> dimensionSliceTuple,
            Map<String, Map<String, Object>> lineageDefinitionsToUse,
            boolean isLeafContribution,
            Double childBaseVal, // 可能为 null
            Double childCurrVal) { // 可能为 null

        // Names fall back to the metric id when the definitions hold none.
        String parentName = Relationships.getMetricName(parentMetricId, lineageDefinitionsToUse);
        String childName = Relationships.getMetricName(childMetricId, lineageDefinitionsToUse);

        // A fixed key order keeps every row's fields in the same sequence.
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("run_id", analysisRunId);
        entry.put("level", attributionLevel);
        entry.put("parent_id", parentMetricId);
        entry.put("parent_name", parentName);
        entry.put("parent_base_val", basePeriodValueParent);
        entry.put("parent_curr_val", currentPeriodValueParent);
        entry.put("parent_change", parentChange);
        entry.put("child_id", childMetricId);
        entry.put("child_name", childName);
        entry.put("child_base_val", childBaseVal); // 允许为 null
        entry.put("child_curr_val", childCurrVal); // 允许为 null
        entry.put("contrib_abs", contributionAbsolute);
        entry.put("contrib_pct", contributionPercentage);
        entry.put("method", attributionMethodUsed);
        entry.put("dims", dimensionSliceTuple);
        entry.put("is_leaf", isLeafContribution);

        // Locks the shared list so concurrent adds and reads do not interleave.
        synchronized (STORED_RESULTS_LIST) {
            STORED_RESULTS_LIST.add(entry);
        }
    }

    /**
     * 获取所有存储的归因结果条目。
     * @return 包含所有存储的归因结果的列表。
     */
    public static List<Map<String, Object>> getAllStoredResults() {
        synchronized (STORED_RESULTS_LIST) {
            // Returns a new list, so later adds do not change it, but the row maps inside are the
            // stored ones.
            return new ArrayList<>(STORED_RESULTS_LIST);
        }
    }

    /**
     * 获取特定 analysisRunId 的归因结果条目。
     * @param analysisRunId 要检索结果的分析运行ID。
     * @return 包含指定 analysisRunId 的归因结果的列表。
     */
    public static List<Map<String, Object>> getResultsForRun(String analysisRunId) {
        List<Map<String, Object>> filteredResults = new ArrayList<>();
        // A null id matches nothing and gives an empty list.
        if (analysisRunId == null) {
            return filteredResults;
        }
        synchronized (STORED_RESULTS_LIST) {
            for (Map<String, Object> result : STORED_RESULTS_LIST) {
                Object runIdObj = result.get("run_id");
                // Rows whose run_id is not a String are never matched.
                if (runIdObj instanceof String && analysisRunId.equals(runIdObj)) {
                    // The stored map itself is added, so changes a caller makes to it appear in
                    // later reads.
                    filteredResults.add(result);
                }
            }
        }
        return filteredResults;
    }

    /**
     * 清空所有已存储的归因结果。
     * 在开始新的分析运行时可能需要调用此方法。
     */
    public static void clearStoredResults() {
        synchronized (STORED_RESULTS_LIST) {
            // Removes the rows of every run id, not only one run's.
            STORED_RESULTS_LIST.clear();
        }
    }
}
