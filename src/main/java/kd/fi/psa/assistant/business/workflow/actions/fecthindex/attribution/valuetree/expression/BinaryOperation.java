/*
 * A node that joins two sub-expressions with one operator in a parsed value tree formula. Parsing
 * builds these bottom-up, so left and right may themselves be BinaryOperation, Index or Numeric
 * nodes. Each operation records whether it and every operation nested below it use only + - * /.
 * Its uuid and name come from its parent, not from the operation itself.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.expression;

public class BinaryOperation implements Expression {

    private Expression parent;

    private final Expression left;

    private final Expression right;

    private final Operator operator;

    /**
     * 是否基于四则运算的表达式
     */
    private boolean arithmeticExpression = true;

    public BinaryOperation(Expression left, Expression right, Operator operator) {
        this.left = left;
        this.right = right;
        this.operator = operator;
        // The non-arithmetic flag spreads upward. If either child operation is non-arithmetic, or
        // this operator is NONE, this operation is too. Leaf children such as Numeric never clear
        // the flag.
        if (!operator.isArithmetic()
                || (left instanceof BinaryOperation && !((BinaryOperation) left).isArithmeticExpression())
                || (right instanceof BinaryOperation && !((BinaryOperation) right).isArithmeticExpression())) {
            this.arithmeticExpression = false;
        }
        // Until ValueTreeExpression assigns the parent Index to the top operation, getUuid and
        // getName return whatever the Virtual parent gives.
        this.parent = new Virtual();
    }

    @Override
    public String toString() {
        // No parentheses are added, so grouping is lost in the text. For (a+b)*c the left side
        // prints as "a + b", and the whole prints as "a + b * c". Null parts print as empty
        // strings.
        return String.format("%s %s %s",
                left == null ? "" : left.toString(),
                operator == null ? "" : operator.getCode(),
                right == null ? "" : right.toString());
    }

    @Override
    public String getUuid() {
        if (parent == null) {
            return "";
        }
        return parent.getUuid();
    }

    @Override
    public String getName() {
        if (parent == null) {
            return "";
        }
        return parent.getName();
    }

    public Expression getParent() {
        return parent;
    }

    public void setParent(Expression parent) {
        this.parent = parent;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    public Operator getOperator() {
        return operator;
    }

    public boolean isArithmeticExpression() {
        return arithmeticExpression;
    }
}
