/*
 * Direction of an indicator's change: stable "0", rising "1" or falling "2". Each carries a
 * localized label, and there is no lookup by code, so callers compare getCode() themselves.
 */
package kd.fi.psa.assistant.common.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum IndexChangeTrendEnum {
    STABILIZE("0",new MultiLangEnumBridge("相对稳定","IndexChangeTrendEnum_0","fi-psa-assistant")),
    RISE("1",new MultiLangEnumBridge("上升","IndexChangeTrendEnum_1","fi-psa-assistant")),
    DECLINE("2",new MultiLangEnumBridge("下降","IndexChangeTrendEnum_2","fi-psa-assistant"));

    String code;
    MultiLangEnumBridge label;
    IndexChangeTrendEnum(String code,MultiLangEnumBridge label){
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
