/*
 * Gives each child of a sum or difference its signed absolute change as its contribution, so the
 * contributions add up to the signed total of the children's changes.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.attribution;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;

public class Delta {
    /**
     * 计算加减法聚合的Delta归因贡献。
     *
     * @param parentChange 父指标的绝对变化量 (Y_t - Y_0)。
     * @param childChangesDict 字典，键为子指标ID，值为子指标从基期到报告期的绝对变化量 (c_t - c_0)。
     * @param childSignsDict 可选字典，键为子指标ID，值为表示其在父公式中符号的整数 (+1 或 -1)。如果为null，则默认为全是+1。
     * @return 字典，键为子指标ID，值为其绝对贡献。
     * @throws IllegalArgumentException 如果输入参数无效。
     */
    public static Map<String, Double> calculateDeltaContributions(double parentChange,
                                                                  Map<String, Double> childChangesDict,
                                                                  Map<String, Integer> childSignsDict) {
        if (childChangesDict == null) {
            throw new IllegalArgumentException( ResManager.loadKDString("childChangesDict 不能为 null", "Delta_0", "fi-psa-assistant", new Object[0]));
        }
        Map<String, Double> contributions = new HashMap<>(10);

        Map<String, Integer> effectiveSigns;
        // Without a sign map, every child counts as +1.
        if (childSignsDict == null) {
            effectiveSigns = childChangesDict.keySet().stream().collect(Collectors.toMap(key -> key, key -> 1));
        } else {
            effectiveSigns = childSignsDict;
        }

        for (Map.Entry<String, Double> entry : childChangesDict.entrySet()) {
            String childId = entry.getKey();
            Double childDelta = entry.getValue();
            // Children absent from a supplied sign map also default to +1. Sign entries for IDs
            // that are not in the change map are ignored.
            int sign = effectiveSigns.getOrDefault(childId, 1);
            // Example: a child whose value fell from 80 to 50 has a change of -30; with sign -1 it
            // contributes +30.
            double contribution = sign * childDelta;
            contributions.put(childId, contribution);
        }
        return contributions;
    }
    /**
     * 计算加减法聚合的Delta归因贡献 (重载，不带符号信息)。
     */
    public static Map<String, Double> calculateDeltaContributions(double parentChange, Map<String, Double> childChangesDict) {
        // Gives the same result as passing a null sign map, so all children count as +1.
        return calculateDeltaContributions(parentChange, childChangesDict, null);
    }
}
