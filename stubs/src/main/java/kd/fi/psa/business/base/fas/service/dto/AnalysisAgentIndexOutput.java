/*
 * Stand-in for the dimension attribution result (a bean written to JSON; property names as the
 * caller reads them): errCode ("0" ok), errMsg and one result per request group.
 */
package kd.fi.psa.business.base.fas.service.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain mutable bean: the top-level object holds an error code, a message and a list of Result,
 * each Result holds base and current index values, a GroupResult naming its indexes and dimension
 * members, and lists of DimValueResult and DimResult, where DimValueResult adds influence and
 * index difference to DimValueName. Every list field starts as an empty ArrayList, so its getter
 * returns a non-null list until a setter replaces it, and each setter keeps the given list itself
 * rather than a copy.
 */
public class AnalysisAgentIndexOutput {

    private String errCode;
    private String errMsg;
    private List<Result> results = new ArrayList<>();

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public List<Result> getResults() {
        return results;
    }

    public void setResults(List<Result> results) {
        this.results = results;
    }

    /** resultCode: "0" ok, "1" no current data, "2" no base data, "3" no change. */
    public static class Result {

        private String resultCode;
        private String resultMsg;
        private BigDecimal baseIndexValue;
        private BigDecimal currentIndexValue;
        private GroupResult groupResult;
        private List<DimValueResult> dimValueResults = new ArrayList<>();
        private List<DimValueResult> dimValueAbsResults = new ArrayList<>();
        private List<DimResult> dimResults = new ArrayList<>();

        public String getResultCode() {
            return resultCode;
        }

        public void setResultCode(String resultCode) {
            this.resultCode = resultCode;
        }

        public String getResultMsg() {
            return resultMsg;
        }

        public void setResultMsg(String resultMsg) {
            this.resultMsg = resultMsg;
        }

        public BigDecimal getBaseIndexValue() {
            return baseIndexValue;
        }

        public void setBaseIndexValue(BigDecimal baseIndexValue) {
            this.baseIndexValue = baseIndexValue;
        }

        public BigDecimal getCurrentIndexValue() {
            return currentIndexValue;
        }

        public void setCurrentIndexValue(BigDecimal currentIndexValue) {
            this.currentIndexValue = currentIndexValue;
        }

        public GroupResult getGroupResult() {
            return groupResult;
        }

        public void setGroupResult(GroupResult groupResult) {
            this.groupResult = groupResult;
        }

        public List<DimValueResult> getDimValueResults() {
            return dimValueResults;
        }

        public void setDimValueResults(List<DimValueResult> dimValueResults) {
            this.dimValueResults = dimValueResults;
        }

        public List<DimValueResult> getDimValueAbsResults() {
            return dimValueAbsResults;
        }

        public void setDimValueAbsResults(List<DimValueResult> dimValueAbsResults) {
            this.dimValueAbsResults = dimValueAbsResults;
        }

        public List<DimResult> getDimResults() {
            return dimResults;
        }

        public void setDimResults(List<DimResult> dimResults) {
            this.dimResults = dimResults;
        }
    }

    public static class GroupResult {

        private Long agentIndexId;
        private Long fasIndexId;
        private Long budgetIndexId;
        private List<DimValueName> dimGroups = new ArrayList<>();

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

        public List<DimValueName> getDimGroups() {
            return dimGroups;
        }

        public void setDimGroups(List<DimValueName> dimGroups) {
            this.dimGroups = dimGroups;
        }
    }

    public static class DimValueName {

        private String dimNumber;
        private String dimName;
        private Object dimValue;
        private String dimValueName;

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

        public Object getDimValue() {
            return dimValue;
        }

        public void setDimValue(Object dimValue) {
            this.dimValue = dimValue;
        }

        public String getDimValueName() {
            return dimValueName;
        }

        public void setDimValueName(String dimValueName) {
            this.dimValueName = dimValueName;
        }
    }

    /** A member's share of the total change (influence, a fraction) and its change (index diff). */
    public static class DimValueResult extends DimValueName {

        private BigDecimal dimValueInfluence;
        private BigDecimal dimValueIndexDiff;

        public BigDecimal getDimValueInfluence() {
            return dimValueInfluence;
        }

        public void setDimValueInfluence(BigDecimal dimValueInfluence) {
            this.dimValueInfluence = dimValueInfluence;
        }

        public BigDecimal getDimValueIndexDiff() {
            return dimValueIndexDiff;
        }

        public void setDimValueIndexDiff(BigDecimal dimValueIndexDiff) {
            this.dimValueIndexDiff = dimValueIndexDiff;
        }
    }

    public static class DimResult {

        private String dimNumber;
        private String dimName;
        private BigDecimal dimInfluence;
        private List<DimValueResult> dimValueResults = new ArrayList<>();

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

        public BigDecimal getDimInfluence() {
            return dimInfluence;
        }

        public void setDimInfluence(BigDecimal dimInfluence) {
            this.dimInfluence = dimInfluence;
        }

        public List<DimValueResult> getDimValueResults() {
            return dimValueResults;
        }

        public void setDimValueResults(List<DimValueResult> dimValueResults) {
            this.dimValueResults = dimValueResults;
        }
    }
}
