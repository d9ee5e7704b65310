/*
 * Walks a metric lineage tree downward from one metric. At each level it splits the parent's
 * change between the base and current periods into absolute and percentage contributions of its
 * direct children, stores one result entry per child, and then recurses into every non-leaf child
 * that has a definition. Sums and differences are attributed by signed child changes through
 * Delta. Products and quotients go to LMDI when the parent and all factor values are strictly
 * positive, and otherwise to Arithmetic's step-by-step substitution. A quotient is handled as the
 * numerator times the denominator's reciprocal, and its shares are mapped back to the original
 * IDs. Every recursion level reads from the same shared definition and value maps.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.attribution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.LogFactory;

public class Executor {

    // 公式类型常量
    private static final String FORMULA_TYPE_LEAF = "LEAF";
    /**
     * These strings are compared with the "formula_type" entry of each definition. Any other type
     * yields no contributions and no stored entries.
     */
    private static final String FORMULA_TYPE_ADDITIVE_SUBTRACTIVE = "ADDITIVE_SUBTRACTIVE";
    private static final String FORMULA_TYPE_MULTIPLICATIVE = "MULTIPLICATIVE";
    private static final String FORMULA_TYPE_DIVISION = "DIVISION";

    /**
     * Threshold below which a denominator or a parent change is treated as zero.
     */
    private static final double EPSILON = 1e-9; // 用于浮点数比较

    /**
     * 公式化归因的递归函数。
     *
     * @param metricId                正在分析的当前指标ID
     * @param lineageDefinitionsToUse 包含所有指标公式定义的血缘映射配置
     * @param allValuesBase           包含所有指标在基期值的字典
     * @param allValuesCurrent        包含所有指标在报告期值的字典
     * @param dimensionContextTuple   维度上下文
     * @param analysisRunId           本次归因分析运行的唯一ID
     * @param currentLevel            当前递归层级, 初始为0
     */
    public static void runFormulaicAttributionWithData(
            String metricId,
            Map<String, Map<String, Object>> lineageDefinitionsToUse, // 到指标的定义映射
            Map<String, Double> allValuesBase,      // 所有指标在基期的值
            Map<String, Double> allValuesCurrent,   // 所有指标在报告期的值
            List<String> dimensionContextTuple,     // 当前维度上下文元组
            String analysisRunId,
            int currentLevel) {

        // An undefined metric is logged and skipped, which also ends that branch of the recursion.
        Map<String, Object> metricDef = lineageDefinitionsToUse.get(metricId);
        if (metricDef == null) {
            LogFactory.getLog(ValueCalculator.class).error(ResManager.loadKDString("错误: 指标 '", "Executor_0", "fi-psa-assistant", new Object[0]) + metricId + ResManager.loadKDString("' 未在血缘中定义。", "Executor_1", "fi-psa-assistant", new Object[0]));
            return;
        }
        String metricName = (String) metricDef.getOrDefault("name", metricId);

        Double parentVal0Obj = allValuesBase.get(metricId);
        Double parentValTObj = allValuesCurrent.get(metricId);

        // Both periods of the parent are needed to form parentChange. If either is missing, the
        // gap is logged and nothing below this metric is attributed.
        if (parentVal0Obj == null || parentValTObj == null) {
            LogFactory.getLog(ValueCalculator.class).error(ResManager.loadKDString("错误: 指标 '", "Executor_0", "fi-psa-assistant", new Object[0])+ metricName + "' (" + metricId + ResManager.loadKDString(") 的周期数据不完整 (基期: ", "Executor_2", "fi-psa-assistant", new Object[0]) + parentVal0Obj + ResManager.loadKDString(", 当期: ", "Executor_3", "fi-psa-assistant", new Object[0]) + parentValTObj + ")。");
            return;
        }
        double parentVal0 = parentVal0Obj;
        double parentValT = parentValTObj;
        double parentChange = parentValT - parentVal0;

        if (FORMULA_TYPE_LEAF.equals(metricDef.get("formula_type"))) {
            // 叶子节点本身也是一种归因终点，结果存储由父级在归因其子项时完成。
            return;
        }

        // Child order matters. For DIVISION the first child is the numerator and the second the
        // denominator; for products the order fixes the substitution order.
        List<String> originalChildIds = (List<String>) metricDef.getOrDefault("children", new ArrayList<>());
        if (originalChildIds.isEmpty()) {
            LogFactory.getLog(Executor.class).warn(ResManager.loadKDString("警告: 指标 '", "Executor_4", "fi-psa-assistant", new Object[0]) + metricName + "' (" + metricId + ResManager.loadKDString(") 被定义为计算类型但没有子指标。", "Executor_5", "fi-psa-assistant", new Object[0]));
            return;
        }

        // --- 计算子指标的绝对贡献 ---
        Map<String, Double> contributionsAbs = new HashMap<>();
        // Stays UNKNOWN only for unrecognised formula types, whose empty contribution map skips
        // storage.
        String attributionMethod = "UNKNOWN";
        String formulaType = (String) metricDef.get("formula_type");

        if (FORMULA_TYPE_ADDITIVE_SUBTRACTIVE.equals(formulaType)) { // 加减
            attributionMethod = "DELTA";
            Map<String, Double> childChangesDict = new HashMap<>(originalChildIds.size());
            Map<String, Integer> childSignsDictFromDef = (Map<String, Integer>) metricDef.get("child_signs");
            // When the definition has its own sign map, that same map is filled in below, so
            // default +1 entries are written back into the shared lineage definition.
            Map<String, Integer> childSignsDict = (childSignsDictFromDef != null) ? childSignsDictFromDef : new HashMap<>();

            for (String childId : originalChildIds) {
                Double cVal0 = allValuesBase.get(childId);
                Double cValT = allValuesCurrent.get(childId);
                // 子指标某期数据缺失时，变化量按0处理
                double change = 0.0;
                if (cValT != null && cVal0 != null) {
                    change = cValT - cVal0;
                }
                childChangesDict.put(childId, change);
                // Every child ends up with a sign, so Delta never falls back on its own +1 default
                // here.
                childSignsDict.putIfAbsent(childId, 1); // 确保 childSignsDict 对所有原始子项都有定义
            }
            contributionsAbs = Delta.calculateDeltaContributions(parentChange, childChangesDict, childSignsDict);

        } else if (FORMULA_TYPE_MULTIPLICATIVE.equals(formulaType)
                || FORMULA_TYPE_DIVISION.equals(formulaType)) { // 乘或除法
            Map<String, Double> childVals0Dict = new HashMap<>();
            Map<String, Double> childValsTDict = new HashMap<>();
            List<String> childIdsListForCalc = new ArrayList<>();

            boolean isDivision = FORMULA_TYPE_DIVISION.equals(formulaType);

            if (isDivision) {
                // Only the first two children are used; any further ones are ignored.
                if (originalChildIds.size() < 2) {
                    LogFactory.getLog(ValueCalculator.class).error(ResManager.loadKDString("错误: 除法指标 '", "Executor_6", "fi-psa-assistant", new Object[0]) + metricName + ResManager.loadKDString("' 必须恰好有两个子指标。", "Executor_7", "fi-psa-assistant", new Object[0]));
                    return;
                }
                String numeratorId = originalChildIds.get(0);
                String denominatorId = originalChildIds.get(1);

                Double numVal0 = allValuesBase.get(numeratorId);
                Double numValT = allValuesCurrent.get(numeratorId);
                Double denVal0 = allValuesBase.get(denominatorId);
                Double denValT = allValuesCurrent.get(denominatorId);

                // A near-zero denominator is only logged here; its null reciprocal below makes the
                // substitution method throw, which IndexAttributionService reports as code 9.
                if ((denVal0 != null && Math.abs(denVal0) < EPSILON) || (denValT != null && Math.abs(denValT) < EPSILON)) {
                    LogFactory.getLog(ValueCalculator.class).error(ResManager.loadKDString("警告: 除法指标 '", "Executor_8", "fi-psa-assistant", new Object[0]) + metricName + ResManager.loadKDString("' 的分母在基期或当期接近零，可能导致计算错误。", "Executor_9", "fi-psa-assistant", new Object[0]));
                }

                childIdsListForCalc.add(numeratorId);
                childVals0Dict.put(numeratorId, numVal0);
                childValsTDict.put(numeratorId, numValT);

                // 除法按 分子 * (1/分母) 处理，分母以倒数形式参与计算
                String invDenominatorIdInternal = "_inv_" + denominatorId;
                childIdsListForCalc.add(invDenominatorIdInternal);
                // A near-zero or missing denominator gives a null reciprocal, which rules out the
                // LMDI branch and makes the substitution method throw. Example: a denominator going
                // from 4 to 5 becomes factors 0.25 and 0.2.
                Double invDenVal0 = (denVal0 != null && Math.abs(denVal0) > EPSILON) ? 1.0 / denVal0 : null;
                Double invDenValT = (denValT != null && Math.abs(denValT) > EPSILON) ? 1.0 / denValT : null;
                childVals0Dict.put(invDenominatorIdInternal, invDenVal0);
                childValsTDict.put(invDenominatorIdInternal, invDenValT);
            } else { // Multiplicative
                childIdsListForCalc = new ArrayList<>(originalChildIds);
                for (String childId : originalChildIds) {
                    childVals0Dict.put(childId, allValuesBase.get(childId));
                    childValsTDict.put(childId, allValuesCurrent.get(childId));
                }
            }

            // Every factor, including the reciprocal, and both parent values must be strictly
            // positive; a null counts as not positive. Example: a parent going from -2 to 3 takes
            // the substitution path.
            boolean canUseLmdi = parentVal0 > 0 && parentValT > 0 &&
                    allValuesPositive(childVals0Dict) && allValuesPositive(childValsTDict);

            if (canUseLmdi) {
                attributionMethod = "LMDI";
                Map<String, Double> tempContributions = LMDI.calculateLMDIContributions(
                        parentVal0, parentValT, childIdsListForCalc, childVals0Dict, childValsTDict);
                // A null result from either method is treated as no contributions.
                contributionsAbs = (tempContributions != null) ? tempContributions : new HashMap<>();
            } else {
                attributionMethod = "ARITHMETIC_SUBSTITUTION";
                Map<String, Double> tempContributions = Arithmetic.calculateArithmeticContributionsMultiplicative(
                        childIdsListForCalc, childVals0Dict, childValsTDict);
                contributionsAbs = (tempContributions != null) ? tempContributions : new HashMap<>();
            }

            // Shares computed under the internal _inv_ key are moved to the real denominator ID so
            // that the storage loop below can find them.
            if (isDivision) {
                Map<String, Double> mappedContributions = new HashMap<>();
                mappedContributions.put(originalChildIds.get(0), contributionsAbs.getOrDefault(originalChildIds.get(0), 0.0));
                String invDenIdInternal = "_inv_" + originalChildIds.get(1);
                mappedContributions.put(originalChildIds.get(1), contributionsAbs.getOrDefault(invDenIdInternal, 0.0));
                contributionsAbs = mappedContributions;
            }
        }
        // LEAF 类型已在前面处理


        // --- 存储结果并递归 ---
        if (!contributionsAbs.isEmpty()) {
            for (String childId : originalChildIds) {
                double contribAbs = contributionsAbs.getOrDefault(childId, 0.0);
                // Example: a parentChange of 14 and a contribution of 6 give about 42.86 percent.
                // A parent change within EPSILON of zero gives 0 instead of dividing.
                double contribPct = (Math.abs(parentChange) > EPSILON) ? (contribAbs / parentChange) * 100 : 0.0;

                Map<String, Object> childMetricDef = lineageDefinitionsToUse.get(childId);
                // 当前子节点是否为叶子（叶子无需向下递归）
                boolean isLeafChild = childMetricDef != null && FORMULA_TYPE_LEAF.equals(childMetricDef.get("formula_type"));

                // Child values may be null here, for example for a child that the additive branch
                // treated as having zero change.
                Double childBaseVal = allValuesBase.get(childId);
                Double childCurrVal = allValuesCurrent.get(childId);

                // An entry is stored for every child, including leaves and children without a
                // definition.
                ResultStorage.storeAttributionResultEntry(
                        analysisRunId, metricId, childId,
                        parentVal0, parentValT, parentChange,
                        contribAbs, contribPct,
                        attributionMethod, currentLevel,
                        dimensionContextTuple, lineageDefinitionsToUse,
                        isLeafChild, childBaseVal, childCurrVal
                );

                if (!isLeafChild && childMetricDef != null) { // 确保子指标定义存在
                    // Each recursion goes one level deeper with the same data maps. There is no
                    // visited check, so the lineage must be acyclic or the recursion will not end.
                    runFormulaicAttributionWithData(
                            childId, lineageDefinitionsToUse,
                            allValuesBase, allValuesCurrent,
                            dimensionContextTuple, analysisRunId, currentLevel + 1
                    );
                }
            }
        }
    }

    // 判断所有值是否均为正数（null 视为非正）
    private static boolean allValuesPositive(Map<String, Double> values) {
        // An empty or missing map counts as all positive.
        if (values == null || values.isEmpty()) return true;
        for (Double value : values.values()) {
            if (value == null || value <= 0) {
                return false;
            }
        }
        return true;
    }

}
