/*
 * Maps unit category codes to localized names. Lookups by code fall back to the plain numerical
 * category, so callers always get a label.
 */
package kd.fi.psa.assistant.common.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum UnitCategoryEnum {
    AMOUNT("1", new MultiLangEnumBridge("金额","UnitCategoryEnum_0", "fi-psa-assistant")),
    QTY("2", new MultiLangEnumBridge("数量","UnitCategoryEnum_1", "fi-psa-assistant")),
    /**
     * 数值
     */
    NUMERICAL("0", new MultiLangEnumBridge("数值","UnitCategoryEnum_2", "fi-psa-assistant"));

    /**
     * Codes do not follow declaration order: NUMERICAL is "0" but is declared last.
     */
    private String code;

    MultiLangEnumBridge name;

    UnitCategoryEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Compares codes exactly. For example, "2" gives the quantity label, while "9", null or ""
     * falls through the loop and gives the NUMERICAL label.
     */
    public static String getName(String number) {
        for (UnitCategoryEnum category : UnitCategoryEnum.values()) {
            if (category.getCode().equals(number)) {
                return category.getName();
            }
        }
        return UnitCategoryEnum.NUMERICAL.getName();
    }
}
