/*
 * Extends DimSingleValueName with two text figures for a single dimension value: its influence and
 * its share difference. Both are held as strings, so any arithmetic on them has to parse them
 * first.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.dim.model;

import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.DimSingleValueName;

public class DimValueInfluence extends DimSingleValueName {

    private static final long serialVersionUID = 5256505082782519812L;

    /**
     * 维度值的影响度
     */
    private String dimValueInfluence;

    /**
     * 维度值占比差异
     */
    private String dimValueIndexDiff;

    public String getDimValueInfluence() {
        return dimValueInfluence;
    }

    public void setDimValueInfluence(String dimValueInfluence) {
        this.dimValueInfluence = dimValueInfluence;
    }

    public String getDimValueIndexDiff() {
        return dimValueIndexDiff;
    }

    public void setDimValueIndexDiff(String dimValueIndexDiff) {
        this.dimValueIndexDiff = dimValueIndexDiff;
    }
}
