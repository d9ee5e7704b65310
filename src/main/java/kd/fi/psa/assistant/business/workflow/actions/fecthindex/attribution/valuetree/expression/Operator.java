/*
 * The characters the value tree formula parser accepts, apart from digits, '.', and index
 * brackets. Only + - * / count as arithmetic. Parentheses control grouping. NONE ('&') joins parts
 * that are not arithmetic, and any operation built with it is later dropped.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.expression;

public enum Operator {

    /**
     * +
     */
    PLUS('+'),

    /**
     * -
     */
    MINUS('-'),

    /**
     * *
     */
    MULTIPLY('*'),

    /**
     * /
     */
    DIVIDE('/'),

    /**
     * (
     */
    LEFT_PARENTHESIS('('),

    /**
     * )
     */
    RIGHT_PARENTHESIS(')'),

    /**
     * 无符号
     */
    NONE('&')

    ;

    private char code;

    Operator(char code) {
        this.code = code;
    }

    public char getCode() {
        return code;
    }

    public static Operator parse(char code) {
        for (Operator operator: values()) {
            if (operator.getCode() == code) {
                return operator;
            }
        }
        // Any other character returns null here, and ValueTreeExpression then rejects the
        // expression as having an invalid operator.
        return null;
    }

    public boolean isArithmetic() {
        return this == PLUS || this == MINUS || this == MULTIPLY || this == DIVIDE;
    }

    public boolean isNone() {
        return this == NONE;
    }

    public boolean isLeftParenthesis() {
        return this == LEFT_PARENTHESIS;
    }

    public boolean isRightParenthesis() {
        return this == RIGHT_PARENTHESIS;
    }

    /**
     * Plus and minus share one category. Parentheses and NONE both map to "NONE".
     */
    public String getAlgorithmFormulaType() {
        switch (this) {
            case PLUS:
            case MINUS:
                return "ADDITIVE_SUBTRACTIVE";
            case MULTIPLY:
                return "MULTIPLICATIVE";
            case DIVIDE:
                return "DIVISION";
            default:
                return "NONE";
        }
    }

}
