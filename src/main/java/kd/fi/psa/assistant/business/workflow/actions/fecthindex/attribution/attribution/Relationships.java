/*
 * Looks up a metric's display name in a tree definition. It falls back to the metric id when the
 * definition map, the metric's entry or a String "name" value is absent; a null id gives null.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.attribution;

import java.util.Map;

/**
 * @className: Relationships
 * @description 归因分析指标关系管理类
 */
public class Relationships {

    /**
     * 根据指标ID获取指标名称。
     */
    public static String getMetricName(String metricId, Map<String, Map<String, Object>> lineageDefinitionsToUse) {
        if (metricId == null) {
            return null;
        }

        // 如果没有提供定义，则直接返回ID本身作为名称
        if (lineageDefinitionsToUse == null) {
            return metricId;
        }

        Map<String, Object> definition = lineageDefinitionsToUse.get(metricId);
        if (definition != null) {
            Object nameObj = definition.get("name"); // 尝试获取名为 "name" 的字符串
            // A name of any other type also falls back to the id.
            if (nameObj instanceof String) {
                return (String) nameObj;
            }
        }

        // 如果未找到定义或定义中没有名称，则返回ID本身
        return metricId;
    }
}
