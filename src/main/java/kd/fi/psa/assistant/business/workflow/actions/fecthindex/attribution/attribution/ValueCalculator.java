/*
 * Evaluates metric values bottom-up over a metric tree definition with the same formula_type and
 * children shape that TreeValidator checks. calculateMetricValueFromTree resolves one metric by
 * consulting a shared cache, then the supplied inputs, then recursing into the metric's children
 * and passing their values to Formulation.applyFormula. Every outcome is written to the cache,
 * including failures recorded as null, so each metric is resolved at most once per cache.
 * calculateAllMetricValues drives this for every metric in the tree with one fresh cache and
 * returns that cache as its result.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.attribution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.LogFactory;

public class ValueCalculator {
    /**
     * 递归计算指标树节点的值。
     *
     * @param targetMetricId 要计算值的目标指标ID。
     * @param lineageDefinitionsToUse 当前使用的指标树定义。
     * @param currentInputValues 包含所有输入数据的Map（例如，期初叶子节点值，或期末叶子节点值）。
     * @param calculationCache 用于存储已计算过的指标值的缓存。
     * @return 目标指标的计算值；如果依赖的输入缺失或计算无效，则返回null。
     */
    public static Double calculateMetricValueFromTree(String targetMetricId,
                                                      Map<String, Map<String, Object>> lineageDefinitionsToUse,
                                                      Map<String, Double> currentInputValues,
                                                      Map<String, Double> calculationCache) {
        // Uses containsKey rather than a null test, so a metric already cached as null returns
        // null at once without recursing or logging again.
        if (calculationCache.containsKey(targetMetricId)) {
            return calculationCache.get(targetMetricId);
        }
        // Supplied inputs take priority over the tree: an ID present here is never looked up in
        // the definitions, even if it is a computed metric. A null input value is cached and
        // returned as null.
        if (currentInputValues.containsKey(targetMetricId)) {
            Double val = currentInputValues.get(targetMetricId);
            calculationCache.put(targetMetricId, val);
            return val;
        }

        Map<String, Object> metricDef = lineageDefinitionsToUse.get(targetMetricId);
        if (metricDef == null) {
            LogFactory.getLog(ValueCalculator.class).info(
                    ResManager.loadKDString("错误 (ValueCalc): 指标 ",
                            "ValueCalculator_0",
                            "fi-psa-assistant",
                            new Object[0])
                            + targetMetricId
                            + ResManager.loadKDString(" 未在树定义中找到。",
                            "ValueCalculator_1",
                            "fi-psa-assistant",
                            new Object[0]));
            // The failure is cached as null so that other parents sharing this child return null
            // without repeating the lookup.
            calculationCache.put(targetMetricId, null);
            return null;
        }

        String formulaType = (String) metricDef.get("formula_type");

        // A LEAF that reaches this point had no entry in the inputs, so there is nothing to
        // compute it from.
        if ("LEAF".equals(formulaType)) {
            LogFactory.getLog(ValueCalculator.class).info(
                    ResManager.loadKDString("错误 (ValueCalc): 叶子指标 ",
                            "ValueCalculator_2",
                            "fi-psa-assistant",
                            new Object[0])
                            + targetMetricId
                            + ResManager.loadKDString(" 的值未在输入中提供。",
                            "ValueCalculator_3",
                            "fi-psa-assistant",
                            new Object[0]));
            calculationCache.put(targetMetricId, null);
            return null;
        }

        // Children are evaluated in list order, and their values are passed to applyFormula in
        // that same order.
        List<String> childMetricIds = (List<String>) metricDef.get("children");

        if (childMetricIds == null || childMetricIds.isEmpty()) {
            LogFactory.getLog(ValueCalculator.class).info(
                    ResManager.loadKDString("错误 (ValueCalc): 计算指标 ",
                            "ValueCalculator_4",
                            "fi-psa-assistant",
                            new Object[0])
                            + targetMetricId
                            + ResManager.loadKDString(" 没有子项定义。",
                            "ValueCalculator_5",
                            "fi-psa-assistant",
                            new Object[0]));
            calculationCache.put(targetMetricId, null);
            return null;
        }

        List<Double> calculatedChildValues = new ArrayList<>(childMetricIds.size());
        for (String childId : childMetricIds) {
            Double childVal = calculateMetricValueFromTree(childId, lineageDefinitionsToUse, currentInputValues,
                    calculationCache);
            // The first null child aborts the parent: the remaining children are not evaluated and
            // the parent is cached as null, which in turn makes its own parents null. Example: for
            // A with children [B, C], where C is a LEAF with no input, C, then A, and then every
            // ancestor of A all become null.
            if (childVal == null) {
                LogFactory.getLog(ValueCalculator.class).info(
                        ResManager.loadKDString("[CRITICAL DEBUG] 在计算 '",
                                "ValueCalculator_6",
                                "fi-psa-assistant",
                                new Object[0])
                                + targetMetricId
                                + ResManager.loadKDString("' 时，其子项 '",
                                "ValueCalculator_7",
                                "fi-psa-assistant",
                                new Object[0])
                                + childId
                                + ResManager.loadKDString("' 返回了 null！计算中断。",
                                "ValueCalculator_8",
                                "fi-psa-assistant",
                                new Object[0]));
                calculationCache.put(targetMetricId, null);
                return null;
            }
            calculatedChildValues.add(childVal);
        }

        Double currentMetricValue = Formulation.applyFormula(targetMetricId, calculatedChildValues, metricDef);
        // The formula result is cached before returning so that other parents sharing this metric
        // reuse it.
        calculationCache.put(targetMetricId, currentMetricValue);
        return currentMetricValue;
    }

    /**
     * Evaluates every metric in treeDef against leafValues and returns the cache. The cache
     * therefore also holds inputs that were reached, null for undefined child IDs, and null for
     * metrics that could not be computed. Inputs that are neither tree keys nor referenced as
     * children do not appear.
     */
    public static Map<String, Double> calculateAllMetricValues(Map<String, Map<String, Object>> treeDef,
                                                               Map<String, Double> leafValues) {
        Map<String, Double> allValuesCache = new HashMap<>();
        for (String metricId : treeDef.keySet()) {
            calculateMetricValueFromTree(metricId, treeDef, leafValues, allValuesCache);
        }
        return allValuesCache; // 统一返回缓存
    }
}
