/*
 * Turns a metric question's parameters into per-agent data requests and queues the answers for
 * rendering. metricQuery drives the flow: handleParamMap merges dimension entries by index,
 * buildStatisticsParamObj records each index's dimension maps, assembleParam picks an AgentEnum
 * and enriches each request, and batchRequest fetches rows and collects error rows, which
 * handleErrorMessage turns into one prompt text. Rows are then regrouped by the agent code
 * batchRequest stamped on them, the raw parameters are saved to chat history, and render queues
 * BizRenderInfo objects before starting the queue. No static state is shared; all data moves
 * through the maps and lists passed between the methods.
 */
package kd.fi.psa.assistant.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.fi.psa.assistant.business.workflow.actions.render.InvokeRenderHelper;
import kd.fi.psa.assistant.common.enums.AgentEnum;
import kd.fi.psa.assistant.common.enums.IndexErrorEnum;
import kd.fi.psa.assistant.common.enums.IndexExcelEnum;
import kd.fi.psa.assistant.common.enums.VariationTypeEnum;
import kd.fi.psa.assistant.common.pojo.BizRenderInfo;

/**
 * All members are static and hold no instance state, so every call works only on the objects
 * passed to it.
 */
public class MetricInitiateUtil {

    /**
     * Used only by dataFIACheck, to log the rows left after checking.
     */
    private static final Log logger = LogFactory.getLog(MetricInitiateUtil.class);

    public static void metricQuery(JSONObject param) {
        // The serialize-and-parse round trip gives a separate copy, so the later in-place puts on
        // request objects never touch param, which is saved unchanged to history further down.
        JSONObject queryParam = JSONObject.parseObject(JSON.toJSONString(param));
        JSONArray dimensionParams = queryParam.getJSONArray("dimensionParams");
        JSONObject dimensionTypeMap = queryParam.getJSONObject("allDimensionTypeMap");
        JSONObject statisticsMap = queryParam.getJSONObject("statisticsMap");
        String chatSessionId = queryParam.getString("chatSessionId");
        String userInput = queryParam.getString("userInput");
        String clientId = queryParam.getString("clientId");

        Map<String, JSONObject> paramMap = handleParamMap(dimensionParams);
        JSONObject statisticsParam = buildStatisticsParamObj(dimensionParams, dimensionTypeMap);
        // An empty JSONObject is passed as the statistics dimension map, so each
        // statisticsDimensionArray lookup in assembleParam finds nothing for any index id.
        Map<AgentEnum, List<JSONObject>> multiParamMap = assembleParam(new JSONObject(), paramMap, statisticsMap, dimensionTypeMap, statisticsParam);
        List<Map<String, Object>> allDatas = new ArrayList<>(paramMap.size());
        Map<AgentEnum, List<Map<String, Object>>> errorMap = new HashMap<>(1);
        // batchRequest fills both allDatas and errorMap in place; error rows land in both, so they
        // also reach render.
        batchRequest(multiParamMap, allDatas, errorMap);
        StringBuilder errorInfos = handleErrorMessage(errorMap);

        Map<AgentEnum, List<Map<String, Object>>> dataMap = new HashMap<>(1);
        // Regroups by the agent code that batchRequest wrote into every row, because allDatas is
        // one flat list mixing all agents.
        allDatas.forEach(v -> {
            // 按数据所属agent分组
            AgentEnum agentenum = AgentEnum.getEnumByCode(v.get("agentenum") + "");
            dataMap.computeIfAbsent(agentenum, k -> new ArrayList<>()).add(v);
        });
        ChatHistoryHelper.saveParamHistory(JSON.toJSONString(param));
        // The history save happens before render, so it is recorded even if queuing or rendering
        // later fails.
        render(userInput, dataMap, chatSessionId, clientId, statisticsMap, statisticsParam, errorInfos.toString());
    }

    /**
     * Rows are queued per agent and the queue is started only after every agent's entries are
     * added; errorMsg travels with the start call rather than with any single entry.
     */
    public static void render(String userInput, Map<AgentEnum, List<Map<String, Object>>> dataMap, String chatSessionId, String clientId, JSONObject statisticsMap, JSONObject statisticsParam, String errorMsg) {
        dataMap.forEach((k, v) -> {
            switch (k) {
                case OPFR:
                    // OPFR gets one render entry holding all of its rows.
                    InvokeRenderHelper.addBizAgentQueue(new BizRenderInfo(chatSessionId, clientId, userInput, k, v));
                    break;
                // fia按分析类型分组后合并渲染
                case FIA:
                    // groupingBy rejects a null key, so rows without analysis_type (batchRequest only
                    // sets it when the request had a statistic object) are grouped under "".
                    Map<Object, List<Map<String, Object>>> group = v.stream().collect(Collectors.groupingBy(e -> Optional.ofNullable(e.get("analysis_type")).orElse("")));
                    group.forEach((key, value) -> InvokeRenderHelper.addBizAgentQueue(new BizRenderInfo(chatSessionId, clientId, userInput, k, value, statisticsMap, statisticsParam)));
                    break;
                default:
                    // Every other agent gets one render entry per row, each wrapped in a
                    // one-element list.
                    v.forEach(a -> InvokeRenderHelper.addBizAgentQueue(new BizRenderInfo(chatSessionId, clientId, userInput, k, Collections.singletonList(a))));
                    break;
            }
        });
        // Must follow all addBizAgentQueue calls above, since entries added after the start are
        // not part of this run's setup.
        InvokeRenderHelper.startBizAgentQueue(clientId, chatSessionId, errorMsg);
    }

    /**
     * 组装多维参数信息
     */
    public static JSONObject buildStatisticsParamObj(JSONArray dimensionParams, JSONObject dimensionTypeMap) {

        // Keyed by index id; a repeated id in dimensionParams overwrites the earlier entry.
        JSONObject statisticsParamObj = new JSONObject();
        for (Object obj : dimensionParams) {
            // Round-tripping through a JSON string turns obj into a JSONObject with JSONObject
            // children, which lets the cast of each list element below succeed.
            JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(obj));
            JSONObject index = jsonObject.getJSONObject("index");
            String id = index.getString("id");
            Map<String, String> dimensionMap = new HashMap<>(8);
            Map<String, String> dimensionNameMap = new HashMap<>(8);
            JSONArray list = jsonObject.getJSONArray("list");
            for (Object value : list) {
                JSONObject dimension = (JSONObject) value;
                String dimensionNumber = dimension.getString("dimension_number");
                String dimensionSource = dimension.getString("dimension_source");
                String dimensionName = dimension.getString("name");
                // Both maps are keyed by dimension_number; a repeated number keeps the last name
                // and source seen.
                dimensionNameMap.put(dimensionNumber, dimensionName);
                dimensionMap.put(dimensionNumber, dimensionSource);
            }
            JSONObject sPObjJSONObj = new JSONObject();
            // All three values are stored as JSON strings; assembleParam later reads
            // dimensionMapStr back with getJSONObject, which parses the string again. The
            // dimensionTypeMap string is the same for every index id.
            sPObjJSONObj.put("dimensionTypeMap", SerializationUtils.toJsonString(dimensionTypeMap));
            sPObjJSONObj.put("dimensionMapStr", SerializationUtils.toJsonString(dimensionMap));
            sPObjJSONObj.put("dimensionNameMapStr", SerializationUtils.toJsonString(dimensionNameMap));
            statisticsParamObj.put(id, sPObjJSONObj);
        }
        return statisticsParamObj;
    }

    /**
     * Merges request entries that share an index: the key is index name followed by index id, e.g.
     * name "ROE" and id "7" give "ROE7". Elements may be JSON strings or objects. Each entry adds
     * an {items: list} object to the merged "list" array, while index, operateType and periodKey
     * come only from the first entry with that key.
     */
    public static Map<String, JSONObject> handleParamMap(JSONArray resultArray) {
        Map<String, JSONObject> paramMap = new HashMap<>(8);
        for (int i = 0; i < resultArray.size(); i++) {
            Object value = resultArray.get(i);
            JSONObject jsonObject;
            if (value instanceof String) {
                jsonObject = JSONObject.parseObject(value.toString());
            } else {
                jsonObject = resultArray.getJSONObject(i);
            }
            String agentIndexId = jsonObject.getJSONObject("index").getString("id");
            String indexKey = jsonObject.getJSONObject("index").getString("name") + agentIndexId;
            JSONObject param = new JSONObject();
            param.put("items", jsonObject.getJSONArray("list"));
            // For a repeated key the later entry's operateType and periodKey are dropped; only its
            // dimension list is appended.
            if (paramMap.containsKey(indexKey)) {
                JSONObject paramJson = paramMap.get(indexKey);
                JSONArray list = paramJson.getJSONArray("list");
                list.add(param);
            } else {
                JSONObject paramJson = new JSONObject();
                paramJson.put("index", jsonObject.getJSONObject("index"));
                paramJson.put("operateType", jsonObject.getString("operateType"));
                paramJson.put("periodKey", jsonObject.getString("periodKey"));
                JSONArray list = new JSONArray();
                list.add(param);
                paramJson.put("list", list);
                paramMap.put(indexKey, paramJson);
            }
        }
        return paramMap;
    }

    /**
     * Mutates each paramMap value in place, adding statistic, dimensionMap, sceneType,
     * dimensionTypeMap and statisticsDimensionArray, and buckets it under the chosen agent.
     * Requests that match no rule below stay with the default OFA.
     */
    public static Map<AgentEnum, List<JSONObject>> assembleParam(JSONObject statisticsDimensionMap, Map<String, JSONObject> paramMap, JSONObject statisticsMap, JSONObject dimensionTypeMap, JSONObject statisticsParam) {

        Map<AgentEnum, List<JSONObject>> multiParamMap = new HashMap<>(2);
        Set<Map.Entry<String, JSONObject>> entries = paramMap.entrySet();
        for (Map.Entry<String, JSONObject> entry : entries) {
            // Despite its name this is the merged name-plus-id key; the real index id is read from
            // the index object below.
            String indexId = entry.getKey();
            JSONObject jsonObject = entry.getValue();

            AgentEnum agentEnum = AgentEnum.OFA;
            JSONObject index = jsonObject.getJSONObject("index");
            String id = index.getString("id");
            // A missing statistics entry is allowed; statistic is then stored as null, and
            // batchRequest skips setting analysis_type for those rows.
            JSONObject statisticObj = statisticsMap.getJSONObject(id);
            if (Objects.nonNull(statisticObj)) {
                String analysis_type = statisticObj.getString("analysis_type");
                // 指标归因不在这里处理
                if ("attribution_analysis".equals(analysis_type)) {
                    continue;
                }
            }
            // 多维信息处理
            JSONObject indexInfo = statisticsParam.getJSONObject(id);
            JSONObject dimensionMap = indexInfo.getJSONObject("dimensionMapStr");
            // operateType "1" gives scene "1" and anything else, including null, gives "2"; the id
            // switch below then overrides it, e.g. id "0" becomes "4" whatever operateType is.
            String sceneType = "1".equals(jsonObject.getString("operateType")) ? "1" : "2";
            // 按指标id确定场景类型
            switch (index.getString("id")) {
                case "0":
                    sceneType = "4";
                    break;
                case "1":
                    sceneType = "3";
                    break;
                default:
                    break;
            }
            // 按场景类型确定agent
            switch (sceneType) {
                // Scenes "1" and "2" both go to FIA; scene "4" falls to default and keeps OFA.
                case "1":
                case "2":
                    agentEnum = AgentEnum.FIA;
                    break;
                // 按指标名称确定报表分析agent
                case "3":
                    String indexName = index.getString("name");
                    // Keywords are tested in this order on the localized index name and the first
                    // match wins; a scene "3" name matching none keeps OFA.
                    if (indexName.contains(ResManager.loadKDString("盈利", "MetricInitiateUtil_0", "fi-psa-assistant", new Object[0]))) {
                        agentEnum = AgentEnum.FPA;
                    } else if (indexName.contains(ResManager.loadKDString("偿债", "MetricInitiateUtil_1", "fi-psa-assistant", new Object[0]))) {
                        agentEnum = AgentEnum.FSA;
                    } else if (indexName.contains(ResManager.loadKDString("资产", "MetricInitiateUtil_2", "fi-psa-assistant", new Object[0]))) {
                        agentEnum = AgentEnum.FAQ;
                    } else if (indexName.contains(ResManager.loadKDString("成长能力", "MetricInitiateUtil_3", "fi-psa-assistant", new Object[0]))) {
                        agentEnum = AgentEnum.FGA;
                    } else if (indexName.contains(ResManager.loadKDString("营运能力", "MetricInitiateUtil_4", "fi-psa-assistant", new Object[0]))) {
                        agentEnum = AgentEnum.FOP;
                    } else if (indexName.contains(ResManager.loadKDString("现金流", "MetricInitiateUtil_5", "fi-psa-assistant", new Object[0]))) {
                        agentEnum = AgentEnum.FCF;
                    }
                    break;
                case "5":
                    agentEnum = AgentEnum.OPFR;
                    break;
                default:
                    break;
            }
            jsonObject.put("statistic", statisticObj);
            jsonObject.put("dimensionMap", dimensionMap);
            jsonObject.put("sceneType", sceneType);
            jsonObject.put("dimensionTypeMap", dimensionTypeMap);
            if (statisticsDimensionMap != null) {
                jsonObject.put("statisticsDimensionArray", statisticsDimensionMap.getJSONArray(id));
            }
            // Bucket order follows HashMap iteration, so the agent order in batchRequest is not
            // fixed.
            multiParamMap.computeIfAbsent(agentEnum, k -> new ArrayList<>(8)).add(jsonObject);
        }
        return multiParamMap;
    }

    /**
     * For each agent, fetches rows per request, runs the FIA check, turns an empty result into one
     * NEED_MSG error row, stamps every row with the agent code and analysis_type, and appends all
     * rows to allDatas. Rows carrying an "error" key are also copied into errorMap under that
     * agent; agents with no errors get no entry.
     */
    public static void batchRequest(Map<AgentEnum, List<JSONObject>> multiParamMap, List<Map<String, Object>> allDatas, Map<AgentEnum, List<Map<String, Object>>> errorMap) {
        multiParamMap.forEach((k, v) -> {
            List<Map<String, Object>> errorDatas = new ArrayList<>(1);
            for (int i = 0; i < v.size(); i++) {
                JSONObject indexInfo = v.get(i);
                JSONObject statistic = indexInfo.getJSONObject("statistic");
                List<Map<String, Object>> fetchedData = DataFetchUtil.fetchDataFromInputNew(indexInfo);
                if (AgentEnum.FIA == k) {
                    // dataFIACheck returns a fresh ArrayList, so for FIA the add below always
                    // works on a mutable list.
                    fetchedData = dataFIACheck(fetchedData);
                }
                if (fetchedData.isEmpty()) {
                    // Needs fetchedData to be mutable for the add that follows; the error row then
                    // goes through the same tagging as real data.
                    Map<String, Object> error = nullErrorHandler(fetchedData, indexInfo);
                    fetchedData.add(error);
                }
                List<Map<String, Object>> errorList = fetchedData.stream().filter(it -> it.containsKey("error")).collect(Collectors.toList());
                errorDatas.addAll(errorList);
                fetchedData.forEach(it -> {
                    // The code is written as-is into every row, error rows included, since
                    // metricQuery regroups by it and AgentEnum.getEnumByCode reads it back.
                    it.put("agentenum", k.getCode());
                    if (!Objects.isNull(statistic)) {
                        it.put("analysis_type", statistic.getString("analysis_type"));
                    }
                });
                allDatas.addAll(fetchedData);
            }
            if (errorDatas.size() > 0) {
                errorMap.put(k, errorDatas);
            }
        });
    }

    /**
     * 数据为空时，按指标及维度生成错误信息
     */
    private static Map<String, Object> nullErrorHandler(List<Map<String, Object>> fetchedData, JSONObject indexInfo) {
        Map<String, Object> errorMap = new HashMap<>(1);
        errorMap.put("error", IndexErrorEnum.NEED_MSG.getValue());
        JSONObject index = indexInfo.getJSONObject("index");
        JSONArray list = indexInfo.getJSONArray("list");
        String indexName = index.getString("name");
        String errorInfo = ResManager.loadKDString("抱歉，由于缺乏具体的财务数据，无法为您提供%s的相关数据。您可以查阅相关资料或使用数据分析工具来完成这一任务。", "MetricInitiateUtil_6", "fi-psa-assistant", new Object[0]);
        StringJoiner sj = new StringJoiner("、");
        for (int i = 0; i < list.size(); i++) {
            JSONObject dimension = list.getJSONObject(i);
            JSONArray items = dimension.getJSONArray("items");
            // 一个多维中筛选的维度集合
            String dimensionStr = items.stream().map(v -> {
                JSONObject item = (JSONObject) v;
                JSONArray value = item.getJSONArray("value");
                // 维度内的维度成员聚合
                return value.stream().map(e -> ((JSONObject) e).getString("name")).collect(Collectors.joining());
            }).collect(Collectors.joining());
            sj.add(dimensionStr);
        }
        errorMap.put("errorMsg", String.format(errorInfo, sj + indexName));
        return errorMap;
    }

    /**
     * Concatenates each agent's error text with no separator, in HashMap order. FIA errors add
     * nothing here; their error rows still reach render through allDatas.
     */
    public static StringBuilder handleErrorMessage(Map<AgentEnum, List<Map<String, Object>>> errorMap) {
        StringBuilder errorInfos = new StringBuilder();
        errorMap.forEach((k, v) -> {
            switch (k) {
                case OPFR:
                    StringBuilder errorMsg = new StringBuilder();
                    getProfitErrorMsg(v, errorMsg);
                    errorInfos.append(errorMsg);
                    break;
                // FIA的错误信息不在这里汇总
                case FIA:
                    break;
                default:
                    errorInfos.append(getErrorMsg(v));
                    break;
            }
        });
        return errorInfos;
    }


    /**
     * OPFR指标数据为空，给出提示
     */
    private static void getProfitErrorMsg(List<Map<String, Object>> errorDatas, StringBuilder errorInfos) {
        List<Map<String, Object>> selfErrorCandidates = errorDatas.stream().filter(e -> !IndexErrorEnum.NOT_FIND.getValue().equals(e.get("error"))).collect(Collectors.toList());
        // This filter has side effects: it appends the errorMsg of index entries whose error is
        // null, joined by newlines, straight into the buffer, rewrites the row's index list to the
        // entries that do carry an error, and keeps the row only if that list is non-empty. A row
        // with no index list, such as one from nullErrorHandler, adds nothing and is dropped.
        List<Map<String, Object>> selfErrorList = selfErrorCandidates.stream().filter(v -> {
            List<Map<String, Object>> indexDatas = (List<Map<String, Object>>) Optional.ofNullable(v.get("index")).orElseGet(() -> Collections.emptyList());
            List<Map<String, Object>> error = indexDatas.stream().filter(c -> Objects.isNull(c.get("error"))).collect(Collectors.toList());
            List<Map<String, Object>> notError = indexDatas.stream().filter(c -> !Objects.isNull(c.get("error"))).collect(Collectors.toList());
            String errorMsg = error.stream().map(e -> String.valueOf(e.get("errorMsg"))).collect(Collectors.joining("\n"));
            errorInfos.append(errorMsg);
            v.put("index", notError);
            return notError.size() > 0;
        }).collect(Collectors.toList());
        List<Map<String, Object>> defaultErrorList = errorDatas.stream().filter(e -> IndexErrorEnum.NOT_FIND.getValue().equals(e.get("error"))).collect(Collectors.toList());

        for (Map<String, Object> errorData : defaultErrorList) {
            String errorMsg = generateStringFromData((Map<String, Object>) errorData.get("data"));
            errorInfos.append(errorMsg);
            errorInfos.append("、");
        }
        // Removes the last character, meant to be the trailing separator added after each NOT_FIND
        // description.
        if (!defaultErrorList.isEmpty()) {
            errorInfos.deleteCharAt(errorInfos.length() - 1);
        }

        // Inserted at position 0 after the body is built, so the prefix comes before everything
        // appended above.
        errorInfos.insert(0, ResManager.loadKDString("抱歉，由于缺乏具体的财务数据，未查询到数据。", "MetricInitiateUtil_7", "fi-psa-assistant", new Object[0]));
        errorInfos.append(ResManager.loadKDString("对应的国资委一利五率指标，您可以查阅相关资料或使用数据分析工具来完成这一任务。", "MetricInitiateUtil_8", "fi-psa-assistant", new Object[0]));
        for (Map<String, Object> errorData : selfErrorList) {
            String errorMsg = (String) errorData.get("errorMsg");
            errorInfos.append("\n").append(errorMsg);
        }
    }

    /**
     * Produces organization, then periods parsed from the JSON array string and joined by the
     * enumeration comma, then otherDimension values concatenated, e.g. org "O", period ["P1","P2"]
     * and no other dimensions give "OP1、P2". A null organization becomes an empty string.
     */
    private static String generateStringFromData(Map<String, Object> data) {
        JSONObject otherDimension = (JSONObject) Optional.ofNullable(data.get("otherDimension")).orElseGet(() -> new JSONObject());
        String otherDStr = otherDimension.values().stream().map(e -> e + "").collect(Collectors.joining());
        String orgnazition = (String) data.get("orgnazition");
        StringBuilder period = new StringBuilder();
        if (data.containsKey("period")) {
            String periodJson = (String) data.get("period");
            List<String> periodArr = (List<String>) JSONArray.parse(periodJson);
            for (String s : periodArr) {
                period.append(s);
                period.append("、");
            }
            if (period.length() > 0) {
                period.deleteCharAt(period.length() - 1);
            }
        }
        if (orgnazition == null) {
            orgnazition = "";
        }
        return orgnazition + (period.toString().isEmpty() ? "" : period.toString()) + otherDStr;
    }

    // 处理所有的错误信息
    public static String getErrorMsg(List<Map<String, Object>> errorList) {
        // 自定义错误信息
        List<Map<String, Object>> selfErrorList = errorList.stream().filter(e -> !IndexErrorEnum.NOT_FIND.getValue().equals(e.get("error"))).collect(Collectors.toList());
        String customMsg = getCustomErrorMsg(selfErrorList);

        // 默认处理
        List<Map<String, Object>> defaultErrorList = errorList.stream().filter(e -> IndexErrorEnum.NOT_FIND.getValue().equals(e.get("error"))).collect(Collectors.toList());
        String errorInfo = ResManager.loadKDString("抱歉，由于缺乏具体的财务数据，无法为您提供%s的相关数据。您可以查阅相关资料或使用数据分析工具来完成这一任务。", "MetricInitiateUtil_6", "fi-psa-assistant", new Object[0]);
        StringJoiner sb = new StringJoiner("，");
        String msg = customMsg;
        if (defaultErrorList.size() > 0) {
            for (Map<String, Object> error : defaultErrorList) {
                String errMsg = singleErrorMsg(error);
                sb.add(errMsg);
            }
            // The custom text is prefixed directly, with no separator, to the single templated
            // sentence listing every NOT_FIND item joined by full-width commas; with no NOT_FIND
            // rows only the custom text is returned.
            msg = msg + String.format(errorInfo, sb);
        }
        return msg;
    }


    /**
     * Builds the subject of one NOT_FIND message: organization, periods, other dimension values
     * and index name concatenated without separators. When changeType equals THIS_YEAR's name each
     * period gets the year-to-date suffix, e.g. ["P1","P2"] become "P1<suffix>、P2<suffix>".
     */
    public static String singleErrorMsg(Map<String, Object> error) {
        Map<String, Object> data = (Map<String, Object>) error.get("data");
        String index = (String) data.get("index");
        String orgnazition = (String) data.get("orgnazition");
        String changeType = (String) Optional.ofNullable(data.get("changeType")).orElseGet(() -> "");
        String period = (String) data.get("period");
        JSONObject otherDimension = (JSONObject) Optional.ofNullable(data.get("otherDimension")).orElseGet(() -> new JSONObject());

        String periodNames = "";
        // A blank or missing period leaves periodNames empty instead of parsing.
        if (StringUtils.hasText(period)) {
            List<String> list = JSON.parseArray(period, String.class);
            String suffix;
            if (VariationTypeEnum.THIS_YEAR.getName().equals(changeType)) {
                suffix = ResManager.loadKDString("年累计", "MetricInitiateUtil_9", "fi-psa-assistant", new Object[0]);
            } else {
                suffix = "";
            }
            periodNames = list.stream().map(e -> e + suffix).collect(Collectors.joining("、"));
        }
        String otherDStr = otherDimension.values().stream().map(e -> e + "").collect(Collectors.joining());
        return orgnazition + periodNames + otherDStr + index;
    }

    public static String getCustomErrorMsg(List<Map<String, Object>> errorList) {
        // Null or empty input gives an empty string, so getErrorMsg can prefix it unconditionally.
        if (CollectionUtils.isEmpty(errorList)) {
            return "";
        }
        StringJoiner sb = new StringJoiner("\n");
        for (Map<String, Object> error : errorList) {
            String msg = (String) error.get("errorMsg");
            sb.add(msg);
        }
        return sb.toString();
    }

    /**
     * 校验FIA数据，所问指标没有数据的标记为NOT_FIND错误
     */
    private static List<Map<String, Object>> dataFIACheck(List<Map<String, Object>> datas) {
        List<Map<String, Object>> finalData = new ArrayList<>(datas.size());
        List<Map<String, Object>> error = datas.stream().filter(e -> e.containsKey("error")).collect(Collectors.toList());
        datas = datas.stream().filter(e -> !e.containsKey("error")).collect(Collectors.toList());

        datas.forEach(data -> {
            Map<String, Object> periods = (Map<String, Object>) Optional.ofNullable(data.get("periods")).orElseGet(() -> Collections.emptyMap());
            // 期间名称
            List<String> combineNames = (List<String>) periods.get("combineName");
            String askIndexName = (String) Optional.ofNullable(data.get("askIndexName")).orElseGet(() -> "");

            List<Map<String, Object>> indexDatas = (List<Map<String, Object>>) Optional.ofNullable(data.get("index")).orElseGet(() -> Collections.emptyList());
            // The last combined period name is picked here, but the marking below uses the whole
            // combineNames list.
            Object newName = CollectionUtils.isEmpty(combineNames) ? "" : combineNames.get(combineNames.size() - 1);
            // 校验所问指标(含衍生指标)是否有数据
            List<Map<String, Object>> askIndexDatas = indexDatas.stream().filter(map -> {
                // An entry matches when its main index name equals askIndexName and its actual
                // value is non-empty; otherwise, when a derived index of that name exists, the
                // first such derived index decides by its own value, e.g. a derived match with an
                // empty value gives no match.
                boolean masterIndexEq = askIndexName.equals(map.get(IndexExcelEnum.index.getCode()));
                if (masterIndexEq) {
                    return !StringUtils.isEmpty(map.get(IndexExcelEnum.actualValue.getCode()));
                }
                JSONArray deriveIndex = (JSONArray) Optional.ofNullable(map.get(IndexExcelEnum.deriveIndex.getCode())).orElseGet(() -> new JSONArray());
                boolean deriveEq = deriveIndex.stream().filter(v -> Objects.nonNull(v)).map(v -> (JSONObject) v)
                        .anyMatch(v -> askIndexName.equals(v.getString("name")));
                if (deriveEq) {
                    JSONObject jsonObject = deriveIndex.stream().filter(v -> Objects.nonNull(v)).map(v -> (JSONObject) v)
                            .filter(v -> askIndexName.equals(v.getString("name")))
                            .findFirst().get();
                    String value = jsonObject.getString("value");
                    return !StringUtils.isEmpty(value);
                }
                return false;
            }).collect(Collectors.toList());
            Object value = null;
            // 取第一个指标数据的维度信息
            Object changeType = "";
            Object orgName = "";
            Object industry = "";
            // Organization, industry and change type for the error text come from the first index
            // entry, even if it is not the asked one; with no entries they stay empty strings.
            if (!CollectionUtils.isEmpty(indexDatas)) {
                Map<String, Object> index = indexDatas.get(0);
                changeType = index.get(IndexExcelEnum.changeType.getCode());
                orgName = index.get(IndexExcelEnum.orgnazition.getCode());
                industry = index.get(IndexExcelEnum.industry.getCode());
            }
            // validData is the original row itself, so the puts below modify the row in place
            // rather than a copy.
            Map<String, Object> validData = data;
            if (CollectionUtils.isEmpty(askIndexDatas)) {
                Map<String, Object> indexData = new HashMap<>(5);
                JSONObject otherDimension = (JSONObject) Optional.ofNullable(data.get("otherDimension")).orElseGet(() -> new JSONObject());
                indexData.put("otherDimension", otherDimension);
                indexData.put("changeType", changeType);
                indexData.put("orgnazition", orgName);
                indexData.put("industry", industry);
                // The period is stored as a JSON array string because generateStringFromData and
                // singleErrorMsg both parse it back from a string.
                indexData.put("period", JSON.toJSONString(combineNames));
                indexData.put("index", askIndexName);
                validData.put("data", indexData);
                validData.put("error", IndexErrorEnum.NOT_FIND.getValue());
            }
            finalData.add(validData);
        });
        // Rows that arrived with an error skip the check and are appended after all checked rows,
        // which changes their original position.
        finalData.addAll(error);
        logger.info("<wf_cwzdfx>--处理后数据：{}", JSON.toJSONString(finalData));
        return finalData;
    }

}
