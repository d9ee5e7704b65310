/*
 * Stand-in for the dimension attribution request (a bean read from JSON; property names as the
 * caller writes them): attribution type ("1" same period last year, "2" previous period, "3"
 * against budget), top-N limits and one group per index, org and period.
 */
package kd.fi.psa.business.base.fas.service.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain mutable bean: the request carries an attribution type, three Integer top-N limits and a
 * list of ParamGroup; each ParamGroup holds index ids, analysis dimension numbers, org and period
 * ids and DimGroup filters of dimension number, compare and member values. Only paramGroups starts
 * as an empty list; the ParamGroup and DimGroup lists stay null until set.
 */
public class AnalysisAgentIndexParam {

    private String attributionType;
    private Integer dimTopN;
    private Integer dimValueTopN;
    private Integer dimValueAbsTopN;
    private List<ParamGroup> paramGroups = new ArrayList<>();

    public String getAttributionType() {
        return attributionType;
    }

    public void setAttributionType(String attributionType) {
        this.attributionType = attributionType;
    }

    public Integer getDimTopN() {
        return dimTopN;
    }

    public void setDimTopN(Integer dimTopN) {
        this.dimTopN = dimTopN;
    }

    public Integer getDimValueTopN() {
        return dimValueTopN;
    }

    public void setDimValueTopN(Integer dimValueTopN) {
        this.dimValueTopN = dimValueTopN;
    }

    public Integer getDimValueAbsTopN() {
        return dimValueAbsTopN;
    }

    public void setDimValueAbsTopN(Integer dimValueAbsTopN) {
        this.dimValueAbsTopN = dimValueAbsTopN;
    }

    public List<ParamGroup> getParamGroups() {
        return paramGroups;
    }

    public void setParamGroups(List<ParamGroup> paramGroups) {
        this.paramGroups = paramGroups;
    }

    public static class ParamGroup {

        private Long agentIndexId;
        private Long fasIndexId;
        private Long budgetIndexId;
        private List<String> analysisDimNumbers;
        private List<Object> orgIds;
        private List<Object> periodIds;
        private List<DimGroup> dimGroups;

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

        public List<String> getAnalysisDimNumbers() {
            return analysisDimNumbers;
        }

        public void setAnalysisDimNumbers(List<String> analysisDimNumbers) {
            this.analysisDimNumbers = analysisDimNumbers;
        }

        public List<Object> getOrgIds() {
            return orgIds;
        }

        public void setOrgIds(List<Object> orgIds) {
            this.orgIds = orgIds;
        }

        public List<Object> getPeriodIds() {
            return periodIds;
        }

        public void setPeriodIds(List<Object> periodIds) {
            this.periodIds = periodIds;
        }

        public List<DimGroup> getDimGroups() {
            return dimGroups;
        }

        public void setDimGroups(List<DimGroup> dimGroups) {
            this.dimGroups = dimGroups;
        }
    }

    public static class DimGroup {

        private String dimNumber;
        private String compare;
        private List<Object> dimValues;

        public String getDimNumber() {
            return dimNumber;
        }

        public void setDimNumber(String dimNumber) {
            this.dimNumber = dimNumber;
        }

        public void setCompare(String compare) {
            this.compare = compare;
        }

        public List<Object> getDimValues() {
            return dimValues;
        }

        public void setDimValues(List<Object> dimValues) {
            this.dimValues = dimValues;
        }
    }
}
