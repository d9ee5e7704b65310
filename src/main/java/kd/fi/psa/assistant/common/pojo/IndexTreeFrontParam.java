/*
 * Carries what a caller sends for an index tree request. Both index ids and the organization and
 * period numbers are kept as plain strings, alongside a list of QueryDimensionFilter header
 * filters for the other dimensions. The class only stores these values and never converts or
 * checks them, so callers must parse the ids themselves.
 */
package kd.fi.psa.assistant.common.pojo;

import java.util.List;

public class IndexTreeFrontParam {

    /** 智能体指标 id **/
    private String agentIndexId;

    /** 核算指标 id **/
    private String fasIndexId;

    /** 组织 number **/
    private String orgNumber;

    /** 期间 number **/
    private String periodNumber;

    /** 其它维度表头过滤条件 **/
    private List<QueryDimensionFilter> filters;

    public String getAgentIndexId() {
        return agentIndexId;
    }

    public void setAgentIndexId(String agentIndexId) {
        this.agentIndexId = agentIndexId;
    }

    public String getFasIndexId() {
        return fasIndexId;
    }

    public void setFasIndexId(String fasIndexId) {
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

    /**
     * Returns null unless setFilters was called, because neither constructor creates the list.
     */
    public List<QueryDimensionFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QueryDimensionFilter> filters) {
        this.filters = filters;
    }

    public IndexTreeFrontParam() {}

    /**
     * Sets the four identifying values only and leaves filters null.
     */
    public IndexTreeFrontParam(String agentIndexId, String fasIndexId, String orgNumber, String periodNumber) {
        this.agentIndexId = agentIndexId;
        this.fasIndexId = fasIndexId;
        this.orgNumber = orgNumber;
        this.periodNumber = periodNumber;
    }

}
