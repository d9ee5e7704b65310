/*
 * Stand-in parent of a BinaryOperation that has no index node of its own, i.e. an inner operation
 * such as a+b in (a+b)*c. It holds a uuid generated once, so the operation keeps one uuid both as
 * its own key and when it is listed as a child of the operation above it, and the fixed name
 * "Virtual". ValueTreeExpression replaces it by the node's Index on the outermost operation.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.expression;

import kd.fi.psa.assistant.common.utils.CommonUtil;

public class Virtual implements Expression {

    private final String uuid;

    public Virtual() {
        // The class name "Virtual" followed by a new CommonUtil uuid, like Numeric's uuid.
        this.uuid = Virtual.class.getSimpleName() + CommonUtil.getUUID();
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public String getName() {
        return Virtual.class.getSimpleName();
    }
}
