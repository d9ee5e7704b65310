/*
 * Carries everything attribution needs for one agent index. Scalar settings come in through
 * setters. The collections are exposed as live, mutable objects that callers fill in place.
 * AttributionParam.checkIndexDimensionGroup reads getDimMultiValueNames and appends the split
 * org–period–other groups to getOrgPeriodGroups. Other steps then key indicator values by those
 * same group objects in getFasIndexDimGroupValues.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.index.model.FasIndexValue;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.index.model.TopValueTreeNode;
import kd.fi.psa.assistant.common.pojo.FasIndex;

public class AttributionIndexParam {
    /**
     * Agent index id; AttributionParam uses it to look up or create the cached AgentIndex whose
     * organization and period dimensions drive group splitting.
     */
    private Long agentIndexId;
    /**
     * The indicator whose number is logged with the split groups and whose data is queried to fill
     * dimensions that have no values.
     */
    private FasIndex fasIndex;
    /**
     * 预算指标；
     */
    private FasIndex budgetFasIndex;
    /**
     * 数据度量统计维度；
     */
    private final List<String> statisticDims = new ArrayList<>(1);
    /**
     * 数据度量指定维度；
     */
    private final List<String> specifyDims = new ArrayList<>(1);
    /**
     * 数据度量维度多值；
     */
    private List<List<DimMultiValueName>> dimMultiValueNames;
    /**
     * 组织+期间+其他维度的分组
     */
    private final List<OrgPeriodOtherGroup> orgPeriodOtherGroups = new ArrayList<>(10);
    /**
     * 业务量构建树；
     */
    private final List<TopValueTreeNode> valueTreeNodes = new ArrayList<>(8);
    /**
     * 用到的所有指标；
     */
    private final Map<Long, FasIndex> usedFasIndexMap = new HashMap<>();
    /**
     * 指标分组（组织-期间-维度多值）的值；
     */
    private final Map<Long, Map<OrgPeriodOtherGroup, FasIndexValue>> fasIndexDimGroupValues = new HashMap<>(16);

    public Long getAgentIndexId() {
        return agentIndexId;
    }

    public void setAgentIndexId(Long agentIndexId) {
        this.agentIndexId = agentIndexId;
    }

    public FasIndex getFasIndex() {
        return fasIndex;
    }

    public void setFasIndex(FasIndex fasIndex) {
        this.fasIndex = fasIndex;
    }

    public FasIndex getBudgetFasIndex() {
        return budgetFasIndex;
    }

    public void setBudgetFasIndex(FasIndex budgetFasIndex) {
        this.budgetFasIndex = budgetFasIndex;
    }

    /**
     * Final and never replaced, so callers add to this returned list directly; the same holds for
     * the specify-dimension list below.
     */
    public List<String> getStatisticDims() {
        return statisticDims;
    }

    public List<String> getSpecifyDims() {
        return specifyDims;
    }

    /**
     * Each inner list is one combination request: a set of dimensions, each with one or more
     * values. Each inner list is split into groups separately. Created lazily and never returned
     * as null.
     */
    public List<List<DimMultiValueName>> getDimMultiValueNames() {
        if (dimMultiValueNames == null) {
            dimMultiValueNames = new ArrayList<>();
        }

        return dimMultiValueNames;
    }

    /**
     * Passing null here is allowed; the getter then substitutes a new empty list.
     */
    public void setDimMultiValueNames(List<List<DimMultiValueName>> dimMultiValueNames) {
        this.dimMultiValueNames = dimMultiValueNames;
    }

    /**
     * Returns the final group list, filled by checkIndexDimensionGroup through addAll; nothing
     * here clears it, so running that check twice would append the groups again.
     */
    public List<OrgPeriodOtherGroup> getOrgPeriodGroups() {
        return orgPeriodOtherGroups;
    }

    public List<TopValueTreeNode> getValueTreeNodes() {
        return valueTreeNodes;
    }

    public Map<Long, FasIndex> getUsedFasIndexMap() {
        return usedFasIndexMap;
    }

    /**
     * Outer key is a Long indicator key, inner key a group from getOrgPeriodGroups, so a group
     * must be the same object, or an equal one, to find its value.
     */
    public Map<Long, Map<OrgPeriodOtherGroup, FasIndexValue>> getFasIndexDimGroupValues() {
        return fasIndexDimGroupValues;
    }
}
