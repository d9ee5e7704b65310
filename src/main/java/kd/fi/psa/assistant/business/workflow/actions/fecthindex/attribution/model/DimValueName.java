/*
 * One member of a dimension: its raw value, of whatever type the producer holds (an id as String
 * or Long, a text ...), and its display name.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model;

/**
 * 维度值及名称
 */
public class DimValueName {
    /**
     * 维度值
     */
    private Object value;
    /**
     * 维度值名称
     */
    private String valueName;

    public DimValueName() {
    }

    public DimValueName(Object value, String valueName) {
        this.value = value;
        this.valueName = valueName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getValueName() {
        return valueName;
    }
}
