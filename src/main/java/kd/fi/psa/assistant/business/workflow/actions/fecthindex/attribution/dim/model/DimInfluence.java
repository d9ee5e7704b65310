/*
 * Holds the influence of one dimension: its number, name and overall influence as strings, plus
 * one influence entry per dimension value. The per-value list is created the first time it is
 * read, so callers can append to getDimValueResults() without a null check.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.dim.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 维度影响度
 * 包括维度的影响度和各维度值的影响度
 */
public class DimInfluence implements Serializable {

    private static final long serialVersionUID = 3458562905615668882L;

    /**
     * 维度编号
     */
    private String dimNumber;

    /**
     * 维度名称
     */
    private String dimName;

    /**
     * 维度影响度
     */
    private String dimInfluence;

    /**
     * 各个维度值的具体影响度
     */
    private List<DimValueInfluence> dimValueResults;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getDimInfluence() {
        return dimInfluence;
    }

    public void setDimInfluence(String dimInfluence) {
        this.dimInfluence = dimInfluence;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to it changes this object. After
     * setDimValueResults(null), the next call starts a new empty list.
     */
    public List<DimValueInfluence> getDimValueResults() {
        if (dimValueResults == null) {
            dimValueResults = new ArrayList<>();
        }
        return dimValueResults;
    }

    public void setDimValueResults(List<DimValueInfluence> dimValueResults) {
        this.dimValueResults = dimValueResults;
    }
}
