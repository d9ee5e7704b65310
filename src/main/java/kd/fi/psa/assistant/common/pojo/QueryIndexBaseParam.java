/*
 * Holds the shared query inputs for an agent index: the agent and accounting index ids as Long
 * values, organization and period numbers, and dimension filters keyed by string.
 * QueryIndexDetailParam and QueryIndexTreeParam both take their common fields from an instance of
 * this class in their constructors.
 */
package kd.fi.psa.assistant.common.pojo;

import java.util.Map;

public class QueryIndexBaseParam {

    /** 智能体指标Id **/
    private Long agentIndexId;

    /** 核算指标Id **/
    private Long fasIndexId;

    /** 组织 **/
    private String orgNumber;

    /** 期间 **/
    private String periodNumber;

    /** 维度过滤 **/
    private Map<String, Object[]> dimFilters;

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

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public Map<String, Object[]> getDimFilters() {
        return dimFilters;
    }

    public void setDimFilters(Map<String, Object[]> dimFilters) {
        this.dimFilters = dimFilters;
    }

    public QueryIndexBaseParam() {

    }

    /**
     * Keeps the dimFilters reference as given. QueryIndexTreeParam later shares that same map,
     * while QueryIndexDetailParam copies it and drops entries with no values.
     */
    public QueryIndexBaseParam(Long agentIndexId, Long fasIndexId, String orgNumber, String periodNumber, Map<String, Object[]> dimFilters) {
        this.agentIndexId = agentIndexId;
        this.fasIndexId = fasIndexId;
        this.orgNumber = orgNumber;
        this.periodNumber = periodNumber;
        this.dimFilters = dimFilters;
    }
}
