/*
 * Codes telling whether a derived index value is computed by the system or taken from an index
 * query.
 */
package kd.fi.psa.assistant.common.enums;

import kd.bos.exception.KDBizException;

public enum DeriveIndexFetchTypeEnum {
    /**
     * 由系统计算的
     */
    SYSTEM_CALC("0"),
    /**
     * 从指标查询的
     */
    FASINDEX("1"),
    ;
    private final String code;

    DeriveIndexFetchTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static DeriveIndexFetchTypeEnum getEnumByCode(String code) {
        for (DeriveIndexFetchTypeEnum item : DeriveIndexFetchTypeEnum.values()) {
            if (item.getCode().equals(code)) {
                return item;
            }
        }
        // Unlike lookups that fall back, an unknown or null code throws KDBizException, so callers
        // get no null result.
        throw new KDBizException("not exit DeriveIndexFetchTypeEnum by " + code);
    }
}
