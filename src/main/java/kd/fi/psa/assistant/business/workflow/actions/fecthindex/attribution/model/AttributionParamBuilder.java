/*
 * Turns the workflow action's request parameters and the AI semantic index parameters into one
 * AttributionParam for attribution analysis. build runs three steps in a fixed order.
 * parseActionParam creates one AttributionIndexParam per attribution-type item, keyed by AI
 * semantic index ID. parseIndexParam then fills dimension-value combinations into those existing
 * entries only. processFasIndex finally chooses the financial index for each entry, plus the
 * budget index for pre-reality attribution. Either input may be left unset, in which case its step
 * does nothing; problems are collected in the error list, except for period lookups, which throw
 * KDBizException.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.assistant.business.helper.AgentSendUtil;
import kd.fi.psa.assistant.common.enums.AgentIndexAspectEnum;
import kd.fi.psa.assistant.common.enums.AnalysisPeriodHierarchyEnum;
import kd.fi.psa.assistant.common.enums.AnalysisTypeEnum;
import kd.fi.psa.assistant.common.enums.AttributionTypeEnum;
import kd.fi.psa.assistant.common.enums.ErrorCodeMapping;
import kd.fi.psa.assistant.common.pojo.AgentIndex;
import kd.fi.psa.assistant.common.pojo.Dimension;
import kd.fi.psa.assistant.common.pojo.FasIndex;

/**
 * 归因分析构造器
 */
public class AttributionParamBuilder {
    private static final Log logger = LogFactory.getLog(AttributionParamBuilder.class);
    /**
     * 调用方法入参
     */
    private final AttributionParam attributionParam = new AttributionParam();
    /**
     * 请求参数
     */
    private Map<String, String> actionParam;
    /**
     * AI语义指标参数
     */
    private Map<String, JSONObject> indexParamMap;
    /**
     * <p>AI语义指标参数缓存</p>
     * <li>key: AI语义指标ID</li>
     * <li>value: AI语义指标</li>
     */
    private final Map<Long, AgentIndex> agentIndexMap = new HashMap<>(4);

    /**
     * 设置请求参数
     *
     * @param actionParam 请求参数
     * @return AttributionParamBuilder
     */
    public AttributionParamBuilder setActionParam(Map<String, String> actionParam) {
        this.actionParam = actionParam;
        return this;
    }

    /**
     * 设置AI语义指标参数
     *
     * @param indexParamMap AI语义指标参数
     * @return AttributionParamBuilder
     */
    public AttributionParamBuilder setIndexParamMap(Map<String, JSONObject> indexParamMap) {
        this.indexParamMap = indexParamMap;
        return this;
    }

    /**
     * 构建归因分析入参
     *
     * @return 归因分析入参
     */
    public AttributionParam build() {
        // Order matters: parseIndexParam only completes entries that parseActionParam created, and
        // processFasIndex reads the dimension combinations that parseIndexParam added.
        parseActionParam();
        logger.info("归因分析AI语义指标id: {}",
            Arrays.toString(attributionParam.getIndexParams().keySet().toArray()));
        parseIndexParam();
        processFasIndex();
        // Any recorded error empties the index parameters, so callers receive an error list and no
        // indices to analyse rather than a partly built set.
        if (!attributionParam.getErrorMsgList().isEmpty()) {
            attributionParam.getIndexParams().clear();
        }
        return attributionParam;
    }

    /**
     * 解析请求参数
     */
    private void parseActionParam() {
        // A missing request map leaves the parameter with no indices and no attribution type.
        if (actionParam == null) {
            return;
        }
        // statisticsMap arrives as a JSON string whose values are the per-index items; its keys
        // are not used.
        JSONObject statisticsMap = JSONObject.parseObject(actionParam.get("statisticsMap"));
        if (statisticsMap == null || statisticsMap.isEmpty()) {
            return;
        }
        for (Object item : statisticsMap.values()) {
            // Each value must be a JSON object; anything else raises ClassCastException here.
            JSONObject jsonItem = (JSONObject) item;
            String analysisType = jsonItem.getString("analysis_type");
            // Items of other analysis types are skipped, so a map with no attribution items yields
            // no indices and no errors.
            if (!AnalysisTypeEnum.ATTRIBUTION_ANALYSIS.getValue().equals(analysisType)) {
                continue;
            }

            // 设置归因分析方法
            AttributionTypeEnum attributionType =
                AttributionTypeEnum.getAttributionTypeByNumber(jsonItem.getString("attribution_type"));
            // An unsupported method records FAILED_10006 and stops reading further items, keeping
            // entries already added; build then clears them because the error list is no longer
            // empty.
            if (!attributionType.isValidAttributionType()) {
                logger.warn("不支持的归因分析方法");
                attributionParam.getErrorMsgList().add(AgentSendUtil.getErrorMessage(ErrorCodeMapping.FAILED_10006));
                break;
            } else {
                // The first valid item fixes the attribution type; a later item with a different
                // type records FAILED_10006 and returns, so one request runs only one attribution
                // method.
                if (attributionParam.getAttributionType() == null) {
                    attributionParam.setAttributionType(attributionType);
                } else {
                    if (attributionParam.getAttributionType() != attributionType) {
                        logger.warn("不支持同时进行多种归因分析方法");
                        attributionParam.getErrorMsgList()
                            .add(AgentSendUtil.getErrorMessage(ErrorCodeMapping.FAILED_10006));
                        return;
                    }
                }
            }

            AttributionIndexParam indexParam = new AttributionIndexParam();
            // 设置AI语义指标id
            Long agentIndexId = Long.parseLong(jsonItem.getString("index_id"));
            indexParam.setAgentIndexId(agentIndexId);
            // 设置统计维度
            JSONArray statisticDims = jsonItem.getJSONArray("statistics_dimension");
            if (statisticDims != null && !statisticDims.isEmpty()) {
                // Elements are cast to String, so a non-string entry in statistics_dimension or
                // appoint_dimension fails with ClassCastException.
                indexParam.getStatisticDims()
                    .addAll(statisticDims.stream().map(dim -> (String) dim).collect(Collectors.toList()));
            }
            // 设置指定维度
            JSONArray specifyDims = jsonItem.getJSONArray("appoint_dimension");
            if (specifyDims != null && !specifyDims.isEmpty()) {
                indexParam.getSpecifyDims()
                    .addAll(specifyDims.stream().map(dim -> (String) dim).collect(Collectors.toList()));
            }

            // Keyed by index ID, so a second item for the same index replaces the first one.
            attributionParam.getIndexParams().put(agentIndexId, indexParam);
        }
    }

    /**
     * 解析AI语义指标参数
     */
    private void parseIndexParam() {
        if (indexParamMap == null) {
            return;
        }

        Map<Long, AttributionIndexParam> indexParams = attributionParam.getIndexParams();
        for (JSONObject item : indexParamMap.values()) {
            // AI语义指标ID
            Long agentIndexId = Long.parseLong(item.getJSONObject("index").getString("id"));

            AttributionIndexParam indexParam = indexParams.get(agentIndexId);
            // Indices that were not requested as attribution items are ignored.
            if (indexParam == null) {
                continue;
            }
            // 维度集合
            JSONArray dimList = item.getJSONArray("list");
            if (dimList == null || dimList.isEmpty()) {
                logger.warn("AI语义指标[{}]维度集合为空", agentIndexId);
                continue;
            }
            for (int i = 0; i < dimList.size(); i++) {
                // Each element of list is one dimension-value combination and becomes one inner
                // list of DimMultiValueName; elements without items are skipped.
                JSONArray dimItems = dimList.getJSONObject(i).getJSONArray("items");
                if (dimItems == null || dimItems.isEmpty()) {
                    continue;
                }
                Set<String> dimNumbers = Sets.newHashSetWithExpectedSize(dimItems.size());
                List<DimMultiValueName> dimMultiValues = new ArrayList<>(dimItems.size());
                for (int j = 0; j < dimItems.size(); j++) {
                    JSONObject dimItem = dimItems.getJSONObject(j);
                    // 维度编码
                    String dimNum = dimItem.getString("dimension_number");
                    dimNumbers.add(dimNum);
                    // 维度名称
                    String dimName = dimItem.getString("name");
                    // 维度值
                    JSONArray valueArray = dimItem.getJSONArray("value");
                    List<DimValueName> dimValueNames = new ArrayList<>(4);
                    // A dimension with no value array keeps an empty value list.
                    if (valueArray != null) {
                        for (int k = 0; k < valueArray.size(); k++) {
                            JSONObject valueItem = valueArray.getJSONObject(k);
                            String dimValue = valueItem.getString("id");
                            String dimValueName = valueItem.getString("name");
                            dimValueNames.add(new DimValueName(dimValue, dimValueName));
                        }
                    }
                    dimMultiValues.add(new DimMultiValueName(dimNum, dimName, dimValueNames));
                }

                // 补齐未包含的统计维度
                for (String dimNumber : indexParam.getStatisticDims()) {
                    if (!dimNumbers.contains(dimNumber)) {
                        dimMultiValues.add(new DimMultiValueName(dimNumber, "", null));
                    }
                    // Adding here also keeps a statistic dimension listed twice from being
                    // appended twice.
                    dimNumbers.add(dimNumber);
                }

                indexParam.getDimMultiValueNames().add(dimMultiValues);
            }
        }
    }

    private void processFasIndex() {
        for (AttributionIndexParam indexParam : attributionParam.getIndexParams().values()) {
            // AgentIndex objects are built once per ID and reused through agentIndexMap.
            AgentIndex agentIndex = getAgentIndex(indexParam.getAgentIndexId());

            if (!agentIndex.isMulAspect()) {
                // 单口径的场景
                indexParam.setFasIndex(agentIndex.getSingleAspectFasIndex());
            } else {
                // 按期间层级适配口径的场景
                Dimension periodDim = agentIndex.getPeriodDim().getDimension();
                List<List<DimMultiValueName>> dimMultiValues = indexParam.getDimMultiValueNames();
                Set<Object> periodIds = new HashSet<>(dimMultiValues.size());
                for (List<DimMultiValueName> dimMultiValueList : dimMultiValues) {
                    periodIds.addAll(dimMultiValueList.stream()
                        .filter(dimMultiValue -> periodDim.getNumber().equals(dimMultiValue.getDimNumber()))
                        .flatMap(dimMultiValue -> Arrays.stream(periodDim.parseDimPKValues(
                            dimMultiValue.getValueNames().stream().map(DimValueName::getValue).toArray())))
                        .collect(Collectors.toList())
                    );
                }
                logger.info("periodIds: {}", Arrays.toString(periodIds.toArray()));
                // Periods are read from the psa_analysisperiod cache with only the hierarchical
                // field loaded.
                QFilter idQFilter = new QFilter("id", "in", periodIds);
                Map<Object, DynamicObject> periodDyMap =
                    BusinessDataServiceHelper.loadFromCache("psa_analysisperiod", "hierarchical",
                        idQFilter.toArray());
                // A count mismatch means at least one period ID has no record, which aborts the
                // whole build with an exception rather than an error message.
                if (periodIds.isEmpty() || periodDyMap.size() != periodIds.size()) {
                    throw new KDBizException(
                        ResManager.loadKDString("分析期间不存在。", "AttributionParamBuilder_0", "fi-psa-assistant"));
                }
                Set<String> hierarchicalSet = new HashSet<>(periodDyMap.size());
                for (DynamicObject periodDy : periodDyMap.values()) {
                    String hierarchical = periodDy.getString("hierarchical");
                    hierarchicalSet.add(hierarchical);
                    // Throws as soon as a second distinct hierarchy appears, so all selected
                    // periods must share one hierarchy level.
                    if (hierarchicalSet.size() > 1) {
                        throw new KDBizException(
                            ResManager.loadKDString("分析期间层级不一致。", "AttributionParamBuilder_1", "fi-psa-assistant"));
                    }
                }
                String hierarchical = hierarchicalSet.iterator().next();
                // The hierarchy level selects the index aspect, which decides which financial
                // index of a multi-aspect AI semantic index is used.
                AnalysisPeriodHierarchyEnum hierarchyEnum = AnalysisPeriodHierarchyEnum.getByCode(hierarchical);
                if (hierarchyEnum == null) {
                    throw new KDBizException("unknown hierarchical code " + hierarchical);
                }
                AgentIndexAspectEnum agentIndexAspectEnum = hierarchyEnum.getAgentIndexAspectEnum();
                FasIndex fasIndex = agentIndex.getFasIndex(agentIndexAspectEnum);
                // A missing financial index for that aspect records FAILED_10007 and stops
                // processing the remaining indices; build then clears all index parameters.
                if (fasIndex == null) {
                    attributionParam.getErrorMsgList().add(AgentSendUtil.getErrorMessage(ErrorCodeMapping.FAILED_10007));
                    break;
                }
                indexParam.setFasIndex(fasIndex);

                // Only pre-reality attribution needs a budget index; other types finish here with
                // just the financial index, and the single-aspect branch above never sets one.
                if (AttributionTypeEnum.PREREALITY_ATTRIBUTION != attributionParam.getAttributionType()) {
                    continue;
                }

                FasIndex budgetFasIndex = agentIndex.getBudgetFasIndex(agentIndexAspectEnum);
                // FAILED_10008 is recorded the same way when the budget index for the aspect is
                // missing.
                if (budgetFasIndex == null) {
                    attributionParam.getErrorMsgList().add(AgentSendUtil.getErrorMessage(ErrorCodeMapping.FAILED_10008));
                    break;
                }
                indexParam.setBudgetFasIndex(budgetFasIndex);
            }
        }
    }

    private AgentIndex getAgentIndex(Long agentIndexId) {
        // The cache lives per builder instance, so an AgentIndex is constructed once per ID even
        // when several entries ask for it.
        return agentIndexMap.computeIfAbsent(agentIndexId, AgentIndex::new);
    }
}
