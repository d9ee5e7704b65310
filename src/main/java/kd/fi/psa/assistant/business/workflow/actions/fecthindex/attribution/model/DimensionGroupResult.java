/*
 * Describes the group an attribution result belongs to: the AI semantic index ID, its financial
 * and budget index IDs, and the single dimension values that define the group.
 * AttributionResult.groupByOrgPeriod reads the index ID to find the organisation and period
 * dimensions, then searches dimGroups for their values.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 维度分组结果
 */
public class DimensionGroupResult implements Serializable {
    private static final long serialVersionUID = 3156574042257156590L;
    /**
     * AI语义指标ID
     */
    private Long agentIndexId;
    /**
     * AI语义指标财务指标ID
     */
    private Long fasIndexId;
    /**
     * AI语义指标预算指标ID
     */
    private Long budgetIndexId;
    /**
     * 分组项
     */
    private List<DimSingleValueName> dimGroups;

    public Long getAgentIndexId() {
        return agentIndexId;
    }

    public void setAgentIndexId(Long agentIndexId) {
        this.agentIndexId = agentIndexId;
    }

    public Long getFasIndexId() {
        return fasIndexId;
    }

    public void setFasIndexId(Long fasIndexId) {
        this.fasIndexId = fasIndexId;
    }

    public Long getBudgetIndexId() {
        return budgetIndexId;
    }

    public void setBudgetIndexId(Long budgetIndexId) {
        this.budgetIndexId = budgetIndexId;
    }

    public List<DimSingleValueName> getDimGroups() {
        // Created on demand and stored, so the list is never null and items can be added directly.
        if (dimGroups == null) {
            dimGroups = new ArrayList<>();
        }
        return dimGroups;
    }

    public void setDimGroups(List<DimSingleValueName> dimGroups) {
        this.dimGroups = dimGroups;
    }
}
