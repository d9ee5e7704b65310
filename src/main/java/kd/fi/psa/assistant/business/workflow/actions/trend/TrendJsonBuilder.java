/*
 * Turns the workflow's string parameters into the request body for a trend analysis of one agent
 * index. buildJSONObj parses the analysisParams JSON, looks up the index configuration through
 * TrendAnalysisHelper, and passes the resulting TrendAnalysisDto to the private builders. Each
 * builder returns one Jackson node for the root: the dimension parameters (index, period values,
 * current organisation), the dimension type map and the statistics map. The whole tree is built
 * with one ObjectMapper and then copied into a fastjson JSONObject, so callers only see fastjson
 * types.
 */
package kd.fi.psa.assistant.business.workflow.actions.trend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import kd.bos.context.RequestContext;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class TrendJsonBuilder {

    /**
     * runId, chatSessionId, clientId and identifyType are copied from params, while userInput and
     * indexId come from the parsed analysisParams; a missing key gives a null value in the output
     * rather than an absent field.
     */
    public static JSONObject buildJSONObj(Map<String, String> params) {
        // 获取入参
        String analysisParams = params.get("analysisParams");  //无分析参数
        // StringUtils.isEmpty is true both for a missing key and for an empty string, so either
        // case returns an empty JSONObject, never null, and no index lookup is made.
        if(StringUtils.isEmpty(analysisParams)){
            return new JSONObject();
        }

        //分析参数入参json化
        JSONObject jsonObj = JSON.parseObject(analysisParams);
        // indexId selects the index configuration; every builder below reads from the single
        // TrendAnalysisDto fetched with it.
        String indexId = jsonObj.getString("indexId");

        //查询指标信息
        TrendAnalysisDto trendAnalysisDto = TrendAnalysisHelper.queryAgentIndexParam(indexId);

        // 创建ObjectMapper
        ObjectMapper mapper = new ObjectMapper();

        // 创建根JsonNode
        ObjectNode rootNode = mapper.createObjectNode();

        // 添加runId字段
        rootNode.put("runId",params.get("runId"));

        // 添加chatSessionId字段
        rootNode.put("chatSessionId",params.get("chatSessionId"));

        // 添加identifyType字段
        rootNode.put("identifyType",params.get("identifyType"));

        // clientId: metricQuery renders and caches the answer for this client
        rootNode.put("clientId",params.get("clientId"));

        // 添加userInput字段
        rootNode.put("userInput",jsonObj.getString("userInput"));

        // 创建dimensionParams数组
        ArrayNode dimensionParamsArray = buildDimensionParamArray(trendAnalysisDto, mapper);
        rootNode.set("dimensionParams",dimensionParamsArray);


        // 创建allDimensionTypeMap对象
        ObjectNode allDimensionTypeMap = buildAllDimensionTypeMap(trendAnalysisDto, mapper);
        rootNode.set("allDimensionTypeMap",allDimensionTypeMap);


        // 添加statisticsMap
        ObjectNode statisticsMap = buildStatisticsMap(trendAnalysisDto, mapper);
        rootNode.set("statisticsMap",statisticsMap);

        // 转换成JSONObject
        Map<String, Object> map = mapper.convertValue(rootNode, Map.class);
        // convertValue turns the Jackson tree into plain maps and lists so fastjson's JSONObject
        // can wrap it; the nested values are no longer Jackson nodes.
        return new JSONObject(map);
    }

    @NotNull
    private static ArrayNode buildDimensionParamArray(TrendAnalysisDto trendAnalysisDto, ObjectMapper mapper) {
        // The array always holds exactly one element for the single index; periodKey repeats the
        // period dimension number, so it matches the dimension_number of the first list item.
        ArrayNode dimensionParamsArray = mapper.createArrayNode();
        ObjectNode dimensionParam = mapper.createObjectNode();

        // 添加index字段
        ObjectNode indexNode = buildIndexNode(trendAnalysisDto, mapper);
        dimensionParam.set("index",indexNode);
        dimensionParam.put("periodKey", trendAnalysisDto.getDimensionPeriodNum());

        // 创建list数组
        ArrayNode listArray = mapper.createArrayNode();
        ObjectNode periodItem = buildPeriodItem(trendAnalysisDto, mapper);
        listArray.add(periodItem);

        // The list order is fixed: the period item comes first, then the organisation item.
        ObjectNode orgItem = buildOrgItem(trendAnalysisDto, mapper);
        listArray.add(orgItem);

        dimensionParam.set("list",listArray);
        dimensionParamsArray.add(dimensionParam);
        return dimensionParamsArray;
    }

    @NotNull
    private static ObjectNode buildOrgItem(TrendAnalysisDto trendAnalysisDto, ObjectMapper mapper) {
        ObjectNode orgItem = mapper.createObjectNode();
        orgItem.put("dimension_number", trendAnalysisDto.getDimensionOrgNum());
        orgItem.put("dimension_source", trendAnalysisDto.getDimensionOrgSource());
        orgItem.put("name", trendAnalysisDto.getDimensionOrgName());

        // 创建value数组
        ArrayNode orgValues = mapper.createArrayNode();
        ObjectNode orgValue = mapper.createObjectNode();
        // The organisation value is taken from the current request context, not from
        // analysisParams, so this filter holds exactly one entry; the string concatenation turns
        // the numeric id into text.
        orgValue.put("id", RequestContext.get().getOrgId() + "");
        orgValue.put("name", TrendAnalysisHelper.getCurrentUserOrgName());
        orgValues.add(orgValue);

        orgItem.set("value", orgValues);
        return orgItem;
    }

    @NotNull
    private static ObjectNode buildIndexNode(TrendAnalysisDto trendAnalysisDto, ObjectMapper mapper) {
        ObjectNode indexNode = mapper.createObjectNode();
        indexNode.put("id", trendAnalysisDto.getAgentIndexId());
        indexNode.put("name", trendAnalysisDto.getAgentIndexName());
        return indexNode;
    }

    @NotNull
    private static ObjectNode buildPeriodItem(TrendAnalysisDto trendAnalysisDto, ObjectMapper mapper) {
        ObjectNode periodItem = mapper.createObjectNode();
        periodItem.put("dimension_number",trendAnalysisDto.getDimensionPeriodNum());
        periodItem.put("name",trendAnalysisDto.getDimensionPeriodName());
        periodItem.put("dimension_source",trendAnalysisDto.getDimensionPeriodSource());

        // 创建value数组
        Map<String, String> periodMap = TrendAnalysisHelper.getPeriodIdList(trendAnalysisDto.getDimensionPeriodSource());
        // One value entry is added per map entry, with the key as id and the value as name, in the
        // map's own iteration order; an empty map leaves the value array empty.
        ArrayNode periodValues = mapper.createArrayNode();
        for (Map.Entry<String, String> entry : periodMap.entrySet()) {
            ObjectNode periodValue = mapper.createObjectNode();
            periodValue.put("id", entry.getKey());
            periodValue.put("name", entry.getValue());
            periodValues.add(periodValue);
        }
        periodItem.set("value",periodValues);
        return periodItem;
    }

    @NotNull
    private static ObjectNode buildStatisticsMap(TrendAnalysisDto trendAnalysisDto, ObjectMapper mapper) {
        ObjectNode statisticsMap = mapper.createObjectNode();

        // 创建具体指标的统计信息
        ObjectNode indexStats = mapper.createObjectNode();
        // Only chart_type and analysis_type carry values, which fixes the request to a line-chart
        // trend analysis; the other settings are sent as empty strings and statistics_dimension as
        // an empty array.
        indexStats.put("result_limit_number","");
        indexStats.put("chart_type","line");
        indexStats.put("time_merge_granularity","");
        indexStats.put("analysis_type","trend_analysis");
        indexStats.put("card_type","");
        indexStats.put("index_name","");
        indexStats.put("sorting_dimension","");
        indexStats.put("sorting_method","");
        indexStats.put("attribution_type","");
        indexStats.put("appoint_dimension","");

        // 创建统计维度数组
        ArrayNode statisticsDimension = mapper.createArrayNode();
        indexStats.set("statistics_dimension",statisticsDimension);

        // The statistics entry is keyed by the agent index id, the same id written into the index
        // node, so the two can be matched.
        statisticsMap.set(trendAnalysisDto.getAgentIndexId(),indexStats);
        return statisticsMap;
    }

    @NotNull
    private static ObjectNode buildAllDimensionTypeMap(TrendAnalysisDto trendAnalysisDto, ObjectMapper mapper) {
        ObjectNode allDimensionTypeMap = mapper.createObjectNode();
        // Marks the period dimension with "1" and the organisation dimension with "0"; if both
        // dimension numbers were equal, the second put would replace the first and only "0" would
        // remain.
        allDimensionTypeMap.put(trendAnalysisDto.getDimensionPeriodNum(),"1");
        allDimensionTypeMap.put(trendAnalysisDto.getDimensionOrgNum(),"0");
        return allDimensionTypeMap;
    }

}
