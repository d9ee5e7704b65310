/*
 * Defines the three analysis periods: year to date, quarter and month. Each period carries a
 * stored value, an analysis scene code, a period name and a scene name. A stored value is turned
 * back into a constant with getVariationTypeValue, and the two names are localized on every read.
 */
package kd.fi.psa.assistant.common.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum VariationTypeEnum {
    THIS_YEAR("1", "annual_analysis",new MultiLangEnumBridge("本年累计","VariationTypeEnum_0","fi-psa-assistant"),new MultiLangEnumBridge("年度分析","VariationTypeEnum_1","fi-psa-assistant")),
    THIS_QUARTER("2", "quarterly_analysis",new MultiLangEnumBridge("本季","VariationTypeEnum_2","fi-psa-assistant"),new MultiLangEnumBridge("季度分析","VariationTypeEnum_3","fi-psa-assistant")),
    THIS_MONTH("3", "monthly_analysis",new MultiLangEnumBridge("本月","VariationTypeEnum_4","fi-psa-assistant"),new MultiLangEnumBridge("月度分析","VariationTypeEnum_5","fi-psa-assistant"));

    private final String value;
    private final String sceneCode;
    private final MultiLangEnumBridge sceneName;
    private final MultiLangEnumBridge name;

    /**
     * The constructor takes name before sceneName, which is the reverse of the field order. A new
     * constant must pass the period label third and the scene label fourth.
     */
    VariationTypeEnum(String value, String sceneCode, MultiLangEnumBridge name, MultiLangEnumBridge sceneName) {
        this.value = value;
        this.name = name;
        this.sceneCode = sceneCode;
        this.sceneName = sceneName;
    }

    /**
     * Matching is exact and case-sensitive. For example, "2" returns THIS_QUARTER. Unknown values
     * return null, and so does a null argument, because String.equals(null) is false.
     */
    public static VariationTypeEnum getVariationTypeValue(String value) {
        for (VariationTypeEnum en : values()) {
            if (en.getValue().equals(value)) {
                return en;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    /**
     * Both getters resolve the bridge on every call, so the text follows the current language.
     */
    public String getName() {
        return name.loadKDString();
    }

    public String getSceneCode() {
        return sceneCode;
    }
    public String getSceneName() {
        return sceneName.loadKDString();
    }
}
