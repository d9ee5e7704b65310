/*
 * Carries the query for one accounting index: its id, a comparison type string and four maps from
 * dimension id to member values. The in and not-in maps hold filters as selected. The
 * after-processed pair holds the same kinds of filters once values have been rewritten, for
 * example when a member together with its subordinates is filtered through another field. Only the
 * constructor sets the first three fields; the other maps stay null until their setters are
 * called.
 */
package kd.fi.psa.assistant.common.pojo;

import java.util.Map;

public class QueryFasIndexParam {

    /** 核算指标 id **/
    private Long fasIndexId;

    /** 期间类型 **/
    private String comparisonType;

    /** 包含的枚举值维度（维度过滤） **/
    private Map<Long, Object[]> inDimFilters;

    /** 排除的枚举值维度（维度过滤） **/
    private Map<Long, Object[]> notInDimFilters;

    /** 包含的枚举值维度（维度过滤、且这里的值已经经过预处理（如：维度成员::包含下级时，用其它字段来代替维度做过滤）） **/
    private Map<Long, Object[]> afterProcessedInDimFilters;

    /** 排除的枚举值维度（维度过滤、且这里的值已经经过预处理（如：维度成员::包含下级时，用其它字段来代替维度做过滤）） **/
    private Map<Long, Object[]> afterProcessedNotInDimFilters;

    /**
     * There is no no-argument constructor. Readers of the not-in and processed maps must handle
     * null, because only the in-filters are set here.
     */
    public QueryFasIndexParam(Long fasIndexId, String comparisonType, Map<Long, Object[]> inDimFilters) {
        this.fasIndexId = fasIndexId;
        this.comparisonType = comparisonType;
        this.inDimFilters = inDimFilters;
    }

    public Long getFasIndexId() {
        return fasIndexId;
    }

    public void setFasIndexId(Long fasIndexId) {
        this.fasIndexId = fasIndexId;
    }

    public String getComparisonType() {
        return comparisonType;
    }

    public void setComparisonType(String comparisonType) {
        this.comparisonType = comparisonType;
    }

    public Map<Long, Object[]> getInDimFilters() {
        return inDimFilters;
    }

    public void setInDimFilters(Map<Long, Object[]> inDimFilters) {
        this.inDimFilters = inDimFilters;
    }

    public Map<Long, Object[]> getNotInDimFilters() {
        return notInDimFilters;
    }

    public void setNotInDimFilters(Map<Long, Object[]> notInDimFilters) {
        this.notInDimFilters = notInDimFilters;
    }

    public Map<Long, Object[]> getAfterProcessedInDimFilters() {
        return afterProcessedInDimFilters;
    }

    public void setAfterProcessedInDimFilters(Map<Long, Object[]> afterProcessedInDimFilters) {
        this.afterProcessedInDimFilters = afterProcessedInDimFilters;
    }

    public Map<Long, Object[]> getAfterProcessedNotInDimFilters() {
        return afterProcessedNotInDimFilters;
    }

    public void setAfterProcessedNotInDimFilters(Map<Long, Object[]> afterProcessedNotInDimFilters) {
        this.afterProcessedNotInDimFilters = afterProcessedNotInDimFilters;
    }
}
