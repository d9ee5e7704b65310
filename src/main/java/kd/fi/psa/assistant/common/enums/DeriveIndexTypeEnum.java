/*
 * Two-digit codes for derived index kinds; there is no lookup by code, so callers compare
 * getCode() themselves.
 */
package kd.fi.psa.assistant.common.enums;

public enum DeriveIndexTypeEnum {

    /**
     * 预算派生指标类型
     */
    BUDGET("02"),

    /**
     * 督办的派生指标类型
     */
    SUPERVISE("03"),

    /**
     * 同比派生指标类型
     */
    YEARONYEAR("04"),
    /**
     * 环比派生指标类型
     */
    CHAINRATIO("05"),

    IMPLEMENTATIONRATE("06"),


    ;
    private String code;

    DeriveIndexTypeEnum(String code) {
        this.code = code;
    }

    public String getCode(){
        return  code;
    }

}
