/*
 * Converts a serialized attribution result into a nested chart-data structure for the chat client,
 * and sends any error messages to the same client and session as a separate chat message. The
 * constructor parses the JSON stored in the first fetch row. render sends errors first, then
 * builds one chart entry per org/period group, each holding index-attribution cards (value-tree
 * schemes) and dimension-attribution cards (top dimensions and core members). All builders share a
 * lazily filled AgentIndex cache keyed by id. Values are formatted through ChartUnitEnum, and
 * change percents are computed relative to the base value.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.psa.assistant.business.sse.utils.ChatMsgSender;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.dim.model.DimInfluence;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.dim.model.DimValueInfluence;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.dim.model.DimensionAttributionResult;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.index.model.FasIndexValue;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.index.model.IndexAttributionResult;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.index.model.IndexContributionValue;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.index.model.ValueTreeAttributionResult;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.index.model.ValueTreeNodeAttributionData;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.AttributionGroupResult;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.AttributionResult;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.DimSingleValue;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.DimSingleValueName;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.DimensionGroupResult;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.model.ValueTreeNode;
import kd.fi.psa.assistant.common.enums.AttributionTypeEnum;
import kd.fi.psa.assistant.common.enums.ChartUnitEnum;
import kd.fi.psa.assistant.common.enums.TipEnum;
import kd.fi.psa.assistant.common.enums.ValueTreeNodeType;
import kd.fi.psa.assistant.common.helper.AppParamHelper;
import kd.fi.psa.assistant.common.pojo.AgentIndex;
import kd.fi.psa.assistant.common.pojo.BizRenderInfo;
import kd.fi.psa.assistant.common.pojo.TaskFlowParam;
import kd.fi.psa.assistant.common.pojo.msg.ErrorMessageMsg;
import kd.fi.psa.assistant.common.utils.CommonUtil;

/**
 * Holds the parsed result and a mutable HashMap cache that is filled during rendering, so one
 * instance serves one render call chain and is not meant to be shared across threads.
 */
public class AttributionResultRender {

    private static final Log logger = LogFactory.getLog(AttributionResultRender.class);
    /**
     * Placeholder returned when a change percent cannot be computed or a formatted value comes
     * back empty.
     */
    private static final String EMPTY_INDEX_VALUE = "-";

    private final BizRenderInfo bizRenderInfo;
    private final AttributionResult attributionResult;
    private final TaskFlowParam taskFlowParam;
    /**
     * Filled lazily by getAgentIndex, so each agent index id is constructed once per render
     * instance however many cards refer to it.
     */
    private final Map<Long, AgentIndex> agentIndexMap = new HashMap<>(4);
    /**
     * Read once when the instance is created and used only for the top-level base and current
     * values; value-tree node values use getSysParamDecimalPoint instead.
     */
    private final int indexDisplayPrecision = AppParamHelper.getIndexDisplayPrecision();

    /**
     * Requires getFetchDatas to be non-empty, because get(0) throws on an empty list. The first
     * row's "attributionResult" entry must be a JSON string of AttributionResult. The session and
     * client ids copied into taskFlowParam address the error message.
     */
    public AttributionResultRender(BizRenderInfo bizRenderInfo) {
        this.bizRenderInfo = bizRenderInfo;
        String attributionResultStr = (String) bizRenderInfo.getFetchDatas().get(0).get("attributionResult");
        this.attributionResult = JSON.parseObject(attributionResultStr, AttributionResult.class);
        this.taskFlowParam = new TaskFlowParam(bizRenderInfo.getChatSessionId(), bizRenderInfo.getClientId(), bizRenderInfo.getUserInput());
    }

    /**
     * Errors are sent first. The chart data is only stored on bizRenderInfo here and is not sent
     * by this class.
     */
    public void render() {
        logger.info("render attribution result start");
        renderErrorMsg();
        renderAttributionResult();
        logger.info("render attribution result end");
    }

    /**
     * The whole error list goes out as one JSON array message, and nothing is sent when the list
     * is empty.
     */
    private void renderErrorMsg() {
        List<ErrorMessageMsg> errorMsgList = attributionResult.getErrorMsgList();
        if (errorMsgList.isEmpty()) {
            return;
        }
        ChatMsgSender.sendMsg(taskFlowParam.getClientId(), taskFlowParam.getChatSessionId(), JSON.toJSONString(errorMsgList));
    }

    /**
     * When groupByOrgPeriod yields no groups, setChartData is never called. Otherwise the payload
     * gets a fresh UUID key each time.
     */
    private void renderAttributionResult() {
        List<AttributionGroupResult> groupResults = attributionResult.groupByOrgPeriod();
        if (groupResults.isEmpty()) {
            return;
        }
        List<Map<String, Object>> chartDataList = buildAttributionResultData(groupResults);
        JSONObject chartData = new JSONObject();
        chartData.put("key", CommonUtil.getUUID());
        chartData.put("data", chartDataList);
        bizRenderInfo.setChartData(chartData);
    }

    /**
     * The entry map is added to the list before the group is inspected. A group with neither index
     * nor dimension results therefore still leaves an empty map, which keeps output positions
     * aligned with groupResults.
     */
    private List<Map<String, Object>> buildAttributionResultData(List<AttributionGroupResult> groupResults) {
        List<Map<String, Object>> chartDataList = new ArrayList<>(groupResults.size());
        for (int i = 0; i < groupResults.size(); i++) {
            Map<String, Object> chartDataMap = new HashMap<>(4);
            chartDataList.add(chartDataMap);
            AttributionGroupResult attributionGroupResult = groupResults.get(i);
            DimensionGroupResult dimGroupResult = null;
            // The header and the AgentIndex for the whole group come from the first index result,
            // or from the first dimension result when there are no index results. Only that
            // result's dim groups are read for the org and period names.
            if (!attributionGroupResult.getIndexAttributionResults().isEmpty()) {
                dimGroupResult = attributionGroupResult.getIndexAttributionResults().get(0).getGroupResult();
            } else if (!attributionGroupResult.getDimensionAttributionResults().isEmpty()) {
                dimGroupResult = attributionGroupResult.getDimensionAttributionResults().get(0).getGroupResult();
            } else {
                continue;
            }
            chartDataMap.put("id", CommonUtil.getUUID());
            // This agent index is also passed to every card builder below. Dimension cards may
            // swap it for a child index.
            AgentIndex agentIndex = getAgentIndex(dimGroupResult.getAgentIndexId());
            String orgDimNumber = agentIndex.getOrgDim().getDimension().getNumber();
            String periodDimNumber = agentIndex.getPeriodDim().getDimension().getNumber();
            Map<String, Object> header = new HashMap<>(4);
            header.put("show", true);
            // Org and period names are found by matching dimNumber against the agent index's org
            // and period dimension numbers. The header falls back to an empty string when no match
            // exists.
            String orgValueName = dimGroupResult.getDimGroups().stream()
                .filter(dimSingleValue -> dimSingleValue.getDimNumber().equals(orgDimNumber))
                .findFirst()
                .map(DimSingleValueName::getDimValueName)
                .orElse("");
            header.put("org", orgValueName);
            String periodValueName = dimGroupResult.getDimGroups().stream()
                .filter(dimSingleValue -> dimSingleValue.getDimNumber().equals(periodDimNumber))
                .findFirst()
                .map(DimSingleValueName::getDimValueName)
                .orElse("");
            header.put("period", periodValueName);
            header.put("other", "");
            chartDataMap.put("header", header);
            // The nesting is fixed at one result holding one theme whose list carries the cards.
            // All index cards are added before all dimension cards, each in source order.
            List<Map<String, Object>> results = new ArrayList<>(2);
            chartDataMap.put("results", results);
            Map<String, Object> resultMap = new HashMap<>(4);
            results.add(resultMap);
            resultMap.put("number", "");
            resultMap.put("version", "");
            List<Map<String, Object>> themes = new ArrayList<>(5);
            resultMap.put("themes", themes);
            Map<String, Object> themeMap = new HashMap<>(4);
            themes.add(themeMap);
            themeMap.put("id", CommonUtil.getUUID());
            List<Map<String, Object>> dataList = new ArrayList<>(2);
            themeMap.put("list", dataList);
            for (IndexAttributionResult indexAttributionResult : attributionGroupResult.getIndexAttributionResults()) {
                dataList.add(buildIndexAttributionResult(indexAttributionResult, agentIndex));
            }
            for (DimensionAttributionResult dimensionAttributionResult : attributionGroupResult.getDimensionAttributionResults()) {
                dataList.add(buildDimensionAttributionResult(dimensionAttributionResult, agentIndex));
            }
        }
        return chartDataList;
    }

    /**
     * resultCode "0" produces a MetricAttributionAnalysisChart card titled with the index name
     * plus the attribution type name. Any other code produces an ErrorMessage card carrying the
     * result message and an empty tips array.
     */
    private Map<String, Object> buildIndexAttributionResult(IndexAttributionResult indexAttributionResult, AgentIndex agentIndex) {
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("id", CommonUtil.getUUID());
        // "index" is built from display names and "identity" from the agent index id and dim
        // values. Both omit the org and period dimensions.
        dataMap.put("index", buildIndexName(agentIndex, indexAttributionResult.getGroupResult().getDimGroups()));
        dataMap.put("identity", buildIndexDimGroupIdentity(agentIndex, indexAttributionResult.getGroupResult().getDimGroups()));
        dataMap.put("group", ResManager.loadKDString("指标归因", "AttributionResultRender_0", "fi-psa-assistant"));
        if (IndexAttributionResult.RESULT_CODE_SUCCESS.equals(indexAttributionResult.getResultCode())) {
            dataMap.put("types", new String[] {});
            dataMap.put("title", String.format(ResManager.loadKDString("%1$s归因分析", "AttributionResultRender_1", "fi-psa-assistant"), agentIndex.getName() + indexAttributionResult.getAttributionType().getName()));
            dataMap.put("type", "MetricAttributionAnalysisChart");
            dataMap.put("showTips",true);
            dataMap.put("chart", buildIndexAttributionChart(indexAttributionResult));
        } else {
            dataMap.put("types", Collections.emptyList());
            dataMap.put("type", "ErrorMessage");
            Map<String, Object> chartMap = new HashMap<>(4);
            dataMap.put("chart", chartMap);
            chartMap.put("type", "ErrorMessage");
            chartMap.put("msg", indexAttributionResult.getResultMsg());
            JSONArray tips = new JSONArray();
            chartMap.put("tips", tips);
        }
        return dataMap;
    }

    /**
     * A non-null parent agent index id means the result belongs to a different agent index, looked
     * up from its own group result. Its name appears in "index" and the title, while "identity"
     * keeps the parent's id. Without a parent id, both use the group's agent index.
     */
    private Map<String, Object> buildDimensionAttributionResult(DimensionAttributionResult dimAttributionResult, AgentIndex agentIndex) {
        AgentIndex parentAgentIndex = null;
        if (dimAttributionResult.getParentAgentIndexId() != null) {
            parentAgentIndex = getAgentIndex(dimAttributionResult.getParentAgentIndexId());
            agentIndex = getAgentIndex(dimAttributionResult.getGroupResult().getAgentIndexId());
        } else {
            parentAgentIndex = agentIndex;
        }
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("id", CommonUtil.getUUID());
        dataMap.put("index", buildIndexName(agentIndex, dimAttributionResult.getGroupResult().getDimGroups()));
        dataMap.put("identity", buildIndexDimGroupIdentity(parentAgentIndex, dimAttributionResult.getGroupResult().getDimGroups()));
        dataMap.put("group", ResManager.loadKDString("维度归因", "AttributionResultRender_2", "fi-psa-assistant"));
        if (DimensionAttributionResult.RESULT_CODE_SUCCESS.equals(dimAttributionResult.getResultCode())) {
            // Only successful dimension cards offer switchable views, listed in the order Table,
            // Bar, HorizontalProgress.
            dataMap.put("types", Arrays.asList("Table", "Bar", "HorizontalProgress"));
            dataMap.put("title", String.format(ResManager.loadKDString("%1$s归因分析", "AttributionResultRender_1", "fi-psa-assistant"), agentIndex.getName() + dimAttributionResult.getAttributionType().getName()));
            dataMap.put("type", "DimensionalAttributionAnalysisChart");
            dataMap.put("showTips",true);
            dataMap.put("chart", buildDimensionAttributionChart(dimAttributionResult));
        } else {
            dataMap.put("types", Collections.emptyList());
            dataMap.put("type", "ErrorMessage");
            Map<String, Object> chartMap = new HashMap<>(4);
            dataMap.put("chart", chartMap);
            chartMap.put("type", "ErrorMessage");
            chartMap.put("msg", dimAttributionResult.getResultMsg());
            JSONArray tips = new JSONArray();
            chartMap.put("tips", tips);
            // Codes "1" and "2" attach the two LACKCURRENT tips and code "3" the two UNCHANGE
            // tips. Any other failure code leaves the tips array empty.
            if (DimensionAttributionResult.RESULT_CODE_NO_CURRENT_DATA.equals(dimAttributionResult.getResultCode())
                || DimensionAttributionResult.RESULT_CODE_NO_BASE_DATA.equals(dimAttributionResult.getResultCode())) {
                tips.add(TipEnum.LACKCURRENT0.getTip());
                tips.add(TipEnum.LACKCURRENT1.getTip());
            } else if (DimensionAttributionResult.RESULT_CODE_NO_INDEX_CHANGE.equals(dimAttributionResult.getResultCode())) {
                tips.add(TipEnum.UNCHANGE0.getTip());
                tips.add(TipEnum.UNCHANGE1.getTip());
            }
        }
        return dataMap;
    }

    /**
     * The dim list is sorted on a copy by dim number, so the caller's list is untouched and the
     * name does not depend on input order. Example: index "Revenue" with dims region=East, org=X,
     * product=A, where "product" sorts before "region", gives "Revenue_A_East", since org and
     * period are skipped.
     */
    private String buildIndexName(AgentIndex agentIndex, List<DimSingleValueName> dimValueNames) {
        StringBuilder indexNameBuilder = new StringBuilder(128);
        indexNameBuilder.append(agentIndex.getName());
        if (!CollectionUtils.isEmpty(dimValueNames)) {
            String orgDimNum = agentIndex.getOrgDim().getDimension().getNumber();
            String periodDimNum = agentIndex.getPeriodDim().getDimension().getNumber();
            List<DimSingleValueName> dimValueNamesCopy = new ArrayList<>(dimValueNames);
            dimValueNamesCopy.sort(Comparator.comparing(DimSingleValue::getDimNumber));
            for (DimSingleValueName dimValueName : dimValueNamesCopy) {
                if (orgDimNum.equals(dimValueName.getDimNumber()) ||
                    periodDimNum.equals(dimValueName.getDimNumber())) {
                    continue;
                }
                indexNameBuilder.append("_").append(dimValueName.getDimValueName());
            }
        }
        return indexNameBuilder.toString();
    }

    /**
     * Same traversal as buildIndexName, but it appends the agent index id and dim values instead
     * of names. Example: id 1001 with product value P01 and region value R02 gives "1001_P01_R02",
     * so cards with equal display names still get distinct identities.
     */
    private String buildIndexDimGroupIdentity(AgentIndex agentIndex, List<DimSingleValueName> dimValueNames) {
        StringBuilder indexDimValueBuilder = new StringBuilder(128);
        indexDimValueBuilder.append(agentIndex.getId());
        if (!CollectionUtils.isEmpty(dimValueNames)) {
            String orgDimNum = agentIndex.getOrgDim().getDimension().getNumber();
            String periodDimNum = agentIndex.getPeriodDim().getDimension().getNumber();
            List<DimSingleValueName> dimValueNamesCopy = new ArrayList<>(dimValueNames);
            dimValueNamesCopy.sort(Comparator.comparing(DimSingleValue::getDimNumber));
            for (DimSingleValueName dimValueName : dimValueNamesCopy) {
                if (orgDimNum.equals(dimValueName.getDimNumber()) ||
                    periodDimNum.equals(dimValueName.getDimNumber())) {
                    continue;
                }
                indexDimValueBuilder.append("_").append(dimValueName.getDimValue());
            }
        }
        return indexDimValueBuilder.toString();
    }

    private Map<String, Object> buildIndexAttributionChart(IndexAttributionResult indexAttributionResult) {
        Map<String, Object> chartMap = new HashMap<>(4);
        chartMap.put("type", "MetricAttributionAnalysisChart");
        DimensionGroupResult dimGroup = indexAttributionResult.getGroupResult();
        AttributionTypeEnum attributionType = indexAttributionResult.getAttributionType();
        Long baseFasIndexId = null;
        // The base value belongs to the budget index for PREREALITY attribution and to the actual
        // index otherwise. That choice drives the unit and the base value's formatting.
        if (AttributionTypeEnum.PREREALITY_ATTRIBUTION == attributionType) {
            // 预实按预算指标值
            baseFasIndexId = dimGroup.getBudgetIndexId();
        } else {
            // 其他按实际值
            baseFasIndexId = dimGroup.getFasIndexId();
        }
        // Empty value strings become null rather than being parsed. Null later yields "-" as the
        // change percent and an "up" trend.
        BigDecimal baseIndexValue = StringUtils.isEmpty(indexAttributionResult.getBaseIndexValue()) ? null : new BigDecimal(indexAttributionResult.getBaseIndexValue());
        BigDecimal currentIndexValue = StringUtils.isEmpty(indexAttributionResult.getCurrentIndexValue()) ? null : new BigDecimal(indexAttributionResult.getCurrentIndexValue());
        String chartunit = indexAttributionResult.getChartunit();
        logger.info("chartunit1:" + chartunit);
        // A unit supplied on the result wins. Otherwise (empty, as the result starts) the unit
        // comes from the agent index for the base index id.
        if (StringUtils.isEmpty(chartunit)) {
            ChartUnitEnum chartUnitEnum=getAgentIndex(dimGroup.getAgentIndexId()).getChartUnit(baseFasIndexId);
            chartunit = chartUnitEnum.getName();
            logger.info("chartunit2:"+chartunit);
        }

        // Base and current are each formatted with their own index id's unit conversion but
        // suffixed with the same chartunit string.
        chartMap.put("baseValue", formatIndexValue(dimGroup.getAgentIndexId(), baseFasIndexId, baseIndexValue)+chartunit);
        chartMap.put("currentValue", formatIndexValue(dimGroup.getAgentIndexId(), dimGroup.getFasIndexId(), currentIndexValue)+chartunit);
        String diffPercentStr = calculatePercentStr(baseIndexValue, currentIndexValue);
        // "down" needs both values present with current below base. Equal or missing values fall
        // through to "up".
        if (baseIndexValue != null && currentIndexValue != null && currentIndexValue.compareTo(baseIndexValue) < 0) {
            chartMap.put("trend", "down");
        } else {
            chartMap.put("trend", "up");
        }
        chartMap.put("changePercent", diffPercentStr);
        chartMap.put("compareType", attributionType.getName());
        chartMap.put("schemes", buildValueTreeSchemaResults(attributionType, indexAttributionResult.getValueTreeResults()));
        return chartMap;
    }

    /**
     * Each value-tree scheme becomes one entry whose tree is built recursively from its root node
     * against that scheme's own data list.
     */
    private List<Map<String, Object>> buildValueTreeSchemaResults(AttributionTypeEnum attributionType, List<ValueTreeAttributionResult> resultDatas) {
        List<Map<String, Object>> resultList = new ArrayList<>(resultDatas.size());
        for (ValueTreeAttributionResult resultData : resultDatas) {
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("id", String.valueOf(resultData.getSchemaId()));
            resultMap.put("name", resultData.getSchemaName());
            resultMap.put("tree", buildValueTreeNodeData(attributionType, resultData.getNode(), resultData.getDataList()));
            resultList.add(resultMap);
        }
        return resultList;
    }

    /**
     * Recursive. Each call reloads the decimal-point parameter and looks up the node's data by
     * comparing its uuid with each item's indexUuid. A node with an empty uuid never matches and
     * gets an empty data map.
     */
    private Map<String, Object> buildValueTreeNodeData(AttributionTypeEnum attributionType, ValueTreeNode node,
                                                       List<ValueTreeNodeAttributionData> dataList) {
        Map<String, Object> treeMap = new HashMap<>(8);
        treeMap.put("id", node.getId());
        treeMap.put("uuid", node.getUuid());
        treeMap.put("title", node.getTitle());
        treeMap.put("formulaText", node.getFormulaText());
        int decimalpoint=getSysParamDecimalPoint();
        ValueTreeNodeAttributionData attributionData = dataList.stream()
            .filter(d -> StringUtils.isNotEmpty(node.getUuid()) && node.getUuid().equals(d.getIndexUuid()))
            .findFirst()
            .orElse(null);
        Map<String, Object> dataMap = new HashMap<>(4);
        treeMap.put("data", dataMap);
        if (attributionData != null) {
            FasIndexValue indexValue = attributionData.getIndexValue();
            if (indexValue != null) {
                BigDecimal baseValue = indexValue.getBaseValue();
                BigDecimal currentValue = indexValue.getCurrentValue();
                // The node value is formatted with the NOTHING unit and the system decimal point.
                // compareValue uses the same percent rule as the header change.
                dataMap.put("value", ChartUnitEnum.NOTHING.convertFormat(currentValue,decimalpoint));
                dataMap.put("compareType", attributionType.getName());
                dataMap.put("compareValue", calculatePercentStr(baseValue, currentValue));
                dataMap.put("relation", "strong");
            }
            IndexContributionValue contributionValue = attributionData.getContributionValue();
            if (contributionValue != null) {
                // Non-negative contributions get an explicit "+" sign. With a decimal point of 2,
                // 12.345 becomes "+12.35" because Formatter rounds BigDecimal half-up, and -3.1
                // becomes "-3.10".
                String format = "%."+decimalpoint+"f";
                if (contributionValue.getAbsoluteContribution().compareTo(BigDecimal.ZERO) >= 0) {
                    dataMap.put("contributionValue", String.format("+"+format, contributionValue.getAbsoluteContribution()));
                } else {
                    dataMap.put("contributionValue", String.format(format, contributionValue.getAbsoluteContribution()));
                }
                dataMap.put("percent", String.format("%.2f", contributionValue.getContributionPercent()));
            }
        }
        // Only CARD-type children are recursed. A child whose data map ends up empty is dropped
        // together with its whole subtree. The root is always returned, even with empty data.
        if (node.getChildren() != null) {
            treeMap.put("children", node.getChildren().stream()
                .filter(n -> ValueTreeNodeType.CARD == n.getType())
                .map(n -> buildValueTreeNodeData(attributionType, n, dataList))
                .filter(map -> {
                    Map<String, Object> childDataMap = (Map<String, Object>) map.get("data");
                    return childDataMap != null && !childDataMap.isEmpty();
                })
                .collect(Collectors.toList())
            );
        }
        return treeMap;
    }

    /**
     * Unlike the index chart, both value strings are parsed unconditionally. An empty or
     * non-numeric string makes new BigDecimal throw NumberFormatException, and the unit always
     * comes from the agent index.
     */
    private Map<String, Object> buildDimensionAttributionChart(DimensionAttributionResult dimAttributionResult) {
        Map<String, Object> chartMap = new HashMap<>(4);
        chartMap.put("type", "DimensionalAttributionAnalysisChartV2");
        DimensionGroupResult dimGroup = dimAttributionResult.getGroupResult();
        AttributionTypeEnum attributionType = dimAttributionResult.getAttributionType();
        Long baseFasIndexId = null;
        if (AttributionTypeEnum.PREREALITY_ATTRIBUTION == attributionType) {
            // 预实按预算指标值
            baseFasIndexId = dimGroup.getBudgetIndexId();
        } else {
            // 其他按实际值
            baseFasIndexId = dimGroup.getFasIndexId();
        }
        BigDecimal baseIndexValue = new BigDecimal(dimAttributionResult.getBaseIndexValue());
        BigDecimal currentIndexValue = new BigDecimal(dimAttributionResult.getCurrentIndexValue());
        ChartUnitEnum chartUnitEnum=getAgentIndex(dimGroup.getAgentIndexId()).getChartUnit(baseFasIndexId);
        String chartunit = chartUnitEnum.getName();
        logger.info("chartunit2:"+chartunit);
        chartMap.put("baseValue", formatIndexValue(dimGroup.getAgentIndexId(), baseFasIndexId, baseIndexValue)+chartunit);
        chartMap.put("currentValue", formatIndexValue(dimGroup.getAgentIndexId(), dimGroup.getFasIndexId(), currentIndexValue)+chartunit);
        String diffPercentStr = calculatePercentStr(baseIndexValue, currentIndexValue);
        // Equal values count as "up", matching the index chart's tie rule.
        if (currentIndexValue.compareTo(baseIndexValue) >= 0) {
            chartMap.put("trend", "up");
        } else {
            chartMap.put("trend", "down");
        }
        chartMap.put("changePercent", diffPercentStr);
        chartMap.put("compareType", attributionType.getName());
        chartMap.put("tops", buildDimInfluence(dimAttributionResult.getDimResults()));
        chartMap.put("coreMember", buildDimCoreMember(dimAttributionResult.getDimValueAbsResults()));
        return chartMap;
    }

    /**
     * Influences arrive as fraction strings and are scaled to percents with two decimals, so
     * "0.4567" becomes "45.67". Each member's index difference is rounded to a whole number, so
     * "1234.6" becomes "1235".
     */
    private List<Map<String, Object>> buildDimInfluence(List<DimInfluence> dimInfluences) {
        List<Map<String, Object>> tops = new ArrayList<>(dimInfluences.size());
        for (DimInfluence dimResult : dimInfluences) {
            Map<String, Object> top = new HashMap<>(8);
            top.put("id", CommonUtil.getUUID());
            top.put("name", dimResult.getDimName());
            top.put("percent", String.format("%.2f", Float.parseFloat(dimResult.getDimInfluence()) * 100));
            Map<String, Object> chartMap = new HashMap<>(4);
            chartMap.put("type", "HorizontalProgress");
            List<Map<String, Object>> series = new ArrayList<>(dimResult.getDimValueResults().size());
            for (DimValueInfluence dimValueResult : dimResult.getDimValueResults()) {
                Map<String, Object> seriesMap = new HashMap<>(4);
                seriesMap.put("name", dimValueResult.getDimValueName());
                seriesMap.put("value", String.format("%.0f", new BigDecimal(dimValueResult.getDimValueIndexDiff())));
                seriesMap.put("percent", String.format("%.2f", Float.parseFloat(dimValueResult.getDimValueInfluence()) * 100));
                series.add(seriesMap);
            }
            chartMap.put("series", series);
            top.put("chart", chartMap);
            tops.add(top);
        }
        return tops;
    }

    /**
     * Builds a flat list of the individual dimension values, formatted the same way as the series
     * entries in buildDimInfluence.
     */
    private List<Map<String, Object>> buildDimCoreMember(List<DimValueInfluence> dimValueInfluences) {
        List<Map<String, Object>> members = new ArrayList<>(dimValueInfluences.size());
        for (DimValueInfluence dimValueResult : dimValueInfluences) {
            Map<String, Object> member = new HashMap<>(8);
            member.put("dimension", dimValueResult.getDimName());
            member.put("member", dimValueResult.getDimValueName());
            member.put("value", String.format("%.0f", new BigDecimal(dimValueResult.getDimValueIndexDiff())));
            member.put("percent", String.format("%.2f", Float.parseFloat(dimValueResult.getDimValueInfluence()) * 100));
            members.add(member);
        }
        return members;
    }

    /**
     * Computes (current − base) / base rounded half-up to four decimals, then scales it by 100.
     * Base 200 and current 250 give 0.2500, then "+25.00". Current 150 gives "-25.00", and no
     * change gives "+0.00". A missing value or zero base returns "-".
     */
    private String calculatePercentStr(BigDecimal baseValue, BigDecimal currentValue) {
        if (baseValue == null
            || currentValue == null
            || baseValue.compareTo(BigDecimal.ZERO) == 0) {
            return EMPTY_INDEX_VALUE;
        }
        float percent = currentValue.subtract(baseValue).divide(baseValue, 4, RoundingMode.HALF_UP).floatValue() * 100;
        if (percent >= 0) {
            return String.format("+%.2f", percent);
        } else {
            return String.format("%.2f", percent);
        }
    }

    /**
     * The unit conversion is chosen per index id. An empty formatted string is replaced by "-" so
     * the display never shows a bare unit.
     */
    private String formatIndexValue(Long agentIndexId, Long fasIndexId, BigDecimal value) {
        ChartUnitEnum chartUnitEnum=getAgentIndex(agentIndexId).getChartUnit(fasIndexId);
        String formatValue = chartUnitEnum.convertFormat(value,indexDisplayPrecision);
        return StringUtils.isEmpty(formatValue) ? EMPTY_INDEX_VALUE : formatValue;
    }

    /**
     * computeIfAbsent passes the id to AgentIndex's Long constructor only on the first request for
     * that id.
     */
    private AgentIndex getAgentIndex(Long agentIndexId) {
        return agentIndexMap.computeIfAbsent(agentIndexId, AgentIndex::new);
    }

    /**
     * Reads the "decimalpoint" parameter of the "psa" app for the current request's org. A missing
     * or empty value gives 2. A value that fails to parse is logged and 2 is kept.
     */
    private static int getSysParamDecimalPoint() {
        Long orgId = RequestContext.get().getOrgId();
        AppParam param=new AppParam(AppMetadataCache.getAppInfo("psa").getId(), orgId);
        int decimalpoint = 2;
        Object decimalpointObj = SystemParamServiceHelper.loadAppParameterFromCache(param, "decimalpoint");
        if ((decimalpointObj == null) ||StringUtils.isEmpty(decimalpointObj.toString())) {
            decimalpoint = 2;
        } else {
            try{
                decimalpoint = Integer.parseInt(decimalpointObj.toString());
            }catch (Exception e){
                logger.error("decimalpointObj:"+decimalpointObj.toString());
            }
        }
        return decimalpoint;
    }
}
