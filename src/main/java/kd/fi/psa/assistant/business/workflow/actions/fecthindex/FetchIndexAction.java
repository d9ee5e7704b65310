/*
 * Runs one workflow step that fetches metric data for an assistant chat. It reads string
 * parameters from the input map and records them in chat history. It merges dimensioned and
 * dimensionless metric parameters into one array and tags each composition or comprehensive
 * analysis with a subtype. MetricInitiateUtil then turns the array into per-agent requests and
 * fetches them in one batch, and attribution analysis runs on the same parameter map. The run id
 * must be read from the distributed cache before the two history writes use it.
 * handleCompositionAnalysis writes into the statisticsMap objects that later feed both request
 * assembly and the returned map.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.assistant.business.helper.ChainThinkingHelper;
import kd.fi.psa.assistant.business.helper.ChatCacheHelper;
import kd.fi.psa.assistant.business.helper.ChatHistoryHelper;
import kd.fi.psa.assistant.business.helper.MetricInitiateUtil;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.AttributionAction;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.AttributionResult;
import kd.fi.psa.assistant.common.enums.AgentEnum;
import kd.fi.psa.assistant.common.enums.AnalysisTypeEnum;
import kd.fi.psa.assistant.common.enums.CompositionAnalysisSubtypeEnum;
import kd.fi.psa.assistant.common.enums.MsgTypeEnum;
import kd.fi.psa.assistant.common.enums.ThinkCategoryType;
import kd.fi.psa.assistant.common.helper.DistributedCacheHelper;
import kd.fi.psa.assistant.common.pojo.ChatHistoryDetail;
import kd.fi.psa.assistant.mservice.AbstractGPTAction;

public class FetchIndexAction extends AbstractGPTAction {

    private final static Log logger = LogFactory.getLog(FetchIndexAction.class);

    @Override
    public Map<String, String> action(String action, Map<String, String> inputParam) {
        logger.info("FetchIndexAction action: {}, params: {}", action, SerializationUtils.toJsonString(inputParam));
        String input = inputParam.get("input");
        String isSatisfy = inputParam.get("isSatisfy");
        String identifyType = inputParam.get("identifyType");
        String chatSessionId = inputParam.get("chatSessionId");
        String dimensionTypeMapStr = inputParam.get("allDimensionTypeMap");
        String indexParams = inputParam.get("dimensionParams");
        String indexNoDimensionParams = inputParam.get("noDimensionParams");
        String statisticsMapStr = inputParam.get("statisticsMap");
        String clientId = inputParam.get("clientId");

        //是否补充条件
        if (!Boolean.parseBoolean(isSatisfy)) {
            // Boolean.parseBoolean treats null, or any text other than "true" in any case, as
            // false. A missing isSatisfy therefore also swaps in the confirmed parameters and
            // their client id.
            indexParams = inputParam.get("paramConfirm");
            clientId = inputParam.get("paramConfirmClientId");
        }
        // statisticsMap must be present, because handleCompositionAnalysis iterates its entries
        // without a null check.
        JSONObject statisticsMap = JSONObject.parseObject(statisticsMapStr);
        //获取数据
        ChainThinkingHelper.sendChainThinkingMsg(clientId, chatSessionId, ThinkCategoryType.FETCH_DATA);
        String statisticsParamStr = inputParam.get("statisticsParam");
        //分析维度涉及的名称，用于请求指标
        String statisticsDimensionMapStr = inputParam.get("statisticsDimensionMap");
        JSONObject statisticsDimensionMap = JSONObject.parseObject(statisticsDimensionMapStr);

        JSONObject statisticsParam = JSONObject.parseObject(statisticsParamStr);

        // The run id is keyed by the client id chosen above, so in the confirmation branch it
        // comes from paramConfirmClientId.
        String runId = DistributedCacheHelper.get("wf_cwzdfx_" + clientId);
        //参数存储历史对话表
        paramsSave(identifyType, runId, inputParam);
        // resultArray is modified in place below and is then shared by the history summary, the
        // subtype search and handleParamMap.
        JSONArray resultArray = JSONArray.parseArray(indexParams);

        //需要将无维度的指标数据合并,合并后与有维度的一样都参与取数
        if(!StringUtils.isEmpty(indexNoDimensionParams)){
            JSONArray noDimensionParams = JSONArray.parseArray(indexNoDimensionParams);
            // Dimensionless entries are appended after the dimensioned ones, so every later step
            // sees both kinds in one list.
            resultArray.addAll(noDimensionParams);
        }

        //组装指标参数
        JSONObject dimensionTypeMap = JSONObject.parseObject(dimensionTypeMapStr);
        //将构成分析解析出类型,统计为一个新的map ，用于后面取数据请求数据合并
        JSONObject statisticsMapNew = handleCompositionAnalysis(statisticsMap, dimensionTypeMap, resultArray, statisticsParam);

        JSONArray finalResultList = getFinalResultList(resultArray);
        // identifyType is passed as the first argument, which saveUserClearChat uses as the chat
        // cache key.
        saveUserClearChat(identifyType, finalResultList.toJSONString(), runId);

        Map<String, JSONObject> paramMap = MetricInitiateUtil.handleParamMap(resultArray);
        logger.info("FetchIndexAction paramMap: {}", SerializationUtils.toJsonString(paramMap));
        //构建接口请求参数
        Map<AgentEnum, List<JSONObject>> multiParamMap = MetricInitiateUtil.assembleParam(statisticsDimensionMap, paramMap,statisticsMapNew, dimensionTypeMap, statisticsParam);
        //批量请求指标
        List<Map<String, Object>> allDatas = new ArrayList<>(paramMap.size());
        // batchRequest fills allDatas and errorMap in place; errorMap groups failed requests by
        // agent for handleErrorMessage.
        Map<AgentEnum, List<Map<String, Object>>> errorMap = new HashMap<>(1);
        MetricInitiateUtil.batchRequest(multiParamMap, allDatas, errorMap);
        //错误信息
        StringBuilder errorInfos = MetricInitiateUtil.handleErrorMessage(errorMap);

        Map<String, String> returnMap = new HashMap<>(6);
        //归因分析
        AttributionResult attributionResult = new AttributionAction(inputParam, paramMap).invokeAction();
        // The attribution result is added only if any of its three lists is non-empty, so callers
        // must treat adtriResults as optional.
        if (!CollectionUtils.isEmpty(attributionResult.getDimAttributionResults())
                || !CollectionUtils.isEmpty(attributionResult.getIndexAttributionResults())
                || !CollectionUtils.isEmpty(attributionResult.getErrorMsgList())) {
            returnMap.put("adtriResults", JSON.toJSONString(attributionResult));
        }
        returnMap.put("fetchData", JSON.toJSONString(allDatas));
        //合并完成的统计逻辑
        returnMap.put("statisticsMap",JSON.toJSONString(statisticsMapNew));
        returnMap.put("errorMsg", errorInfos.toString());
        // The raw statisticsParam string goes back unchanged; only statisticsMap is returned in
        // its amended form.
        returnMap.put("statisticsParam", statisticsParamStr);
        returnMap.put("paramClientId",clientId);
        return returnMap;
    }

    /**
     * 保存用户的数据问询结果，排除掉goto跳转指标的结果和分析的结果
     * @param clientId 客户端id
     */
    private void saveUserClearChat(String clientId, String msg, String runId) {
        try {
            // Only the first element's type is checked. If it is "indicator" or "indicator-query",
            // nothing is cached.
            JSONArray json = JSONObject.parseArray(msg);
            if (kd.bos.util.CollectionUtils.isEmpty(json)) {
                return;
            }
            JSONObject jsonObject = json.getJSONObject(0);
            String type = jsonObject.getString("type");
            if ("indicator".equals(type) || "indicator-query".equals(type)) {
                return;
            }
        } catch (Exception e) {
            // A parse failure is only logged, and the raw message is still cached below as a user
            // CLARIFY_RESULT entry.
            logger.error("FetchIndexAction 用户对话JSON转换异常{}", msg);
        }
        ChatHistoryDetail chatDetail = new ChatHistoryDetail("user", msg, runId, MsgTypeEnum.CLARIFY_RESULT);
        ChatCacheHelper.cacheChatDetail(clientId, chatDetail);
    }

    /**
     * 将检索出的指标参数整理为标题、id及维度列表
     */
    private JSONArray getFinalResultList(JSONArray resultArray){
        logger.info("FetchIndexAction 参数向量检索最终结果{}",resultArray);
        JSONArray indexList = new JSONArray();
        // Each entry may be a JSON string or an object. It must carry an "index" object and a
        // "list" array, otherwise the calls below throw.
        for(int i = 0 ; i < resultArray.size() ; i++) {
            JSONObject jsonObject;
            Object value = resultArray.get(i);
            if(value instanceof String) {
                jsonObject = JSONObject.parseObject(value.toString());
            }else {
                jsonObject = resultArray.getJSONObject(i);
            }
            String index = jsonObject.getJSONObject("index").getString("name");
            String id = jsonObject.getJSONObject("index").getString("id");
            // For example, {"index":{"name":"Revenue","id":"12"},"list":[d]} becomes
            // {"title":"Revenue","id":"12","list":[d']}, where d' keeps only name,
            // dimension_number, dimension_source and value.
            JSONObject data = new JSONObject();
            data.put("title",index);
            data.put("id",id);
            JSONArray dimensionList = jsonObject.getJSONArray("list");
            // The output "list" key is created lazily, so an entry with an empty dimension list
            // yields an object with only title and id.
            dimensionList.stream().forEach(k->{
                JSONObject dimension = (JSONObject) k;
                JSONObject dimensionCopy = new JSONObject();
                dimensionCopy.put("name",dimension.getString("name"));
                dimensionCopy.put("dimension_number",dimension.getString("dimension_number"));
                dimensionCopy.put("dimension_source",dimension.getString("dimension_source"));
                dimensionCopy.put("value",dimension.getJSONArray("value"));
                ((JSONArray) data.computeIfAbsent("list", c -> new JSONArray())).add(dimensionCopy);
            });
            indexList.add(data);
        }
        return indexList;
    }

    /**
     * 构成分析的分界点是两个维度的构成
     * 根据分析的维度类型进行区分
     *
     * @param staResult        分析结果
     * @param dimensionTypeMap 维度类型
     * @param resultArray 数据检索的本地缓存
     * @param statisticsParam 统计条件
     */
    private JSONObject  handleCompositionAnalysis(JSONObject staResult, JSONObject dimensionTypeMap,
                                                           JSONArray resultArray, JSONObject statisticsParam) {
        logger.info("FetchIndexAction staResult: {} , dimensionTypeMap: {} , resultArray: {} , statisticsParam: {}", staResult, dimensionTypeMap, resultArray, statisticsParam);
        JSONObject result = new JSONObject();
        Set<Map.Entry<String, Object>> entries = staResult.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            String key = entry.getKey();
            // The same object is put into result, so the subtype and dimension fields written
            // later also change the caller's statisticsMap entry.
            JSONObject value = (JSONObject) entry.getValue();
            result.put(key, value);
            String analysis_type = value.getString("analysis_type");
            // Entries with no analysis type, or with a type other than composition or
            // comprehensive, are copied without a subtype.
            if (StringUtils.isEmpty(analysis_type) ||
                    (!AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equalsIgnoreCase(analysis_type)
                    && !AnalysisTypeEnum.COMPREHENSIVE_ANALYSIS.getValue().equalsIgnoreCase(analysis_type))) {
                continue;
            }
            JSONArray jsonArray = value.getJSONArray("statistics_dimension");
            String type = "1";
            //根据维度类型进行分组 先将指标和维度的类型分类，根据分类进行判断type
            if (null != jsonArray && jsonArray.size() > 0) {
                // No statistics dimension gives INDEX_DIMENSION. One dimension typed "1" in
                // dimensionTypeMap also gives INDEX_DIMENSION. One dimension of any other type, or
                // two or more dimensions, gives DIMENSION.
                if (jsonArray.size() == 1) {
                    String dimensionNumber = jsonArray.getString(0);
                    String dimensionType = dimensionTypeMap.getString(dimensionNumber);
                    if ("1".equalsIgnoreCase(dimensionType)) {
                        type = CompositionAnalysisSubtypeEnum.INDEX_DIMENSION.getCode();
                    } else {
                        type = CompositionAnalysisSubtypeEnum.DIMENSION.getCode();
                    }
                } else {
                    type = CompositionAnalysisSubtypeEnum.DIMENSION.getCode();
                }
            } else {
                type = CompositionAnalysisSubtypeEnum.INDEX_DIMENSION.getCode();
            }

           //根据数据拉去的本地缓存，遍历出不存在的维度，判断是否存在第二个维度的构成分析
            if(type.equals(CompositionAnalysisSubtypeEnum.INDEX_DIMENSION.getCode())){
                // statisticsParam must hold an object under the same metric id as statisticsMap,
                // or this lookup fails.
                JSONObject statisticsParamObj = statisticsParam.getJSONObject(key);
                JSONArray optionalDimensions = statisticsParamObj.getJSONArray("optionalDimensionNumberStr");
                //有可选的维度
                if(null != optionalDimensions && optionalDimensions.size() > 0){
                    // The search takes the first optional dimension that is missing from the
                    // matching metric's dimension list. For example, optional ["org","period"]
                    // against a list with only "org" yields "period", and the subtype stays
                    // INDEX_DIMENSION.
                    String dimension_composition = null;
                    for(int i = 0 ; i < resultArray.size() ; i++){
                        JSONObject jsonObject;
                        Object tempValue = resultArray.get(i);
                        if(tempValue instanceof String) {
                            jsonObject = JSONObject.parseObject(tempValue.toString());
                        }else {
                            jsonObject = resultArray.getJSONObject(i);
                        }
                        JSONObject index = jsonObject.getJSONObject("index");
                        if(key.equals(index.getString("id"))){
                            JSONArray list = jsonObject.getJSONArray("list");
                            Set<String> dimensionNumbers = new HashSet<>(list.size());
                            for (Object o1 : list) {
                                JSONObject dimensionObj = (JSONObject) o1;
                                String dimensionNumber = dimensionObj.getString("dimension_number");
                                dimensionNumbers.add(dimensionNumber);
                            }
                            //判断可选维度如果不在该数据的维度缓存中，那么就找到这个维度
                            for (Object dimensionNumberObj : optionalDimensions) {
                                String dimensionNumber = dimensionNumberObj.toString();
                                if(!dimensionNumbers.contains(dimensionNumber)){
                                    dimension_composition = dimensionNumber;
                                    break;
                                }
                            }
                            // The loop stops at the first matching metric that yields a dimension;
                            // a match that yields none lets the scan continue to later entries
                            // with the same id.
                            if(!StringUtils.isEmpty(dimension_composition)){
                                break;
                            }
                        }
                    }
                    if(!StringUtils.isEmpty(dimension_composition)){
                        value.put("dimension_composition",dimension_composition);
                    }else{
                        // If every optional dimension is already used, or no entry matches the id,
                        // the analysis falls back to INDEX.
                        type = CompositionAnalysisSubtypeEnum.INDEX.getCode();
                    }
                }else{
                    type = CompositionAnalysisSubtypeEnum.INDEX.getCode();
                }
            }
            value.put("composition_analysis_subtype", type);
        }
        logger.info("FetchIndexAction result: {}", result);
        return result;
    }

    /**
     * The first argument is the identify type used to load the chat history record.
     */
    private void paramsSave(String number, String runId, Map<String, String> params) {
        Date date = new Date();
        DynamicObject dynamicObject = ChatHistoryHelper.loadDyByIdentifyType(number);
        // Without an existing history record, nothing is saved and no new record is created.
        if (Objects.isNull(dynamicObject)) {
            return;
        }
        dynamicObject.set("operatetime", date);
        DynamicObjectCollection chatRow = dynamicObject.getDynamicObjectCollection("entryentity");
        // The new row stores the whole input map as JSON. It shares its timestamp with the
        // record's operatetime so both show the same moment.
        DynamicObject chat = chatRow.addNew();
        chat.set("usertype", "user");
        chat.set("chatcreatetime", date);
        chat.set("content_tag", JSON.toJSONString(params));
        chat.set("msgtype", MsgTypeEnum.DATA_QUERY.getValue());
        chat.set("comment", "0");
        chat.set("runid", runId);
        logger.info("FetchIndexAction paramsSave success");
        // Saving the parent record persists the appended entry row together with it.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

}
