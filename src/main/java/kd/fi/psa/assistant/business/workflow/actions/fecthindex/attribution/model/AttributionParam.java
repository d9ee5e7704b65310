/*
 * Turns the dimension selections of each index parameter into concrete organization × period ×
 * other-dimension groups for attribution analysis. For every dimension combination it separates
 * out the organization and period dimensions, fills dimensions left without values from the
 * indicator's own data, and builds the Cartesian product of the rest. It then crosses that product
 * with each organization and period value. The total number of groups across all indexes is
 * capped, and failures are reported into the caller's result. AgentIndex objects are cached per id
 * so repeated combinations reuse them.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.psa.assistant.business.helper.AgentSendUtil;
import kd.fi.psa.assistant.business.helper.FasIndexHelper;
import kd.fi.psa.assistant.common.enums.AttributionTypeEnum;
import kd.fi.psa.assistant.common.enums.ErrorCodeMapping;
import kd.fi.psa.assistant.common.enums.FasIndexComparisonEnum;
import kd.fi.psa.assistant.common.pojo.AIDimension;
import kd.fi.psa.assistant.common.pojo.AgentIndex;
import kd.fi.psa.assistant.common.pojo.Dimension;
import kd.fi.psa.assistant.common.pojo.FasIndex;
import kd.fi.psa.assistant.common.pojo.QueryFasIndexParam;
import kd.fi.psa.assistant.common.pojo.msg.ErrorMessageMsg;

public class AttributionParam {
    private static final Log logger = LogFactory.getLog(AttributionParam.class);
    private AttributionTypeEnum attributionType;
    /**
     * Keyed by agent index id; created lazily by getIndexParams, so iteration never meets a null
     * map.
     */
    private Map<Long, AttributionIndexParam> indexParams;
    private final List<ErrorMessageMsg> errorMsgList = new ArrayList<>(1);
    /**
     * Cache used by getAgentIndex; it lives as long as this object and is never cleared.
     */
    private final Map<Long, AgentIndex> agentIndexMap = new HashMap<>(4);

    /**
     * 检查指标维度分组；
     */
    public void checkIndexDimensionGroup(AttributionResult attributionResult) {
        // 分组数限制；
        int limitGroupCount = 10;
        // Running total across all index params and all combinations, not per index, so the limit
        // of 10 applies to the whole request.
        int groupCount = 0;
        for (AttributionIndexParam indexParam : getIndexParams().values()) {
            for (List<DimMultiValueName> dimMultiValues : indexParam.getDimMultiValueNames()) {
                // May throw KDBizException when no organization or period value is present; that
                // exception is not caught here and so aborts the whole check instead of being
                // added to the error list.
                List<OrgPeriodOtherGroup> groupList = splitDimensionGroup(indexParam.getAgentIndexId(), dimMultiValues, indexParam.getFasIndex());
                groupCount += groupList.size();
                // Example: 2 organizations × 3 periods × 2 other combinations gives 12 groups, so
                // the total passes 10 and the error is added. The batch that crossed the limit is
                // not stored.
                if (groupCount > limitGroupCount) {
                    attributionResult.getErrorMsgList().add(AgentSendUtil.getErrorMessage(ErrorCodeMapping.FAILED_10001));
                    // Ends the loop over this index's combinations; the outer loop logs this index
                    // and then stops as well.
                    break;
                } else {
                    indexParam.getOrgPeriodGroups().addAll(groupList);
                }
            }
            logger.info("归因分析指标: {}, 维度分组参数：{}", indexParam.getFasIndex().getNumber(), SerializationUtils.toJsonString(indexParam.getOrgPeriodGroups()));
            if (groupCount > limitGroupCount) {
                break;
            }
        }

        // Zero is reached only when no index param has any combination. A split that returns
        // normally always yields at least one group, because at least one organization and one
        // period value are required.
        if (groupCount == 0) {
            String errorMsg = ResManager.loadKDString("解析归因分析参数异常。", "AttributionParam_0", "fi-psa-assistant");
            attributionResult.getErrorMsgList().add(AgentSendUtil.getErrorMessage(errorMsg, new JSONArray()));
        }
    }

    private List<OrgPeriodOtherGroup> splitDimensionGroup(Long agentIndexId, List<DimMultiValueName> dimMultiValues, FasIndex fasIndex) {
        AgentIndex agentIndex = getAgentIndex(agentIndexId);
        Dimension orgDim = agentIndex.getOrgDim().getDimension();
        Dimension periodDim = agentIndex.getPeriodDim().getDimension();
        DimMultiValueName orgDimMultiValue = null;
        DimMultiValueName periodDimMultiValue = null;
        // Dimensions other than organization and period are split by whether a value was chosen;
        // those without values are filled from indicator data before the product is built.
        List<DimMultiValueName> emptyValues = new ArrayList<>(dimMultiValues.size());
        List<DimMultiValueName> notEmptyValues = new ArrayList<>(dimMultiValues.size());
        for (DimMultiValueName dimMultiValue : dimMultiValues) {
            if (orgDim.getNumber().equals(dimMultiValue.getDimNumber())) {
                // 组织维度
                orgDimMultiValue = dimMultiValue;
            } else if (periodDim.getNumber().equals(dimMultiValue.getDimNumber())) {
                // 期间维度
                periodDimMultiValue = dimMultiValue;
            } else {
                if (!dimMultiValue.getValueNames().isEmpty()) {
                    // 已指定维度值；
                    notEmptyValues.add(dimMultiValue);
                } else {
                    emptyValues.add(dimMultiValue);
                }
            }
        }

        // Both checks come after the loop, so a missing organization or period dimension is
        // reported only once all dimensions have been classified.
        if (orgDimMultiValue == null || orgDimMultiValue.getValueNames().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未匹配到组织。", "AttributionParam_1", "fi-psa-assistant"));
        }
        if (periodDimMultiValue == null || periodDimMultiValue.getValueNames().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未匹配到分析期间。", "AttributionParam_2", "fi-psa-assistant"));
        }
        // Filled dimensions are appended after the user-specified ones, which only changes the
        // order of entries inside each group's others list.
        if (!emptyValues.isEmpty()) {
            // 空维度的值从指标数据中补全；
            List<DimMultiValueName> fasIndexDimValues = queryFasIndexDimValues(agentIndex, fasIndex, emptyValues, dimMultiValues);
            notEmptyValues.addAll(fasIndexDimValues);
        }
        List<OrgPeriodOtherGroup> groups = new ArrayList<>(10);
        List<List<DimSingleValueName>> otherDimValueGroups = buildCartesian(notEmptyValues);

        List<DimValueName> orgValueNames = orgDimMultiValue.getValueNames();
        List<DimValueName> periodValueNames = periodDimMultiValue.getValueNames();
        for (DimValueName orgValueName : orgValueNames) {
            for (DimValueName periodValueName : periodValueNames) {
                // Without other dimensions each organization–period pair gives exactly one group,
                // so 2 organizations × 3 periods give 6 groups.
                if (otherDimValueGroups.isEmpty()) {
                    OrgPeriodOtherGroup group = new OrgPeriodOtherGroup();
                    group.setOrg(new DimSingleValueName(orgDimMultiValue.getDimNumber(), orgValueName.getValue(), orgDimMultiValue.getDimName(), orgValueName.getValueName()));
                    group.setPeriod(new DimSingleValueName(periodDimMultiValue.getDimNumber(), periodValueName.getValue(), periodDimMultiValue.getDimName(), periodValueName.getValueName()));
                    groups.add(group);
                } else {
                    // 空维度、非空维度的多值一一排列组合；
                    for (List<DimSingleValueName> otherDimValueGroup : otherDimValueGroups) {
                        OrgPeriodOtherGroup group = new OrgPeriodOtherGroup();
                        group.setOrg(new DimSingleValueName(orgDimMultiValue.getDimNumber(), orgValueName.getValue(), orgDimMultiValue.getDimName(), orgValueName.getValueName()));
                        group.setPeriod(new DimSingleValueName(periodDimMultiValue.getDimNumber(), periodValueName.getValue(), periodDimMultiValue.getDimName(), periodValueName.getValueName()));
                        group.getOthers().addAll(otherDimValueGroup);
                        groups.add(group);
                    }
                }
            }
        }
        return groups;
    }

    /**
     * 为未指定值的维度从指标数据中查询维度值，每个维度最多取若干个；
     */
    private List<DimMultiValueName> queryFasIndexDimValues(AgentIndex agentIndex, FasIndex fasIndex, List<DimMultiValueName> emptyValues, List<DimMultiValueName> dimMultiValues) {
        // Starts an empty set per unfilled dimension; Collectors.toMap throws
        // IllegalStateException if the same dimension number appears twice.
        Map<String, Set<Object>> emptyDimMap = emptyValues.stream().collect(Collectors.toMap(DimMultiValueName::getDimNumber, dimMultiValue -> new HashSet<>()));
        LinkedHashMap<String, AIDimension> allAIDims = agentIndex.getAllAIDims();
        // Every dimension of the combination becomes a filter keyed by dimension id, including the
        // unfilled ones, which contribute empty value arrays. Each dimension number must exist in
        // getAllAIDims, or getDimension is called on null.
        Map<Long, Object[]> dimFilters = Maps.newHashMapWithExpectedSize(dimMultiValues.size());
        for (DimMultiValueName dimMultiValue : dimMultiValues) {
            String dimNumber = dimMultiValue.getDimNumber();
            Dimension dimension = allAIDims.get(dimNumber).getDimension();
            Object[] dimValues = dimMultiValue.getValueNames().stream().map(DimValueName::getValue).toArray();
            dimFilters.put(dimension.getId(), dimValues);
        }

        // Per-dimension cap. Values are collected in a HashSet, so repeated values in later rows
        // do not count toward the 10. Once full, later distinct values are skipped, but all rows
        // are still read.
        int maxDimValueCount = 10;
        QueryFasIndexParam queryFasIndexParam = new QueryFasIndexParam(fasIndex.getId(), FasIndexComparisonEnum.C_00.getCode(), dimFilters);
        // try-with-resources closes the DataSet even if reading rows or adding values fails.
        try (DataSet dataSet = FasIndexHelper.queryFasIndexData(agentIndex.getId(), queryFasIndexParam)) {
            for (Row row : dataSet) {
                for (DimMultiValueName dimMultiValue : emptyValues) {
                    String dimNumber = dimMultiValue.getDimNumber();
                    Dimension dimension = allAIDims.get(dimNumber).getDimension();
                    Object dimValue = row.get(dimNumber);
                    // Emptiness is judged by each dimension's own rule, so blank values are never
                    // offered as group values.
                    if (!dimension.isDimValueEmpty(dimValue)) {
                        Set<Object> dimValueSet = emptyDimMap.get(dimNumber);
                        if (dimValueSet.size() < maxDimValueCount) {
                            dimValueSet.add(dimValue);
                        }
                    }
                }
            }
        }
        // Dimensions for which no data value was found are dropped. They then take no part in the
        // product, so groups are built as if that dimension had not been selected.
        return emptyDimMap.entrySet().stream().filter(entry -> !entry.getValue().isEmpty()).map(entry -> {
            String dimNumber = entry.getKey();
            Object[] dimValues = entry.getValue().toArray(new Object[0]);
            Dimension dimension = allAIDims.get(dimNumber).getDimension();
            // Each returned array is read as value at index 0 and display name at index 1.
            List<DimValueName> dimValueNames = dimension.queryPKValueNames(dimValues).stream().map(array -> new DimValueName(array[0], (String) array[1])).collect(Collectors.toList());
            return new DimMultiValueName(dimNumber, dimension.getName(), dimValueNames);
        }).collect(Collectors.toList());
    }

    /**
     * Builds combinations level by level: each pass over the queue extends every partial list with
     * each single value of the next dimension. Example: A{a1,a2} then B{b1,b2,b3} gives [[]] →
     * [[a1],[a2]] → six two-element lists.
     */
    private List<List<DimSingleValueName>> buildCartesian(List<DimMultiValueName> dimMultiValues) {
        List<List<DimSingleValueName>> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(dimMultiValues)) {
            return result;
        }
        LinkedList<List<DimSingleValueName>> queue = new LinkedList<>();
        queue.add(new ArrayList<>(4));
        for (DimMultiValueName dimMultiValue : dimMultiValues) {
            int size = queue.size();
            for (int i = 0; i < size; i++) {
                List<DimSingleValueName> current = queue.poll();
                // Each list is copied before appending, so sibling combinations never share a
                // list. If a dimension yields no single values, the queue empties and the result
                // is empty, which the caller treats as having no other dimensions.
                for (DimSingleValueName dimSingleValue : dimMultiValue.convertToSingleValueNames()) {
                    List<DimSingleValueName> currentCopy = new ArrayList<>(current);
                    currentCopy.add(dimSingleValue);
                    queue.add(currentCopy);
                }
            }
        }
        return queue;
    }

    private AgentIndex getAgentIndex(Long agentIndexId) {
        // Builds the AgentIndex from its id on first request and reuses it for every later
        // combination of the same index.
        return agentIndexMap.computeIfAbsent(agentIndexId, AgentIndex::new);
    }

    // getter setter
    public AttributionTypeEnum getAttributionType() {
        return attributionType;
    }

    public void setAttributionType(AttributionTypeEnum attributionType) {
        this.attributionType = attributionType;
    }

    public Map<Long, AttributionIndexParam> getIndexParams() {
        if (indexParams == null) {
            this.indexParams = new HashMap<>(4);
        }
        return indexParams;
    }

    public void setIndexParams(Map<Long, AttributionIndexParam> indexParams) {
        this.indexParams = indexParams;
    }

    public List<ErrorMessageMsg> getErrorMsgList() {
        return errorMsgList;
    }
}
