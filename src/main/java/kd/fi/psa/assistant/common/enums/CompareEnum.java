/*
 * Pairs comparison codes "0" to "2" with localized labels for higher, lower and equal; getLabel
 * loads the text on every call, so it follows the current language.
 */
package kd.fi.psa.assistant.common.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum CompareEnum {
    HIGHER("0",new MultiLangEnumBridge("高于", "CompareEnum_0", "fi-psa-assistant")),
    BELOW("1",new MultiLangEnumBridge("低于", "CompareEnum_1", "fi-psa-assistant")),
    EQUALS("2",new MultiLangEnumBridge("等于", "CompareEnum_2", "fi-psa-assistant"));

    String code;
    MultiLangEnumBridge label;
    CompareEnum(String code, MultiLangEnumBridge label){
        this.code = code;
        this.label = label;
    }

    public String getCode(){
        return code;
    }

    public String getLabel(){
        return label.loadKDString();
    }

}
