/*
 * Pairs a dimension number with one value of any type and is serializable so it can travel inside
 * the serializable results; the no-argument constructor leaves both fields null.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model;

import java.io.Serializable;

/**
 * 维度-单值
 */
public class DimSingleValue implements Serializable {
    private static final long serialVersionUID = 4411237702736846948L;
    /**
     * 维度编码
     */
    private String dimNumber;
    /**
     * 维度值
     */
    private Object dimValue;

    public DimSingleValue() {
    }

    public DimSingleValue(String dimNumber, Object dimValue) {
        this.dimNumber = dimNumber;
        this.dimValue = dimValue;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    /**
     * The value's type is whatever the producer stored; grouping turns it into text through
     * Dimension.dimValueToString.
     */
    public Object getDimValue() {
        return dimValue;
    }

    public void setDimValue(Object dimValue) {
        this.dimValue = dimValue;
    }
}
