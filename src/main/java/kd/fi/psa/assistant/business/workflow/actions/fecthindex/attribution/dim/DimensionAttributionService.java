/*
 * Runs dimension-level attribution for one AttributionParam: it turns the parameter into a request
 * map for AgentIndexAttributionService and converts the answer into DimensionAttributionResult
 * objects. analysis checks that index parameters exist, then buildDimensionAttributionParam and
 * buildParamGroups assemble a request with one group per org-period combination of each index.
 * invokeAnalysis round-trips that map through JSON into AnalysisAgentIndexParam, calls the
 * service, and serializes the output back to JSON for parseServiceResult. The parse helpers read
 * the nested JSON into result models. AgentIndex objects are created once per id and kept in
 * agentIndexMap for the life of the instance.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.dim;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.dim.model.DimInfluence;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.dim.model.DimValueInfluence;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.dim.model.DimensionAttributionResult;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.AttributionIndexParam;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.AttributionParam;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.DimSingleValue;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.DimSingleValueName;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.DimensionGroupResult;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.OrgPeriodOtherGroup;
import kd.fi.psa.assistant.common.enums.AttributionTypeEnum;
import kd.fi.psa.assistant.common.pojo.AIDimension;
import kd.fi.psa.assistant.common.pojo.AgentIndex;
import kd.fi.psa.assistant.common.pojo.Dimension;
import kd.fi.psa.business.base.fas.service.AgentIndexAttributionService;
import kd.fi.psa.business.base.fas.service.dto.AnalysisAgentIndexOutput;
import kd.fi.psa.business.base.fas.service.dto.AnalysisAgentIndexParam;

public class DimensionAttributionService {
    private static final Log logger = LogFactory.getLog(DimensionAttributionService.class);

    /**
     * Request data for the whole run; it is only read through getters here.
     */
    private final AttributionParam attributionParam;

    /**
     * Per-instance cache of AgentIndex objects keyed by agent index id. getAgentIndex fills it, so
     * index params that share an id reuse one object.
     */
    private final Map<Long, AgentIndex> agentIndexMap = new HashMap<>(4);

    public DimensionAttributionService(AttributionParam attributionParam) {
        this.attributionParam = attributionParam;
    }

    /**
     * Fails fast with a KDBizException when there are no index parameters, before any AgentIndex
     * is created or the service is called.
     */
    public List<DimensionAttributionResult> analysis() {
        if (CollectionUtils.isEmpty(attributionParam.getIndexParams())) {
            throw new KDBizException("attribution indexes is empty");
        }

        // 构建组件参数
        Map<String, Object> param = buildDimensionAttributionParam();
        // 调用服务
        return invokeAnalysis(param);
    }

    private List<DimensionAttributionResult> invokeAnalysis(Map<String, Object> param) {
        String result = null;
        try {
            // The request map is serialized and re-parsed into AnalysisAgentIndexParam, so its
            // keys must match that DTO's property names to reach the service. The output takes the
            // same JSON route so that parseServiceResult can read it as a generic JSONObject.
            String input = SerializationUtils.toJsonString(param);
            AnalysisAgentIndexParam inputParam =
                    JSONObject.parseObject(input, AnalysisAgentIndexParam.class);
            AgentIndexAttributionService attributionService = new AgentIndexAttributionService();
            AnalysisAgentIndexOutput analysisAgentIndexOutput =
                    attributionService.analysisFasIndex(inputParam);

            result = SerializationUtils.toJsonString(analysisAgentIndexOutput);

            return parseServiceResult(result);
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            logger.error("调用维度归因分析接口异常", e);
            throw new KDBizException(
                    ResManager.loadKDString("调用维度归因分析接口异常。",
                            "DimensionAttributionService_0",
                            "fi-psa-assistant",
                            new Object[0]));
        }
    }

    private Map<String, Object> buildDimensionAttributionParam() {
        Map<String, Object> input = new HashMap<>(8);
        // The attribution type is sent as its code, not as the enum.
        input.put("attributionType", attributionParam.getAttributionType().getCode());
        // The three top-N limits are fixed here rather than taken from attributionParam.
        input.put("dimTopN", 99);
        input.put("dimValueTopN", 3);
        input.put("dimValueAbsTopN", 100);

        input.put("paramGroups", buildParamGroups());
        return input;
    }

    private List<Map<String, Object>> buildParamGroups() {
        // The capacity is the index count, but the list gains one group per org-period group of
        // each index, so it can grow past that.
        List<Map<String, Object>> paramGroups = new ArrayList<>(attributionParam.getIndexParams().size());
        for (AttributionIndexParam indexParam : attributionParam.getIndexParams().values()) {
            // The AgentIndex supplies the org and period dimensions that turn stored dim values
            // into primary keys, and the other dimensions used to resolve dimGroups.
            AgentIndex agentIndex = getAgentIndex(indexParam.getAgentIndexId());

            Dimension orgDim = agentIndex.getOrgDim().getDimension();
            Dimension periodDim = agentIndex.getPeriodDim().getDimension();
            List<OrgPeriodOtherGroup> orgPeriodOtherGroups = indexParam.getOrgPeriodGroups();
            for (OrgPeriodOtherGroup orgPeriodOtherGroup : orgPeriodOtherGroups) {
                // Each group carries exactly one org and one period, wrapped below as one-element
                // arrays; an index with two org-period groups produces two request groups.
                Object orgId = orgDim.parseDimPKValue(orgPeriodOtherGroup.getOrg().getDimValue());
                Object periodId = periodDim.parseDimPKValue(orgPeriodOtherGroup.getPeriod().getDimValue());

                Map<String, Object> paramGroup = new HashMap<>(4);
                paramGroup.put("agentIndexId", agentIndex.getId());
                paramGroup.put("fasIndexId", indexParam.getFasIndex().getId());
                // budgetIndexId is added only for PREREALITY_ATTRIBUTION, so getBudgetFasIndex is
                // not called for other types.
                if (AttributionTypeEnum.PREREALITY_ATTRIBUTION == attributionParam.getAttributionType()) {
                    paramGroup.put("budgetIndexId", indexParam.getBudgetFasIndex().getId());
                }
                paramGroup.put("analysisDimNumbers", parseSpecifyDims(indexParam, agentIndex));

                paramGroup.put("orgIds", new Object[]{orgId});
                paramGroup.put("periodIds", new Object[]{periodId});

                List<Map<String, Object>> dimGroups = new ArrayList<>(orgPeriodOtherGroup.getOthers().size());
                LinkedHashMap<String, AIDimension> otherAIDims = agentIndex.getOtherAIDims();
                for (DimSingleValue dimSingleValue : orgPeriodOtherGroup.getOthers()) {
                    // Other dimensions are looked up by number in the AgentIndex; a number not
                    // found there is logged and left out, and the group is still sent with fewer
                    // filters.
                    AIDimension aiDimension = otherAIDims.get(dimSingleValue.getDimNumber());
                    if (aiDimension == null) {
                        logger.warn("维度归因分析，维度编号{}不存在", dimSingleValue.getDimNumber());
                        continue;
                    }
                    Map<String, Object> dimGroup = new HashMap<>(2);
                    // The dimNumber sent comes from the resolved Dimension, and each filter is an
                    // IN list holding just this one value.
                    dimGroup.put("dimNumber", aiDimension.getDimension().getNumber());
                    dimGroup.put("compare", "IN");
                    dimGroup.put("dimValues", new Object[]{dimSingleValue.getDimValue()});
                    dimGroups.add(dimGroup);
                }

                paramGroup.put("dimGroups", dimGroups);

                paramGroups.add(paramGroup);
            }
        }
        return paramGroups;
    }

    /**
     * Returns a copy of the requested analysis dimensions without the org dimension, the period
     * dimension and every statistic dimension, leaving the source list untouched. Example: specify
     * [ORG, PRODUCT, REGION, PERIOD] with statistic [REGION] yields [PRODUCT].
     */
    private List<String> parseSpecifyDims(AttributionIndexParam indexParam, AgentIndex agentIndex) {
        List<String> specifyDims = new ArrayList<>(indexParam.getSpecifyDims());

        Dimension orgDim = agentIndex.getOrgDim().getDimension();
        Dimension periodDim = agentIndex.getPeriodDim().getDimension();
        // List.remove(Object) drops only the first occurrence, while removeAll below drops every
        // occurrence of each statistic dimension.
        specifyDims.remove(orgDim.getNumber());
        specifyDims.remove(periodDim.getNumber());
        specifyDims.removeAll(indexParam.getStatisticDims());
        return specifyDims;
    }

    private List<DimensionAttributionResult> parseServiceResult(String result) {
        JSONObject serviceResult = JSON.parseObject(result);
        String errCode = serviceResult.getString("errCode");
        // The errCode "0" is the only success value; any other code, including a missing one,
        // raises a KDBizException carrying the service's errMsg.
        if ("0".equals(errCode)) {
            JSONArray resultArray = serviceResult.getJSONArray("results");
            List<DimensionAttributionResult> results = new ArrayList<>(resultArray.size());
            for (int i = 0; i < resultArray.size(); i++) {
                JSONObject resultItem = resultArray.getJSONObject(i);
                DimensionAttributionResult attributionResult = new DimensionAttributionResult();
                // The attribution type is copied from the request, not read from the response.
                attributionResult.setAttributionType(attributionParam.getAttributionType());
                attributionResult.setResultCode(resultItem.getString("resultCode"));
                attributionResult.setResultMsg(resultItem.getString("resultMsg"));
                // Index values and influence figures are kept as strings as read from the JSON,
                // with no numeric conversion here.
                attributionResult.setBaseIndexValue(resultItem.getString("baseIndexValue"));
                attributionResult.setCurrentIndexValue(resultItem.getString("currentIndexValue"));
                JSONObject groupResultJson = resultItem.getJSONObject("groupResult");
                attributionResult.setGroupResult(parseDimensionGroupResult(groupResultJson));

                JSONArray dimValueResultArray = resultItem.getJSONArray("dimValueResults");
                // The value parsers return empty lists for missing arrays, so these addAll calls
                // never receive null.
                attributionResult.getDimValueResults().addAll(parseDimensionValueResults(dimValueResultArray));
                JSONArray dimValueAbsResultArray = resultItem.getJSONArray("dimValueAbsResults");
                attributionResult.getDimValueAbsResults()
                        .addAll(parseDimensionValueResults(dimValueAbsResultArray));

                JSONArray dimResultArray = resultItem.getJSONArray("dimResults");
                attributionResult.getDimResults().addAll(parseDimensionResults(dimResultArray));
                results.add(attributionResult);
            }
            return results;
        }

        throw new KDBizException(serviceResult.getString("errMsg"));
    }

    /**
     * Returns null when the response has no groupResult. Absent id fields read as null through
     * getLong, and a missing dimGroups array adds no dim groups.
     */
    private DimensionGroupResult parseDimensionGroupResult(JSONObject groupResultJson) {
        if (groupResultJson == null) {
            return null;
        }
        DimensionGroupResult groupResult = new DimensionGroupResult();
        groupResult.setAgentIndexId(groupResultJson.getLong("agentIndexId"));
        groupResult.setFasIndexId(groupResultJson.getLong("fasIndexId"));
        groupResult.setBudgetIndexId(groupResultJson.getLong("budgetIndexId"));

        JSONArray dimGroupArray = groupResultJson.getJSONArray("dimGroups");
        if (dimGroupArray != null) {
            for (int i = 0; i < dimGroupArray.size(); i++) {
                JSONObject dimGroupJson = dimGroupArray.getJSONObject(i);
                DimSingleValueName dimSingleValueName = new DimSingleValueName();
                dimSingleValueName.setDimNumber(dimGroupJson.getString("dimNumber"));
                dimSingleValueName.setDimName(dimGroupJson.getString("dimName"));
                // dimValue is stored as the raw JSON value rather than converted to a string.
                dimSingleValueName.setDimValue(dimGroupJson.get("dimValue"));
                dimSingleValueName.setDimValueName(dimGroupJson.getString("dimValueName"));

                groupResult.getDimGroups().add(dimSingleValueName);
            }
        }

        return groupResult;
    }

    /**
     * Shared by dimValueResults and dimValueAbsResults, which have the same item layout; null or
     * empty input gives a new empty list.
     */
    private List<DimValueInfluence> parseDimensionValueResults(JSONArray dimValueResultArray) {
        if (CollectionUtils.isEmpty(dimValueResultArray)) {
            return new ArrayList<>(0);
        }
        List<DimValueInfluence> dimValueResults = new ArrayList<>(dimValueResultArray.size());
        for (int i = 0; i < dimValueResultArray.size(); i++) {
            JSONObject dimValueResultJson = dimValueResultArray.getJSONObject(i);
            DimValueInfluence dimValueInfluence = new DimValueInfluence();
            dimValueInfluence.setDimNumber(dimValueResultJson.getString("dimNumber"));
            dimValueInfluence.setDimName(dimValueResultJson.getString("dimName"));
            dimValueInfluence.setDimValue(dimValueResultJson.get("dimValue"));
            dimValueInfluence.setDimValueName(dimValueResultJson.getString("dimValueName"));
            dimValueInfluence.setDimValueInfluence(dimValueResultJson.getString("dimValueInfluence"));
            dimValueInfluence.setDimValueIndexDiff(dimValueResultJson.getString("dimValueIndexDiff"));
            dimValueResults.add(dimValueInfluence);
        }
        return dimValueResults;
    }

    private List<DimInfluence> parseDimensionResults(JSONArray dimResultArray) {
        if (CollectionUtils.isEmpty(dimResultArray)) {
            return new ArrayList<>(0);
        }

        List<DimInfluence> dimResults = new ArrayList<>(dimResultArray.size());
        for (int i = 0; i < dimResultArray.size(); i++) {
            JSONObject dimResultJson = dimResultArray.getJSONObject(i);

            DimInfluence dimInfluence = new DimInfluence();
            dimInfluence.setDimNumber(dimResultJson.getString("dimNumber"));
            dimInfluence.setDimName(dimResultJson.getString("dimName"));
            dimInfluence.setDimInfluence(dimResultJson.getString("dimInfluence"));

            // Nested dim value entries take dimNumber and dimName from their parent dimension, not
            // from their own JSON.
            JSONArray dimValueResultArray = dimResultJson.getJSONArray("dimValueResults");
            if (dimValueResultArray != null) {
                for (int j = 0; j < dimValueResultArray.size(); j++) {
                    JSONObject dimValueResultJson = dimValueResultArray.getJSONObject(j);
                    DimValueInfluence dimValueInfluence = new DimValueInfluence();
                    dimValueInfluence.setDimNumber(dimInfluence.getDimNumber());
                    dimValueInfluence.setDimName(dimInfluence.getDimName());
                    dimValueInfluence.setDimValue(dimValueResultJson.get("dimValue"));
                    dimValueInfluence.setDimValueName(dimValueResultJson.getString("dimValueName"));
                    dimValueInfluence.setDimValueInfluence(dimValueResultJson.getString("dimValueInfluence"));
                    dimValueInfluence.setDimValueIndexDiff(dimValueResultJson.getString("dimValueIndexDiff"));
                    dimInfluence.getDimValueResults().add(dimValueInfluence);
                }
            }

            dimResults.add(dimInfluence);
        }
        return dimResults;
    }

    private AgentIndex getAgentIndex(Long agentIndexId) {
        // computeIfAbsent builds an AgentIndex from the id only on the first request, so repeated
        // ids within one instance share one object.
        return agentIndexMap.computeIfAbsent(agentIndexId, AgentIndex::new);
    }
}
