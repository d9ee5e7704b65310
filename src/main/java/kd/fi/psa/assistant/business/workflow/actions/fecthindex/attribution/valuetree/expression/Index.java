/*
 * An index operand of a value tree formula: the uuid of its node in the tree, the FAS index id
 * (the number written in brackets in the formula) and the index title, which is its name.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.expression;

public class Index implements Expression {

    private final String uuid;

    private final String id;

    private final String name;

    public Index(String uuid, String id, String name) {
        this.uuid = uuid;
        this.id = id;
        this.name = name;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        // Printed as in the formula text, e.g. "[1001]".
        return "[" + (id == null ? "" : id) + "]";
    }
}
