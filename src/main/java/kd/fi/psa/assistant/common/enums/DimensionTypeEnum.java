/*
 * Dimension type codes as stored in a dimension record's dimensiontype field. getEnum resolves a
 * code and throws KDBizException for unknown ones, while eqScene compares a type with a code, a
 * constant or a dimension record. DATABASE and PERIOD count as one scene in that comparison, and
 * isDataBaseType groups DATABASE, ASSISTANTDATA and PERIOD.
 */
package kd.fi.psa.assistant.common.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum DimensionTypeEnum {
    DATABASE("1"),
    ASSISTANTDATA("2"),
    OTHER("3"),
    PERIOD("4"),
    DATE("5"),
    DENUMS("6"),
    UNDEFINED("0"),

    ;
    public static final String fieldname = "dimensiontype";
    private final String code;


    DimensionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static DimensionTypeEnum getEnum(String code) {
        for (DimensionTypeEnum value : values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        throw new KDBizException(ResManager.loadKDString("维度类型未定义。", "DimensionTypeEnum_0", "fi-psa-assistant"));
    }

    /**
     * 数据库类型与期间类型视为同一场景
     *
     * @param code 维度类型code或者维度类型枚举
     * @return 是否属于同一场景
     */
    public boolean eqScene(Object code) {
        // PERIOD.eqScene("1") is true because "1" is DATABASE's code, while OTHER.eqScene("1")
        // falls through to eq and is false.
        if (DATABASE.eq(this) || PERIOD.eq(this)) {
            return DATABASE.eq(code) || PERIOD.eq(code);
        }
        return eq(code);
    }

    public boolean eqScene(DynamicObject dimension) {
        // Reads the code string from the record, so the string branch of eq does the matching.
        String dimensionType = dimension.getString(fieldname);
        return eqScene(dimensionType);
    }

    public boolean isDataBaseType() {
        return DATABASE == this || ASSISTANTDATA == this || PERIOD == this;
    }

    /**
     * Accepts either a code string or a constant; any other object, null included, matches only by
     * identity, so null always gives false.
     */
    boolean eq(Object code) {
        if (code instanceof String) {
            return getCode().equals(code);
        }
        return this == code;
    }


}
