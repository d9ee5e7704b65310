/*
 * Runs a full attribution for one top metric. It validates the tree definition, derives every
 * metric's base and current value from the leaf values, and has the executor write parent-child
 * contributions into the shared result store under a fresh run id. Those rows are then read back
 * and nested into a tree rooted at the top metric. Each node also gets a sensitivity score: that
 * node's current value is raised by 1% in a copied tree and the top metric is recomputed. All
 * percentages in the tree are relative to the top metric's change, not to each node's parent.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.attribution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;

/**
 * @className: Logic
 * @description 归因分析核心逻辑实现类
 */
public class Logic {
    /**
     * Tolerance for treating a change or value as zero before it is used as a divisor.
     */
    private static final double EPSILON = 1e-9;

    /**
     * Guards the shared result store from clear until this call's rows have been read back.
     */
    private static final Object RESULT_STORE_LOCK = new Object();

    /**
     * 递归辅助函数，用于构建归因树。
     * 临时归因结果存在内存
     */
    private static Map<String, Object> buildAttributionTree(
            String parentId,
            Map<String, List<Map<String, Object>>> allResultsMap,
            Map<String, Double> allValuesBase,
            Map<String, Double> allValuesCurrent,
            Map<String, Map<String, Object>> treeDef,
            Map<String, Double> sensitivities,
            double topMetricTotalChange // 用于计算百分比贡献的基准总变化
    ) {

        // LinkedHashMap keeps the output keys in the order they are put.
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("metric_id", parentId);
        // 从 Relationships 类获取指标名称，或使用父ID作为后备
        node.put("metric_name", Relationships.getMetricName(parentId, treeDef)); 
        node.put("base_value", allValuesBase.get(parentId));
        node.put("current_value", allValuesCurrent.get(parentId));

        // Missing values count as 0.0 for the change, while base_value and current_value above
        // stay null.
        double totalChange = allValuesCurrent.getOrDefault(parentId, 0.0) - allValuesBase.getOrDefault(parentId, 0.0);
        node.put("total_change", totalChange);
        node.put("sensitivity_score", sensitivities.get(parentId)); // sensitivities应包含所有相关节点的分数
        node.put("contributors", new ArrayList<Map<String, Object>>());

        // A node that appears as no stored row's parent is a leaf, and its contributors list stays
        // empty.
        List<Map<String, Object>> childContributions = allResultsMap.getOrDefault(parentId, new ArrayList<>());
        if (childContributions.isEmpty()) { // 如果没有子节点贡献数据，则为叶子节点
            return node;
        }

        List<Map<String, Object>> contributorsList = (List<Map<String, Object>>) node.get("contributors");
        for (Map<String, Object> childData : childContributions) {
            String childId = (String) childData.get("child_id");
            // Each child's whole subtree is built first, then its contribution fields are added to
            // that subtree's root map.
            Map<String, Object> childNodeTree = buildAttributionTree(
                    childId,
                    allResultsMap,
                    allValuesBase,
                    allValuesCurrent,
                    treeDef,
                    sensitivities,
                    topMetricTotalChange
            );

            // The stored entry holds a primitive double boxed into the map, so this cast yields a
            // Double.
            Double absoluteContribution = (Double) childData.get("contrib_abs");
            childNodeTree.put("absolute_contribution", absoluteContribution);

            double percentageContribution = 0.0;
            if (Math.abs(topMetricTotalChange) > EPSILON && absoluteContribution != null) {
                // Example: a contribution of 10.5 against a top-metric change of 21 gives 50.0;
                // grandchildren are also measured against the top change.
                percentageContribution = (absoluteContribution / topMetricTotalChange) * 100.0;
                // Math.round on the value times 100 keeps two decimals, e.g. 33.3333 → 33.33.
                percentageContribution = Math.round(percentageContribution * 100.0) / 100.0; // 保留两位小数
            }
            childNodeTree.put("percentage_contribution", percentageContribution);
            contributorsList.add(childNodeTree);
        }
        return node;
    }

    /**
     * 对请求数据中 tree_definition 定义的指标体系执行归因分析。
     */
    public static Map<String, Object> runAttributionAnalysis(Map<String, Object> requestData) {
        if (requestData == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("请求数据不能为空。",
                "Logic_0", "fi-psa-assistant"));
        }

        Map<String, Map<String, Object>> treeDef = (Map<String, Map<String, Object>>) requestData.get("tree_definition");
        if (treeDef == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("请求数据中缺少 'tree_definition'。",
                "Logic_1", "fi-psa-assistant"));
        }

        try {
            // Any validation exception is rethrown as IllegalArgumentException with its message
            // appended and the original kept as cause.
            TreeValidator.validateTreeDefinition(treeDef);
        } catch (Exception ve) {
            throw new IllegalArgumentException(ResManager.loadKDString("指标树结构验证失败: ",
                "Logic_2", "fi-psa-assistant") + ve.getMessage(), ve);
        }

        Map<String, Double> leafValuesBase = (Map<String, Double>) requestData.get("leaf_values_base");
        Map<String, Double> leafValuesCurrent = (Map<String, Double>) requestData.get("leaf_values_current");
        String topMetricId = (String) requestData.get("top_metric_id");

        if (leafValuesBase == null || leafValuesCurrent == null || topMetricId == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("请求数据缺少必需字段: leaf_values_base, leaf_values_current, 或 top_metric_id。",
                "Logic_3", "fi-psa-assistant"));
        }

        // The same tree is evaluated once per period, so both maps hold every computed metric id.
        Map<String, Double> allValuesBase = ValueCalculator.calculateAllMetricValues(treeDef, leafValuesBase);
        Map<String, Double> allValuesCurrent = ValueCalculator.calculateAllMetricValues(treeDef, leafValuesCurrent);

        double topMetricTotalChange = allValuesCurrent.getOrDefault(topMetricId, 0.0) - allValuesBase.getOrDefault(topMetricId, 0.0);
        
        // A fresh id per call lets getResultsForRun pick out only this call's rows.
        String runId = "run_" + UUID.randomUUID().toString();
        List<Map<String, Object>> allResultsFlatList;
        synchronized (RESULT_STORE_LOCK) {
            // Emptied before the executor runs, so the store starts with no rows from earlier calls.
            ResultStorage.clearStoredResults();

            // 运行公式化归因，结果写入 ResultStorage
            Executor.runFormulaicAttributionWithData(
                topMetricId, 
                treeDef, 
                allValuesBase, 
                allValuesCurrent, 
                Collections.singletonList("Overall"),
                runId,
                0
            );

            // Read back only after the executor has returned, since its rows are this method's only
            // source of contributions.
            allResultsFlatList = ResultStorage.getResultsForRun(runId);
        }

        // 计算敏感度分数
        Map<String, Double> sensitivities = new HashMap<>();
        // The unperturbed current top value is the reference every perturbed result is compared
        // with.
        Double baseTopValue = allValuesCurrent.get(topMetricId);

        for (String nodeId : treeDef.keySet()) {
            Double originalValue = allValuesCurrent.get(nodeId);
            // Zero or missing values are skipped with score 0.0, which also keeps the percentage
            // change below from dividing by zero.
            if (originalValue == null || Math.abs(originalValue) < EPSILON || baseTopValue == null || Math.abs(baseTopValue) < EPSILON) {
                sensitivities.put(nodeId, 0.0);
                continue;
            }

            double perturbationFactor = 1.01; // 1% 扰动
            double perturbedValue = originalValue * perturbationFactor;
            
            // Copies keep the LEAF override and the perturbed value out of treeDef and
            // leafValuesCurrent, which buildAttributionTree still uses afterwards.
            Map<String, Map<String, Object>> tempTreeDef = DeepCopyUtil.deepCopy(treeDef);
            Map<String, Double> simLeafValues = DeepCopyUtil.deepCopy(leafValuesCurrent);

            // 如果扰动的是一个非叶子节点，暂时将其公式设为LEAF以直接应用扰动
            if (tempTreeDef.containsKey(nodeId)) {
                Map<String, Object> nodeDef = tempTreeDef.get(nodeId);
                if (nodeDef != null) {
                    // Marking the node LEAF makes the recomputation take its value from
                    // simLeafValues instead of from its own children.
                    nodeDef.put("formula_type", "LEAF"); 
                }
            }
            // Put even for leaf nodes, where it replaces the node's own leaf value.
            simLeafValues.put(nodeId, perturbedValue);

            Double perturbedTopValue = ValueCalculator.calculateMetricValueFromTree(
                topMetricId, tempTreeDef, simLeafValues, new HashMap<>()
            );

            if (perturbedTopValue != null) {
                double outputPctChange = ((perturbedTopValue - baseTopValue) / baseTopValue) * 100.0;
                // Example: top 200 → 201 is a 0.5% output change; divided by about 0.01 gives
                // about 50, times 100 about 5000, then rounded to four decimals.
                double sensitivityScore = (outputPctChange / (perturbationFactor - 1.0)) * 100.0;
                sensitivities.put(nodeId, Math.round(sensitivityScore * 10000.0) / 10000.0); // 保留4位小数
            } else {
                // A null result gives a null score, which buildAttributionTree passes through as
                // sensitivity_score.
                sensitivities.put(nodeId, null);
            }
        }

        // 构建嵌套结构
        Map<String, List<Map<String, Object>>> allResultsMap = new HashMap<>();
        // Groups the flat rows by parent_id, keeping storage order within each group, so each
        // node's children can be looked up directly.
        for (Map<String, Object> res : allResultsFlatList) {
            String parentId = (String) res.get("parent_id");
            allResultsMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(res);
        }

        Map<String, Object> attributionTree = buildAttributionTree(
            topMetricId, 
            allResultsMap, 
            allValuesBase, 
            allValuesCurrent, 
            treeDef, 
            sensitivities, 
            topMetricTotalChange
        );

        Map<String, Object> finalResult = new LinkedHashMap<>();
        finalResult.put("top_metric_id", topMetricId);
        finalResult.put("base_value", allValuesBase.get(topMetricId));
        finalResult.put("current_value", allValuesCurrent.get(topMetricId));
        finalResult.put("total_change", topMetricTotalChange);
        finalResult.put("attribution_tree", attributionTree);

        return finalResult;
    }
    static  class DeepCopyUtil {
        /**
         * Maps become HashMaps and Lists become ArrayLists, copied recursively; any other object,
         * including the Double values, is shared with the original.
         */
        public static <T> T deepCopy(T original) {
            if (original instanceof Map) {
                Map<?, ?> originalMap = (Map<?, ?>) original;
                Map<Object, Object> copyMap = new HashMap<>();
                for (Map.Entry<?, ?> entry : originalMap.entrySet()) {
                    copyMap.put(deepCopy(entry.getKey()), deepCopy(entry.getValue()));
                }
                return (T) copyMap;
            } else if (original instanceof List) {
                List<?> originalList = (List<?>) original;
                List<Object> copyList = new ArrayList<>();
                for (Object item : originalList) {
                    copyList.add(deepCopy(item));
                }
                return (T) copyList;
            }
            // 对于其他类型（如String, Number, Boolean），直接返回
            return original;
        }
    }
}
