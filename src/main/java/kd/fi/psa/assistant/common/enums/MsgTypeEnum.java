/*
 * Message types in the assistant's exchange, from question "0" through data query "8", each stored
 * as a single-digit string value.
 */
package kd.fi.psa.assistant.common.enums;

/**
 *  返回消息类型
 *
 */
public enum MsgTypeEnum {

    /**
     * 提问
     */
    QUESTION("0"),

    /**
     * 指标澄清
     */
    INDEX_CLARIFY("1"),

    /**
     * 维度澄清
     */
    DIMENSION_CLARIFY("2"),

    /**
     * 澄清结果
     */
    CLARIFY_RESULT("3"),

    /**
     * 回答
     */
    ANSWER("4"),

    /**
     * 取消
     */
    CANCEL("5"),

    /**
     * 追问
     */
    FOLLOW_UP("6"),

    /**
     * 方法参数
     */
    METHOD_PARAM("7"),

    /**
     * 数据查询
     */
    DATA_QUERY("8");

    private final String value;

    MsgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Compares with equalsIgnoreCase, so case makes no difference for these digit codes. Null or
     * an unmatched value such as "9" returns null rather than a default.
     */
    public static MsgTypeEnum getByValue(String value) {
        for (MsgTypeEnum msgType : MsgTypeEnum.values()) {
            if (msgType.getValue().equalsIgnoreCase(value)) {
                return msgType;
            }
        }
        return null;
    }
}
