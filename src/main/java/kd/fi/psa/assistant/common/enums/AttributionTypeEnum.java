/*
 * Holds the comparison types used by attribution analysis, each with a short numeric code, a
 * snake_case number and a localized name, and looks them up by number.
 */
package kd.fi.psa.assistant.common.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

/**
 * 归因分析归因对比类型枚举
 */
public enum AttributionTypeEnum {

    SAME_ATTRIBUTION("1", "same_attribution", new MultiLangEnumBridge("同比", "AttributionTypeEnum_0", "fi-psa-assistant")),
    PRIOR_ATTRIBUTION("2", "prior_attribution", new MultiLangEnumBridge("环比", "AttributionTypeEnum_1", "fi-psa-assistant")),
    PREREALITY_ATTRIBUTION("3", "prereality_attribution", new MultiLangEnumBridge("比预算", "AttributionTypeEnum_2", "fi-psa-assistant")),
    OTHER("0", "other", new MultiLangEnumBridge("其他", "AttributionTypeEnum_3", "fi-psa-assistant"));

    private final String code;

    private final String number;
    private final MultiLangEnumBridge nameBridge;

    AttributionTypeEnum(String code,String number, MultiLangEnumBridge nameBridge) {
        this.code = code;
        this.number = number;
        this.nameBridge = nameBridge;
    }

    /**
     * Unknown or null numbers resolve to OTHER, so this method never returns null.
     */
    public static AttributionTypeEnum getAttributionTypeByNumber(String number) {
        for (AttributionTypeEnum e : AttributionTypeEnum.values()) {
            if (e.getNumber().equals(number)) {
                return e;
            }
        }
        return AttributionTypeEnum.OTHER;
    }

    /**
     * Translates a number into its code: "prior_attribution" gives "2" and "other" gives "0". An
     * unmatched number is returned unchanged, so "xyz" comes back as "xyz".
     */
    public static String getAttributionType(String number) {
        for (AttributionTypeEnum e : AttributionTypeEnum.values()) {
            if (e.getNumber().equals(number)) {
                return e.getCode();
            }
        }
        return number;
    }

    /**
     * 判断当前枚举值是否有效（非OTHER）
     */
    public boolean isValidAttributionType() {
        // OTHER is also what unmatched numbers resolve to, so false covers both an explicit
        // "other" and any unknown number.
        return this != OTHER;
    }

    public String getCode() {
        return code;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return nameBridge.loadKDString();
    }
}
