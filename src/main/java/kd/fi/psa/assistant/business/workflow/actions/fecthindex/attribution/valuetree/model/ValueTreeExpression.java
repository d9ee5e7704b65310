/*
 * Parses one node's formula text into the binary operations that connect its child indexes. The
 * text is cleaned first, then read one character at a time with an operator stack and an operand
 * stack, in shunting-yard style. Bracketed ids such as [123] are resolved against the child Index
 * list, digit runs become Numeric operands, and each operator that gets applied becomes a
 * BinaryOperation pushed back as an operand. Parsing happens once, in the constructor. The
 * operations are kept in the order they were built, with the outermost last. That last one gets
 * the parent Index as its parent, and operations tainted by NONE are then dropped. Any failure
 * becomes a KDBizException.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.expression.BinaryOperation;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.expression.Expression;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.expression.Index;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.expression.Numeric;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.expression.Operator;

/**
 * 指标价值树表达式
 * <br/>
 */
public class ValueTreeExpression {

    private static final Log logger = LogFactory.getLog(ValueTreeExpression.class);

    /**
     * 父指标
     */
    private final Index parentIndex;

    /**
     * 表达式原文
     */
    private final String expression;

    /**
     * 子指标
     */
    private final List<Index> children;

    /**
     * 双目运算
     */
    private final List<BinaryOperation> biOperations = new ArrayList<>();

    public ValueTreeExpression(Index parentIndex, String expression, List<Index> children) {
        this.parentIndex = parentIndex;
        // A null expression throws a NullPointerException here, before the try block, so it is not
        // wrapped.
        expression = expression.trim();
        expression = expression.replaceAll("\u200B", ""); // 除去一堆0宽度的字符串
        // Removes every Unicode format (Cf) character, such as zero-width joiners or byte-order
        // marks. Left in place, Operator.parse would reject them and the whole expression would
        // fail.
        expression = expression.replaceAll("[\\p{Cf}]", "");
        this.expression = expression;
        this.children = children;

        try {
            List<BinaryOperation> biOperationList = this.parse();
            this.biOperations.addAll(biOperationList);
        } catch (Exception e) {
            logger.error("解析价值树表达式失败: " + expression, e);
            // Every failure inside parse, including a StringIndexOutOfBoundsException from an
            // unclosed '[', is logged with the cleaned text. It is rethrown as a KDBizException
            // with a localized message.
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("解析指标价值树表达式异常。",
                    "ValueTreeExpression_0", "fi-psa-assistant", new Object[]{})));
        }
    }

    private List<BinaryOperation> parse() {
        String expression = preProcessExpression();

        Stack<Operator> operatorStack = new Stack<>();
        Stack<Expression> expressionStack = new Stack<>();
        List<BinaryOperation> biOperations = new ArrayList<>();

        for (int i = 0; i < expression.length(); i++) {
            char ch = expression.charAt(i);
            // 指标
            if (ch == '[') {
                Tuple<Index, Integer> indexResult = parseIndex(expression, i);
                expressionStack.push(indexResult.item1);
                // parseIndex returns the offset of the closing ']', so the loop's i++ moves to the
                // character after it. For "[12]+" at i=0, the offset is 3 and the next character
                // read is '+'.
                i += indexResult.item2;
                /*
                数字，包括整数和小数。
                注：暂不支持以正负为单位的数字。
                    如：-1、-2、-3不会被解析成-1、-2、-3，而是-、1-、2-、3。
                 */
            } else if (ch >= '0' && ch <= '9') {
                Tuple<Numeric, Integer> numericResult = parseNumeric(expression, i);
                expressionStack.push(numericResult.item1);
                // The returned offset points at the number's last character. For "3.5*" at i=0,
                // the offset is 2, so the next character read is '*'.
                i += numericResult.item2;
            } else {
                Operator operator = Operator.parse(ch);
                if (operator == null) {
                    throw new KDBizException("expression operator is invalid");
                }
                // 四则运算符号
                if (operator.isArithmetic() || operator.isNone()) {
                    // Operators that bind more tightly are applied first. In "[1]*[2]+[3]",
                    // reaching '+' applies '*' first, which gives B1=[1]*[2]. At the end,
                    // B2=B1+[3] is built.
                    while (!operatorStack.isEmpty() && hasPrecedence(operatorStack.peek(),
                            operator)) {
                        applyOperator(expressionStack, operatorStack, biOperations);
                    }
                    operatorStack.push(operator);
                } else if (operator.isLeftParenthesis()) {
                    // 括号
                    operatorStack.push(operator);
                } else if (operator.isRightParenthesis()) {
                    // A ')' applies every pending operator back to the nearest '('. If no '(' is
                    // on the stack, all pending operators are applied and the ')' is simply
                    // consumed.
                    while (!operatorStack.isEmpty()
                            && operatorStack.peek() != Operator.LEFT_PARENTHESIS) {
                        applyOperator(expressionStack, operatorStack, biOperations);
                    }
                    if (!operatorStack.isEmpty() && operatorStack.peek() == Operator.LEFT_PARENTHESIS) {
                        operatorStack.pop();
                    }
                }
            }
        }

        // Apply remaining operations
        while (!operatorStack.isEmpty()) {
            // Any '(' still left here is not arithmetic or NONE, so applyOperator throws and the
            // expression is rejected.
            applyOperator(expressionStack, operatorStack, biOperations);
        }

        if (!biOperations.isEmpty()) {
            // The last operation built is the outermost one, so only it is linked to the node's
            // Index. This happens before the filter below, so if that outermost operation is
            // non-arithmetic it is removed along with this link.
            biOperations.get(biOperations.size() - 1).setParent(this.parentIndex);
        }

        // 去除非标准四则运算逻辑的表达式，如 IRR=求和 * 0.12(=IRR,[02000342117751415693])
        for (int i = biOperations.size() - 1; i >= 0; i--) {
            if (!biOperations.get(i).isArithmeticExpression()) {
                biOperations.remove(i);
            }
        }

        return biOperations;
    }

    private String preProcessExpression() {
        // 去除空白字符
        String expression = this.expression;
        if (expression == null) {
            throw new KDBizException("expression is null");
        }
        // All whitespace is removed, so "[1] + 2" and "[1]+2" parse the same way.
        expression = expression.replaceAll("\\s+", "");

        if (expression.isEmpty()) {
            throw new KDBizException("expression is empty");
        }
        return expression;
    }

    private Tuple<Index, Integer> parseIndex(String expression, int start) {
        // Index(]): [02000342117751415693]
        StringBuilder indexIdBuilder = new StringBuilder(19);

        char ch;
        int skip = 0;
        // The pre-increment makes skip count characters after the '['. The loop ends on the first
        // non-digit, which must be ']' for the index to be accepted.
        while ((ch = expression.charAt(start + ++skip)) >= '0' && ch <= '9') {
            indexIdBuilder.append(ch);
        }
        if (ch == ']') {  // 是否为合法指标
            if (indexIdBuilder.length() > 0) {
                // Only the ids of the child Index list are accepted. A bracketed id that is not
                // one of this node's CARD children is rejected.
                Index index = findChildIndex(indexIdBuilder.toString());
                if (index == null) {
                    throw new KDBizException("expression index is invalid");
                }
                return Tuple.create(index, skip);
            } else {
                throw new KDBizException("expression index is invalid");
            }
        } else {
            // 其他情况
            throw new KDBizException("expression index is invalid");
        }
    }

    private Tuple<Numeric, Integer> parseNumeric(String expression, int start) {
        StringBuilder numberBuilder = new StringBuilder(19);

        char ch = expression.charAt(start);
        numberBuilder.append(ch);

        int skip = 0;
        boolean hasDecimalPoint = false;
        while (true) {
            // skip 指向数字的最后一个字符
            if (start + ++skip >= expression.length()) {
                --skip;
                break;
            }
            ch = expression.charAt(start + skip);
            if (ch >= '0' && ch <= '9') {
                numberBuilder.append(ch);
            } else if (ch == '.') {
                // A second '.' is rejected, so "1.2.3" fails instead of being read as two numbers.
                if (hasDecimalPoint) {
                    throw new KDBizException("expression number is invalid");
                }
                hasDecimalPoint = true;
                numberBuilder.append(ch);
            } else {
                --skip;
                break;
            }
        }

        // The text always starts with a digit, so BigDecimal gets forms such as "12" or "1.5".
        Numeric numeric = new Numeric(new BigDecimal(numberBuilder.toString()));
        return Tuple.create(numeric, skip);
    }

    private void applyOperator(Stack<Expression> expressionStack,
                               Stack<Operator> operatorStack,
                               List<BinaryOperation> biOperations) {
        // Both operands are popped before the operator is checked. An operator with fewer than two
        // operands ready, such as a leading '+', fails here.
        if (expressionStack.size() < 2) {
            throw new KDBizException("expression is invalid");
        }
        Expression right = expressionStack.pop();
        Expression left = expressionStack.pop();
        Operator operator = operatorStack.pop();
        // Only a '(' can fail this check, and it does so when leftover parentheses are reduced at
        // the end.
        if (!operator.isArithmetic() && !operator.isNone()) {
            throw new KDBizException("expression is invalid");
        }
        BinaryOperation binaryOperation = new BinaryOperation(left, right, operator);
        biOperations.add(binaryOperation);
        expressionStack.push(binaryOperation);
    }

    private boolean hasPrecedence(Operator prevOp, Operator currOp) {
        // Any pending arithmetic operator is applied before a NONE is pushed, so NONE joins only
        // whole arithmetic sub-results. A pending operator of equal or higher precedence is
        // applied first, so "[1]-[2]+[3]" is (1-2)+3. Pairs not handled here return false, and
        // that operator stays on the stack.
        if (prevOp.isArithmetic() && currOp.isNone()) {
            return true;
        } else if ((prevOp == Operator.MULTIPLY || prevOp == Operator.DIVIDE) && currOp.isArithmetic()
                || prevOp.isArithmetic() && (currOp == Operator.PLUS || currOp == Operator.MINUS)) {
            return true;
        } else {
            // （暂不支持）
            return false;
        }
    }

    private Index findChildIndex(String indexId) {
        if (CollectionUtils.isEmpty(this.children)) {
            return null;
        }
        // When ids repeat, the first child in list order wins.
        return this.children
                .stream()
                .filter(c -> c.getId().equals(indexId))
                .findFirst()
                .orElse(null);
    }

    public String getExpression() {
        return expression;
    }

    /**
     * This returns the live internal list, so changes made by a caller affect this expression.
     */
    public List<BinaryOperation> getBiOperations() {
        return biOperations;
    }

}
