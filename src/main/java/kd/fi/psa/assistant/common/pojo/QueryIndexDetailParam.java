/*
 * Collects and checks the inputs for an index detail query. The constructor copies the index ids
 * from a QueryIndexBaseParam, takes organization and period value ids that are already resolved,
 * and strips filters that have no selected members. validate must run before getAgentIndex,
 * getFasIndex or getInnerDimFilters are used. It rejects missing or zero ids, maps each string
 * filter key to a dimension id through the agent index's other dimensions, and only then stores
 * the AgentIndex and FasIndex. statisticDimNums is a final set that callers fill through its
 * getter.
 */
package kd.fi.psa.assistant.common.pojo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class QueryIndexDetailParam {
    /** 智能体指标Id **/
    private Long agentIndexId;

    /** 核算指标 id **/
    private Long fasIndexId;

    /** 组织 id**/
    private Long orgId;

    /** 期间 id**/
    private Long periodId;

    /** 维度过滤（不带维度） **/
    private Map<String, Object[]> dimFilters;

    /** 当前节点的 chartId **/
    private String chartId;

    /** 是否通过手动选择维度过滤条件查询的明细 **/
    private boolean manualFilter;

    /** 智能体指标 **/
    private AgentIndex agentIndex;

    /** 核算指标 **/
    private FasIndex fasIndex;

    /** 维度过滤（带维度） **/
    private Map<Long, Object[]> innerDimFilters;

    /** 统计维度的 dimNumber **/
    private final Set<String> statisticDimNums = new HashSet<>(8);

    public QueryIndexDetailParam() {

    }

    /**
     * baseParam must not be null. Its organization and period numbers are not copied, because the
     * resolved ids are passed in directly instead.
     */
    public QueryIndexDetailParam(QueryIndexBaseParam baseParam, Long orgValueId, Long periodValueId) {
        this.agentIndexId = baseParam.getAgentIndexId();
        this.fasIndexId = baseParam.getFasIndexId();
        this.orgId = orgValueId;
        this.periodId = periodValueId;
        this.dimFilters = removeEmptyFilterValues(baseParam.getDimFilters());
    }

    /**
     * 过滤掉过滤维度中没有选择成员的维度
     */
    private Map<String, Object[]> removeEmptyFilterValues(Map<String, Object[]> dimFilters) {
        if (dimFilters == null) {
            return new HashMap<>(1);
        }
        // Works on a copy so the caller's map is left unchanged. For example, {a:[1], b:[]} comes
        // back as {a:[1]}, while the input still holds b.
        Map<String, Object[]> dimFiltersCopy = new HashMap<>(dimFilters);
        Iterator<Map.Entry<String, Object[]>> iterator = dimFiltersCopy.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object[]> entry = iterator.next();
            // Null and zero-length arrays both count as no selection. Removing through the
            // iterator avoids ConcurrentModificationException during the loop.
            if (entry.getValue() == null || entry.getValue().length == 0) {
                iterator.remove();
            }
        }
        return dimFiltersCopy;
    }

    /**
     * 初始化参数，并校验参数
     */
    public void validate() {
        // An id of 0 is rejected the same way as a null one, for all four ids.
        if (this.agentIndexId == null || this.agentIndexId == 0 || this.fasIndexId == null || this.fasIndexId == 0
                || this.orgId == null || this.orgId == 0 || this.periodId == null || this.periodId == 0) {
            throw new KDBizException(ResManager.loadKDString("指标查询参数错误。", "QueryIndexDetailParam_0", "fi-psa-assistant", new Object[0]));
        }
        // Built first because its other dimensions are the lookup table for the string filter
        // keys.
        AgentIndex agentIndex = new AgentIndex(this.agentIndexId);
        // A fresh map is created on every call, so a second validate keeps no stale entries, and
        // with no filters it is empty rather than null.
        innerDimFilters = new HashMap<>();
        if (dimFilters != null && !dimFilters.isEmpty()) {
            Map<String, AIDimension> otherDims = agentIndex.getOtherAIDims();
            for (Map.Entry<String, Object[]> entry : dimFilters.entrySet()) {
                AIDimension aiDimension = otherDims.get(entry.getKey());
                // A key that is not among the agent index's other dimensions aborts the call, so
                // agentIndex and fasIndex are not assigned on that run.
                if (aiDimension == null) {
                    throw new KDBizException(ResManager.loadKDString("指标查询维度参数错误。", "QueryIndexDetailParam_1", "fi-psa-assistant", new Object[0]));
                }
                // If two keys resolve to the same dimension id, only the later key's values are
                // kept.
                innerDimFilters.put(aiDimension.getDimension().getId(), entry.getValue());
            }
        }
        // Assigned only after every filter key has been resolved.
        this.agentIndex = agentIndex;
        this.fasIndex = new FasIndex(this.fasIndexId);
    }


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

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    /**
     * Creates an empty map on the first read when none was set, so this getter never returns null,
     * unlike getInnerDimFilters before validate.
     */
    public Map<String, Object[]> getDimFilters() {
        if (dimFilters == null) {
            dimFilters = new HashMap<>(1);
        }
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

    public boolean isManualFilter() {
        return manualFilter;
    }

    public void setManualFilter(boolean manualFilter) {
        this.manualFilter = manualFilter;
    }

    public AgentIndex getAgentIndex() {
        return agentIndex;
    }

    public FasIndex getFasIndex() {
        return fasIndex;
    }

    public Map<Long, Object[]> getInnerDimFilters() {
        return innerDimFilters;
    }

    public Set<String> getStatisticDimNums() {
        return statisticDimNums;
    }
    
}
