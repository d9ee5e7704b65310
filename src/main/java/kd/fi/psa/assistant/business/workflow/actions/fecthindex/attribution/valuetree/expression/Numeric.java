/*
 * A numeric literal in a value tree formula. It holds the BigDecimal value in the field named id,
 * a generated uuid, and the fixed name "Numeric".
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.expression;

import java.math.BigDecimal;

import kd.fi.psa.assistant.common.utils.CommonUtil;

public class Numeric implements Expression {

    private String uuid;

    private BigDecimal id;

    public Numeric(BigDecimal id) {
        this.id = id;
        // The uuid is the class name "Numeric" followed by whatever CommonUtil.getUUID returns.
        this.uuid = Numeric.class.getSimpleName() + CommonUtil.getUUID();
    }

    @Override
    public String getName() {
        return Numeric.class.getSimpleName();
    }

    @Override
    public String toString() {
        return id == null ? "" : id.toString();
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }


    public BigDecimal getId() {
        return id;
    }

    public void setId(BigDecimal id) {
        this.id = id;
    }
}
