/*
 * Extends the EnterpriseSum score record with a dimension and its evaluation weight, both kept as
 * strings.
 */
package kd.fi.psa.assistant.common.pojo;

public class EnterpriseDimension extends EnterpriseSum{
    /**
     * Inherited score fields describe this dimension when the subclass is used.
     */
    private String dimension;
    private String evaluateWeight;

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getEvaluateWeight() {
        return evaluateWeight;
    }

    public void setEvaluateWeight(String evaluateWeight) {
        this.evaluateWeight = evaluateWeight;
    }
}
