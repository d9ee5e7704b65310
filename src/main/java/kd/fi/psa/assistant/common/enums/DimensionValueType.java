/*
 * Kinds of dimension value input, with conversion from a type string or from a dimension type
 * code.
 */
package kd.fi.psa.assistant.common.enums;

/**
 * @description：维度值信息类型
 * @title: DimensionValueType
 */
public enum DimensionValueType {

    BASEDATA("base"),

    DATE("date"),

    TEXT("text"),

    COMBO("combo"),

    ;

    private String type;

    DimensionValueType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Changes the type held by a shared constant; convertEnum switches on literal strings, so its
     * results do not follow such a change.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Unknown or null strings return null rather than throwing.
     */
    public static DimensionValueType convertEnum(String type){
        if(type == null) {
            return null;
        }
        switch (type){
            case "base":
                return BASEDATA;
            case "date":
                return DATE;
            case "text":
                return TEXT;
            case "combo":
                return COMBO;
            default:
                return null;
        }
    }

    /**
     * 根据业务维度类型进行类型转换
     * @param dimType   业务维度类型
     * @return 维度值信息类型，未知类型返回null
     */
    public static DimensionValueType convertEnumByDimType(String dimType){
        if(dimType == null) {
            return null;
        }
        // The cases follow DimensionTypeEnum codes: "1", "2" and "4" are DATABASE, ASSISTANTDATA
        // and PERIOD, all base data; "0" (UNDEFINED) and any other code return null.
        switch (dimType){
            case "1":
            case "2":
            case "4":
                return BASEDATA;
            case "3":
                return TEXT;
            case "5":
                return DATE;
            case "6":
                return COMBO;
            default:
                return null;
        }
    }

}
