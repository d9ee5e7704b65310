/*
 * Builds a ValueTreeExpression for parent P over children A, B and C, takes its last binary
 * operation and prints it fully bracketed, so the tests can compare the tree's shape as text.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.expression.BinaryOperation;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.expression.Expression;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.expression.Index;

/** The value tree formula parser's order of operations: the outermost operation is built last. */
class ValueTreeExpressionTest {

    private static String parse(String formula) {
        // Child ids 1, 2 and 3 are what the bracketed tokens [1], [2] and [3] in each formula
        // refer to.
        List<Index> children = Arrays.asList(new Index("u1", "1", "A"), new Index("u2", "2", "B"), new Index("u3", "3", "C"));
        List<BinaryOperation> operations = new ValueTreeExpression(new Index("u0", "0", "P"), formula, children).getBiOperations();
        return text(operations.get(operations.size() - 1));
    }

    private static String text(Expression e) {
        if (e instanceof BinaryOperation) {
            BinaryOperation op = (BinaryOperation) e;
            // Each operation is wrapped in brackets, so ((1-2)+3) means the subtraction is the
            // left operand of the addition.
            return "(" + text(op.getLeft()) + op.getOperator().getCode() + text(op.getRight()) + ")";
        }
        // Anything that is not a binary operation is cast to an Index leaf and printed by its id.
        return ((Index) e).getId();
    }

    @Test
    void equalPrecedenceAppliesLeftToRight() {
        assertEquals("((1-2)+3)", parse("[1]-[2]+[3]"));
        assertEquals("((1-2)-3)", parse("[1]-[2]-[3]"));
        assertEquals("((1/2)*3)", parse("[1]/[2]*[3]"));
    }

    @Test
    void productsAndParenthesesBindFirst() {
        assertEquals("(1+(2*3))", parse("[1]+[2]*[3]"));
        assertEquals("((1*2)-3)", parse("[1]*[2]-[3]"));
        assertEquals("(1-(2+3))", parse("[1]-([2]+[3])"));
    }
}
