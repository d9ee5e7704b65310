/*
 * Holds the outcome of an attribution run: error messages plus dimension and index attribution
 * results. It also regroups those results by organisation and period. groupByOrgPeriod reads each
 * result's DimensionGroupResult, resolves the organisation and period dimensions from the cached
 * AgentIndex of its AI semantic index ID, and puts all results with the same organisation and
 * period into one AttributionGroupResult. The result lists are created lazily by their getters, so
 * grouping an empty object returns an empty list.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.dim.model.DimensionAttributionResult;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.index.model.IndexAttributionResult;
import kd.fi.psa.assistant.common.pojo.AgentIndex;
import kd.fi.psa.assistant.common.pojo.Dimension;
import kd.fi.psa.assistant.common.pojo.msg.ErrorMessageMsg;

/**
 * 归因分析结果
 */
public class AttributionResult implements Serializable {
    private static final long serialVersionUID = 6166182152336274961L;
    /**
     * 错误信息集合
     */
    private List<ErrorMessageMsg> errorMsgList = new ArrayList<>(1);

    /**
     * 维度归因分析结果
     */
    private List<DimensionAttributionResult> dimAttributionResults;

    /**
     * 指标归因分析结果
     */
    private List<IndexAttributionResult> indexAttributionResults;

    /**
     * <p>AI语义指标参数缓存</p>
     * <li>key: AI语义指标ID</li>
     * <li>value: AI语义指标</li>
     */
    private final Map<Long, AgentIndex> agentIndexMap = new HashMap<>(4);

    /**
     * 按组织和期间分组
     *
     * @return 按组织和期间分组的结果
     */
    public List<AttributionGroupResult> groupByOrgPeriod() {
        // Dimension and index results share this map, so one group can hold both kinds when their
        // keys match; the returned list follows HashMap iteration order, not insertion order.
        Map<String, AttributionGroupResult> groupMap = new HashMap<>(4);
        for (DimensionAttributionResult dimAttributionResult : getDimAttributionResults()) {
            DimensionGroupResult dimGroup = dimAttributionResult.getGroupResult();
            // The AgentIndex supplies which dimension numbers stand for organisation and period
            // for this index.
            AgentIndex agentIndex = getAgentIndex(dimGroup.getAgentIndexId());
            Dimension orgDim = agentIndex.getOrgDim().getDimension();
            Dimension periodDim = agentIndex.getPeriodDim().getDimension();

            String orgId = getDimValue(orgDim, dimGroup.getDimGroups());
            String periodId = getDimValue(periodDim, dimGroup.getDimGroups());

            // Example: organisation value 100 and period value 7 give key 100_7, while a result
            // without an organisation value gives _7.
            String groupKey = orgId + "_" + periodId;
            AttributionGroupResult groupResult = groupMap.computeIfAbsent(groupKey, k -> new AttributionGroupResult());
            groupResult.getDimensionAttributionResults().add(dimAttributionResult);
        }

        // Same key rule as above, so index results join groups already created by dimension
        // results.
        for (IndexAttributionResult indexAttributionResult : getIndexAttributionResults()) {
            DimensionGroupResult dimGroup = indexAttributionResult.getGroupResult();
            AgentIndex agentIndex = getAgentIndex(dimGroup.getAgentIndexId());
            Dimension orgDim = agentIndex.getOrgDim().getDimension();
            Dimension periodDim = agentIndex.getPeriodDim().getDimension();

            String orgId = getDimValue(orgDim, dimGroup.getDimGroups());
            String periodId = getDimValue(periodDim, dimGroup.getDimGroups());

            String groupKey = orgId + "_" + periodId;
            AttributionGroupResult groupResult = groupMap.computeIfAbsent(groupKey, k -> new AttributionGroupResult());
            groupResult.getIndexAttributionResults().add(indexAttributionResult);
        }
        return new ArrayList<>(groupMap.values());
    }

    private String getDimValue(Dimension dimension, List<DimSingleValueName> dimValueNames) {
        // No group items, or no item for this dimension, yields an empty string, leaving that part
        // of the key blank.
        if (CollectionUtils.isEmpty(dimValueNames)) {
            return "";
        }
        // Takes the first item whose dimension number matches and formats its value through the
        // dimension's dimValueToString.
        return dimValueNames.stream().filter(dimValueName -> dimension.getNumber().equals(dimValueName.getDimNumber()))
            .findFirst().map(dimValueName -> dimension.dimValueToString(dimValueName.getDimValue())).orElse("");
    }

    private AgentIndex getAgentIndex(Long agentIndexId) {
        // One AgentIndex per ID is built and kept for the life of this object.
        return agentIndexMap.computeIfAbsent(agentIndexId, AgentIndex::new);
    }

    public List<ErrorMessageMsg> getErrorMsgList() {
        // When the field was set to null, a new empty list is returned without being stored, so
        // additions to it are not kept.
        if (errorMsgList == null) {
            return new ArrayList<>(0);
        }
        return errorMsgList;
    }

    public void setErrorMsgList(List<ErrorMessageMsg> errorMsgList) {
        this.errorMsgList = errorMsgList;
    }

    public List<DimensionAttributionResult> getDimAttributionResults() {
        // Created on demand and stored, so callers may add results directly to the returned list.
        if (dimAttributionResults == null) {
            dimAttributionResults = new ArrayList<>(10);
        }
        return dimAttributionResults;
    }

    public void setDimAttributionResults(List<DimensionAttributionResult> dimAttributionResults) {
        this.dimAttributionResults = dimAttributionResults;
    }

    public List<IndexAttributionResult> getIndexAttributionResults() {
        if (indexAttributionResults == null) {
            indexAttributionResults = new ArrayList<>(10);
        }
        return indexAttributionResults;
    }

    public void setIndexAttributionResults(List<IndexAttributionResult> indexAttributionResults) {
        this.indexAttributionResults = indexAttributionResults;
    }
}
