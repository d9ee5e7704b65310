/*
 * Computes one parent metric value from an ordered list of child values, according to the
 * definition's "formula_type". The formula is a product, a two-item quotient, or a signed sum
 * keyed by the definition's "children" list. Bad arguments, a null child value, a count mismatch
 * or an unknown type are logged and return null instead of throwing, so callers must check for
 * null. Only a leaf definition throws.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.attribution;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.LogFactory;

public class Formulation {

    /**
     * Far smaller than Executor's 1e-9, so a denominator between the two thresholds is divided
     * normally here.
     */
    private static final double DIVISION_EPSILON = 1e-12; // 用于判断除数是否接近零

    /**
     * 根据传入的子指标值列表，为给定的父指标定义计算其值。
     *
     * @param parentMetricId 父指标的ID (主要用于日志记录)。
     * @param childValues    一个按顺序排列的子指标值的列表。
     *                       对于除法，列表的第一项是分子，第二项是分母。
     * @param metricDef      父指标的定义映射，包含了其公式类型和子指标结构。
     *                       例如: {"formula_type": "MULTIPLICATIVE"} 或
     *                             {"formula_type": "ADDITIVE_SUBTRACTIVE", "children": ["c1", "c2"]} 或
     *                             {"formula_type": "DIVISION"}
     * @return 计算得到的父指标值。如果计算因缺少子值或公式类型未知而无法进行，则返回 null。
     */
    public static Double applyFormula(String parentMetricId, List<Double> childValues, Map<String, Object> metricDef) {
        // parentMetricId is checked even though it is used only in log and exception messages.
        if (parentMetricId == null || childValues == null || metricDef == null) {
            LogFactory.getLog(ValueCalculator.class).error(ResManager.loadKDString("错误 (applyFormula): 输入参数不能为空。", "Formulation_0", "fi-psa-assistant", new Object[0]));
            return null;
        }

        String formulaType = (String) metricDef.get("formula_type");
        // Checked before the switch, because switching on a null string would throw
        // NullPointerException.
        if (formulaType == null) {
            LogFactory.getLog(ValueCalculator.class).error(ResManager.loadKDString("错误 (applyFormula): 指标 ", "Formulation_1", "fi-psa-assistant", new Object[0]) + parentMetricId + ResManager.loadKDString(" 的定义中缺少 'formula_type'。", "Formulation_2", "fi-psa-assistant", new Object[0]));
            return null;
        }

        switch(formulaType) {
            case "MULTIPLICATIVE":
                // An empty list gives 1.0, and any null value aborts the whole product.
                double multiplicativeResult= 1.0;
                for (Double val : childValues) {
                    if (val == null) {
                        LogFactory.getLog(ValueCalculator.class).error(ResManager.loadKDString("警告 (applyFormula): 指标 ", "Formulation_3", "fi-psa-assistant", new Object[0]) + parentMetricId + ResManager.loadKDString(" 的乘法计算中遇到null子值。", "Formulation_4", "fi-psa-assistant", new Object[0]));
                        return null;
                    }
                    multiplicativeResult *= val;
                }
                return multiplicativeResult;
            case "DIVISION":
                // Exactly two values are required, unlike Executor, which accepts longer child
                // lists and uses only the first two.
                if (childValues.size() != 2) {
                    LogFactory.getLog(ValueCalculator.class).error(ResManager.loadKDString("错误 (applyFormula): 除法指标 ", "Formulation_11", "fi-psa-assistant", new Object[0]) + parentMetricId + ResManager.loadKDString(" 应有2个子项，实际有 ", "Formulation_12", "fi-psa-assistant", new Object[0]) + childValues.size() + ResManager.loadKDString(" 个。", "Formulation_13", "fi-psa-assistant", new Object[0]));
                    return null;
                }
                // childValues.get(0) 是分子, childValues.get(1) 是分母
                Double numeratorVal = childValues.get(0);
                Double denominatorVal = childValues.get(1);

                if (numeratorVal == null || denominatorVal == null) {
                    LogFactory.getLog(ValueCalculator.class).error(ResManager.loadKDString("警告 (applyFormula): 除法指标 ", "Formulation_14", "fi-psa-assistant", new Object[0]) + parentMetricId + ResManager.loadKDString(" 的分子或分母为null。", "Formulation_15", "fi-psa-assistant", new Object[0]));
                    return null;
                }
                // If both values are near zero the result is 0.0 instead of NaN. Otherwise it is
                // infinite with the quotient's sign; for example, 5 over -1e-13 gives negative
                // infinity.
                if (Math.abs(denominatorVal) < DIVISION_EPSILON) { // 分母接近0
                    if (Math.abs(numeratorVal) < DIVISION_EPSILON) {
                        return 0.0;
                    } else {
                        return Math.copySign(Double.POSITIVE_INFINITY, numeratorVal * denominatorVal);
                    }
                }
                // Example: 12 over 4 returns 3.0.
                return numeratorVal / denominatorVal;
            case "ADDITIVE_SUBTRACTIVE":
                // Values are matched to IDs by position, so childValues must follow the order of
                // the "children" list.
                Double additiveResult = 0.0;
                List<String> childIds = (List<String>) metricDef.get("children");
                Map<String, Integer> childSigns = (Map<String, Integer>) metricDef.get("child_signs");

                if (childIds == null) {
                    LogFactory.getLog(ValueCalculator.class).error(ResManager.loadKDString("错误 (applyFormula): ADDITIVE_SUBTRACTIVE 指标 ", "Formulation_5", "fi-psa-assistant", new Object[0]) + parentMetricId + ResManager.loadKDString(" 缺少 'children' 定义。", "Formulation_6", "fi-psa-assistant", new Object[0]));
                    return null;
                }
                if (childSigns == null) { // 如果没有符号信息，默认全为正
                    childSigns = new HashMap<>(childIds.size());
                    for (String id : childIds) {
                        childSigns.put(id, 1);
                    }
                }

                // A size mismatch returns null before any value is added, so no partial sum is
                // ever returned.
                if (childValues.size() != childIds.size()) {
                    LogFactory.getLog(ValueCalculator.class).error(ResManager.loadKDString("错误 (applyFormula): 指标 ", "Formulation_1", "fi-psa-assistant", new Object[0]) + parentMetricId + ResManager.loadKDString(" 的子项值数量 (", "Formulation_7", "fi-psa-assistant", new Object[0]) + childValues.size() + ResManager.loadKDString(") 与定义 (", "Formulation_8", "fi-psa-assistant", new Object[0]) + childIds.size() + ResManager.loadKDString(") 不符。", "Formulation_9", "fi-psa-assistant", new Object[0]));
                    return null;
                }
                for (int i = 0; i < childValues.size(); i++) {
                    Double val = childValues.get(i);
                    if (val == null) {
                        LogFactory.getLog(ValueCalculator.class).error(ResManager.loadKDString("警告 (applyFormula): 指标 ", "Formulation_3", "fi-psa-assistant", new Object[0]) + parentMetricId + ResManager.loadKDString(" 的加减法计算中遇到null子值。", "Formulation_10", "fi-psa-assistant", new Object[0]));
                        return null;
                    }
                    String childId = childIds.get(i);
                    // IDs missing from a supplied sign map count as +1.
                    int sign = childSigns.getOrDefault(childId, 1);
                    // Example: children [a, b] with signs {a:1, b:-1} and values [100, 30] give
                    // 70.0.
                    additiveResult += sign * val;
                }
                return additiveResult;
            case "LEAF":
                // Leaf values are never computed here, so this is the one case that throws instead
                // of returning null.
                throw new IllegalArgumentException(ResManager.loadKDString("不应为叶子节点 ", "Formulation_16", "fi-psa-assistant", new Object[0]) + parentMetricId + ResManager.loadKDString(" 调用 applyFormula。叶子节点的值应直接从输入数据中获取。", "Formulation_17", "fi-psa-assistant", new Object[0]));

            default:
                // An unrecognised type is logged and yields null.
                LogFactory.getLog(ValueCalculator.class).error(ResManager.loadKDString("错误 (applyFormula): 未知的公式类型 '", "Formulation_18", "fi-psa-assistant", new Object[0]) + formulaType + ResManager.loadKDString("' 用于指标 ", "Formulation_19", "fi-psa-assistant", new Object[0]) + parentMetricId + "。");
                return null;

        }
    }
}
