/*
 * Maps each two-digit comparison code to a field-name token, and resolves a code back to its
 * constant with a fallback instead of null. The declaration order is not numeric order, so
 * values() yields 00, 05, 01, 02, 06, 03, 04.
 */
package kd.fi.psa.assistant.common.enums;

/**
 * 指标管理比较项枚举
 *
 */
public enum FasIndexComparisonEnum {
    C_00("00","_c00_"),
    C_05("05","_c05_"),
    C_01("01","_c01_"),
    C_02("02","_c02_"),
    C_06("06","_c06_"),
    C_03("03","_c03_"),
    C_04("04","_c04_");

    private final String code;
    private final String fieldName;

    FasIndexComparisonEnum(String code, String fieldName){
        this.code = code;
        this.fieldName = fieldName;
    }

    public String getCode() {
        return code;
    }

    public String getFieldName() {
        return fieldName;
    }

    public static FasIndexComparisonEnum getByCode(String code){
        for (FasIndexComparisonEnum value : FasIndexComparisonEnum.values()) {
            if (value.getCode().equals(code)){
                return value;
            }
        }
        // An unknown or null code ends here, so "99" gives C_00 and callers never receive null.
        return C_00;
    }
}
