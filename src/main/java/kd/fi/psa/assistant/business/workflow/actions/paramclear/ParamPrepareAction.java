/*
 * Turns the workflow's chosen index list and the GPT statistics answer into per-index query
 * parameters, display data and candidate dimension values. For each index with a title id, it
 * reads that index's dimension config from statisticsParam and resolves the GPT-named statistics
 * dimensions to dimension numbers. It then drops the non-period ones from the required dimensions
 * and builds the parameter skeleton. The dimensionValues map is shared by every index in one call,
 * so a dimension key is queried only once. Thinking-chain rows are collected during the loop and
 * sent together at the end, and every result is returned as a JSON string.
 */
package kd.fi.psa.assistant.business.workflow.actions.paramclear;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.psa.assistant.business.helper.ChainThinkingHelper;
import kd.fi.psa.assistant.business.helper.IndexTaskWorkflowHelper;
import kd.fi.psa.assistant.common.enums.AnalysisTypeEnum;
import kd.fi.psa.assistant.common.enums.ThinkCategoryType;
import kd.fi.psa.assistant.common.pojo.ChainThinkInfo;
import kd.fi.psa.assistant.common.pojo.ChainThinkInfoDetail;
import kd.fi.psa.assistant.mservice.AbstractGPTAction;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * 数据采集组装
 */
public class ParamPrepareAction extends AbstractGPTAction {
    private final static Log logger = LogFactory.getLog(ParamPrepareAction.class);

    /**
     * Reads indexParam, statisticsGptResult and statisticsParam from the input, and returns
     * indexTagNameMap, dimensionValues, parameters, year, indexParamInfos, indexInfos and
     * statisticsMap.
     */
    @Override
    public Map<String, String> action(String action, Map<String, String> inputParam) {
        logger.info("wf_cwzdfx ParamPrepareNewUtil action {}, params {}", action, inputParam);
        StopWatch sw = new StopWatch(ResManager.loadKDString("耗时统计", "ParamPrepareAction_0", "fi-psa-assistant", new Object[0]));
        sw.start();
        String isSatisfy = inputParam.get("isSatisfy");
        String indexParam = inputParam.get("indexParam");
        String chatSessionId = inputParam.get("chatSessionId");
        String clientId = inputParam.get("clientId");
        // Boolean.parseBoolean gives false for null or any text but "true" in any case, so a
        // missing isSatisfy flag also switches to indexParamConfirm.
        boolean satisfy = Boolean.parseBoolean(isSatisfy);
        if (!satisfy) {
            //选择通过后
            indexParam = inputParam.get("indexParamConfirm");
        }

        //gpt 的统计识别结果
        String statisticsGptResultStr = inputParam.get("statisticsGptResult");
        statisticsGptResultStr = IndexTaskWorkflowHelper.removeThinkInfo(statisticsGptResultStr);
        // Only the text from the first '[' to the last ']' is parsed, so text around the array is
        // dropped; for example "result: [{...}] end" becomes "[{...}]".
        int start = statisticsGptResultStr.indexOf("[");
        int end = statisticsGptResultStr.lastIndexOf("]");
        JSONArray staGptResult = new JSONArray();
        Map<String, JSONObject> staMap = new HashMap<>(1);
        // Without both brackets, or when parsing fails, staGptResult stays an empty array, and no
        // index gets a statistics dimension or a staMap entry.
        if (start != -1 && end != -1) {
            try {
                staGptResult = JSONArray.parseArray(statisticsGptResultStr.substring(start, end + 1));
            } catch (JSONException | KDException e) {
                logger.error("统计维度提取转换出错：{} ", statisticsGptResultStr);
            }

        } else {
            logger.error("wf_cwzdfx--GPT CallBack error");
        }

        JSONArray items = JSONArray.parseArray(indexParam);
        // Each element of indexParam is cast to JSONObject, so the list must hold only objects.
        List<JSONObject> indexInfos = items.stream().map(v -> (JSONObject) v).collect(Collectors.toList());

        Map<String, String> indexTagNameMap = new HashMap<>(8);
        // 构造指标传参结构
        JSONArray indexParamArray = new JSONArray(indexInfos.size());
        JSONObject indexParamInfos = new JSONObject();
        String statisticsParam = inputParam.get("statisticsParam");
        JSONObject statisticsParamObj = JSONObject.parseObject(statisticsParam);
        List<Map<String, String>> indexInfoToThinking = new ArrayList<>(indexInfos.size());
        Map<String, String> dimensionValues = new HashMap<>(8);
        // statisticsParamObj must hold an entry keyed by each used title id, and that entry's
        // dimension data comes as JSON strings that are parsed below.
        for (JSONObject jsonObject : indexInfos) {
            JSONObject titleObj = jsonObject.getJSONObject("title");
            String titleId = titleObj.getString("id");
            // An index without a title id is left out of every output, including indexTagNameMap
            // and indexParamInfos.
            if (StringUtils.isEmpty(titleId)) {
                continue;
            }
            String tagName = jsonObject.getString("tagName");
            String name = titleObj.getString("name");
            // A repeated tagName overwrites the earlier name here and the earlier entry in
            // indexParamInfos.
            indexTagNameMap.put(tagName, name);
            //统计维度
            JSONObject sPObjJSONObj = statisticsParamObj.getJSONObject(titleId);
            String allDimensionMapStr = sPObjJSONObj.getString("dimensionNameMapStr");
            String dimensionTypeMapStr = sPObjJSONObj.getString("dimensionTypeMap");
            JSONObject dimensionTypeMap = JSONObject.parseObject(dimensionTypeMapStr);
            // Keys are dimension numbers and values their display names, the same layout that
            // handleStatisticsDimension reverses.
            Map<String, String> allDimensionMap = (Map<String, String>) SerializationUtils.fromJsonString(allDimensionMapStr, Map.class);
            //gpt返回的统计维度
            Set<String> staSet = new HashSet<>(1);
            // A GPT entry matches when its index_name equals the tag name, and only the first
            // match is used.
            List<Object> staList = staGptResult.stream().filter(e -> tagName.equals(((JSONObject) e).getString("index_name"))).collect(Collectors.toList());
            JSONObject staResult = new JSONObject();
            if (!staList.isEmpty()) {
                staResult = (JSONObject) staList.get(0);
                //分解gpt统计维度，数字名字、数字、名字匹配解析
                staSet = handleStatisticsDimension(staResult, allDimensionMap);
                //处理思维链显示
                handleThinkingParams(name, indexInfoToThinking, staResult, allDimensionMap, staSet);
                // The title id is added so each statisticsMap entry can be tied back to its index.
                staResult.put("index_id", titleId);
                staMap.put(titleId, staResult);
            }
            //原始必填的维度
            String dimensionMapStr = sPObjJSONObj.getString("dimensionMapStr");
            Map<String, String> originalDimensionMap = (Map<String, String>) SerializationUtils.fromJsonString(dimensionMapStr, Map.class);
            // The same string is parsed a second time, so dimensionMap can be trimmed while
            // originalDimensionMap keeps every required dimension.
            Map<String, String> dimensionMap = (Map<String, String>) SerializationUtils.fromJsonString(dimensionMapStr, Map.class);
            String periodDimensionMapStr = sPObjJSONObj.getString("periodDimensionMap");
            Map<String, String> periodDimensionMap = (Map<String, String>) SerializationUtils.fromJsonString(periodDimensionMapStr, Map.class);
            //统计维度不是期间维度时，从维度中剔除
            staSet.stream().forEach((v) -> {
                if (!periodDimensionMap.containsKey(v)) {
                    dimensionMap.remove(v);
                }
            });
            JSONObject indexObj = new JSONObject();
            indexObj.put("index", tagName);
            JSONArray paramArr = new JSONArray(1);
            JSONObject paramObj = new JSONObject();
            Set<Map.Entry<String, String>> entries = dimensionMap.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                String parameter = entry.getKey();
                String dname = allDimensionMap.get(parameter);
                // The parameter key has the form number(name), such as org(组织); a period dimension
                // gets an empty JSON array placeholder, any other dimension an empty string.
                String key = parameter + "(" + dname + ")";
                paramObj.put(key, periodDimensionMap.containsKey(parameter) ? new JSONArray(1) : "");
                String dimensionSourceNumber = entry.getValue();
                //维度类型不为1时查询维度可选值
                if (!Objects.isNull(dimensionTypeMap) && !"1".equals(dimensionTypeMap.getString(parameter))) {
                    queryDimensionValues(key, dimensionSourceNumber, dimensionValues);
                }
            }
            String numberstr = String.join(",", dimensionMap.keySet().toArray(new String[0]));
            // The remaining numbers are sorted by their source number and de-duplicated; an empty
            // dimensionMap gives a list that holds one empty string.
            List<String> parametersInput = Arrays.stream(numberstr.split(",")).sorted(Comparator.comparing((v) -> dimensionMap.get(v))).distinct().collect(Collectors.toList());
            paramArr.add(paramObj);
            indexObj.put("parameter", paramArr);
            indexParamArray.add(indexObj);

            // 获取指标相关参数信息
            JSONObject indexInfo = new JSONObject();
            indexInfo.put("id", titleId);
            indexInfo.put("tagName", tagName);
            indexInfo.put("name", name);
            //维度类型
            indexInfo.put("dimensionTypeMap", SerializationUtils.fromJsonString(sPObjJSONObj.getString("dimensionTypeMap"), Map.class));
            indexInfo.put("dimensionList", parametersInput);
            String optionalDimensionNumberStr = sPObjJSONObj.getString("optionalDimensionNumberStr");
            Set<String> optionalDimensionNumber = (Set<String>) SerializationUtils.fromJsonString(optionalDimensionNumberStr, Set.class);
            indexInfo.put("optionalDimensionNumber", optionalDimensionNumber);
            indexInfo.put("dimensionMap", dimensionMap);
            indexInfo.put("originalDimensionMap", originalDimensionMap);
            indexInfo.put("dimensionNameMap", allDimensionMap);
            indexInfo.put("dimensionsDefaultValues", sPObjJSONObj.getString("dimensionsDefaultValues"));
            indexParamInfos.put(tagName, indexInfo);
        }
        //指标各维度向前端
        sendChainThinkingAgentMsg(clientId, chatSessionId, indexInfoToThinking);
        logger.info("wf_cwzdfx --指标维度信息查询：{}", sw);
        Map<String, String> returnMap = new HashMap<>(2);
        returnMap.put("indexTagNameMap", JSONObject.toJSONString(indexTagNameMap));
        returnMap.put("dimensionValues", JSONObject.toJSONString(dimensionValues));
        returnMap.put("parameters", indexParamArray.toJSONString());
        // The "year" entry holds the full current date as yyyy-MM-dd.
        returnMap.put("year", DateFormatUtils.format(new Date(), "yyyy-MM-dd"));
        returnMap.put("indexParamInfos", indexParamInfos.toJSONString());
        //指标处理前的数据
        returnMap.put("indexInfos", JSON.toJSONString(indexInfos));
        // Keyed by title id; each value is the GPT entry with its dimensions already rewritten to
        // numbers by handleStatisticsDimension.
        returnMap.put("statisticsMap", JSON.toJSONString(staMap));
        return returnMap;
    }

    /**
     * 投给前端渲染
     *
     * @param indexs {"indexName": "昨日平均费用率", "statistics_dimension": "期间", "analysis_type": "环比"}
     */
    private static void sendChainThinkingAgentMsg(String clientId, String chatSessionId, List<Map<String, String>> indexs) {
        // Each index adds three detail rows: the index name, its statistics dimensions and its
        // analysis method. The analysis row of every index but the last gets showLine, so with
        // three indexes the first two groups are joined to the next. The STATISTIC_DIMENSION step
        // is sent as finished, then a QUERY_CONDITION thinking message follows.
        ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.STATISTIC_DIMENSION);
        ChainThinkInfoDetail detail;
        int size = indexs.size();
        for (int i = 0; i < size; i++) {
            Map<String, String> index = indexs.get(i);
            detail = new ChainThinkInfoDetail(ResManager.loadKDString("指标：", "ParamPrepareAction_1", "fi-psa-assistant", new Object[0]), index.get("indexName"));
            thinkInfo.getDetails().add(detail);
            detail = new ChainThinkInfoDetail(ResManager.loadKDString("提取统计维度：", "ParamPrepareAction_2", "fi-psa-assistant", new Object[0]), index.get("statistics_dimension"));
            thinkInfo.getDetails().add(detail);
            detail = new ChainThinkInfoDetail(ResManager.loadKDString("匹配分析方法：", "ParamPrepareAction_3", "fi-psa-assistant", new Object[0]), index.get("analysis_type"));
            //处理展示连线
            if (size > 1 && i != size - 1) {
                detail.setShowLine(true);
            }
            thinkInfo.getDetails().add(detail);
        }
        ChainThinkingHelper.sendChainThinkingFinishedMsg(clientId, chatSessionId, thinkInfo);
        ChainThinkingHelper.sendChainThinkingMsg(clientId, chatSessionId, ThinkCategoryType.QUERY_CONDITION);
    }

    /**
     * 处理思维链显示
     */
    private static void handleThinkingParams(String indexName, List<Map<String, String>> indexInfoToThinking, JSONObject staResult, Map<String, String> allDimensionMap, Set<String> staSet) {
        // The statistics dimension shows "-" when nothing was resolved; otherwise the numbers are
        // mapped back to names and joined with commas, in HashSet order, which is unspecified.
        Map<String, String> indexInfo = new HashMap<>(8);
        indexInfo.put("indexName", indexName);
        indexInfo.put("statistics_dimension", "-");
        if (!CollectionUtils.isEmpty(staSet)) {
            List<String> staList = staSet.stream().map(sta -> allDimensionMap.get(sta)).collect(Collectors.toList());
            indexInfo.put("statistics_dimension", String.join(",", staList));
        }
        String analysisType = staResult.getString("analysis_type");
        // The GPT analysis_type code is shown by the name that AnalysisTypeEnum gives it.
        indexInfo.put("analysis_type", AnalysisTypeEnum.getAnalysisTypeEnum(analysisType).getName());
        indexInfoToThinking.add(indexInfo);
    }

    /**
     * Fills dimensionValues with a comma-joined list of enabled names for one parameter key, taken
     * from the entity or assistant-data groups that the source number names.
     */
    private static void queryDimensionValues(String key, String dimensionSourceNumber, Map<String, String> dimensionValues) {
        // The map is shared across all indexes of one call, so a key already filled, even with "",
        // is not queried again.
        if (dimensionValues.containsKey(key)) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter("enable", "=", "1"));
        DynamicObjectCollection dynamicObjects;
        // A source number that contains "assistantsource" lists assistant-data group ids; for
        // example "assistantsource101,102" becomes groups [101, 102], queried on
        // bos_assistantdata_detail.
        if (dimensionSourceNumber.contains("assistantsource")) {
            // 辅助资料来源
            String assistantsource = dimensionSourceNumber.replace("assistantsource", "");
            String[] split = assistantsource.split(",");
            // Every part left after removing the marker must parse as a long.
            List<Long> groups = Arrays.stream(split).map(Long::parseLong).collect(Collectors.toList());
            qFilters.add(new QFilter("group", "in", groups));
            dynamicObjects = QueryServiceHelper.query("bos_assistantdata_detail", "id,name", qFilters.toArray(new QFilter[0]));
        } else {
            // 普通查询
            dynamicObjects = QueryServiceHelper.query(dimensionSourceNumber, "name", qFilters.toArray(new QFilter[0]));
        }

        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            // 只取前100个值
            for (int i = 0; i < dynamicObjects.size(); i++) {
                // Only the first 100 rows are used, and blank names are skipped, so three rows
                // named A, B and "" give "A,B," with a trailing comma.
                if (i < 100) {
                    // 只取name
                    String name = dynamicObjects.get(i).getString("name");
                    if (!StringUtils.isEmpty(name)) {
                        stringBuilder.append(name).append(",");
                    }
                }
            }
        }
        // An empty result still stores "", so the key counts as done.
        dimensionValues.put(key, stringBuilder.toString());
    }

    /**
     * 处理统计维度，gpt返回包含数字，名字，数字名字
     *
     * @param staResult
     * @param allDimensionMap
     * @return staSet 返回数字
     */
    private Set<String> handleStatisticsDimension(JSONObject staResult, Map<String, String> allDimensionMap) {
        // Returns the dimension numbers for statistics_dimension and rewrites staResult in place.
        // If anything throws, the error is logged and the numbers collected so far are returned.
        Set<String> set = new HashSet<>(1);
        try {
            // From number->name entries such as org->组织 it builds three lookups: 组织->org,
            // 组织(org)->org and org(组织)->org. If two numbers share a name, the one put last wins.
            Map<String, String> nameNumberMap = new HashMap<>(allDimensionMap.size());
            Map<String, String> nameAndNumberMap = new HashMap<>(allDimensionMap.size());
            Map<String, String> numberAndNameMap = new HashMap<>(allDimensionMap.size());
            allDimensionMap.forEach((k, v) -> {
                nameNumberMap.put(v, k);
                nameAndNumberMap.put(v + "(" + k + ")", k);
                numberAndNameMap.put(k + "(" + v + ")", k);
            });
            // A missing array is treated as empty, which yields an empty set.
            JSONArray statisticsDimension = Optional.ofNullable(staResult.getJSONArray("statistics_dimension")).orElseGet(() -> new JSONArray());
            // Each GPT value is checked against all four forms, and any match adds the number;
            // values that match none are dropped.
            statisticsDimension.forEach((v) -> {
                String s = String.valueOf(v);
                if (allDimensionMap.containsKey(s)) {
                    //number
                    set.add(s);
                }
                if (nameNumberMap.containsKey(s)) {
                    //name
                    set.add(nameNumberMap.get(s));
                }
                if (nameAndNumberMap.containsKey(s)) {
                    //name（number）
                    set.add(nameAndNumberMap.get(s));
                }
                if (numberAndNameMap.containsKey(s)) {
                    //number（name）
                    set.add(numberAndNameMap.get(s));
                }
            });
            // appoint_dimension is resolved the same way into its own set, which is written back
            // to staResult but not returned.
            Set<String> sets = new HashSet<>(1);
            JSONArray appoint_dimension = Optional.ofNullable(staResult.getJSONArray("appoint_dimension")).orElseGet(() -> new JSONArray());
            appoint_dimension.forEach((v) -> {
                String s = String.valueOf(v);
                if (allDimensionMap.containsKey(s)) {
                    //number
                    sets.add(s);
                }
                if (nameNumberMap.containsKey(s)) {
                    //name
                    sets.add(nameNumberMap.get(s));
                }
                if (nameAndNumberMap.containsKey(s)) {
                    //name（number）
                    sets.add(nameAndNumberMap.get(s));
                }
                if (numberAndNameMap.containsKey(s)) {
                    //number（name）
                    sets.add(numberAndNameMap.get(s));
                }
            });
            // staResult now holds dimension numbers instead of GPT text, and statisticsMap in the
            // action serializes these numbers.
            staResult.put("statistics_dimension", set);
            staResult.put("appoint_dimension", sets);
        } catch (Exception e) {
            logger.error("handleStatisticsDimension error", e);
        }
        return set;
    }
}
