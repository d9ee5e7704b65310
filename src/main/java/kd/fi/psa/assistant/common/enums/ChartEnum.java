/*
 * Ties each chart kind to a code, a localized name and an entity name, all read through getters.
 * No lookup by code is defined, so callers reference the constants directly.
 */
package kd.fi.psa.assistant.common.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum ChartEnum {

    INDEXANALYSIS("indexanalysis", new MultiLangEnumBridge("单指标图表", "ChartEnum_0", "fi-psa-assistant"), "iba_indexanalysis_mb"),
    SIXABILITIES("sixabilities", new MultiLangEnumBridge("六大能力图表", "ChartEnum_1", "fi-psa-assistant"), "psa_six_abilities_mb"),
    OVERALLANALYSIS("overallanalysis", new MultiLangEnumBridge("综合诊断分析图表", "ChartEnum_2", "fi-psa-assistant"), "psa_overallanalysis_mb");

    ChartEnum(String code, MultiLangEnumBridge name, String entityName) {
        this.code = code;
        this.name = name;
        this.entityName = entityName;
    }

    /**
     * These fields are package-private and not final, so code in this package can reassign them on
     * the shared constants.
     */
    String code;
    MultiLangEnumBridge name;
    String entityName;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getEntityName() {
        return entityName;
    }
}
