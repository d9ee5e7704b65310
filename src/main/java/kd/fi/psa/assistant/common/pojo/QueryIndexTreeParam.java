/*
 * Carries the inputs for an index tree query. These are the agent and accounting index ids,
 * organization and period numbers, string-keyed dimension filters, the list of header types to
 * analyze and a search mode. The search mode defaults to ACCURATE. An instance is built either
 * empty and filled through setters, or from a QueryIndexBaseParam together with the analysis types
 * and mode.
 */
package kd.fi.psa.assistant.common.pojo;

import java.util.List;
import java.util.Map;

import kd.fi.psa.assistant.common.enums.SearchMode;

public class QueryIndexTreeParam {

    /** 智能体指标 id **/
    private Long agentIndexId;

    /** 核算指标 id **/
    private Long fasIndexId;

    /** 组织 number**/
    private String orgNumber;

    /** 期间 number**/
    private String periodNumber;

    /** 维度过滤 **/
    private Map<String, Object[]> dimFilters;

    /** 需要分析的表头类型 **/
    private List<String> analyzeTypes;

    /** 搜索模式 **/
    private SearchMode searchMode = SearchMode.ACCURATE;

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

    public List<String> getAnalyzeTypes() {
        return analyzeTypes;
    }

    public void setAnalyzeTypes(List<String> analyzeTypes) {
        this.analyzeTypes = analyzeTypes;
    }

    public SearchMode getSearchMode() {
        return searchMode;
    }

    /**
     * Accepts null, which replaces the ACCURATE default.
     */
    public void setSearchMode(SearchMode searchMode) {
        this.searchMode = searchMode;
    }

    public QueryIndexTreeParam() {

    }

    /**
     * Shares the dimFilters map with baseParam instead of copying it, and keeps empty filter
     * arrays, unlike QueryIndexDetailParam. A null searchMode argument overwrites the ACCURATE
     * default with null.
     */
    public QueryIndexTreeParam(QueryIndexBaseParam baseParam, List<String> analyzeTypes, SearchMode searchMode) {
        this.agentIndexId = baseParam.getAgentIndexId();
        this.fasIndexId = baseParam.getFasIndexId();
        this.orgNumber = baseParam.getOrgNumber();
        this.periodNumber = baseParam.getPeriodNumber();
        this.dimFilters = baseParam.getDimFilters();
        this.analyzeTypes = analyzeTypes;
        this.searchMode = searchMode;
    }

}
