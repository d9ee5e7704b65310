/*
 * Tells whether higher or lower values of an indicator are better, or neither, each with a
 * localized label. Both static lookups return null for an unknown or null code instead of a
 * default, so callers must check the result; getLabel(String) gives the label, getEnum the
 * constant.
 */
package kd.fi.psa.assistant.common.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum EvaluationTypeEnum {

    HIGHERBETTER("0",new MultiLangEnumBridge("越高越好", "EvaluationTypeEnum_0", "fi-psa-assistant")),
    LOWERBETTER("1",new MultiLangEnumBridge("越低越好", "EvaluationTypeEnum_1", "fi-psa-assistant")),
    NODEFINE("2",new MultiLangEnumBridge("不区分", "EvaluationTypeEnum_2", "fi-psa-assistant"));

    String code;
    MultiLangEnumBridge label;
    EvaluationTypeEnum(String code, MultiLangEnumBridge label){
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label.loadKDString();
    }

    /**
     * Static overload taking a code; a String argument resolves here rather than to the instance
     * getter.
     */
    public static String getLabel(String code){
        for(EvaluationTypeEnum evaluationType : EvaluationTypeEnum.values() ){
            if( evaluationType.getCode().equals(code) ){
                return evaluationType.getLabel();
            }
        }
        return null;
    }

    /**
     * Same scan as getLabel(String), but returns the constant so the caller can read both code and
     * label.
     */
    public static EvaluationTypeEnum getEnum(String code){
        for(EvaluationTypeEnum evaluationType : EvaluationTypeEnum.values() ){
            if( evaluationType.getCode().equals(code) ){
                return evaluationType;
            }
        }
        return null;
    }

}
