/*
 * Goal status flags, not reached as "0" and reached as "1", each paired with a label from the
 * fi-psa-assistant resource bundle.
 */
package kd.fi.psa.assistant.common.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum GoalStatusEnum {
    NOTREACH("0",new MultiLangEnumBridge("未达成","GoalStatusEnum_0","fi-psa-assistant")),
    REACH("1",new MultiLangEnumBridge("达成","GoalStatusEnum_1","fi-psa-assistant"));
    String code;
    MultiLangEnumBridge label;
    GoalStatusEnum(String code,MultiLangEnumBridge label){
        this.code = code;
        this.label = label;
    }
    public String getCode() {
        return code;
    }
    /**
     * The text is loaded again on every call, so it follows the current language.
     */
    public String getLabel(){
        return label.loadKDString();
    }
}
