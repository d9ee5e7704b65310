/*
 * Numeric display type of an indicator, regular "0" or percentage "1". Labels are localized and
 * loaded on each getLabel call, and there is no reverse lookup by code.
 */
package kd.fi.psa.assistant.common.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum NumericalTypeEnum {
    CONVENTION("0",new MultiLangEnumBridge("常规","NumericalTypeEnum_0","fi-psa-assistant")),PERCENTAGE("1",new MultiLangEnumBridge("百分比","NumericalTypeEnum_1","fi-psa-assistant"));
    String code;
    MultiLangEnumBridge label;
    NumericalTypeEnum(String code,MultiLangEnumBridge label){
        this.code = code;
        this.label = label;
    }
    public String getCode() {
        return code;
    }
    public String getLabel(){
        return label.loadKDString();
    }
}
