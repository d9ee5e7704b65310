/*
 * Common contract for formula tree nodes: each reports a uuid and a name.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.expression;

public interface Expression {

    String getUuid();

    String getName();

}
