/*
 * Extends a single dimension value with the dimension's name and the value's display name.
 * convertToSingleValueNames builds these, and grouping keys read only the inherited number and
 * value.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model;

/**
 * 维度-单值及名称
 */
public class DimSingleValueName extends DimSingleValue {
    private static final long serialVersionUID = 7029135271830380081L;

    /**
     * 维度名称
     */
    private String dimName;
    /**
     * 值名称
     */
    private String dimValueName;

    public DimSingleValueName() {
    }

    /**
     * Number and value go to the superclass, so getDimNumber and getDimValue behave as for
     * DimSingleValue.
     */
    public DimSingleValueName(String dimNumber, Object dimValue, String dimName, String dimValueName) {
        super(dimNumber, dimValue);
        this.dimName = dimName;
        this.dimValueName = dimValueName;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getDimValueName() {
        return dimValueName;
    }

    public void setDimValueName(String dimValueName) {
        this.dimValueName = dimValueName;
    }
}
