/*
 * Checks a metric tree definition before it is used for calculation. The definition is a map from
 * metric ID to a definition map. validateTreeDefinition walks every entry and requires a non-null
 * definition. It passes the raw children value to getValidatedChildren, which confirms that each String
 * child ID is itself a key of the tree. It then enforces the child count for the three computed
 * formula types. The first violation ends validation with an IllegalArgumentException carrying a
 * localized message, and nothing is returned or changed on success.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.attribution;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

public class TreeValidator {

    /**
     * 校验指标树定义的合法性。
     * @param treeDef 指标树定义
     */
    public static void validateTreeDefinition(Map<String, Map<String, Object>> treeDef) {
        if (treeDef == null || treeDef.isEmpty()) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("指标树定义 (treeDefinition) 必须是一个非空的Map。",
                            "TreeValidator_0",
                            "fi-psa-assistant",
                            new Object[0]));
        }

        // The key set is the full set of valid child IDs, so any metric in the same map may be
        // used as a child; only existence is checked.
        Set<String> allDefinedIds = treeDef.keySet();

        for (Map.Entry<String, Map<String, Object>> entry : treeDef.entrySet()) {
            String metricId = entry.getKey();
            Map<String, Object> definition = entry.getValue();

            if (definition == null) {
                throw new IllegalArgumentException(ResManager.loadKDString("指标 '",
                        "TreeValidator_1",
                        "fi-psa-assistant",
                        new Object[0])
                        + metricId
                        + ResManager.loadKDString("' 的定义必须是一个Map。",
                        "TreeValidator_2",
                        "fi-psa-assistant",
                        new Object[0]));
            }

            Object formulaTypeObj = definition.get("formula_type");
            Object childrenObj = definition.get("children");

            // A missing or non-String formula_type becomes null and matches none of the branches
            // below. Such a metric, like LEAF or any other type, gets only the child-existence
            // check.
            String formulaType = formulaTypeObj instanceof String ? (String) formulaTypeObj : null;
            // Child existence is checked before the count rules, so an undefined child is reported
            // even when the child count is also wrong.
            List<?> children = getValidatedChildren(childrenObj, allDefinedIds, metricId);

            // DIVISION needs exactly two children; a list of three fails with 3 in the message.
            // The count includes non-String entries that getValidatedChildren skipped.
            if ("DIVISION".equals(formulaType)) {
                if (children.size() != 2) {
                    throw new IllegalArgumentException(
                            String.format(
                                    ResManager.loadKDString(
                                            "除法指标 '%s' 定义错误：必须有且仅有2个子项，但收到了 %d 个。",
                                            "TreeValidator_3",
                                            "fi-psa-assistant",
                                            new Object[0]),
                                    metricId, children.size()));
                }
            }
            else if ("MULTIPLICATIVE".equals(formulaType)) {
                // MULTIPLICATIVE and ADDITIVE_SUBTRACTIVE have a lower bound of 2 and no upper
                // bound; a missing children key counts as 0 and fails.
                if (children.size() < 2) {
                    throw new IllegalArgumentException(
                            String.format(
                                    ResManager.loadKDString(
                                            "乘法指标 '%s' 定义错误：必须至少有2个子项，但收到了 %d 个。",
                                            "TreeValidator_4",
                                            "fi-psa-assistant",
                                            new Object[0]),
                                    metricId, children.size()));
                }
            }
            else if ("ADDITIVE_SUBTRACTIVE".equals(formulaType)) {
                if (children.size() < 2) {
                    throw new IllegalArgumentException(
                            String.format(
                                    ResManager.loadKDString("加减法指标 '%s' 定义错误：必须至少有2个子项，但收到了 %d 个。",
                                            "TreeValidator_5",
                                            "fi-psa-assistant",
                                            new Object[0]),
                                    metricId, children.size()));
                }
            }
        }
    }

    /**
     * Returns the children value as a List, or an empty list when it is absent or not a List.
     * Throws if any String element names a metric that is not a key of the tree. Non-String
     * elements are skipped without error but stay in the returned list and so still count toward
     * the size.
     */
    private static List<?> getValidatedChildren(Object childrenObj,
                                      Set<String> allDefinedIds,
                                      String metricId) {
        List<?> children = childrenObj instanceof List ? (List<?>) childrenObj : Collections.emptyList();
        for (Object childObj : children) {
            if (!(childObj instanceof String)) {
                continue;
            }
            String childId = (String) childObj;
            if (!allDefinedIds.contains(childId)) {
                // Reuses key TreeValidator_1 from the null-definition message as the shared
                // message prefix.
                throw new IllegalArgumentException(ResManager.loadKDString("指标 '",
                        "TreeValidator_1",
                        "fi-psa-assistant",
                        new Object[0])
                        + metricId
                        + ResManager.loadKDString("' 的子项 '",
                        "TreeValidator_6",
                        "fi-psa-assistant",
                        new Object[0])
                        + childId
                        + ResManager.loadKDString("' 未在指标树中定义。",
                        "TreeValidator_7",
                        "fi-psa-assistant",
                        new Object[0]));
            }
        }
        return children;
    }
}
