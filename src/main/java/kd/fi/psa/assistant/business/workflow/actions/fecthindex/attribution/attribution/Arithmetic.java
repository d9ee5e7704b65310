/*
 * Splits the change of a product into one absolute share per child by swapping base values for
 * current values one child at a time, in list order. Each step's product minus the previous step's
 * product is that child's share. The shares therefore add up to the current product minus the base
 * product, and a different list order gives different shares.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.attribution;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 算术归因相关的静态方法类。
 */
public class Arithmetic {

    /**
     * 计算乘法聚合的算术归因 (逐项替换)。
     *
     * @param childIdsList An ordered list of child metric IDs (either original or internal for division denominator).
     * @param childVals0Dict A dictionary mapping child metric IDs to base period values.
     * @param childValsTDict A dictionary mapping child metric IDs to current period values.
     * @return A dictionary mapping child IDs to their absolute contributions.
     * @throws IllegalArgumentException if inputs are null or missing child data.
     */
    public static Map<String, Double> calculateArithmeticContributionsMultiplicative(
            List<String> childIdsList,
            Map<String, Double> childVals0Dict,
            Map<String, Double> childValsTDict) {

        // All three maps and the list are required. A child missing from either value map, or
        // mapped to null, also fails with IllegalArgumentException rather than being skipped.
        if (childIdsList == null || childVals0Dict == null || childValsTDict == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("输入参数不能为null", "Arithmetic_0", "fi-psa-assistant"
                    , new Object[0]));
        }

        Map<String, Double> contributions = new HashMap<>(10);
        // This is the product of all base values. An empty list leaves it at 1.0 and gives an
        // empty result.
        double y0Compound = 1.0;
        for (String cid : childIdsList) {
            Double val = childVals0Dict.get(cid);
            if (val == null) {
                throw new IllegalArgumentException( ResManager.loadKDString("基期数据中缺少子指标: ", "Arithmetic_1", "fi-psa-assistant"
                        , new Object[0]) + cid);
            }
            y0Compound *= val;
        }

        double yPrevStep = y0Compound;

        for (int i = 0; i < childIdsList.size(); i++) {
            String childId = childIdsList.get(i);
            double yNextCompound = 1.0;
            for (int j = 0; j < childIdsList.size(); j++) {
                String cidInner = childIdsList.get(j);
                double valueToUse;
                // Children up to and including position i take current values and the rest keep
                // base values, so step i differs from step i-1 only in child i.
                if (j <= i) {
                    Double val = childValsTDict.get(cidInner);
                    if (val == null) {
                        throw new IllegalArgumentException(ResManager.loadKDString("报告期数据中缺少子指标: ", "Arithmetic_2", "fi-psa-assistant", new Object[0]) + cidInner);
                    }
                    valueToUse = val;
                } else {
                    Double val = childVals0Dict.get(cidInner);
                    if (val == null) {
                        throw new IllegalArgumentException(ResManager.loadKDString("基期数据中缺少子指标: ", "Arithmetic_1", "fi-psa-assistant", new Object[0]) + cidInner);
                    }
                    valueToUse = val;
                }
                yNextCompound *= valueToUse;
            }

            // Example with base a=2, b=3 and current a=4, b=5: y0 is 6. Step a gives 4*3=12, so a
            // gets 6. Step b gives 4*5=20, so b gets 8. The shares sum to 14.
            double contribution = yNextCompound - yPrevStep;
            // A repeated ID overwrites its earlier share, so the map then no longer sums to the
            // total change.
            contributions.put(childId, contribution);
            yPrevStep = yNextCompound;
        }
        return contributions;
    }
}
