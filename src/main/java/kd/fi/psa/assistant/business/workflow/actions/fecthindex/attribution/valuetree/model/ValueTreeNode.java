/*
 * A mutable node of a parsed value tree, filled through its setters by ValueTreeParser. Every
 * search walks the children recursively in pre-order and matches only CARD nodes.
 * recursiveParseExpression turns each CARD node's formula into BinaryOperation objects, using
 * ValueTreeExpression with the node as parent Index and its CARD children as operands. It then
 * descends into the children, so one call gathers the operations of a whole subtree.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.CollectionUtils;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.expression.BinaryOperation;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.expression.Index;
import kd.fi.psa.assistant.common.enums.ValueTreeNodeType;

/**
 * 指标价值树节点
 * <br/>
 */
public class ValueTreeNode {

    /**
     * 指标ID
     */
    private String id;

    /**
     * 节点UUID
     */
    private String uuid;

    /**
     * 指标名称
     */
    private String title;

    /**
     * 节点类型
     */
    private ValueTreeNodeType type;

    /**
     * 表达式
     */
    private String expression;

    /**
     * 计算公式文本
     */
    private String formulaText;

    /**
     * 子节点
     */
    private List<ValueTreeNode> children;

    /**
     * 递归查找指标节点
     *
     * @param id 指标ID
     * @return 指标节点
     */
    public List<ValueTreeNode> recursiveFindNodeById(String id) {
        List<ValueTreeNode> result = new ArrayList<>();
        // Non-CARD nodes never match, but their children are still searched. A CARD node nested
        // below a match is also returned.
        if (this.type == ValueTreeNodeType.CARD && StringUtils.isNotEmpty(this.id) && this.id.equals(id)) {
            result.add(this);
        }
        if (CollectionUtils.isNotEmpty(this.children)) {
            for (ValueTreeNode node : children) {
                result.addAll(node.recursiveFindNodeById(id));
            }
        }
        return result;
    }

    public Set<String> recursiveFindSubtreeNodeIds() {
        Set<String> result = new HashSet<>(8);
        // This node's own id is not included; only ids from below it are.
        if (CollectionUtils.isEmpty(this.children)) {
            return result;
        }
        for (ValueTreeNode node : this.children) {
            // Non-CARD children are skipped along with their whole subtree, so CARD nodes below
            // them are not collected. Ids are not checked, so a null id can end up in the set.
            if (node.getType() == ValueTreeNodeType.CARD) {
                result.add(node.getId());
                result.addAll(node.recursiveFindSubtreeNodeIds());
            }
        }
        return result;
    }

    public ValueTreeNode recursiveFindNodeByUuid(String uuid) {
        // Returns the first CARD match in pre-order and stops searching, or returns null if
        // nothing matches.
        if (this.type == ValueTreeNodeType.CARD && StringUtils.isNotEmpty(this.uuid) && this.uuid.equals(uuid)) {
            return this;
        }
        if (CollectionUtils.isNotEmpty(children)) {
            for (ValueTreeNode node : children) {
                ValueTreeNode result = node.recursiveFindNodeByUuid(uuid);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    public List<BinaryOperation> recursiveParseExpression() {
        List<BinaryOperation> result = new ArrayList<>();
        // Leaves and non-CARD nodes yield an empty list and stop the descent.
        if (this.type != ValueTreeNodeType.CARD || StringUtils.isEmpty(this.expression)
                || CollectionUtils.isEmpty(this.children)) {
            return result;
        }

        Index parentIndex = new Index(this.uuid, this.id, this.title);

        List<Index> childIndexes = null;
        if (CollectionUtils.isNotEmpty(this.children)) {
            // Only CARD children can be referenced from the formula. If there are none, any
            // bracketed id makes the ValueTreeExpression constructor throw, and that exception is
            // not caught here.
            childIndexes = this.children.stream()
                    .filter(node -> node.getType() == ValueTreeNodeType.CARD)
                    .map(node -> new Index(node.getUuid(), node.getId(), node.getTitle()))
                    .collect(Collectors.toList());
        }
        ValueTreeExpression expression = new ValueTreeExpression(parentIndex, this.expression, childIndexes);
        // If this node's formula gives no arithmetic operations, its children are not parsed
        // either.
        if (expression.getBiOperations().isEmpty()) {
            return result;
        }
        result.addAll(expression.getBiOperations());

        // Results are ordered with this node's operations first, innermost to outermost, followed
        // by each child subtree in child order.
        for (ValueTreeNode node : this.children) {
            result.addAll(node.recursiveParseExpression());
        }

        return result;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ValueTreeNodeType getType() {
        return type;
    }

    public void setType(ValueTreeNodeType type) {
        this.type = type;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getFormulaText() {
        return formulaText;
    }

    public void setFormulaText(String formulaText) {
        this.formulaText = formulaText;
    }

    public List<ValueTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<ValueTreeNode> children) {
        this.children = children;
    }
}
