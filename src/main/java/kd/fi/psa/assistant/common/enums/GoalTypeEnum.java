/*
 * Defines how a target counts as reached: above the target value "0", below it "1", or no
 * distinction "2". Each has a localized label.
 */
package kd.fi.psa.assistant.common.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum GoalTypeEnum {
    HEIGHT("0",new MultiLangEnumBridge("超过目标数值达成","GoalTypeEnum_0","fi-psa-assistant")),
    LOW("1",new MultiLangEnumBridge("低于目标数值达成","GoalTypeEnum_1","fi-psa-assistant")),
    NODEFINE("2",new MultiLangEnumBridge("不区分","GoalTypeEnum_2","fi-psa-assistant"));
    String code;
    MultiLangEnumBridge label;
    GoalTypeEnum(String code,MultiLangEnumBridge label){
        this.code = code;
        this.label = label;
    }
    public String getCode() {
        return code;
    }
    public String getLabel(){
        return label.loadKDString();
    }

    /**
     * Static lookup that goes straight from a code to its localized label. An unknown or null code
     * yields null, so callers must check for it before using the text.
     */
    public static String getLabel(String code){
        for (GoalTypeEnum goal:GoalTypeEnum.values()) {
            if (goal.getCode().equals(code)){
                return goal.getLabel();
            }
        }
        return null;
    }
}
