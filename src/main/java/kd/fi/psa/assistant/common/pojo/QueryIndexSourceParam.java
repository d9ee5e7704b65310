/*
 * Holds and checks the inputs for an accounting index source lookup: the index id, string-keyed
 * dimension filters and a chart id. validate rejects a missing or zero id and null or empty
 * filters. It then loads the FasIndex and accepts only one whose category is "0".
 */
package kd.fi.psa.assistant.common.pojo;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class QueryIndexSourceParam {

    /** 核算指标 id **/
    private Long fasIndexId;

    private FasIndex fasIndex;

    /** 维度过滤（不带维度） **/
    private Map<String, Object[]> dimFilters;

    /** 当前节点的 chartId **/
    private String chartId;

    public void validate() {
        // Unlike QueryIndexDetailParam, filters are required here, so an empty map fails the
        // check.
        if (this.fasIndexId == null || this.fasIndexId == 0 || dimFilters == null || dimFilters.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("指标明细查询参数错误。", "QueryIndexSourceParam_0", "fi-psa-assistant", new Object[0]));
        }
        // Assigned before the category check, so fasIndex stays set even when validate then
        // throws.
        this.fasIndex = new FasIndex(this.fasIndexId);
        // 类别 "0" 为基础指标
        if (!"0".equals(this.fasIndex.getCategory())) {
            throw new KDBizException(ResManager.loadKDString("指标明细查询只支持“基础指标”。", "QueryIndexSourceParam_1", "fi-psa-assistant", new Object[0]));
        }
    }

    public Long getFasIndexId() {
        return fasIndexId;
    }

    public void setFasIndexId(Long fasIndexId) {
        this.fasIndexId = fasIndexId;
    }

    public FasIndex getFasIndex() {
        return fasIndex;
    }

    public void setFasIndex(FasIndex fasIndex) {
        this.fasIndex = fasIndex;
    }

    public Map<String, Object[]> getDimFilters() {
        return dimFilters;
    }

    public void setDimFilters(Map<String, Object[]> dimFilters) {
        this.dimFilters = dimFilters;
    }

    public String getChartId() {
        return chartId;
    }

    public void setChartId(String chartId) {
        this.chartId = chartId;
    }
}
