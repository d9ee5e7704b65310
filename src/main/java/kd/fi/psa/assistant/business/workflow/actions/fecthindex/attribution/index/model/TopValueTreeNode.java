/*
 * Wraps a value tree schema and one index id. At construction it collects the subtree nodes for
 * that index that have children and a non-empty parsed expression. The two queries walk only those
 * nodes: one gathers every id in their subtrees, the other picks each index used as the right
 * operand of a division. Because nodes is computed once in the constructor, later calls to
 * setSchema or setFasIndexId do not refresh it.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.index.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.expression.BinaryOperation;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.expression.Index;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.expression.Operator;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.model.ValueTreeNode;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.model.ValueTreeSchema;

/**
 * 价值树根结点
 */
public class TopValueTreeNode {

    /**
     * 价值树
     */
    private ValueTreeSchema schema;

    /**
     * 指标id
     */
    private Long fasIndexId;

    /**
     * 子树中包含计算公式的节点列表
     */
    private List<ValueTreeNode> nodes;

    /**
     * schema must be non-null here, since initNodes queries it immediately.
     */
    public TopValueTreeNode(ValueTreeSchema schema, Long fasIndexId) {
        this.schema = schema;
        this.fasIndexId = fasIndexId;

        this.nodes = initNodes();
    }

    /**
     * A node is kept only if it has children and recursiveParseExpression returns a non-empty
     * list, so leaves and nodes without a formula are dropped. Each kept node's expression is
     * parsed here and parsed again in getDenominatorFasIndexIds.
     */
    private List<ValueTreeNode> initNodes() {
        return schema.searchSubtreeByIndexId(fasIndexId).stream()
                .filter(node -> !CollectionUtils.isEmpty(node.getChildren()))
                .filter(node -> !node.recursiveParseExpression().isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * 获取子树中所有的指标id
     */
    public List<Long> getAllFasIndexIds() {
        // Ids from different nodes are appended without de-duplication, so an id reached from more
        // than one kept node appears once per node. Every subtree id must parse as a long, or
        // parseLong throws.
        List<Long> fasIndexIds = new ArrayList<>(16);
        for (ValueTreeNode node : nodes) {
            fasIndexIds.addAll(node.recursiveFindSubtreeNodeIds().stream().map(Long::parseLong).collect(Collectors.toList()));
        }
        return fasIndexIds;
    }

    /**
     * 找出所有公式中作为分母的指标id
     */
    public List<Long> getDenominatorFasIndexIds() {
        List<Long> fasIndexIds = new ArrayList<>(16);
        for (ValueTreeNode node : nodes) {
            List<BinaryOperation> operations = node.recursiveParseExpression();
            if (CollectionUtils.isEmpty(operations)) {
                continue;
            }

            operations.forEach(operation -> {
                // Only a DIVIDE whose right operand is an Index adds an id. For a/b, b's id is
                // parsed and added. A right operand of any other type adds nothing.
                if (Operator.DIVIDE == operation.getOperator() && operation.getRight() instanceof Index) {
                    fasIndexIds.add(Long.parseLong(((Index) operation.getRight()).getId()));
                }
            });
        }
        return fasIndexIds;
    }

    public ValueTreeSchema getSchema() {
        return schema;
    }

    public void setSchema(ValueTreeSchema schema) {
        this.schema = schema;
    }

    public Long getFasIndexId() {
        return fasIndexId;
    }

    public void setFasIndexId(Long fasIndexId) {
        this.fasIndexId = fasIndexId;
    }

    /**
     * Usually returns the list built in the constructor. It creates an empty list only after
     * setNodes(null).
     */
    public List<ValueTreeNode> getNodes() {
        if (nodes == null) {
            nodes = new ArrayList<>(4);
        }
        return nodes;
    }

    public void setNodes(List<ValueTreeNode> nodes) {
        this.nodes = nodes;
    }
}
