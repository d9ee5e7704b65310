/*
 * Splits a group's dimension values into one organisation value, one period value and a list of
 * any other dimension values, each carrying its names. Only the others list is created on demand
 * by its getter; org and period stay null until set.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrgPeriodOtherGroup implements Serializable {
    private static final long serialVersionUID = -8501001599078079427L;
    /**
     * 组织
     */
    private DimSingleValueName org;
    /**
     * 期间
     */
    private DimSingleValueName period;
    /**
     * 其他维度
     */
    private List<DimSingleValueName> others;

    public DimSingleValueName getOrg() {
        return org;
    }

    public void setOrg(DimSingleValueName org) {
        this.org = org;
    }

    public DimSingleValueName getPeriod() {
        return period;
    }

    public void setPeriod(DimSingleValueName period) {
        this.period = period;
    }

    public List<DimSingleValueName> getOthers() {
        if (others == null) {
            others = new ArrayList<>(4);
        }
        return others;
    }

    public void setOthers(List<DimSingleValueName> others) {
        this.others = others;
    }
}
