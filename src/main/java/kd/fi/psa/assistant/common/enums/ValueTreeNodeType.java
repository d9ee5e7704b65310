/*
 * Node types of an index value tree, as written in the "type" field of the tree JSON: "card" for
 * an index card and "operator" for an operator node between cards.
 */
package kd.fi.psa.assistant.common.enums;

/**
 *  价值树节点类型
 *
 */
public enum ValueTreeNodeType {

    /**
     * 指标卡片
     */
    CARD("card"),

    /**
     * 运算符
     */
    OPERATOR("operator");

    private final String code;

    ValueTreeNodeType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Exact match on the code. An unknown or null code returns null, so such a node is treated as
     * no card by every CARD check.
     */
    public static ValueTreeNodeType getByCode(String code) {
        for (ValueTreeNodeType type : ValueTreeNodeType.values()) {
            if (type.getCode().equals(code)) {
                return type;
            }
        }
        return null;
    }
}
