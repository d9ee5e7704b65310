/*
 * Error outcomes for indicator queries, with four-digit codes from "0001" to "0006": indicator not
 * found, no actual value, no permission, several models matching, no model matching, or a message
 * needed.
 */
package kd.fi.psa.assistant.common.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

/**
 * @Description 错误返还枚举
 **/
public enum IndexErrorEnum {
    NOT_FIND("0001",new MultiLangEnumBridge("指标找不到","IndexErrorEnum_0","fi-psa-assistant")),
    NO_VALUE("0002", new MultiLangEnumBridge("实际值没数据","IndexErrorEnum_1","fi-psa-assistant")),
    NO_PERMI("0003",new MultiLangEnumBridge("无权限","IndexErrorEnum_2","fi-psa-assistant")),
    MORE_MODEL("0004",new MultiLangEnumBridge("多个模型匹配的到指标","IndexErrorEnum_3","fi-psa-assistant")),
    NO_MODEL("0005",new MultiLangEnumBridge("没有模型匹配到指标","IndexErrorEnum_4","fi-psa-assistant")),
    NEED_MSG("0006",new MultiLangEnumBridge("需要提示信息","IndexErrorEnum_5","fi-psa-assistant"));
    private String value;
    private MultiLangEnumBridge bridge;
    IndexErrorEnum(String value, MultiLangEnumBridge bridge){
        this.value =value;
        this.bridge=bridge;
    }
    /**
     * getValue returns the code and getName the localized message. There is no reverse lookup from
     * code to constant.
     */
    public String getValue(){return value;}
    public String getName(){return bridge.loadKDString();}
}
