/*
 * Splits a parent value's change among its children with the additive log-mean Divisia formula.
 * Each child gets L(Yt, Y0) · ln(Xit/Xi0), where L is the logarithmic mean of the parent's two
 * values. The method first checks its inputs, then computes one weight for the parent and one term
 * per child. It then rescales all terms so they sum to the parent's change. Input the logarithms
 * cannot take, or a NaN or infinite result, gives 0.0 and a log line instead of an exception, so
 * every id in the child list always ends up with an entry.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.attribution;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.resource.ResManager;

public class LMDI {

    /**
     * Uses java.util.logging, so the warning, severe, info and fine calls below follow that
     * logger's level configuration.
     */
    private static final Logger logger = Logger.getLogger(LMDI.class.getName());
    // 精度与重标定常量
    private static final double EPSILON = 1e-9;
    /**
     * The sum of contributions must miss the parent's change by more than this before step 3
     * rescales them.
     */
    private static final double RESCALE_THRESHOLD = 1e-6;

    /**
     * 使用LMDI (对数平均迪氏指数) 方法计算子指标对父指标增长的贡献。
     * @param parentVal0 基期父指数
     * @param parentValT 当期父指数
     * @param childIdsList 子指数ID列表
     * @param childVals0Dict 基期子指数字典
     * @param childValsTDict 当期子指数字典
     * @return 子指标对父指标增长的贡献
     */
    public static Map<String, Double> calculateLMDIContributions(
            double parentVal0, double parentValT,
            List<String> childIdsList,
            Map<String, Double> childVals0Dict,
            Map<String, Double> childValsTDict) {

        // Parent values are primitives, so only the collections can be null here.
        if (childIdsList == null || childVals0Dict == null || childValsTDict == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("输入参数 childIdsList, childVals0Dict, childValsTDict 不能为null",
                "LMDI_0", "fi-psa-assistant"));
        }

        Map<String, Double> contributions = new HashMap<>();
        // Used both for the no-change early exits and as the target sum in step 3.
        double deltaParent = parentValT - parentVal0;

        // LMDI对数运算前检查 (父指数)
        if (parentVal0 <= 0 || parentValT <= 0) {
            logger.warning(String.format(ResManager.loadKDString("警告 (LMDI): 父指标包含非正值 (Y0=%.6f, Yt=%.6f)。LMDI结果可能无效或不适用。",
                "LMDI_1", "fi-psa-assistant"), parentVal0, parentValT));
            // The logarithm is undefined for zero or negative values, so every child gets 0.0
            // whether or not the parent changed.
            for(String childId : childIdsList) contributions.put(childId, 0.0); // 默认所有贡献为0
            if (Math.abs(deltaParent) < EPSILON) return contributions; // 如果父指标也无变化，直接返回
            // 否则，如果父指标有变化但基期或当期为非正，LMDI无法正确分解
            // 这里我们让所有贡献为0，调用者可能需要处理这种情况（例如总贡献也为0）
            logger.severe(ResManager.loadKDString("错误 (LMDI): 无法处理父指标的非正值。",
                "LMDI_2", "fi-psa-assistant"));
            return contributions;
        }

        // With no parent change every contribution is zero, and returning here also keeps the
        // weight below from dividing 0 by 0.
        if (Math.abs(deltaParent) < EPSILON) {
            for(String childId : childIdsList) contributions.put(childId, 0.0);
            return contributions;
        }
        
        // 步骤 1: 计算权重 L(Yt, Y0)
        double lYtY0;
        try {
            if (Math.abs(parentValT - parentVal0) < EPSILON) {
                lYtY0 = parentValT;
            } else {
                double logYtMinusLogY0 = Math.log(parentValT) - Math.log(parentVal0);
                if (Math.abs(logYtMinusLogY0) < EPSILON) {
                     lYtY0 = (parentValT + parentVal0) / 2.0;
                } else {
                    // Example: Y0=100, Yt=121 gives L = 21 / ln(1.21) ≈ 21 / 0.19062 ≈ 110.17.
                    lYtY0 = (parentValT - parentVal0) / logYtMinusLogY0;
                }
            }
            if (Double.isNaN(lYtY0) || Double.isInfinite(lYtY0)) {
                throw new ArithmeticException(ResManager.loadKDString("计算 L(Yt, Y0) 结果无效 (NaN 或 Infinite)。",
                    "LMDI_3", "fi-psa-assistant"));
            }
        } catch (ArithmeticException arithEx) {
            logger.log(Level.SEVERE, String.format(ResManager.loadKDString("错误 (LMDI): 计算L(Yt, Y0)失败: %s. Y0=%.6f, Yt=%.6f",
                "LMDI_4", "fi-psa-assistant"), arithEx.getMessage(), parentVal0, parentValT));
            for(String childId : childIdsList) contributions.put(childId, 0.0); // 返回0贡献
            return contributions; 
        }

        // 步骤 2: 对每个子指标计算贡献
        for (String childId : childIdsList) {
            Double xI0Obj = childVals0Dict.get(childId);
            Double xItObj = childValsTDict.get(childId);

            // A child missing from either period's map gets 0.0 and is still counted in the step 3
            // sum.
            if (xI0Obj == null || xItObj == null) {
                logger.warning(String.format("警告 (LMDI): 子指标 %s 数据缺失。", childId));
                contributions.put(childId, 0.0);
                continue;
            }
            double xI0 = xI0Obj;
            double xIt = xItObj;

            // LMDI对数运算前检查 (子指数)
            if (xI0 <= 0 || xIt <= 0) {
                logger.warning(String.format(ResManager.loadKDString("警告 (LMDI): 子指标 %s 包含非正值 (Xi0=%.6f, Xit=%.6f)。LMDI结果可能无效。",
                    "LMDI_5", "fi-psa-assistant"), childId, xI0, xIt));
                contributions.put(childId, 0.0); // 对无效数据返回0贡献
                continue;
            }

            double contribution;
            // Values equal within EPSILON make ln(Xit/Xi0) about 0, so the logarithm is skipped.
            if (Math.abs(xIt - xI0) < EPSILON) {
                contribution = 0.0;
            } else {
                try {
                    double lnRatioXi = Math.log(xIt / xI0);
                    // Continuing the example, a child going 10→11 gets 110.17 · ln(1.1) ≈ 110.17 ·
                    // 0.09531 ≈ 10.5; two such children sum to 21, the parent's change.
                    contribution = lYtY0 * lnRatioXi;
                    
                    if (Double.isNaN(contribution) || Double.isInfinite(contribution)) {
                        throw new ArithmeticException(ResManager.loadKDString("计算贡献结果无效 (NaN 或 Infinite)。",
                            "LMDI_6", "fi-psa-assistant"));
                    }
                } catch (ArithmeticException arithEx) {
                    logger.log(Level.SEVERE, String.format(ResManager.loadKDString("错误 (LMDI): 计算子指标 %s 贡献失败: %s. Xi0=%.6f, Xit=%.6f",
                        "LMDI_7", "fi-psa-assistant"), childId, arithEx.getMessage(), xI0, xIt));
                    contribution = 0.0; // 对特定子项出错，贡献为0
                }
            }
            contributions.put(childId, contribution);
        }

        // 步骤 3: 贡献度调整以确保守恒性
        double currentSumContrib = contributions.values().stream().mapToDouble(Double::doubleValue).sum();

        // A zero sum, for example when every child was zeroed above, is excluded so the scale
        // factor never divides by zero.
        if (Math.abs(deltaParent) > EPSILON && Math.abs(currentSumContrib - deltaParent) > RESCALE_THRESHOLD && Math.abs(currentSumContrib) > EPSILON) {
            // Example: contributions summing to 20 against a change of 21 give factor 1.05, so
            // 8→8.4 and 12→12.6; entries at 0.0 stay 0.0.
            double scaleFactor = deltaParent / currentSumContrib;
            logger.info(String.format(ResManager.loadKDString("信息 (LMDI): 执行贡献度调整。原始和: %.10f, 目标: %.10f, 缩放因子: %.10f",
                "LMDI_8", "fi-psa-assistant"), currentSumContrib, deltaParent, scaleFactor));

            for (Map.Entry<String, Double> entry : contributions.entrySet()) {
                // setValue changes values in place without altering the map's structure, so
                // iterating while updating is allowed.
                entry.setValue(entry.getValue() * scaleFactor);
            }
        } else if (Math.abs(currentSumContrib - deltaParent) > RESCALE_THRESHOLD) {
            logger.fine(String.format(ResManager.loadKDString("信息 (LMDI): 未执行调整。差异: %.10f, 阈值: %.10f, 原始和: %.10f, 目标: %.10f",
                "LMDI_9", "fi-psa-assistant"), Math.abs(currentSumContrib - deltaParent), RESCALE_THRESHOLD, currentSumContrib, deltaParent));
        }
        
        return contributions;
    }
}
