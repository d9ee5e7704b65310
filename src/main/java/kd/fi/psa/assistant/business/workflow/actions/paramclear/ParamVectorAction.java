/*
 * Turns a language model's parameter extraction for one or more indicators into a
 * dimension-clarification form, and decides whether every parameter is already settled. action
 * parses the model's JSON array and maps dimension labels to codes. It resolves each value by
 * exact name lookup, vector search or period-name matching, memoising results per dimension and
 * value. paramHandler merges indicators whose parameters are identical, and processIndexParam
 * expands the selected values into one query item per value combination. When anything is
 * unsettled, the form is pushed to the client and the indicator list is cached for the session; a
 * chain-of-thought summary is sent in every parsed case. Statistics dimensions are kept out of the
 * form and returned separately per indicator id.
 */
package kd.fi.psa.assistant.business.workflow.actions.paramclear;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.psa.assistant.business.helper.ChainThinkingHelper;
import kd.fi.psa.assistant.business.helper.ChatCacheHelper;
import kd.fi.psa.assistant.business.helper.IndexTaskWorkflowHelper;
import kd.fi.psa.assistant.business.sse.utils.ChatMsgSender;
import kd.fi.psa.assistant.business.workflow.actions.indexclear.IndexExtractAction;
import kd.fi.psa.assistant.common.enums.DimensionNecessityEnum;
import kd.fi.psa.assistant.common.enums.MsgTypeEnum;
import kd.fi.psa.assistant.common.enums.ThinkCategoryType;
import kd.fi.psa.assistant.common.helper.AppParamHelper;
import kd.fi.psa.assistant.common.helper.DistributedCacheHelper;
import kd.fi.psa.assistant.common.helper.LocalCacheHelper;
import kd.fi.psa.assistant.common.pojo.ChainThinkInfo;
import kd.fi.psa.assistant.common.pojo.ChainThinkInfoDetail;
import kd.fi.psa.assistant.common.pojo.ChatHistoryDetail;
import kd.fi.psa.assistant.common.pojo.msg.IndicatorAgentMsg;
import kd.fi.psa.assistant.common.utils.DateUtil;
import kd.fi.psa.assistant.mservice.AbstractGPTAction;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * 指标参数逻辑上溯、并利用向量匹配参数
 */
public class ParamVectorAction extends AbstractGPTAction {
    private static final Log logger = LogFactory.getLog(ParamVectorAction.class);

    /**
     * All inputs arrive as strings. indexParamInfos is read as a map keyed by indicator name,
     * statisticsMap as a map keyed by indicator id, and indexInfos as a list, as the loop below
     * reads them.
     */
    @Override
    public Map<String, String> action(String action, Map<String, String> inputParam) {
        logger.info("ParamVectorAction action = {}, inputParam : {}", action, inputParam);
        String indexParamInfoStr = inputParam.get("indexParamInfos");
        String type = inputParam.get("type");
        String userInput = inputParam.get("userInput");
        String chatSessionId = inputParam.get("chatSessionId");
        String identifyType = inputParam.get("identifyType");
        String followUp = inputParam.get("followUp");
        String indexInfoStr = inputParam.get("indexInfos");
        String statisticsMapStr = inputParam.get("statisticsMap");
        String clientId = inputParam.get("clientId");
        JSONObject statisticsMap = JSONObject.parseObject(statisticsMapStr);
        // returnMap starts as unsatisfied with an empty dimensionUrl, so every early return
        // reports isSatisfy false unless handlerGptCallBackError finds no dimensions at all.
        Map<String, String> returnMap = new HashMap<>(2);
        returnMap.put("isSatisfy",String.valueOf(false));
        returnMap.put("dimensionUrl","");

        JSONObject indexParamInfo = JSONObject.parseObject(indexParamInfoStr);
        List<JSONObject> indexInfos = JSONArray.parseArray(indexInfoStr, JSONObject.class);
        String gptResponseStr = inputParam.get("gptResult");
        // The reply loses its thinking block, code fences and the word json before parsing. For
        // example, a fenced json reply wrapping an array becomes the bare array text.
        String result = IndexTaskWorkflowHelper.removeThinkInfo(gptResponseStr);
        result = result.replace("```","").replace("json","").trim();
        logger.info("wf_cwzdfx--参数澄清result={}",result);
        // Only the text from the first [ to the last ] is parsed, so prose around the array is
        // ignored. If either bracket is missing, the else branch builds an empty default form for
        // every indicator instead.
        int start = result.indexOf("[");
        int end = result.lastIndexOf("]");
        if (start != -1 && end != -1) {
            String substring = "";
            JSONArray gptResult = new JSONArray();
            try {
                substring = result.substring(start, end + 1);
                logger.info("wf_cwzdfx--GPT Callback param data llmvalue prase, substring={}", substring);
                gptResult = JSONArray.parseArray(substring);
            }catch (Exception e){
                logger.error("wf_cwzdfx--GPT CallBack handler error " );
                handlerGptCallBackError(indexParamInfo, clientId, chatSessionId, returnMap);
                return returnMap;
            }
            // clearResultParamHandlerNew folds the earlier clarification results for this session
            // into per-indicator sets of chosen ids plus an id-to-name table. A null or empty
            // result gives an empty object, which turns off the refill checks below.
            JSONArray clearResult = IndexExtractAction.getChatClearResult(identifyType, chatSessionId, followUp);
            if (Objects.isNull(clearResult)) {
                clearResult = new JSONArray();
            }
            JSONObject clearResultJson = clearResultParamHandlerNew(clearResult);
            logger.info("wf_cwzdfx--上一次澄清结果整合：{}", clearResultJson);
            // allDimensionMap memoises resolved forms across all indicators in this call, keyed by
            // dimension code followed by the raw value, so each pair is looked up or
            // vector-searched once. Hits are stored as JSON text and reparsed, so indicators never
            // share mutable form objects.
            Map<String, String> allDimensionMap = new HashMap<>(1);
            StopWatch sw = new StopWatch(ResManager.loadKDString("耗时统计","ParamVectorAction_0","fi-psa-assistant"));
            sw.start();

            // Holds one entry per parameter set of each indicator: a list of forms, the period
            // key, the indicator name as title and a random id. paramHandler later merges these
            // entries.
            JSONArray indexDimensionParams = new JSONArray();
            //key 为指标id
            JSONObject indexDimensionMap = new JSONObject();
            // method ： 把gpt返回结果参数key的汉字转成维度编码 如 ：组织->bos_org
            for (int j = 0; j < gptResult.size(); j++) {
                //组装params
                JSONObject gptIndex = (JSONObject) gptResult.get(j);
                // Indicators named by the model but absent from indexParamInfos are skipped
                // without any form.
                String indexName = gptIndex.getString("index");
                JSONObject index = indexParamInfo.getJSONObject(indexName);
                if (Objects.isNull(index)){
                    continue;
                }
                String titleId = index.getString("id");
                // staResult may be null when the indicator has no statistics entry; every later
                // use checks for null before reading statistics_dimension.
                JSONObject staResult = statisticsMap.getJSONObject(titleId);
                Map<String, String> dimensionNameMap = (Map<String, String>) index.get("dimensionNameMap");
                JSONObject dimensionTypeMap = index.getJSONObject("dimensionTypeMap");
                JSONObject dimensionMap = index.getJSONObject("dimensionMap");
                JSONObject originalDimensionMap = index.getJSONObject("originalDimensionMap");
                // After this call every parameter object is keyed by dimension code and holds
                // every code in dimensionMap. The inner loop therefore also visits dimensions the
                // model left out, and sees them as empty.
                handleGPTDimension(gptIndex,dimensionNameMap,dimensionTypeMap,dimensionMap);
                JSONArray llmParameters = gptIndex.getJSONArray("parameter");
                logger.info("wf_cwzdfx--处理参数澄清后参数：{}",llmParameters);
                // The period key is computed once per indicator and attached to every entry, so
                // processIndexParam can separate the period from the other parameters.
                String periodKey = getPeriodKey(dimensionTypeMap, originalDimensionMap);

                // handleGPTDimension replaces a missing parameter array with an empty one, so this
                // branch also covers replies without parameters: the indicator gets one entry
                // holding its full default form.
                if (llmParameters.isEmpty()){
                    //参数澄清为空的整合到一个对象中，统一提问
                    llmParametersIsEmpty(indexDimensionParams, index, periodKey);
                    continue;
                }
                JSONArray statisticsDimension = new JSONArray();
                // Each element of parameter is one combination the model proposed and becomes its
                // own entry under the same title. One indicator may therefore appear several times
                // until paramHandler merges identical entries.
                for (Object llmParameter : llmParameters) {
                    JSONArray items = new JSONArray();
                    JSONObject paramItem = (JSONObject) llmParameter;
                    Set<String> strings = paramItem.keySet();
                    for (String key : strings) {
                        String value = paramItem.getString(key);
                        JSONObject jsonObject = null;
                        // The strings empty, [] and null all count as no value, because the model
                        // may emit any of them for a missing parameter.
                        if (!StringUtils.isEmpty(value) && !"[]".equals(value) && !"null".equals(value)) {
                            //参数不为空时进向量检索逻辑
                            jsonObject = paramNotNull(statisticsDimension,allDimensionMap, index, dimensionTypeMap, key, value, staResult);
                            // If matching a supplied value left the form with an empty value and
                            // earlier clarification results exist, the form is rebuilt from the
                            // earlier choice for this dimension. A null rebuild keeps the first
                            // result.
                            if (!clearResultJson.isEmpty() && jsonObject != null && jsonObject.get("value") != null && ((JSONArray) jsonObject.get("value")).isEmpty()) {
                                JSONObject jsonObjectTemp = paramNullToAddClearValue(statisticsDimension,allDimensionMap, index, dimensionTypeMap, key, clearResultJson, staResult);
                                if (jsonObjectTemp != null) {
                                    jsonObject = jsonObjectTemp;
                                }

                            }

                        } else {
                            //参数为空时老数据补全value
                            jsonObject = paramNullToAddClearValue(statisticsDimension,allDimensionMap, index, dimensionTypeMap, key, clearResultJson, staResult);
                        }
                        // A null form means the dimension is a statistics dimension for this
                        // indicator, so it is not shown as a parameter.
                        if (jsonObject != null) {
                            items.add(jsonObject);
                        }
                    }
                    // Required forms are listed first and optional ones after, each group in its
                    // original order. required is read as a Boolean and unboxed, so every form
                    // builder must set it; all builders in this class do.
                    List<JSONObject> requiredList = items.stream().filter(element -> ((JSONObject)element).getBoolean("required"))
                            .map(element -> (JSONObject) element).collect(Collectors.toList());
                    List<JSONObject> noRequiredList = items.stream().filter(element -> !((JSONObject)element).getBoolean("required"))
                            .map(element -> (JSONObject) element).collect(Collectors.toList());
                    JSONObject item = new JSONObject();
                    requiredList.addAll(noRequiredList);
                    item.put("list", requiredList);
                    item.put("periodKey",periodKey);
                    item.put("title",index.getString("name"));
                    item.put("id", UUID.randomUUID().toString());
                    indexDimensionParams.add(item);
                }
                // The array is stored even when empty. Only period-type statistics dimensions are
                // put into it, by paramNotNull. Indicators handled by the empty-parameter path get
                // no entry here.
                indexDimensionMap.put(titleId,statisticsDimension);
            }
            returnMap.put("statisticsDimensionMap",indexDimensionMap.toJSONString());
            logger.info("wf_cwzdfx--参数处理，向量检索{}", sw);
            // cleanParams is a deep copy used only for logging, with each form's option list
            // removed to keep the log short; indexDimensionParams is left untouched.
            JSONArray cleanParams = JSONArray.parseArray(JSON.toJSONString(indexDimensionParams));
            cleanParams.forEach(element-> ((JSONObject)element).getJSONArray("list").forEach(v->((JSONObject)v).remove("list")));
            logger.info("wf_cwzdfx--参数个数{}, indexDimensionParams: {}",indexDimensionParams.size(),cleanParams);
            // The run id cached for this client ties the cache key and the chat history to the
            // current workflow run.
            String runId = DistributedCacheHelper.get("wf_cwzdfx_" + clientId);

            JSONObject paramClearResult = paramHandler(indexDimensionParams);

            // The cache key joins type, session id, an empty field, run id and user input with
            // semicolons, for example query;s1;;r9;revenue. It is stored as a StringBuilder inside
            // content and serialised with the form.
            StringBuilder stringBuilder = new StringBuilder(type);
            stringBuilder.append(';')
                    .append(chatSessionId)
                    .append(';')
                    .append("")
                    .append(';')
                    .append(runId)
                    .append(';')
                    .append(userInput);
            paramClearResult.getJSONObject("content").put("cachekey", stringBuilder);


            // isSatisfy exists only when paramHandler found every merged entry fully satisfied; if
            // the key is absent, clarification is needed.
            boolean isSatisfy = paramClearResult.containsKey("isSatisfy") && paramClearResult.getBoolean("isSatisfy");
            returnMap.put("isSatisfy",String.valueOf(isSatisfy));
            // processIndexParam removes the session's IndexClear cache entry. The entry for an
            // unsatisfied result is therefore written after this call; swapping the two steps
            // would delete the fresh entry at once.
            JSONArray jsonArray = processIndexParam(paramClearResult, chatSessionId, indexInfos);
            if (!isSatisfy) {
                // The indicator list is kept in the local cache so that a later processIndexParam
                // call without indicator infos can still map titles to indicators.
                LocalCacheHelper.put("IndexClear" + chatSessionId, indexInfos);
            }
            returnMap.put("dimensionParams",jsonArray.toJSONString());
            // The reasoning summary goes out before the confirmation form. When the result is
            // unsatisfied, the summary is marked finished and the form message follows.
            sendChainThinkingAgentMsg(clientId, isSatisfy, chatSessionId, paramClearResult);
            if (!isSatisfy) {
                sendParamConfirm(clientId, paramClearResult, chatSessionId);
            }
            return returnMap;
        } else {
            logger.error("wf_cwzdfx--GPT CallBack error");
            handlerGptCallBackError(indexParamInfo, clientId, chatSessionId, returnMap);
            return returnMap;
        }
    }

    /**
     * 参数澄清结果为空时整合所有参数到一个对象
     *
     * @param indexDimensionParams
     * @param index
     * @param periodKey
     */
    private void llmParametersIsEmpty(JSONArray indexDimensionParams, JSONObject index, String periodKey) {
        // Adds a single entry whose list holds the default forms of buildSingleEmptyParams. Those
        // forms have no isSatisfy key, so paramHandler counts them as unsatisfied. When the
        // indicator has no dimensions the list is empty, and paramHandler counts the entry as
        // satisfied.
        JSONArray itemList = new JSONArray();
        JSONObject param = buildSingleEmptyParams(index);
        if (null != param && param.size() > 0) {
            itemList.addAll(param.getJSONArray("list"));
        }
        JSONObject item = new JSONObject();
        item.put("list", itemList);
        item.put("periodKey",periodKey);
        item.put("title",index.getString("name"));
        item.put("id", UUID.randomUUID().toString());
        indexDimensionParams.add(item);
    }

    /**
     * Rebuilds the form of a dimension the model left blank from earlier choices made for the same
     * indicator id. With no earlier choice it delegates to paramNotNull with an empty value, which
     * gives default options. Period dimensions, type 1, turn stored ids back into names and rerun
     * period matching. Other dimensions put the earlier choices first among the options and as the
     * value, but stay unsatisfied so the user confirms them again.
     */
    private JSONObject paramNullToAddClearValue(JSONArray statisticsDimension,Map<String, String> allDimensionMap, JSONObject index, JSONObject dimensionTypeMap, String key, JSONObject clearResultJson, JSONObject staResult) {
        String dimensionType = dimensionTypeMap.getString(key);
        String indexId = index.getString("id");
        JSONObject clearResult = clearResultJson.getJSONObject(indexId);
        JSONObject dimension = clearResultJson.getJSONObject("dimension");

        // clearResult holds, per dimension code, a set of ids serialised as JSON text, which
        // getJSONArray parses. An absent indicator or an empty set means there was no earlier
        // choice.
        if (Objects.isNull(clearResult) || CollectionUtils.isEmpty(clearResult.getJSONArray(key))) {
            return paramNotNull(statisticsDimension,allDimensionMap, index, dimensionTypeMap, key, "", staResult);
        }
        JSONArray jsonArray = clearResult.getJSONArray(key);
        // dimension maps value ids to names across all earlier results. For example, ids ["101"]
        // with {"101":"P1"} become the name list ["P1"], which periodHandler then matches by name.
        if ("1".equals(dimensionType)) {
            JSONArray periodNames = new JSONArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                String id = jsonArray.getString(i);
                String name = dimension.getString(id);
                periodNames.add(name);
            }
            return paramNotNull(statisticsDimension,allDimensionMap, index, dimensionTypeMap, key, periodNames.toJSONString(), staResult);
        } else {
            // Non-period statistics dimensions are dropped here in the same way as in
            // paramNotNull.
            if (null != staResult && staResult.getJSONArray("statistics_dimension").contains(key)){
                //统计维度不作为参数返回
                return null;
            }
            JSONObject dimensionMap = index.getJSONObject("originalDimensionMap");
            String dimensionSource = dimensionMap.getString(key);
            JSONObject emptyValueParam = returnEmptyValueParam(index, key, dimensionSource);
            JSONArray list = emptyValueParam.getJSONArray("list");
            // Earlier choices are removed from the default options and then inserted at index 0
            // one by one, so each id appears once and they lead in reverse order. For example, ids
            // [a,b] give an option list starting b, a.
            List<Object> collect = list.stream().filter(v -> !jsonArray.contains(((JSONObject) v).getString("id"))).collect(Collectors.toList());
            list = new JSONArray(collect);
            JSONArray values = new JSONArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                String id = jsonArray.getString(i);
                JSONObject value = new JSONObject();
                value.put("id", id);
                value.put("serialNumber", UUID.randomUUID().toString());
                value.put("name", dimension.getString(id));
                list.add(0, value);
                // The value gets its own clone, so the value array and the option list hold
                // separate objects for the same choice.
                JSONObject clone = value.clone();
                values.add(clone);
            }
            emptyValueParam.put("value", values);
            emptyValueParam.put("list", list);
            emptyValueParam.put("isSatisfy", false);
            return emptyValueParam;
        }

    }

    /**
     * 参数不为空时进向量检索逻辑
     *
     * @param allDimensionMap
     * @param index
     * @param dimensionTypeMap
     * @param key
     * @param value
     * @return
     */
    private JSONObject paramNotNull(JSONArray statisticsDimension,Map<String, String> allDimensionMap, JSONObject index, JSONObject dimensionTypeMap, String key, String value, JSONObject staResult) {
        // Periods are parsed by name in periodHandler. Other dimensions are matched by vectorParam
        // and then restricted by vectorMatchParam to the dimension's selectable records. The memo
        // is filled before the statistics check, so a statistics dimension is still resolved only
        // once per key and value, for example bos_org plus HQ under the key bos_orgHQ. The method
        // returns null for statistics dimensions, and only period ones are recorded in
        // statisticsDimension.
        JSONObject paramObj;
        String mapKey = key + value;
        String dimensionType = dimensionTypeMap.getString(key);
        if (DimensionNecessityEnum.PERIOD.getCode().equals(dimensionType)) {
            if (allDimensionMap.containsKey(mapKey)) {
                String paramStr = allDimensionMap.get(mapKey);
                paramObj = JSONObject.parseObject(paramStr);
            } else {
                paramObj = periodHandler(index,key, value);
                allDimensionMap.put(mapKey, paramObj.toJSONString());
            }
            if (null != staResult && staResult.getJSONArray("statistics_dimension").contains(key)){
                //判断是否为统计维度,如果包含添加到统计维度里
                handlerStatisticsDimension(statisticsDimension,paramObj.toJSONString());
                return null;
            }
        } else {
            if (allDimensionMap.containsKey(mapKey)) {
                String paramStr = allDimensionMap.get(mapKey);
                paramObj = JSONObject.parseObject(paramStr);
            } else {
                paramObj = vectorParam(index,key, value);
                paramObj = vectorMatchParam(index, paramObj, key,value);
                allDimensionMap.put(mapKey, paramObj.toJSONString());
            }
            if (null != staResult && staResult.getJSONArray("statistics_dimension").contains(key)){
                //统计维度不作为参数返回
                return null;
            }
        }
        return paramObj;
    }

    /**
     * Stores a copy of the period form without its option list, renaming dimensionNumber and
     * dimensionSource to the snake_case keys used in statisticsDimensionMap. The second parse
     * keeps the original fields readable after they are removed from the copy.
     */
    private void handlerStatisticsDimension(JSONArray statisticsDimension, String paramStr) {
        JSONObject paramObjClone = JSONObject.parseObject(paramStr);
        JSONObject paramObj = JSONObject.parseObject(paramStr);
        paramObjClone.remove("list");
        paramObjClone.remove("dimensionNumber");
        paramObjClone.remove("dimensionSource");
        paramObjClone.put("dimension_number",paramObj.get("dimensionNumber"));
        paramObjClone.put("dimension_source",paramObj.get("dimensionSource"));
        statisticsDimension.add(paramObjClone);
    }

    /**
     * Picks the dimension treated as the period: the first type-1 dimension whose source is
     * psa_analysisperiod, otherwise the last type-1 dimension visited, otherwise the literal
     * period. With several period dimensions and none from psa_analysisperiod, the result depends
     * on the key order of dimensionTypeMap.
     */
    private  String getPeriodKey(JSONObject dimensionTypeMap, JSONObject dimensionMap) {
        String periodKey = "period";
        for (String key : dimensionTypeMap.keySet()) {
            if (!"1".equals(dimensionTypeMap.getString(key))) {
                continue;
            }
            periodKey = key;
            boolean flag = "psa_analysisperiod".equals(dimensionMap.getString(key));
            if (flag) {
                break;
            }
        }
        return periodKey;
    }

    /**
     * Used when the model reply cannot be parsed: each indicator gets a form listing all its
     * dimensions with default options. Indicators without dimensions go to indexNoDimensionParams.
     * If none has dimensions, the result is satisfied at once and no message is sent. Otherwise
     * the merged form is sent for confirmation, returned whole as a one-element array in
     * dimensionParams, and isSatisfy stays false.
     */
    private void handlerGptCallBackError(JSONObject indexParamInfo, String clientId, String chatSessionId, Map<String, String> returnMap) {
        //GPT异常，option为[] 生成空的参数让用户填写
        JSONArray indexNoDimensionParams = new JSONArray();
        JSONArray dimensionParams = buildEmptyParams(indexParamInfo, indexNoDimensionParams);
        if (dimensionParams.size() == 0) {
            //若没有维度，则isSatisfy=true
            returnMap.put("isSatisfy",String.valueOf(true));
            returnMap.put("dimensionParams",JSON.toJSONString(new JSONArray()));
            returnMap.put("noDimensionParams",JSON.toJSONString(indexNoDimensionParams));
            return;
        }
        JSONObject paramClearResult = paramHandler(dimensionParams);
        sendParamConfirm(clientId,paramClearResult,chatSessionId);
        JSONArray jsonArray = new JSONArray();
        jsonArray.add(paramClearResult);
        returnMap.put("dimensionParams",JSON.toJSONString(jsonArray));
    }

    /**
     * 识别结果内的中文维度 转为维度编码结果  如： indexParamInfo=
     * "parameter": [
     * {
     * "组织": "组织名称"
     * }
     * ]
     * 转为：
     * "parameter": [
     * {
     * "bos_org": "组织名称"
     * }
     * ]
     *
     * @param gptIndex
     * @param dimensionNameMap
     * @param dimensionTypeMap
     * @param dimensionMap
     */
    private void handleGPTDimension(JSONObject gptIndex, Map<String, String> dimensionNameMap, JSONObject dimensionTypeMap, JSONObject dimensionMap) {
        // Rewrites each parameter object so that its keys are dimension codes. A key is accepted
        // as the code itself, the display name, name(code) or code(name). For example, for code
        // bos_org named 组织, the keys 组织, 组织(bos_org) and bos_org(组织) all become bos_org. Keys
        // matching none of these are dropped. Missing dimensions are then filled with an empty
        // array for type 1 and an empty string otherwise.
        JSONArray parameter = gptIndex.getJSONArray("parameter");
        if (Objects.isNull(parameter)) {
            gptIndex.put("parameter", new JSONArray());
            return;
        }
        // The three reverse lookups cover only codes present in dimensionMap. If two codes share a
        // display name, the later one wins in nameNumberMap.
        Map<String, String> nameNumberMap = new HashMap<>(dimensionMap.size());
        Map<String, String> nameAndNumberMap = new HashMap<>(dimensionMap.size());
        Map<String, String> numberAndNameMap = new HashMap<>(dimensionMap.size());
        dimensionMap.keySet().forEach(dimensionKey -> {
            nameNumberMap.put(dimensionNameMap.get(dimensionKey), dimensionKey);
            numberAndNameMap.put(dimensionKey + "(" + dimensionNameMap.get(dimensionKey) + ")", dimensionKey);
            nameAndNumberMap.put(dimensionNameMap.get(dimensionKey) + "(" + dimensionKey + ")", dimensionKey);
        });
        JSONArray parameterCopy = new JSONArray();
        for (Object param : parameter) {
            JSONObject parameterItem = (JSONObject) param;
            JSONObject copy = new JSONObject();
            for (String k : parameterItem.keySet()) {
                Object value = parameterItem.get(k);
                if (dimensionNameMap.containsKey(k)) {
                    copy.put(k, value);
                }
                if(nameNumberMap.containsKey(k)){
                    copy.put(nameNumberMap.get(k),value);
                }
                if (nameAndNumberMap.containsKey(k)) {
                    copy.put(nameAndNumberMap.get(k), value);
                }
                if (numberAndNameMap.containsKey(k)) {
                    copy.put(numberAndNameMap.get(k), value);
                }
            }
            for (Map.Entry<String,Object> entries:dimensionMap.entrySet()){
                String dimension = entries.getKey();
                if (copy.containsKey(dimension)){
                    continue;
                }
                copy.put(dimension,"1".equals(dimensionTypeMap.getString(dimension)) ? new JSONArray() : "");
            }
            // A copy can be empty only when dimensionMap has no codes; such objects are not kept.
            if (!copy.isEmpty()) {
                parameterCopy.add(copy);
            }
        }
        gptIndex.put("parameter", parameterCopy);
    }

    /**
     * Folds earlier clarification entries into {indicatorId: {dimension_number: JSON text of a set
     * of value ids}, dimension: {valueId: name}}. Entries for the same indicator id accumulate,
     * and the set removes duplicate ids. For example, choices 7, then 7 and 9, for bos_org yield
     * the ids 7 and 9 in set order. The name table shares the top-level map with the indicator
     * ids, under the key dimension.
     */
    private JSONObject clearResultParamHandlerNew(JSONArray clearResult) {
        JSONObject indexParamInfo = new JSONObject();
        if (CollectionUtils.isEmpty(clearResult)) {
            return indexParamInfo;
        }
        JSONObject dimension = new JSONObject();
        for (int i = 0; i < clearResult.size(); i++) {
            JSONObject jsonObject = clearResult.getJSONObject(i);
            String id = jsonObject.getString("id");
            JSONObject indexValueJSONObj = indexParamInfo.getJSONObject(id);
            if (Objects.isNull(indexValueJSONObj)) {
                indexValueJSONObj = new JSONObject();
            }
            JSONArray list = jsonObject.getJSONArray("list");
            if (!CollectionUtils.isEmpty(list)) {
                for (int j = 0; j < list.size(); j++) {
                    JSONObject listItem = list.getJSONObject(j);
                    String dimension_number = listItem.getString("dimension_number");
                    String storedValue = indexValueJSONObj.getString(dimension_number);
                    Set<String> dimensionValueIds = new HashSet<>(8);
                    if (StringUtils.isNotEmpty(storedValue)) {
                        // The stored set is kept as serialised text, so it is read back before new
                        // ids are added and written again below.
                        dimensionValueIds = SerializationUtils.fromJsonString(storedValue, Set.class);
                    }
                    JSONArray value = listItem.getJSONArray("value");
                    if (!CollectionUtils.isEmpty(value)) {
                        for (int k = 0; k < value.size(); k++) {
                            JSONObject valueItem = value.getJSONObject(k);
                            String dimensionName = valueItem.getString("name");
                            String dimensionId = valueItem.getString("id");
                            dimension.put(dimensionId, dimensionName);
                            dimensionValueIds.add(dimensionId);
                        }

                    }
                    indexValueJSONObj.put(dimension_number, SerializationUtils.toJsonString(dimensionValueIds));
                }
            }
            indexParamInfo.put(id, indexValueJSONObj);
        }
        indexParamInfo.put("dimension", dimension);
        return indexParamInfo;
    }

    /**
     * Converts the form into the agent message type and sends it as a one-element JSON list to the
     * client session. The same text is recorded in chat history as a dimension clarification, tied
     * to the run id cached for the client.
     */
    private  void sendParamConfirm( String clientId, JSONObject paramClear, String chatSessionId) {
        IndicatorAgentMsg msg = JSON.parseObject(paramClear.toJSONString(), IndicatorAgentMsg.class);
        String content = JSON.toJSONString(Collections.singletonList(msg));
        ChatMsgSender.sendMsg(clientId, chatSessionId, content);
        // 历史消息入库
        String runId = DistributedCacheHelper.get("wf_cwzdfx_" + clientId);
        ChatHistoryDetail chatDetail = new ChatHistoryDetail("robot",content, runId, MsgTypeEnum.DIMENSION_CLARIFY);
        ChatCacheHelper.cacheChatDetail(clientId, chatDetail);
    }

    /**
     * Builds a reasoning summary of each indicator and its parameter values. Items whose titles
     * match ignoring case are merged: values for the same parameter name are unioned into a
     * 、-separated string. On merge, psa_analysisperiod parameters and parameters without values
     * are skipped. Parameters without values show a dash. The result is one detail row per
     * indicator followed by one row per parameter.
     */
    private void sendChainThinkingAgentMsg(String clientId, boolean isSatisfy, String chatSessionId, JSONObject paramClearResult) {
        List<JSONObject> paramInfos = paramClearResult.getJSONObject("content").getJSONArray("items")
                .stream().map(v -> (JSONObject) v).collect(Collectors.toList());
        // The copy with nested option lists removed is used only for the log line below.
        JSONArray jsonArray = JSONArray.parseArray(JSON.toJSONString(paramInfos));
        jsonArray.stream().forEach(element->((JSONObject)element).getJSONArray("list").stream().forEach(v->((JSONObject)v).remove("list")));
        logger.info("wf_cwzdfx--sendChainThinkingAgentMsg indexList {}",jsonArray);
        List<Map<String, String>> indexs = new ArrayList<>(jsonArray.size());
        jsonArray.forEach(v -> {
            Map<String, String> indexEntry = new HashMap<>(8);
            JSONObject item = (JSONObject) v;
            String title = item.getString("title");
            boolean flag = false;
            // indexs is scanned linearly for the title. On a match, indexEntry refers to the
            // stored map, so the puts below update it in place and it is not added a second time.
            for (Map<String, String> existingIndex : indexs) {
                if (title.equalsIgnoreCase(existingIndex.get("indexName"))) {
                    indexEntry = existingIndex;
                    flag = true;
                    break;
                }
            }
            JSONArray paramList = item.getJSONArray("list");
            // An item without parameters stores an empty params string, and no parameter rows are
            // shown for it.
            String paramStr = "";
            indexEntry.put("indexName",title);
            if (CollectionUtils.isNotEmpty(paramList)) {
                if (flag) {
                    JSONObject mergedParams = JSONObject.parseObject(indexEntry.get("params"));
                    for (Object c : paramList) {
                        JSONObject c1 = (JSONObject) c;
                        String dimensionSource = c1.getString("dimensionSource");
                        if ("psa_analysisperiod".equals(dimensionSource)) {
                            continue;
                        }
                        String name = c1.getString("name");
                        String initValue = mergedParams.getString(name);
                        Set<String> oldValues = new HashSet<>(8);
                        // Existing merged values are split back on 、, and a dash means no value.
                        // The set collapses duplicates, so the joined order follows set iteration:
                        // for example, A、B merged with B、C gives the three names A, B and C once
                        // each.
                        if (StringUtils.isNotEmpty(initValue) && !"-".equals(initValue)) {
                            oldValues = Arrays.stream(initValue.split("、")).collect(Collectors.toSet());
                        }
                        String value = "-";
                        JSONArray values = c1.getJSONArray("value");
                        if (CollectionUtils.isEmpty(values)) {
                            continue;
                        }
                        List<String> newValues = values.stream()
                                .map(valueItem -> ((JSONObject) valueItem).getString("name"))
                                .collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(oldValues)) {
                            oldValues.addAll(newValues);
                            value = String.join("、", oldValues);
                        } else {
                            value = String.join("、", newValues);
                        }

                        mergedParams.put(name, value);
                    }
                    paramStr = JSONObject.toJSONString(mergedParams);
                } else {
                    Map<String, String> paramMap = new HashMap<>(8);
                    paramList.forEach(c -> {
                        JSONObject c1 = (JSONObject) c;
                        String paramName = c1.getString("name");
                        String paramValue = "-";
                        JSONArray paramValues = c1.getJSONArray("value");
                        if (CollectionUtils.isNotEmpty(paramValues)) {
                            paramValue = paramValues.stream()
                                    .map(valueItem -> ((JSONObject) valueItem).getString("name"))
                                    .collect(Collectors.joining("、"));

                        }
                        paramMap.put(paramName, paramValue);
                    });
                    paramStr = JSONObject.toJSONString(paramMap);
                }
            }
            indexEntry.put("params", paramStr);
            if (!flag) {
                indexs.add(indexEntry);
            }

        });
        logger.info("wf_cwzdfx--sendChainThinkingAgentMsg indexs {}", indexs);
        ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.QUERY_CONDITION);

        // The summary is marked finished only when clarification is still required.
        if (!isSatisfy) {
            thinkInfo.setFinished(true);
        }
        int indexSize = indexs.size();
        for (int i = 0; i < indexSize; i++) {
            Map<String, String> index = indexs.get(i);
            ChainThinkInfoDetail detail = new ChainThinkInfoDetail(ResManager.loadKDString("指标：","ParamVectorAction_1","fi-psa-assistant"), index.get("indexName"));
            thinkInfo.getDetails().add(detail);
            String params = index.get("params");
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(params)) {
                JSONObject paramsObj = JSONObject.parseObject(params);
                int j = 1;
                for (String keyStr : paramsObj.keySet()) {
                    detail = new ChainThinkInfoDetail(keyStr + "：", paramsObj.getString(keyStr));
                    // 非最后一个指标的最后一个参数后显示分隔线
                    if (indexSize > 1 && i != indexSize - 1 && j == paramsObj.keySet().size()) {
                        detail.setShowLine(true);
                    }
                    thinkInfo.getDetails().add(detail);
                    j++;
                }
            }
        }

        ChainThinkingHelper.sendChainThinkingFinishedMsg(clientId, chatSessionId, thinkInfo);
    }

    /**
     * Builds a default form for every indicator, in map order. Indicators with no dimension map or
     * no dimension list are added to indexNoDimensionParams in the operateType 2 shape instead.
     */
    private JSONArray buildEmptyParams(JSONObject indexParamInfo, JSONArray indexNoDimensionParams) {
        JSONArray indexs = new JSONArray();
        Set<Map.Entry<String, Object>> entries = indexParamInfo.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            JSONObject index = (JSONObject) entry.getValue();
            JSONObject param = buildSingleEmptyParams(index);
            if (null == param) {
                //维度为空清空指标
                indexNoDimensionParams.add(getNoDimensionIndexs(index));
                continue;
            }
            indexs.add(param);

        }
        return indexs;
    }

    /**
     * Produces the indicator's title, id, periodKey and a list of default forms, one per dimension
     * in dimensionList that has a source in dimensionMap. The list is walked from last to first,
     * so forms come out in reverse dimension order. Returns null when dimensionMap is missing or
     * dimensionList is empty.
     */
    private JSONObject buildSingleEmptyParams(JSONObject index) {
        JSONArray itemList = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("title", index.getString("name"));
        item.put("id", index.getString("id"));
        JSONObject dimensionTypeMap = index.getJSONObject("dimensionTypeMap");
        JSONObject dimensionMap = index.getJSONObject("dimensionMap");
        JSONObject originalDimensionMap = index.getJSONObject("originalDimensionMap");
        item.put("periodKey",getPeriodKey(dimensionTypeMap,originalDimensionMap));

        JSONArray dimensionList = index.getJSONArray("dimensionList");
        if (Objects.isNull(dimensionMap) || CollectionUtils.isEmpty(dimensionList)) {
            return null;
        }
        JSONObject dimensionNameMap = index.getJSONObject("dimensionNameMap");
        for (int i = dimensionList.size() - 1; i > -1; i--) {
            String paramNumber = (String) dimensionList.get(i);
            logger.info("wf_cwzdfx--维度"+paramNumber+"输入为空");
            String dimensionSource = dimensionMap.getString(paramNumber);
            if (StringUtils.isEmpty(dimensionSource)) {
                continue;
            }
            JSONObject paramObj = returnEmptyValueParam(index, paramNumber, dimensionSource);
            paramObj.put("name", dimensionNameMap.get(paramNumber));
            itemList.add(paramObj);
        }
        item.put("list", itemList);
        return item;
    }

    /**
     * 指标没有维度返回
     *
     * @param index 指标信息
     * @return
     */
    private JSONObject getNoDimensionIndexs(JSONObject index) {
        // Gives the shape used for indicators with no dimensions: operateType 2, the indicator's
        // name and id, and one list entry whose item array is empty.
        JSONObject obj = new JSONObject();
        obj.put("operateType", "2");
        JSONObject indexObj = new JSONObject();
        indexObj.put("name", index.getString("name"));
        indexObj.put("id", index.getString("id"));
        obj.put("index", indexObj);
        JSONArray list = new JSONArray();
        JSONObject itemObj = new JSONObject();
        itemObj.put("item", new JSONArray());
        list.add(itemObj);
        obj.put("list", list);
        return obj;
    }

    /**
     * 构建空的维度参数
     * @param index
     * @param paramNumber
     * @param dimensionSource
     * @return
     */
    private JSONObject returnEmptyValueParam(JSONObject index, String paramNumber, String dimensionSource) {
        // Builds a form for one dimension that offers every enabled record of its source and
        // selects nothing. The exception is the current request organization: when its id is among
        // the options, it is preselected and moved to the front. required is true unless the code
        // is listed in optionalDimensionNumber.
        logger.info("wf_cwzdfx--维度"+paramNumber+"输入为空");
        JSONObject dimensionMap = index.getJSONObject("dimensionMap");
        JSONObject dimensionNameMap = index.getJSONObject("dimensionNameMap");
        JSONArray optionalDimensions = index.getJSONArray("optionalDimensionNumber");
        JSONObject dimensionTypeMap = index.getJSONObject("dimensionTypeMap");
        String dimensionType = dimensionTypeMap.getString(paramNumber);

        JSONArray list = new JSONArray();
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter("enable","=","1"));
        List<DynamicObject> dynamicObjects = new ArrayList<>(1);
        // A source containing assistantsource is read, after that marker is removed, as
        // comma-separated auxiliary data group ids. For example, assistantsource12,34 queries
        // bos_assistantdata_detail records in groups 12 and 34.
        if (dimensionSource.contains("assistantsource")) {
            String assistantsource = dimensionSource.replace("assistantsource", "");
            String[] split = assistantsource.split(",");
            // Long.parseLong throws NumberFormatException for any non-numeric segment, so the
            // marker must be followed only by numeric group ids.
            List<Long> groups = Arrays.stream(split).mapToLong(Long::parseLong).boxed().collect(Collectors.toList());
            qFilters.add(new QFilter("group", "in", groups));
            DynamicObjectCollection bosAssistantdataDetails = QueryServiceHelper.query("bos_assistantdata_detail","id,name",qFilters.toArray(new QFilter[0]));
            dynamicObjects.addAll(bosAssistantdataDetails);
        } else {
            if ("1".equals(dimensionType)) {
                //期间类型加上当前期间过滤条件
                Date endDate = DateUtil.getYearBounds(new Date(),1)[1];
                QFilter qFilter = new QFilter("enddate","<=",endDate);
                qFilters.add(qFilter);
            }
            DynamicObjectCollection entitydy = QueryServiceHelper.query(dimensionSource,"id,name", qFilters.toArray(new QFilter[0]));
            if (entitydy != null){
                dynamicObjects.addAll(entitydy);
            }
        }

        List<String> ids = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            JSONObject jsonObject = new JSONObject();
            String id = String.valueOf(dynamicObject.getLong("id"));
            ids.add(id);
            jsonObject.put("id", id);
            jsonObject.put("serialNumber", UUID.randomUUID().toString());
            jsonObject.put("name", dynamicObject.getString("name"));
            list.add(jsonObject);
        }
        JSONObject paramObj = new JSONObject();
        JSONArray valueArray = new JSONArray();
        long orgId = RequestContext.get().getOrgId();
        // Ids are compared as strings. The preselected entry takes its name from bos_org and a
        // copy of it replaces the option with the same id, so it appears once, at the front.
        if (ids.contains(String.valueOf(orgId))) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org", "id,name"
                    , new QFilter("id", "=", orgId).toArray());
            JSONObject value = new JSONObject();
            value.put("id", dynamicObject.getString("id"));
            value.put("serialNumber", UUID.randomUUID().toString());
            value.put("name", dynamicObject.getString("name"));
            valueArray.add(value);
            List<Object> collect = list.stream().filter(v -> !((JSONObject) v).getString("id").equals(dynamicObject.getString("id"))).collect(Collectors.toList());
            list = new JSONArray(collect);
            list.add(0, value.clone());
        }

        paramObj.put("id", UUID.randomUUID().toString());
        paramObj.put("name", dimensionNameMap.get(paramNumber));
        paramObj.put("dimensionNumber", paramNumber);
        paramObj.put("required", !optionalDimensions.contains(paramNumber));
        paramObj.put("dimensionSource", dimensionMap.get(paramNumber));
        paramObj.put("type", "list");
        paramObj.put("list", list);
        paramObj.put("value", valueArray);
        return paramObj;
    }

    /**
     * Matches one extracted value to a record of the dimension's source. An exact name hit counts
     * as similarity 1; otherwise the vector schema configured for the source is searched. A hit at
     * or above matchsimvalue satisfies the form, and the best such hit is selected. Otherwise a
     * single default is chosen from the hit list, and the remaining hits become extra options.
     * Without a value or a source, the dimension type decides the default.
     */
    private JSONObject vectorParam(JSONObject index, String key, String value) {
        StopWatch sw = new StopWatch(ResManager.loadKDString("耗时统计","ParamVectorAction_0","fi-psa-assistant"));
        sw.start();
        JSONObject dimensionMap = index.getJSONObject("originalDimensionMap");
        JSONObject dimensionNameMap = index.getJSONObject("dimensionNameMap");
        JSONArray optionalDimensions = index.getJSONArray("optionalDimensionNumber");
        JSONObject dimensionTypeMap = index.getJSONObject("dimensionTypeMap");
        JSONObject dimensionsDefaultValues = index.getJSONObject("dimensionsDefaultValues");
        String dimensionType = dimensionTypeMap.getString(key);
        logger.info("wf_cwzdfx--维度匹配key："+key);
        JSONArray parameterSimilarity = new JSONArray();
        JSONObject similarObject = new JSONObject();
        boolean isSatisfy = false;
        String dimensionSource = dimensionMap.getString(key);
        String dimensionName = dimensionNameMap.getString(key);
        boolean noRequired = optionalDimensions.contains(key);
        JSONArray defaultUserOrg = getDefaultOrg();
        JSONArray nullArray = new JSONArray();
        if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(dimensionSource)) {
            logger.info("wf_cwzdfx--维度：" + key + " 来源编码:" + dimensionSource + " 来源集合：" + dimensionMap);
            float matchsimvalue = 0.95f;
            Map<String, Object> repoResult = new HashMap<>();
            String dealValue = value;
            try {
                // A value such as ["HQ"] is reduced to its first element for the exact-name
                // lookup. Plain text, or an empty array, raises an exception here and is used
                // unchanged. The vector search below still receives the original value text.
                JSONArray values = JSON.parseArray(value);
                dealValue = (String) values.get(0);
            } catch (Exception e) {
                logger.info("参数向量检索参数值不是数组");
            }
            // The exact-name hit is wrapped in the same shape as a vector result, with similarity
            // 1 and orgtype org, so the rest of the method handles both paths alike.
            DynamicObject dataFromDb = BusinessDataServiceHelper.loadSingleFromCache(dimensionSource, "id,name", new QFilter[]{new QFilter("name", "=", dealValue)});
            if (dataFromDb != null) {
                logger.info("维度查询直接命中数据库：id:" + dataFromDb.getPkValue() + ",名称：" + dataFromDb.getString("name"));
                List<JSONObject> data = new ArrayList<>();
                JSONObject map = new JSONObject();
                map.put("chunk", dataFromDb.getString("name"));
                map.put("businessId", dataFromDb.getPkValue());
                map.put("similarity", 1);
                map.put("orgtype", "org");
                data.add(map);
                repoResult.put("data", data);
            } else {
                Map<String, Object> params = AppParamHelper.getParams();
                // Without a vector configuration for the source, the dimension gets an empty,
                // unsatisfied form that is required unless it is optional.
                DynamicObject dimension = queryConfig(dimensionSource, dimensionType, params);
                if(null == dimension){
                    return getVectorParam(dimensionName, nullArray, key, noRequired ? false : true, dimensionSource, nullArray, isSatisfy);
                }
                String repoSchemaNumber = dimension.getString("schemanumber");
                // Both thresholds come from app parameters as strings or numbers, read through
                // BigDecimal. When absent, they fall back to 0.8 as the search floor and 0.95 for
                // an automatic match.
                float dimensionsimvalue = new BigDecimal(Optional.ofNullable(params.get("dimensionsimvalue"))
                        .orElseGet(()->"0.8").toString()).floatValue();
                matchsimvalue = new BigDecimal(Optional.ofNullable(params.get("matchsimvalue"))
                        .orElseGet(()->"0.95").toString()).floatValue();
                logger.info("wf_cwzdfx--参数澄清 系统参数orgId:{}, dimensionsimvalue:{}, matchsimvalue:{} 查询{}", RequestContext.get().getOrgId(), dimensionsimvalue, matchsimvalue, sw);
                sw.reset();
                sw.start();
                repoResult = IndexTaskWorkflowHelper.gaiSchemaSearch(value, repoSchemaNumber, dimensionsimvalue, 30, "vector", "1");
                logger.info("wf_cwzdfx--参数" + key + "向量检索结果：" + repoResult);
                logger.info("wf_cwzdfx--参数" + key + ", 参数向量检索耗时：{}", sw);
                if (null == repoResult || null == repoResult.get("data")) {
                    logger.error("wf_cwzdfx--参数" + key + "向量检索结果为空");
                    return getVectorParam(dimensionName, nullArray, key, noRequired ? false : true, dimensionSource, nullArray, isSatisfy);
                }
            }
            List<Object> oldData = (List<Object>) repoResult.get("data");

            List<Object> data = new ArrayList<>(oldData.size());
            // Hits are kept in result order and deduplicated by businessId, so the first hit for a
            // record wins; for example, ids 5, 5 and 8 leave two hits.
            Set<String> businessIds = new HashSet<>(1);
            for (int i = 0; i < oldData.size(); i++) {
                JSONObject o = (JSONObject) oldData.get(i);
                if (!businessIds.contains(o.getString("businessId"))) {
                    businessIds.add(o.getString("businessId"));
                    data.add(o);
                }
            }
            similarObject.put("parameter", key);
            // No usable hit gives an empty, unsatisfied form rather than an error.
            if (data.size() == 0) {
                return getVectorParam(dimensionName, nullArray, key, noRequired ? false : true, dimensionSource, nullArray, isSatisfy);
            }
            sw.reset();
            sw.start();
            JSONArray similarList = new JSONArray();
            JSONObject satisfyObject  = new JSONObject();
            // A hit qualifies when its similarity exceeds matchsimvalue minus 0.0001, so with 0.95
            // a hit of exactly 0.95 passes despite float rounding. maxSimilarity starts at 0.0001,
            // so the first qualifying hit is always taken. Later hits replace it only when
            // strictly higher, or when they tie the maximum, are marked org and have the same
            // text.
            float epsilon = 0.0001f;
            float maxSimilarity = 0.0001f;
            JSONArray promptInputList = new JSONArray();
            for (int j = 0; j < data.size(); j++) {
                JSONObject similarValue = new JSONObject();
                Map<String, Object> datum = (Map<String, Object>) data.get(j);
                String chunk = (String) datum.get("chunk");
                String dimensionKey = datum.get("businessId") + "";
                String orgtype = datum.get("orgtype") + "";
                JSONObject indexMatch = new JSONObject();
                indexMatch.put("key", dimensionKey);
                indexMatch.put("value", chunk);
                float similarityFloat = NumberUtils.toFloat(String.valueOf(datum.get("similarity")));
                // The similarity is kept as a percentage string, for example 0.5 becomes 50.0%,
                // and is parsed back later for sorting the extra options.
                Float similarity = similarityFloat * 100;
                if (similarityFloat > matchsimvalue - epsilon) {
                    if(maxSimilarity < similarityFloat){
                        maxSimilarity = similarityFloat;
                        satisfyObject = indexMatch;
                    }
                    if(maxSimilarity == similarityFloat && "org".equals(orgtype) && chunk.equals(satisfyObject.getString("value"))){
                        satisfyObject = indexMatch;
                    }

                    isSatisfy = true;
                    logger.info("wf_cwzdfx--维度：" + key + "向量库检索满足相似度完全匹配：" + indexMatch.toJSONString());
                }
                similarValue.put("value", indexMatch);
                similarValue.put("similarity", similarity + "%");
                similarList.add(similarValue);
                promptInputList.add(indexMatch);
            }
            similarObject.put("similarity_list", promptInputList);
            parameterSimilarity.add(similarObject);
            JSONArray jsonArray = new JSONArray();
            // jsonArray ends up holding at most one selected hit, with key as the record id and
            // value as its text.
            if (isSatisfy) {
                jsonArray.add(satisfyObject);
            } else {
                sw.reset();
                sw.start();
                JSONObject gptResult = new JSONObject();
                gptResult.put("gptStatus", -1);
                if ("0".equals(dimensionType) && parameterSimilarity.size() == 0) {
                    gptResult.put("gptStatus", 1);
                    JSONObject defaultLLMData = new JSONObject();
                    JSONArray defaultArr = new JSONArray();
                    JSONObject defaultData = new JSONObject();
                    JSONArray llmValueArr = new JSONArray(1);
                    JSONObject defaultOrg = new JSONObject();
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org", "name"
                            , new QFilter("id", "=", RequestContext.get().getOrgId()).toArray());
                    defaultOrg.put("value", dynamicObject.getString("name"));
                    defaultOrg.put("key", RequestContext.get().getOrgId());
                    llmValueArr.add(defaultOrg);
                    defaultData.put(key, llmValueArr);
                    defaultArr.add(defaultData);
                    defaultLLMData.put("llmValue", defaultArr.toJSONString());
                    gptResult.put("data", defaultLLMData);
                }
                // With gptStatus -1, the default comes from the hit list:
                // getDefaultValueFromSimilarList takes the first hit, except for the type-0 tie
                // rule it applies.
                if (gptResult.getInteger("gptStatus") == -1) {

                    logger.error("wf_cwzdfx--参数默认值匹配GPT提示返回异常");
                    getDefaultValueFromSimilarList(parameterSimilarity, key, jsonArray,dimensionType);
                } else {
                    // The llmValue text is serialised once more and cleaned by
                    // getContentFromResult, and then the bracketed span is parsed. Its first
                    // object must map the dimension code to key/value pairs, and the first pair
                    // becomes the default. An empty or unbracketed result falls back to the hit
                    // list.
                    String fromResult = getContentFromResult(JSON.toJSONString(gptResult.getJSONObject("data").getString("llmValue")));
                    logger.info("wf_cwzdfx--维度{}默认值提示词匹配结果{}", key, fromResult);
                    int startIndex = fromResult.indexOf("[");
                    int endIndex = fromResult.lastIndexOf("]");
                    if (startIndex > -1 && endIndex > -1) {
                        logger.info("wf_cwzdfx--GPT提示匹配参数默认选项结果：" + fromResult);
                        JSONArray similarMatchResultArray = JSONArray.parseArray(fromResult.substring(startIndex, endIndex + 1));
                        if (similarMatchResultArray.size() == 0) {
                            getDefaultValueFromSimilarList(parameterSimilarity, key, jsonArray,dimensionType);
                        } else {
                            JSONObject similarMatchResult = similarMatchResultArray.getJSONObject(0);
                            if (similarMatchResult.getJSONArray(key).size() == 0) {
                                getDefaultValueFromSimilarList(parameterSimilarity, key, jsonArray,dimensionType);
                            } else {
                                jsonArray.add(similarMatchResult.getJSONArray(key).getJSONObject(0));
                            }
                        }
                    } else {
                        getDefaultValueFromSimilarList(parameterSimilarity, key, jsonArray,dimensionType);
                    }
                }
                logger.info("wf_cwzdfx--维度" + key + "默认值匹配耗时：{}", sw);
            }

            sw.reset();
            sw.start();
            // The selection is sorted by id as text, and each value is cloned into the option
            // list, so the selected record is the first option.
            List<JSONObject> sortedValueArray = jsonArray.stream().sorted(Comparator.comparing(v -> ((JSONObject) v).getString("key"))).map(v -> (JSONObject) v).collect(Collectors.toList());
            JSONArray valueArray = new JSONArray();
            List<String> values = new ArrayList<>(8);
            List<String> ids = new ArrayList<>(8);
            JSONArray list = new JSONArray();
            for (int i = 0; i < sortedValueArray.size(); i++) {
                JSONObject jsonObject = sortedValueArray.get(i);
                JSONObject valueObj = new JSONObject();
                valueObj.put("id", jsonObject.getString("key"));
                valueObj.put("serialNumber", UUID.randomUUID().toString());
                valueObj.put("name", jsonObject.getString("value"));
                valueArray.add(valueObj);
                list.add(valueObj.clone());
                values.add(jsonObject.getString("value"));
                ids.add(jsonObject.getString("key"));
            }
            // Other hits become extra options only when neither their text nor their id was
            // selected. They are sorted by descending similarity, so the most similar comes first.
            // distinct compares whole entries, including the similarity text.
            List<JSONObject> recomandList = similarList.stream()
                    .filter(v -> !values.contains(((JSONObject) v).getJSONObject("value").getString("value"))
                            && !ids.contains(((JSONObject) v).getJSONObject("value").getString("key")))
                    .distinct()
                    .sorted(Comparator.comparingDouble(v -> Double.parseDouble(((JSONObject) v).getString("similarity").replace("%", ""))).reversed())
                    .map(v -> (JSONObject) v).collect(Collectors.toList());
            List<String> paramIds = list.stream().map(v -> ((JSONObject) v).getString("id")).collect(Collectors.toList());
            for (JSONObject recomand : recomandList) {
                if (paramIds.contains(recomand.getJSONObject("value").getString("key"))) {
                    continue;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", recomand.getJSONObject("value").getString("key"));
                jsonObject.put("serialNumber", UUID.randomUUID().toString());
                jsonObject.put("name", recomand.getJSONObject("value").getString("value"));
                list.add(jsonObject);
            }
            // required is the inverse of optional. isSatisfy reflects only whether a hit reached
            // matchsimvalue, and vectorMatchParam may still clear it.
            JSONObject paramObj = getVectorParam(dimensionName, valueArray, key, noRequired ? false : true, dimensionSource, list, isSatisfy);
            logger.info("wf_cwzdfx--参数{}澄清表单组装{}", key, sw);
            return paramObj;
        } else {
            // With no value, type 0 preselects the current organization and counts as satisfied,
            // and type 9 uses the configured defaults. Any other type is satisfied only when the
            // dimension is optional.
            if ("0".equals(dimensionType)) {
                return getVectorParam(dimensionName, defaultUserOrg, key, noRequired ? false : true, dimensionSource, defaultUserOrg, true);
            } else if ("9".equals(dimensionType)) {
                return setDimensionDefaultValue(dimensionsDefaultValues, dimensionName, key, dimensionSource);
            } else {
                return getVectorParam(dimensionName, nullArray, key, noRequired ? false : true, dimensionSource, nullArray, noRequired);
            }
        }
    }

    /**
     * 查询维度向量配置，开启上市公司参数时组织维度同时匹配上市公司配置
     *
     * @param dimensionSource
     * @param dimensionType
     * @return
     */
    private DynamicObject queryConfig(String dimensionSource, String dimensionType, Map<String, Object> params) {
        // Finds the vector configuration by fieldnumber, which is the source with the
        // assistantsource marker removed, among configurations that have a schema number. When the
        // app parameter whetherlistedcom is true and the dimension is type 0, it instead matches a
        // configuration covering both bos_org and faf_listed_company, in either order.
        String fieldnumber;
        if (dimensionSource.contains("assistantsource")) {
            fieldnumber = dimensionSource.replace("assistantsource", "");
        } else {
            fieldnumber = dimensionSource;
        }
        QFilter filter = new QFilter("schemanumber","is not null",null);
        // The parameter is cast directly to boolean, so when present it must be a Boolean.
        boolean whetherlistedcom = (boolean) Optional.ofNullable(params.get("whetherlistedcom")).orElse(false);
        if (whetherlistedcom && "0".equals(dimensionType)) {
            filter.and("fieldnumber","in",new String[]{"bos_org,faf_listed_company","faf_listed_company,bos_org"});
        }else {
            filter.and("fieldnumber","=",fieldnumber);
        }
        logger.info("wf_cwzdfx--psa_dim_vector_config fieldnumber ："+fieldnumber);
        return BusinessDataServiceHelper.loadSingleFromCache("psa_dim_vector_config",filter.toArray());
    }

    /**
     * 获取当前组织
     *
     * @return
     */
    private JSONArray getDefaultOrg() {
        // Returns a one-element array holding the current request organization as a form value:
        // its id as text, its name from bos_org and a random serialNumber.
        JSONArray llmValueArr = new JSONArray(1);
        JSONObject defaultOrg = new JSONObject();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org", "name"
                , new QFilter("id", "=", RequestContext.get().getOrgId()).toArray());
        defaultOrg.put("name",dynamicObject.getString("name"));
        defaultOrg.put("serialNumber",UUID.randomUUID().toString());
        defaultOrg.put("id",RequestContext.get().getOrgId()+"");

        llmValueArr.add(defaultOrg);
        return llmValueArr;
    }

    /**
     * 设置默认维值
     *
     * @param dimensionsDefaultValues 维度默认值
     * @param name                    维度名称
     * @param paramNumber             维度key
     * @param dimensionSource         维度来源
     * @return
     */
    private static JSONObject setDimensionDefaultValue(JSONObject dimensionsDefaultValues, Object name, String paramNumber, String dimensionSource) {
        // Takes a default value for the dimension code from dimensionsDefaultValues, using
        // dimtotalvalue as the id and dimtotaldesc as the name. The same array serves as both
        // value and option list. The form is always required and is satisfied only when a default
        // was found.
        JSONArray valueArray = new JSONArray();
        if (dimensionsDefaultValues == null) {
            return getVectorParam(name, valueArray, paramNumber, true, dimensionSource, valueArray, false);
        }
        JSONObject defaultValue = dimensionsDefaultValues.getJSONObject(paramNumber);
        if (defaultValue != null) {
            JSONObject valueObj = new JSONObject();
            valueObj.put("id", defaultValue.getString("dimtotalvalue"));
            valueObj.put("name", defaultValue.getString("dimtotaldesc"));
            valueObj.put("serialNumber", UUID.randomUUID().toString());
            valueArray.add(valueObj);
        }
        boolean isSatisfy = valueArray.size() > 0;
        return getVectorParam(name, valueArray, paramNumber, true, dimensionSource, valueArray, isSatisfy);
    }

    /**
     * Assembles the common form shape used by most builders here. Callers sometimes pass the same
     * array as value and list, and the two then share one instance.
     */
    private static JSONObject getVectorParam(Object name, JSONArray valueArray, String paramNumber, boolean required, String dimensionSource, JSONArray list, boolean isSatisfy) {
        JSONObject paramObj = new JSONObject();
        paramObj.put("type", "list");
        paramObj.put("id", UUID.randomUUID().toString());
        paramObj.put("name", name);
        paramObj.put("value", valueArray);
        paramObj.put("dimensionNumber", paramNumber);
        paramObj.put("required", required);
        paramObj.put("dimensionSource", dimensionSource);
        paramObj.put("list", list);
        paramObj.put("isSatisfy", isSatisfy);
        return paramObj;
    }

    /**
     * 向量检索相似列表匹配默认值
     *
     * @param parameterSimilarity
     * @param paramNumber
     * @param jsonArray
     */
    private static void getDefaultValueFromSimilarList(JSONArray parameterSimilarity, String paramNumber, JSONArray jsonArray, String dimensionType) {
        // For each similarity entry of this dimension code, the first hit is taken. For type 0,
        // when the first two hits have the same text, the first is kept if its key is a bos_org
        // id, otherwise the second is used. Only the pick from the first matching entry is added.
        // The list is never empty here, because vectorParam returns early when there are no hits.
        List<JSONObject> collect = parameterSimilarity.stream()
                .filter(v -> ((JSONObject) v).getString("parameter").equals(paramNumber))
                .map(v -> {
                    JSONArray similarityList = ((JSONObject) v).getJSONArray("similarity_list");
                    if (!"0".equals(dimensionType)) {
                        return similarityList.getJSONObject(0);
                    }
                    if (similarityList.size() < 2) {
                        return similarityList.getJSONObject(0);
                    }
                    JSONObject firstItem = similarityList.getJSONObject(0);
                    JSONObject secondItem = similarityList.getJSONObject(1);
                    if (!firstItem.getString("value").equals(secondItem.getString("value"))) {
                        return firstItem;
                    }
                    boolean exists = QueryServiceHelper.exists("bos_org", new QFilter("id", "=", firstItem.getLong("key")));
                    if (exists) {
                        return firstItem;
                    }
                    return secondItem;
                }).collect(Collectors.toList());
        if (collect.size() > 0) {
            jsonArray.add(collect.get(0));
        }
    }


    /**
     * 按维度可选数据过滤向量检索结果，并以维度数据的名称为准
     *
     * @param index
     * @param promptPraseParam
     * @param key
     * @return
     */
    private JSONObject vectorMatchParam(JSONObject index,JSONObject promptPraseParam, String key,String value) {
        // Restricts a vector-matched form to the records selectable for the dimension. Values and
        // options whose ids are not among returnEmptyValueParam's options are dropped, and names
        // are replaced by the dimension's own names. All remaining selectable records are appended
        // after the matched options. A required form left without a value is marked unsatisfied.
        JSONObject dimensionMap = index.getJSONObject("originalDimensionMap");
        String dimensionSource = dimensionMap.getString(key);
        JSONObject emptyValueParam = returnEmptyValueParam(index, key, dimensionSource);
        JSONArray valueArray = new JSONArray();
        JSONArray list = new JSONArray();

        //过滤不在维度可选数据中的值
        List<String> useIds = emptyValueParam.getJSONArray("list").stream().map(v -> ((JSONObject) v).getString("id")).collect(Collectors.toList());
        // Collectors.toMap throws on duplicate ids, so the option ids must be unique.
        // returnEmptyValueParam keeps the preselected organization unique by removing it before
        // adding it back.
        Map<String, String> nameMap = emptyValueParam.getJSONArray("list").stream().collect(Collectors.toMap(v -> ((JSONObject) v).getString("id"), v -> ((JSONObject) v).getString("name")));

        JSONArray vectorJsonValue = promptPraseParam.getJSONArray("value");
        List<Object> valueList = vectorJsonValue.stream().filter(e -> useIds.contains(((JSONObject) e).getString("id"))).collect(Collectors.toList());
        for (int k = 0; k < valueList.size(); k++) {
            //以维度数据的name为准
            JSONObject valueObj = (JSONObject) valueList.get(k);
            String name = nameMap.get(valueObj.getString("id"));
            if (!StringUtils.isEmpty(name)) {
                valueObj.put("name", name);
            }
            valueArray.add(valueObj.clone());
        }

        JSONArray vectorJsonList = promptPraseParam.getJSONArray("list");
        List<Object> vectorList = vectorJsonList.stream().filter(e -> useIds.contains(((JSONObject) e).getString("id"))).collect(Collectors.toList());
        for (int k = 0; k < vectorList.size(); k++) {
            JSONObject recommand = (JSONObject) vectorList.get(k);
            String name = nameMap.get(recommand.getString("id"));
            if (!StringUtils.isEmpty(name)) {
                recommand.put("name", name);
            }
            list.add(recommand.clone());
        }

        List<String> vectorIds = vectorList.stream().map(v -> ((JSONObject) v).getString("id")).collect(Collectors.toList());
        List<Object> collect = emptyValueParam.getJSONArray("list").stream().filter(v -> !vectorIds.contains(((JSONObject) v).getString("id"))).collect(Collectors.toList());
        list.addAll(collect);

        // The clone is shallow, but value and list are replaced below with the filtered arrays.
        JSONObject clone = promptPraseParam.clone();
        boolean required = clone.getBooleanValue("required");
        if (required){
            if (CollectionUtils.isEmpty(valueArray)){
                clone.put("isSatisfy", false);
            }
        }


        clone.put("value", valueArray);
        clone.put("list", list);
        return clone;
    }

    /**
     * 期间解析
     *
     * @param index
     * @param key
     * @param input
     * @return
     */
    private JSONObject periodHandler(JSONObject index, String key, String input) {
        // Resolves a period value given as a JSON array of period names, such as ["P1","P2"]. All
        // periods of the source ending by the DateUtil bound are queried, newest first. Matching
        // names become values, listed first among the options before every other period. The form
        // is satisfied only when each requested name was found and at least one was: for example,
        // [P1,P9] with only P1 present gives one value and stays unsatisfied. Blank input falls
        // back to returnEmptyValueParam.
        JSONObject dimensionMap = Optional.ofNullable(index.getJSONObject("dimensionMap")).orElseGet(()->new JSONObject());
        JSONArray optionalDimensions = Optional.ofNullable(index.getJSONArray("optionalDimensionNumber")).orElseGet(()->new JSONArray());
        JSONObject praseParam = new JSONObject();
        JSONArray valueArray = new JSONArray();
        JSONArray list = new JSONArray();
        JSONArray recommandList = new JSONArray();
        StopWatch swTotal = new StopWatch(ResManager.loadKDString("耗时统计","ParamVectorAction_0","fi-psa-assistant"));
        swTotal.start();
        String dimensionSource = dimensionMap.getString(key);
        praseParam.put("type", "list");
        praseParam.put("id", UUID.randomUUID().toString());
        praseParam.put("name", ResManager.loadKDString("期间","ParamVectorAction_2","fi-psa-assistant"));
        praseParam.put("value", valueArray);
        praseParam.put("list", recommandList);
        praseParam.put("dimensionNumber", key);
        praseParam.put("dimensionSource", dimensionSource);
        praseParam.put("required", !optionalDimensions.contains(key));
        praseParam.put("isSatisfy", false);


        String input1 = input;
        if (!StringUtils.isEmpty(input1) && !"null".equals(input1) && !"[]".equals(input1)) {
            StopWatch sw = new StopWatch(ResManager.loadKDString("耗时统计","ParamVectorAction_0","fi-psa-assistant"));
            sw.start();
            int startIndex = input1.indexOf("[");
            int endIndex = input1.lastIndexOf("]");
            // Text without brackets is replaced by an empty array, which selects nothing and
            // leaves the form unsatisfied.
            if (startIndex == -1 || endIndex == -1) {
                input1 = "[]";
                startIndex = input1.indexOf("[");
                endIndex = input1.lastIndexOf("]");
            }
            String fromResult = input1;

            Date endDate = DateUtil.getYearBounds(new Date(), 1)[1];
            //期间加上当前期间过滤条件
            QFilter qFilter = new QFilter("enddate", "<=", endDate);

            DynamicObjectCollection load = QueryServiceHelper.query(dimensionSource,"id,name"
                    ,qFilter.toArray(),"enddate desc");
            // Names are compared exactly as written against the name field of each queried period.
            List<String> periodArray = JSONObject.parseObject(fromResult.substring(startIndex, endIndex + 1), List.class);
            logger.info("wf_cwzdfx--GPT提示解析用户期间输入结果："+fromResult );
            List<DynamicObject> valueObject = load.stream().filter(v -> periodArray.contains(v.getString("name"))).collect(Collectors.toList());
            for (DynamicObject dynamicObject : valueObject) {
                JSONObject valueObj = new JSONObject();
                valueObj.put("id", dynamicObject.getLong("id") + "");
                valueObj.put("serialNumber", UUID.randomUUID().toString());
                valueObj.put("name", dynamicObject.getString("name"));
                valueArray.add(valueObj);
                recommandList.add(valueObj.clone());
            }
            List<String> valueIds = valueArray.stream().map(v -> ((JSONObject) v).getString("id")).collect(Collectors.toList());
            for (DynamicObject dynamicObject : load) {
                if (valueIds.contains(dynamicObject.getLong("id") + "")) {
                    continue;
                }
                JSONObject listObj = new JSONObject();
                listObj.put("id", dynamicObject.getLong("id") + "");
                listObj.put("serialNumber", UUID.randomUUID().toString());
                listObj.put("name", dynamicObject.getString("name"));
                list.add(listObj);
            }
            recommandList.addAll(list);
            praseParam.put("type", "list");
            praseParam.put("id", UUID.randomUUID().toString());
            praseParam.put("name", ResManager.loadKDString("期间","ParamVectorAction_2","fi-psa-assistant"));
            praseParam.put("value", valueArray);
            praseParam.put("list", recommandList);
            praseParam.put("dimensionNumber", key);
            praseParam.put("dimensionSource", dimensionMap.get(key));
            praseParam.put("required", !optionalDimensions.contains(key));
            praseParam.put("isSatisfy", valueArray.size() == periodArray.size() && valueArray.size() > 0);
            logger.info("wf_cwzdfx--期间解析总耗时:" + praseParam.toJSONString());

            logger.info("wf_cwzdfx--期间解析总耗时：{}", swTotal);
            return praseParam;
        }
        praseParam = returnEmptyValueParam(index, key, dimensionSource);
        return praseParam;
    }

    /**
     * 构建返回表单
     *
     * @return
     */
    private JSONObject paramHandler(JSONArray indexDimensions) {
        // Merges entries that resolve to identical parameters and decides satisfaction. Each
        // entry's signature is its list of dimensionSource, dimensionNumber and sorted value ids
        // joined by ;. Equal signatures keep the first entry and append later titles with 、; for
        // example, Revenue and Cost with the same org and period become one entry titled
        // Revenue、Cost. The result carries the items, a question, isEmpty, and isSatisfy when
        // applicable.
        JSONArray indexParams = new JSONArray();
        StopWatch sw = new StopWatch(ResManager.loadKDString("耗时统计","ParamVectorAction_0","fi-psa-assistant"));
        sw.start();
        Map<String, JSONObject> map = new HashMap<>(indexDimensions.size());

        // 用map对indexParams进行去重
        // 用sortedList[维度参数+维度值]去重,同一维度参数+维度值,可使用同一份指标
        for (int i = 0; i < indexDimensions.size(); i++) {
            JSONObject item = indexDimensions.getJSONObject(i);
            JSONArray array = item.getJSONArray("list");
            JSONArray sortedList = new JSONArray();
            for (int j = 0; j < array.size(); j++) {
                JSONObject jsonObject = array.getJSONObject(j);
                JSONObject sortedJson = new JSONObject();
                sortedJson.put("dimensionSource", jsonObject.getString("dimensionSource"));
                sortedJson.put("dimensionNumber", jsonObject.getString("dimensionNumber"));
                if (null == jsonObject.get("value")) {
                    sortedJson.put("value", "");
                } else {
                    String valueStr = jsonObject.getJSONArray("value")
                            .stream()
                            .sorted(Comparator.comparing(v -> ((JSONObject) v).getString("id")))
                            .map(v -> ((JSONObject) v).getString("id"))
                            .collect(Collectors.joining(";"));
                    sortedJson.put("value", valueStr);
                }
                sortedList.add(sortedJson);
            }
            String tagName = item.getString("title");
            String jsonString = sortedList.toJSONString();
            JSONObject jsonObject = map.get(jsonString);
            // 如果已经有了,合并tagname
            if (map.containsKey(jsonString) && !Arrays.asList(jsonObject.getString("title").split("、")).contains(tagName)) {
                String combineIndexTitle = jsonObject.getString("title") + "、" + tagName;
                jsonObject.put("title", combineIndexTitle);
                map.put(jsonString, jsonObject);
            } else if (!map.containsKey(jsonString)) {
                // 如果没有,放入
                map.put(jsonString, item);
            }
        }
        logger.info("wf_cwzdfx--size: {}, indexParamMap :"+map,map.size());
        // The merged entries come from a HashMap, so the order of items does not follow the input
        // order.
        indexParams.addAll(new ArrayList<>(map.values()));
        logger.info("wf_cwzdfx--size: {}, indexParams result:"+indexParams.toJSONString(),indexParams.size());
        int satisfyNum = 0;
        List<Object> emptyValue = new ArrayList<>(8);
        int paramCount = 0;
        for (int i = 0; i < indexParams.size(); i++) {
            JSONObject jsonObject = indexParams.getJSONObject(i);
            JSONArray list = jsonObject.getJSONArray("list");
            // An entry counts as satisfied when every form has isSatisfy true; an entry with an
            // empty list counts as satisfied as well.
            List<Object> collect = list.stream().filter(v -> ((JSONObject) v).containsKey("isSatisfy") && ((JSONObject) v).getBoolean("isSatisfy")).collect(Collectors.toList());
            if (collect.size() == list.size()) {
                satisfyNum++;
                logger.info("wf_cwzdfx--指标的参数维度满足相似度90%匹配"+jsonObject.getString("title")+" satisfyNum:" + satisfyNum + "/" + indexParams.size());
            }
            paramCount += list.size();
            // Forms with a null or empty value are collected. Any of them switches the question to
            // the not-found prompt, and isEmpty is true when every form is empty, including when
            // there are none.
            List<Object> emptyArray = list.stream().filter(v -> ((JSONObject) v).getJSONArray("value") == null || ((JSONObject) v).getJSONArray("value").size() == 0).map(v -> (JSONObject) v).collect(Collectors.toList());
            if (emptyArray.size() > 0) {
                emptyValue.addAll(emptyArray);
                logger.info("wf_cwzdfx--empty param size:" + emptyValue.size() + " paramCount:" + paramCount);
            }
        }
        boolean isEmpty = paramCount == emptyValue.size();
        JSONObject returnData = new JSONObject();
        returnData.put("type", "indicator-query");
        JSONObject content = new JSONObject();
        content.put("question", emptyValue.size() > 0 ? ResManager.loadKDString("抱歉，我们未能找到与您描述相近的参数值，您可以选择其它参数值或取消后重新对我说。","ParamVectorAction_3","fi-psa-assistant") : ResManager.loadKDString("好的，我将根据您提供的参数查询指标，请确认。","ParamVectorAction_4","fi-psa-assistant"));
        returnData.put("isEmpty", isEmpty);
        content.put("showButton", true);
        content.put("items", indexParams);
        returnData.put("content", content);

        //都满足不再澄清参数 全都满足为0时会走进参数澄清
        if (satisfyNum == indexParams.size() && satisfyNum !=0) {
            returnData.put("isSatisfy", true);
        }
        logger.info("wf_cwzdfx--参数澄清 表单结果去重整合 {}", sw);
        return returnData;
    }


    /**
     * 处理返回的参数列表，生成必要的字段
     *
     * @return 指标参数组合结果
     */
    public static JSONArray processIndexParam(JSONObject userConfirm, String chatSessionId, List<JSONObject> indexInfoList) {
        // Expands the confirmed form into query items. Each merged title is split on 、, and each
        // part is looked up by name among the indicator infos. For each indicator, the non-period
        // parameters are expanded into their Cartesian product. Each combination becomes one item
        // carrying the indicator, its operateType, periodKey and the full period parameter.
        List<JSONObject> paramInfos = userConfirm.getJSONObject("content").getJSONArray("items")
                .stream().map(element -> (JSONObject) element).collect(Collectors.toList());

        List<JSONObject> indexInfos = new ArrayList<>(1);
        if (CollectionUtils.isNotEmpty(indexInfoList)) {
            indexInfos = indexInfoList;
        } else {
            // An empty indicator list falls back to the list that action cached for this session
            // when the result was unsatisfied; if neither has entries, KDException 400001 is
            // thrown.
            JSONArray jsonArray = LocalCacheHelper.getJSONArray("IndexClear" + chatSessionId);
            indexInfos = jsonArray.toJavaList(JSONObject.class);
        }

        if (CollectionUtils.isEmpty(indexInfos)) {
            throw new KDException(new ErrorCode("400001",ResManager.loadKDString("指标信息已过期","ParamVectorAction_5","fi-psa-assistant")));
        }
        // The cache entry is removed whichever source was used, so it is consumed by one call.
        LocalCacheHelper.remove("IndexClear" + chatSessionId);
        Map<String, JSONObject> indexMap = new HashMap<>(indexInfos.size());
        for (JSONObject indexItem : indexInfos) {
            // indexMap is keyed by the name inside each info's title object; a later info with the
            // same name is ignored.
            String name = indexItem.getJSONObject("title").getString("name");
            if (indexMap.containsKey(name)) {
                continue;
            }
            indexMap.put(name, indexItem);
        }

        JSONArray resultArray = new JSONArray();
        JSONArray jsonArray = JSONArray.parseArray(JSON.toJSONString(paramInfos));
        jsonArray.stream().forEach(e->((JSONObject)e).getJSONArray("list").stream().forEach(element->((JSONObject)element).remove("list")));
        logger.info("wf_cwzdfx--澄清参数param：{}",jsonArray);

        for (int i = 0; i < paramInfos.size(); i++) {
            JSONObject param = paramInfos.get(i);

            // Titles merged by paramHandler are split back so that each indicator gets its own
            // items; every part must be a name present in indexMap.
            String[] title = param.getString("title").split("、");
            String periodKey = param.getString("periodKey");
            List<JSONObject> paramJSONArray = param.getJSONArray("list").stream().filter(element -> {
                JSONObject paramItem = (JSONObject) element;
                return !paramItem.getString("dimensionNumber").equals(periodKey);
            }).map(element -> (JSONObject) element).collect(Collectors.toList());
            List<JSONObject> periodCollect = param.getJSONArray("list").stream().filter(element -> {
                JSONObject paramItem = (JSONObject) element;
                return paramItem.getString("dimensionNumber").equals(periodKey);
            }).map(element -> (JSONObject) element).collect(Collectors.toList());
            JSONObject periodObject = null;
            if (!CollectionUtils.isEmpty(periodCollect)) {
                periodObject = periodCollect.get(0);
            }
            // Non-period parameters are ordered by descending number of selected values, so the
            // one with the most values varies slowest in the Cartesian product. Every parameter
            // must therefore carry a value array.
            Collections.sort(paramJSONArray, (o1, o2) -> Integer.compare(o2.getJSONArray("value").size(), o1.getJSONArray("value").size()));
            JSONArray ja =  JSONArray.parseArray(JSON.toJSONString(paramJSONArray));
            ja.stream().forEach(e->((JSONObject)e).remove("list"));
            logger.info("wf_cwzdfx--排序后澄清参数param： {}",ja);
            //笛卡尔积实现思路
            //获取 period参数信息  以及 其他参数信息
            //其他参数信息求出笛卡尔积
            for (int j = 0; j < title.length; j++) {
                JSONArray list;
                String indexTagName = title[j];
                JSONObject indexInfo = indexMap.get(indexTagName);
                JSONObject indexValue = indexInfo.getJSONObject("title");
                paramJSONArray.iterator();
                list = getResultOnject(paramJSONArray);
                // Every title part receives the same combinations, but each uses its own indicator
                // object from indexMap.
                addPeriodResultOnject(periodObject, indexInfo, indexValue, list, resultArray,periodKey);
            }
        }
        JSONArray ja = JSONArray.parseArray(JSON.toJSONString(resultArray));
        ja.stream().forEach(e->((JSONObject)e).remove("list"));
        logger.info("wf_cwzdfx--澄清结果整合：chatSessionId {}, result {}", chatSessionId,ja.toJSONString());

        return resultArray;
    }

    /**
     * Builds one entry per combination of selected values. Each entry is a list holding, per
     * parameter, its name, dimension_number, dimension_source and a single-value array. Parameters
     * without values are left out, and a HashSet per parameter collapses duplicate values without
     * keeping their order. For example, org values {A,B} and product {X} give [A,X] and [B,X].
     * With no valued parameters, the product of zero sets is one empty combination, so the
     * indicator still gets one item.
     */
    private static JSONArray getResultOnject(List<JSONObject> paramJSONArray) {
        JSONArray list;
        list = new JSONArray();
        List<JSONObject> paramJSONArrayCopy = new ArrayList<>(paramJSONArray.size());
        List<Set<JSONObject>> valueSets = new ArrayList<>();
        for (int i = 0; i < paramJSONArray.size(); i++) {
            JSONObject obj = paramJSONArray.get(i);
            JSONArray values = obj.getJSONArray("value");
            Set<JSONObject> set = new HashSet<>(1);
            for (int j = 0; j < values.size(); j++) {
                JSONObject jsonObject = values.getJSONObject(j);
                if (jsonObject!=null){
                    set.add(jsonObject);
                }
            }
            if (!set.isEmpty()) {
                valueSets.add(set);
                paramJSONArrayCopy.add(obj);
            }
        }

        Set<List<JSONObject>> cartesianProduct = Sets.cartesianProduct(valueSets);
        for (List<JSONObject> combination : cartesianProduct) {//一个对象一种参数值组合
            JSONArray ja = new JSONArray();
            for (int i = 0; i < paramJSONArrayCopy.size(); i++) {
                JSONObject jsonObject = paramJSONArrayCopy.get(i);
                String dimensionNumber = jsonObject.getString("dimensionNumber");
                String dimensionSource = jsonObject.getString("dimensionSource");
                String name = jsonObject.getString("name");
                JSONArray array = new JSONArray();
                JSONObject valueJSONObject = combination.get(i).clone();
                array.add(valueJSONObject);
                JSONObject paramItem = new JSONObject();
                paramItem.put("name",jsonObject.getString("name"));
                paramItem.put("dimension_number",jsonObject.getString("dimensionNumber"));
                paramItem.put("dimension_source",jsonObject.getString("dimensionSource"));
                paramItem.put("value", array);
                ja.add(paramItem);
            }
            list.add(ja);
        }
        return list;
    }

    /**
     * Creates one result per combination, each starting with a copy of the period parameter that
     * holds every selected period with id and name only; periods are not split across results.
     * Without a period parameter, the list holds only the combination. JSON round trips give each
     * result its own objects.
     */
    private static void addPeriodResultOnject(JSONObject periodObject, JSONObject indexInfo, JSONObject indexValue, JSONArray list, JSONArray resultArray, String periodKey) {
        JSONObject periodItem = new JSONObject();
        if (Objects.nonNull(periodObject)) {
            JSONArray valueArray = new JSONArray();
            for (int p = 0; p < periodObject.getJSONArray("value").size(); p++) {
                JSONObject jsonObject = periodObject.getJSONArray("value").getJSONObject(p);
                JSONObject periodObj = new JSONObject();
                periodObj.put("id", jsonObject.getString("id"));
                periodObj.put("name", jsonObject.getString("name"));
                valueArray.add(periodObj);
            }
            periodItem.put("name",periodObject.getString("name"));
            periodItem.put("dimension_number",periodObject.getString("dimensionNumber"));
            periodItem.put("dimension_source",periodObject.getString("dimensionSource"));
            periodItem.put("value", valueArray);
        }
        for (Object v : list) {
            JSONObject resultObject = new JSONObject();
            resultObject.put("index", indexValue.clone());
            resultObject.put("operateType", indexInfo.getString("operateType"));
            resultObject.put("periodKey",periodKey);
            JSONArray jsonArray = new JSONArray();
            if (!periodItem.isEmpty()){
                jsonArray.add(JSONObject.parseObject(JSON.toJSONString(periodItem)));
            }
            jsonArray.addAll(JSONArray.parseArray(JSON.toJSONString((JSONArray) v)));
            resultObject.put("list",jsonArray);
            resultArray.add(resultObject);
        }
    }

    /**
     * 解析Gpt返回结果
     *
     * @param gptResult Gpt返回结果
     * @return 文本
     */
    private String getContentFromResult(String gptResult) {
        // A blank reply raises KDBizException with the empty-data message and is rethrown
        // unchanged. Any other failure in getFormatText is logged and raised as KDBizException
        // with the parse-failure message.
        String msg = "";
        try {
            if (StringUtils.isEmpty(gptResult)) {
                throw new KDBizException(ResManager.loadKDString("GPT返回数据为空！","ParamVectorAction_6","fi-psa-assistant"));
            }

            return getFormatText(gptResult);
        } catch (KDBizException kdEx) {
            throw kdEx;
        } catch (Exception ex) {
            msg = ResManager.loadKDString("GPT返回数据解析失败！","ParamVectorAction_7","fi-psa-assistant");
            logger.error(msg, ex);
            throw new KDBizException(msg);
        }
    }

    /**
     * Blanks out the list markers 、, ] and - at character positions 1 to 4; for example, 1、abc
     * becomes 1 abc. It then removes escaped newline and tab sequences and every remaining
     * backslash.
     */
    private String getFormatText(String content) {
        char[] chars = new char[content.length()];
        boolean isfind = false;
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            chars[i] = c;
            // Only indexes 1 through 4 are checked, so a marker at index 0 or after index 4 is
            // kept.
            if (i < 5 && i > 0) {
                if (c == '、' || c == ']' || c == '-') {
                    chars[i] = ' ';
                    isfind = true;
                }
            }
        }
        if (isfind) {
            content = new String(chars);
        }
        // The patterns match a literal backslash followed by n or t, left when the reply was
        // serialised as a JSON string. The last pattern drops every remaining backslash, which
        // also unescapes quoted characters.
        content = content.replaceAll("\\\\n", "");
        content = content.replaceAll("\\\\t", "");
        content = content.replaceAll("\\\\", "");
        return content;
    }
}
