/*
 * Resolves each indicator name the user asked about to a stored indicator, then reports the
 * outcome to the chat front end. For every name in the indexParam JSON array, action first tries
 * an exact name lookup in psa_agentindex and otherwise runs a vector search. It turns the hits
 * into key/value/percentage entries and picks a title candidate, either by the matchsimvalue
 * threshold or by highest similarity. processMatchIndexInfoWf and the two package methods then
 * fill in the title and a recommend list of at most five, while queryAssembleIndex attaches the
 * full list of enabled indicators. A chain-of-thought message is always sent; a confirmation card
 * is sent and cached only when not every name was matched.
 */
package kd.fi.psa.assistant.business.workflow.actions.indexclear;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.psa.assistant.business.helper.ChainThinkingHelper;
import kd.fi.psa.assistant.business.helper.ChatCacheHelper;
import kd.fi.psa.assistant.business.helper.IndexTaskWorkflowHelper;
import kd.fi.psa.assistant.business.sse.utils.ChatMsgSender;
import kd.fi.psa.assistant.common.constant.IndexConstant;
import kd.fi.psa.assistant.common.enums.AgentIndexEnum;
import kd.fi.psa.assistant.common.enums.IndexEnum;
import kd.fi.psa.assistant.common.enums.MsgTypeEnum;
import kd.fi.psa.assistant.common.enums.ThinkCategoryType;
import kd.fi.psa.assistant.common.helper.AppParamHelper;
import kd.fi.psa.assistant.common.helper.DistributedCacheHelper;
import kd.fi.psa.assistant.common.pojo.ChainThinkInfo;
import kd.fi.psa.assistant.common.pojo.ChainThinkInfoDetail;
import kd.fi.psa.assistant.common.pojo.ChatHistoryDetail;
import kd.fi.psa.assistant.common.pojo.msg.IndicatorAgentMsg;
import kd.fi.psa.assistant.mservice.AbstractGPTAction;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * 指标查询 向量库检索
 */
public class IndexVectorAction extends AbstractGPTAction {
    private static final Log logger = LogFactory.getLog(IndexVectorAction.class);
    /**
     * Returns isSatisfy, which is "true" when every requested name passed the match threshold, and
     * indexResult, the JSON array of per-name objects. indexParam must be a JSON array of strings,
     * since each element is cast to String.
     */
    @Override
    public Map<String, String> action(String action, Map<String, String> inputParam) {
        logger.info("IndexVectorAction action = {}, inputParam : {}", action, inputParam);
        String indexParam = inputParam.get("indexParam");
        String chatSessionId = inputParam.get("chatSessionId");
        String userInput = inputParam.get("userInput");
        String type = inputParam.get("type");
        String clientId = inputParam.get("clientId");
        // sw runs for the whole call and is only logged: once after the system parameters are read
        // and once after the search loop.
        StopWatch sw = new StopWatch(ResManager.loadKDString("耗时统计","IndexVectorAction_0","fi-psa-assistant"));
        sw.start();

        Map<String,Object> appParams = AppParamHelper.getParams();
        // indexsimvalue (default 0.8) is the minimum similarity handed to the vector search, so it
        // limits which hits come back at all. matchsimvalue (default 0.95) then decides whether a
        // returned hit counts as a confirmed match.
        Float indexsimvalue = new BigDecimal(Optional.ofNullable(appParams.get("indexsimvalue")).orElse("0.8").toString()).floatValue();
        float matchsimvalue = new BigDecimal(Optional.ofNullable(appParams.get("matchsimvalue")).orElse("0.95").toString()).floatValue();
        logger.info("IndexVectorAction--指标澄清 系统参数orgId:{}, indexsimvalue:{}, matchsimvalue:{} 查询{}",OrgUnitServiceHelper.getRootOrgId(),indexsimvalue,matchsimvalue,sw);

        // The enabled indicators are loaded once and shared by every iteration. The values feed
        // the option list of each result, and the map, keyed by primary key, is used to resolve a
        // matched key back to its indicator record.
        Map<Object, DynamicObject> fgptasIndexs = BusinessDataServiceHelper.loadFromCache("psa_agentindex",new QFilter("enable","=","1").toArray());
        List<DynamicObject> dynamicObjects = new ArrayList<>(fgptasIndexs.values());
        // indexvectornumber is read without a default and passed through unchanged to the vector
        // search.
        String indexvectornumber = (String)AppParamHelper.getParam("indexvectornumber");
        JSONArray jsonArray = JSONArray.parseArray(indexParam);
        // emptyNum counts names with no hit at all, and satisfyNum counts names with a confirmed
        // match; each name adds at most one to either counter.
        int emptyNum = 0;
        int satisfyNum = 0;
        JSONArray items = new JSONArray();
        for (int i = 0; i < jsonArray.size() ; i++){
            String index = (String) jsonArray.get(i);
            Map<String, Object> repoResult = new HashMap<>();
            // This exact-name lookup has no enable filter, so a disabled indicator with the same
            // name is still accepted as a direct hit.
            DynamicObject agentIndexFromDb = BusinessDataServiceHelper.loadSingleFromCache("psa_agentindex","id,name",
                    new QFilter[]{new QFilter("name", "=",index)});
            // An exact hit is shaped like a one-element search result with similarity 1, so it
            // passes through the same loop below. It is treated as confirmed whenever
            // matchsimvalue does not exceed about 1.
            if (agentIndexFromDb != null) {
                logger.info("指标查询直接命中数据库：id:"+agentIndexFromDb.getPkValue()+",名称："+agentIndexFromDb.getString("name"));
                List<Map<String, Object>> data = new ArrayList<>();
                Map<String, Object> map = new HashMap<>();
                map.put("chunk",agentIndexFromDb.getString("name"));
                map.put("businessId",agentIndexFromDb.getPkValue());
                map.put("similarity",1);
                data.add(map);
                repoResult.put("data",data);
            }else {
                // Takes the top 100 hits from the vector store; a null reply becomes an empty map
                // so that the empty-result branch handles it.
                repoResult = (Map) Optional.ofNullable(IndexTaskWorkflowHelper.gaiSchemaSearch(index, indexvectornumber, indexsimvalue, 100, "vector", "0")).orElseGet(Collections::emptyMap);
                logger.info("IndexVectorAction--指标向量库检索结果："+repoResult);
            }

            // A missing "data" entry, as in the empty map, gives null and is handled the same way
            // as an empty list.
            List<Object> repoData = (List<Object>)repoResult.get("data");
            JSONArray indexSimilarityList = new JSONArray();
            boolean isSatisfy = false;
            JSONObject satisfyObject = new JSONObject();
            float similarity;//res相似度结果
            JSONObject indexObject = new JSONObject();
            indexObject.put("operateType",type);
            // id is the position of the name in the input array, which lets the front end tell
            // apart objects that share a tagName.
            indexObject.put("id",i);
            indexObject.put("tagName",index);
            indexObject.put("tagBgc","#DBEDFF");
            // 查询所有有效的组合指标
            queryAssembleIndex(indexObject, dynamicObjects);
            // The empty-result branch keeps the empty title set by queryAssembleIndex; the
            // chain-thinking loop below relies on that to label such names with the completion
            // text.
            if (null == repoData || repoData.size() == 0) {
                items.add(indexObject);
                emptyNum++;
                logger.info("IndexVectorAction--指标："+index+"向量库检索没有满足相似度结果 emptyRate："+emptyNum+"/"+jsonArray.size());
            }else{
                // epsilon widens the threshold slightly so that a similarity equal to
                // matchsimvalue, up to float rounding, still counts. For example, 0.95 against a
                // threshold of 0.95 passes because 0.95 > 0.9499.
                float epsilon = 0.0001f; // 定义一个很小的数
                // maxSimilarity starts at epsilon, so the first qualifying hit always replaces it.
                // Because later hits are skipped once isSatisfy is set, the chosen match is the
                // first qualifying hit in result order, not necessarily the highest.
                float maxSimilarity = epsilon;
                logger.info("IndexVectorAction--指标向量库检索data:"+repoData);
                // These are the dimension enum codes other than "07", with every "0" removed (for
                // example, "03" becomes "3"), so they can be compared with a businessId printed as
                // a plain number.
                List<String> collect = IndexEnum.getDimensionEnums().stream().filter(v -> !v.getCode().equals("07")).map(v -> v.getCode().replace("0", "")).collect(Collectors.toList());
                for (Object repoDatum : repoData) {
                    JSONObject similarValue = new JSONObject();
                    Map<String, Object> datum = (Map<String, Object>)repoDatum;
                    String value = (String)datum.get("chunk");
                    String key = datum.get("businessId")+"";
                    // businessId "7" is rewritten to key "0", and any id found in collect is
                    // rewritten to "1". Every other id, including a real indicator primary key, is
                    // kept as the key.
                    if ("7".equals(key)) {
                        key = "0";//组合指标
                    }else if (collect.contains(key)){
                        key = "1";//组合指标以及维度
                    }
                    JSONObject indexMatch = new JSONObject();
                    indexMatch.put("key",key);
                    indexMatch.put("value",value);
                    // A similarity that cannot be parsed becomes 0, so that hit is never confirmed
                    // but is still listed.
                    similarity = NumberUtils.toFloat(String.valueOf(datum.get("similarity")));
                    // A similarity of 0.96 gives roughly 96 followed by "%". The sort comparators
                    // in this class strip the sign and parse the number back.
                    Float similaritys = Float.valueOf(similarity*100);
                    indexMatch.put("similarity",similaritys+"%");
                    // satisfyNum rises at most once per name, because the !isSatisfy guard blocks
                    // every later hit.
                    if (similarity > (matchsimvalue - epsilon) && !isSatisfy) {
                        if (maxSimilarity < similarity)  {
                            maxSimilarity = similarity;
                            satisfyObject = indexMatch;
                        }
                        isSatisfy = true;
                        satisfyNum ++;
                        logger.info("IndexVectorAction--指标："+index+"向量库检索满足相似度完全匹配："+satisfyNum+"/"+jsonArray.size());
                    }
                    similarValue.put("index",indexMatch);
                    similarValue.put("similarity",similaritys+"%");
                    indexSimilarityList.add(similarValue);
                }
                if (isSatisfy){
                    //包装指标  选中指标  推荐指标
                    processMatchIndexInfoWf(indexSimilarityList, indexObject,satisfyObject,fgptasIndexs);
                }else {
                    // Without a confirmed match, the hit with the highest percentage becomes the
                    // title candidate. get() cannot fail here because repoData, and therefore
                    // indexSimilarityList, is non-empty.
                    JSONObject matchIndex = indexSimilarityList.stream().sorted(Comparator.comparingDouble(v -> Double.parseDouble(((JSONObject)v).getString("similarity").replace("%", ""))).reversed()).map(v -> ((JSONObject)v).getJSONObject("index")).findFirst().get();
                    processMatchIndexInfoWf(indexSimilarityList, indexObject,matchIndex,fgptasIndexs);
                }
                items.add(indexObject);
            }

        }
        logger.info("IndexVectorAction--指标向量库检索耗时：{}",sw);
        // With an empty input array, satisfyNum and the size are both 0, so the result is reported
        // as satisfied and no confirmation card is sent.
        boolean isSatisfy = satisfyNum == jsonArray.size() ? true:false;
        Map<String, String> returnMap = new HashMap<>(2);
        returnMap.put("isSatisfy", String.valueOf(isSatisfy));
        returnMap.put("indexResult",items.toJSONString());

        // 向前端发送指标链式思考 Start
        Map<String, String> indexTagNameMap = new HashMap<>(items.size());
        // The map is keyed by tagName, so a name repeated in the input keeps only the label of its
        // last occurrence.
        for (Object obj : items) {
            JSONObject jsonObject = (JSONObject) obj;
            String tagName = jsonObject.getString("tagName");
            JSONObject titleObj = jsonObject.getJSONObject("title");
            String titleId = titleObj.getString("id");
            // An empty title (no search hits) has no id, so the name is shown with the fixed
            // completion text instead of a matched indicator name.
            if (StringUtils.isEmpty(titleId)) {
                indexTagNameMap.put(tagName, ResManager.loadKDString("检索完成","IndexVectorAction_1","fi-psa-assistant"));
            } else {
                String name = titleObj.getString("name");
                indexTagNameMap.put(tagName, name);
            }
        }
        sendChainThinkingAgentMsg(clientId, chatSessionId, indexTagNameMap, isSatisfy);
        // 向前端发送指标链式思考 End
        // 前端展示不满足项，需用户指定
        if(!isSatisfy){
            // runId is read from the distributed cache under a key built from clientId; it goes
            // into cachekey and into the cached chat record.
            String runId = DistributedCacheHelper.get("wf_cwzdfx_" + clientId);
            // isEmpty is true only when no name returned any hit; it selects the "nothing found"
            // question instead of the "please confirm" question.
            boolean isEmpty = emptyNum == jsonArray.size();
            JSONObject indexResult = new JSONObject();
            JSONObject content = new JSONObject();
            content.put("items",items);
            content.put("showButton",true);
            // cachekey has the form type;chatSessionId;;runId;userInput, with an empty third
            // segment. Anything that splits it on ';' depends on this order, and a userInput
            // containing ';' produces extra segments.
            content.put("cachekey",new StringBuilder().append(type).append(';').append(chatSessionId).append(';').append("").append(';').append(runId).append(';').append(userInput).toString());
            content.put("question", isEmpty?ResManager.loadKDString("抱歉，我们未能找到与您描述相近的指标，您可以选择其它指标或重新对我说。","IndexVectorAction_2","fi-psa-assistant"):
                    ResManager.loadKDString("已从指标库中匹配到了您可能想要的指标，确认为以下指标吗？","IndexVectorAction_3","fi-psa-assistant"));
            indexResult.put("content",content);
            indexResult.put("type","indicator");
            // The card carries every item, matched or not, so the user can confirm or replace the
            // whole set at once.
            sendIndexConfirm(clientId, indexResult, runId, chatSessionId);
        }
        logger.info("IndexVectorAction--IndexVectorHandler result = {}",returnMap);
        return returnMap;
    }

    /**
     * 包装指标信息：选中指标与推荐指标
     */
    private void processMatchIndexInfoWf(JSONArray indexSimilarityList, JSONObject indexObject, JSONObject matchIndex,Map<Object, DynamicObject> fgptasIndexs) {
        // Chooses a title for one name and builds its recommend list, which always starts with a
        // copy of the title and is capped at five entries. If the value is the overall indicator,
        // the title gets id "0". If it is a dimension that matches an IndexEnum name, the title
        // gets id "1". A dimension name without an enum goes to packageIndexInfo, and every other
        // value goes to packageIndexInfoWf.
        JSONArray recommendList = new JSONArray();
        Set<String> recommendNames = new HashSet<String>();
        if (matchIndex.getString("value").equals(IndexConstant.getOVERALL())){
            //直接指标
            JSONObject titleObject = new JSONObject();
            titleObject.put("name",IndexConstant.getOVERALL());
            titleObject.put("serialNumber", UUID.randomUUID().toString());
            titleObject.put("id","0");
            indexObject.put("title",titleObject);
            JSONObject finalMatchIndex = matchIndex;
            // A clone is added, so the list entry and the title are separate objects.
            recommendList.add(titleObject.clone());
            // In this branch, alternatives are excluded by key rather than by value and are sorted
            // by percentage before mapping. distinct compares whole similarity entries, so
            // duplicate names are removed by recommendNames below instead.
            List<JSONObject> list = indexSimilarityList.stream().filter(v -> !((JSONObject) v).getJSONObject("index").getString("key").equals(finalMatchIndex.getString("key")))
                    .sorted(Comparator.comparingDouble(v -> Double.parseDouble(((JSONObject) v).getString("similarity").replace("%", ""))).reversed())
                    .distinct().map(v -> ((JSONObject) v).getJSONObject("index")).collect(Collectors.toList());
            for (Object obj : list) {
                String value = ((JSONObject) obj).getString("value");
                // recommendNames.add returns false for a name already recommended, so each name
                // appears once. The title's own name is not in the set in this branch.
                if (recommendNames.add(value)){
                    JSONObject recommend = new JSONObject();
                    recommend.put("id",((JSONObject) obj).getString("key"));
                    recommend.put("similarity",((JSONObject) obj).getString("similarity"));
                    recommend.put("serialNumber", UUID.randomUUID().toString());
                    recommend.put("name",value);
                    recommendList.add(recommend);
                }
                // The title takes one slot, so at most four alternatives follow. Checking after
                // each element is enough because the list grows by one at a time.
                if (recommendList.size() == 5){
                    break;
                }
            }

        }else if (IndexConstant.getDimensionList().contains(matchIndex.getString("value"))){
            JSONObject finalMatchIndex = matchIndex;
            // The dimension list from IndexConstant may hold names that no IndexEnum dimension
            // carries; those fall to the else branch and are handled like an ordinary name.
            List<IndexEnum> collect = IndexEnum.getDimensionEnums().stream().filter(v -> v.getName().equals(finalMatchIndex.getString("value"))).collect(Collectors.toList());
            if (collect.size() >= 1){
                JSONObject titleObject = new JSONObject();
                titleObject.put("name",matchIndex.getString("value"));
                titleObject.put("serialNumber", UUID.randomUUID().toString());
                titleObject.put("id","1");
                indexObject.put("title",titleObject);
                recommendList.add(titleObject.clone());
                // Here alternatives with the same value as the match are excluded, so a dimension
                // with the same name under another key is never recommended.
                List<JSONObject> list = indexSimilarityList.stream().filter(v -> !((JSONObject) v).getJSONObject("index").getString("value").equals(finalMatchIndex.getString("value")))
                        .sorted(Comparator.comparingDouble(v -> Double.parseDouble(((JSONObject) v).getString("similarity").replace("%", ""))).reversed())
                        .distinct().map(v -> ((JSONObject) v).getJSONObject("index")).collect(Collectors.toList());
                for (Object obj : list) {
                    if (!recommendNames.contains(((JSONObject) obj).getString("value"))){
                        JSONObject recommend = new JSONObject();
                        recommend.put("id",((JSONObject) obj).getString("key"));
                        recommend.put("similarity",((JSONObject) obj).getString("similarity"));
                        recommend.put("serialNumber", UUID.randomUUID().toString());
                        recommend.put("name",((JSONObject) obj).getString("value"));
                        recommendList.add(recommend);
                        recommendNames.add(((JSONObject) obj).getString("value"));
                    }
                    if (recommendList.size() == 5){
                        break;
                    }
                }
            }else {
                List<String> indexKeys = indexSimilarityList.stream().map(v -> ((JSONObject) v).getJSONObject("index").getString("key")).collect(Collectors.toList());
                // When called from action, the match is normally an element of this list, so the
                // key check passes. If it is not, the entry with the lowest similarity replaces
                // it.
                if (!indexKeys.contains(matchIndex.getString("key"))){
                    List<JSONObject> indexs = indexSimilarityList.stream().sorted(Comparator.comparingDouble(v -> Double.parseDouble(((JSONObject) v).getString("similarity").replace("%", ""))).reversed()).map(v -> ((JSONObject) v).getJSONObject("index")).collect(Collectors.toList());
                    // After the descending sort, the last element is the one with the lowest
                    // percentage.
                    matchIndex = indexs.get(indexs.size() - 1);
                }
                packageIndexInfo(indexObject,indexSimilarityList,matchIndex,recommendList,recommendNames);
            }
        }else {
            List<String> indexKeys = indexSimilarityList.stream().map(v -> ((JSONObject) v).getJSONObject("index").getString("key")).collect(Collectors.toList());
            if (!indexKeys.contains(matchIndex.getString("key"))){
                List<JSONObject> indexs = indexSimilarityList.stream().sorted(Comparator.comparingDouble(v -> Double.parseDouble(((JSONObject) v).getString("similarity").replace("%", ""))).reversed()).map(v -> ((JSONObject) v).getJSONObject("index")).collect(Collectors.toList());
                matchIndex = indexs.get(indexs.size() - 1);
            }
            packageIndexInfoWf(indexObject,indexSimilarityList,matchIndex,recommendList,recommendNames,fgptasIndexs);
        }

        // Every branch adds the title copy first, so recommendList always holds at least one
        // entry.
        indexObject.put("recommendList",recommendList);
    }

    /**
     * 包装指标信息
     */
    private void packageIndexInfoWf(JSONObject indexObject, JSONArray indexSimilarityList,JSONObject matchIndexObject,JSONArray recommendList,Set<String> recommendNames,Map<Object, DynamicObject> fgptasIndexs) {
        // The match key is parsed as a long to find the enabled indicator record; a non-numeric
        // key throws NumberFormatException. A key absent from the enabled map, such as "0" or "1",
        // gives a null record and an empty indexName.
        String id = matchIndexObject.getString("key");
        DynamicObject indexDy = fgptasIndexs.get(Long.parseLong(id));
        // allNames holds the names of all enabled indicators and is used to favour alternatives
        // that are themselves stored indicators.
        List<String> allNames = fgptasIndexs.values().stream().map(v -> v.getString("name")).collect(Collectors.toList());
        String name = matchIndexObject.getString("value");
        JSONObject title = new JSONObject();
        title.put("id",id);
        title.put("similarity",matchIndexObject.getString("similarity"));
        title.put("serialNumber", UUID.randomUUID().toString());
        title.put("name",name);
        indexObject.put("title",title);
        recommendList.add(title.clone());
        List<JSONObject> list = indexSimilarityList.stream().filter(v -> !((JSONObject) v).getJSONObject("index").getString("value").equals(matchIndexObject.getString("value")))
                .sorted(Comparator.comparingDouble(v -> Double.parseDouble(((JSONObject) v).getString("similarity").replace("%", ""))).reversed())
                .distinct().map(v -> ((JSONObject) v).getJSONObject("index")).collect(Collectors.toList());
        List<JSONObject> finalList = new ArrayList<>(35);
        String indexName = Objects.isNull(indexDy)?"":indexDy.getString("name");
        // replaceName is what remains of the matched name after removing the record's name. For
        // example, record "Revenue" and match "Revenue growth" leave " growth". With an empty
        // indexName, replace("", "") leaves the name unchanged.
        String replaceName = name.replace(indexName,"");
        List<JSONObject> collect;
        // If the match is the stored indicator itself, alternatives that are also stored
        // indicators go first. Otherwise, alternatives containing the leftover part, such as other
        // " growth" variants, go first.
        if (indexName.equals(name)) {
            collect = list.stream().filter(v -> allNames.contains(v.getString("value"))).collect(Collectors.toList());
        }else {
            collect = list.stream().filter(v -> v.getString("value").contains(replaceName)).collect(Collectors.toList());
        }
        //将collect组合指标前移
        finalList.addAll(collect);
        // finalList holds the preferred entries followed by the full list again, so duplicates
        // appear; the recommendNames check below skips the second occurrence.
        finalList.addAll(list);
        list = finalList;
        for (JSONObject obj : list) {
            if (!recommendNames.contains(obj.getString("value"))){
                JSONObject recommend = new JSONObject();
                recommend.put("id",obj.getString("key"));
                recommend.put("serialNumber", UUID.randomUUID().toString());
                recommend.put("similarity",obj.getString("similarity"));
                recommend.put("name",obj.getString("value"));
                recommendList.add(recommend);
                recommendNames.add(obj.getString("value"));
            }
            // Same cap of five as elsewhere, with the title counted as one.
            if (recommendList.size() == 5){
                break;
            }
        }
    }

    /**
     * 包装指标信息
     */
    private void packageIndexInfo(JSONObject indexObject, JSONArray indexSimilarityList,JSONObject matchIndexObject,JSONArray recommendList,Set<String> recommendNames) {
        // Same layout as packageIndexInfoWf, but the preference order comes from AgentIndexEnum
        // instead of the stored records.
        JSONObject title = new JSONObject();
        title.put("id",matchIndexObject.getString("key"));
        title.put("similarity",matchIndexObject.getString("similarity"));
        title.put("serialNumber", UUID.randomUUID().toString());
        title.put("name",matchIndexObject.getString("value"));
        indexObject.put("title",title);
        recommendList.add(title.clone());
        List<JSONObject> list = indexSimilarityList.stream().filter(v -> !((JSONObject) v).getJSONObject("index").getString("value").equals(matchIndexObject.getString("value")))
                .sorted(Comparator.comparingDouble(v -> Double.parseDouble(((JSONObject) v).getString("similarity").replace("%", ""))).reversed())
                .distinct().map(v -> ((JSONObject) v).getJSONObject("index")).collect(Collectors.toList());
        List<JSONObject> collect;
        String value = matchIndexObject.getString("value");
        // agentIndexName is the enum's name for the match value; an empty result means the value
        // has no enum mapping.
        String agentIndexName = AgentIndexEnum.getAgentIndexName(value);
        List<JSONObject> finalList = new ArrayList<>(35);
        // With no mapping, alternatives that also lack a mapping go first. With a mapping,
        // alternatives whose value contains that name go first, which groups variants built on the
        // same base indicator.
        if (StringUtils.isEmpty(agentIndexName)) {
            collect = list.stream().filter(v -> StringUtils.isEmpty(AgentIndexEnum.getAgentIndexName(v.getString("value")))).collect(Collectors.toList());
        }else {
            collect = list.stream().filter(v -> v.getString("value").contains(agentIndexName)).collect(Collectors.toList());
        }
        //将collect组合指标前移
        finalList.addAll(collect);
        finalList.addAll(list);
        list = finalList;
        for (JSONObject obj : list) {
            if (!recommendNames.contains(obj.getString("value"))){
                JSONObject recommend = new JSONObject();
                recommend.put("id",obj.getString("key"));
                recommend.put("serialNumber", UUID.randomUUID().toString());
                recommend.put("similarity",obj.getString("similarity"));
                recommend.put("name",obj.getString("value"));
                recommendList.add(recommend);
                recommendNames.add(obj.getString("value"));
            }
            if (recommendList.size() == 5){
                break;
            }
        }
    }

    /**
     * 组装所有有效的组合指标及启用的派生指标
     */
    private void queryAssembleIndex(JSONObject indexObject, List<DynamicObject> dynamicObjects) {
        // The title is reset to an empty object before any match is processed, so every result
        // carries a title even when the search finds nothing.
        indexObject.put("title", new JSONObject());
        JSONArray list = new JSONArray();
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            indexObject.put("list", list);
            return;
        }
        // Each enabled indicator contributes one entry, followed by one entry per derived row
        // whose derive_enable flag is set. Derived entries reuse the parent's id and differ only
        // in name and serialNumber.
        for (DynamicObject indexObj : dynamicObjects) {
            JSONObject recommend = new JSONObject();
            recommend.put("id",indexObj.getLong("id")+"");
            // serialNumber is a fresh random UUID for each entry on each call. It tells apart
            // entries that share an id, but it is not stable across calls.
            recommend.put("serialNumber", UUID.randomUUID().toString());
            recommend.put("name", indexObj.getString("name"));
            list.add(recommend);
            // 只返回派生的
            List<DynamicObject> entryentity = indexObj.getDynamicObjectCollection("entryentity").stream().filter(e -> e.getBoolean("derive_enable")).collect(Collectors.toList());
            for (DynamicObject entity : entryentity) {
                JSONObject recommendEntity = new JSONObject();
                recommendEntity.put("id",indexObj.getLong("id")+"");
                recommendEntity.put("serialNumber", UUID.randomUUID().toString());
                recommendEntity.put("name", entity.getString("deriveindexname"));
                list.add(recommendEntity);
            }
        }
        indexObject.put("list", list);
    }

    /**
     * 发送指标确认卡片
     */
    private void sendIndexConfirm(String clientId, JSONObject contentObject, String runId,String chatSessionId) {
        // The JSON is mapped onto IndicatorAgentMsg and wrapped in a one-element array; this is
        // the form in which the message is both sent and cached.
        IndicatorAgentMsg msg = JSON.parseObject(contentObject.toJSONString(), IndicatorAgentMsg.class);
        String content = JSON.toJSONString(Collections.singletonList(msg));
        ChatMsgSender.sendMsg(clientId,chatSessionId,content);
        // 缓存指标确认卡片记录
        ChatHistoryDetail chatDetail = new ChatHistoryDetail("robot", content, runId, MsgTypeEnum.INDEX_CLARIFY);
        ChatCacheHelper.cacheChatDetail(clientId,chatDetail);
    }

    /**
     * Sends one finished chain-of-thought step of the INDEX category, summarising the extracted
     * names and what each resolved to. The order follows HashMap iteration, not the input order.
     */
    private void sendChainThinkingAgentMsg(String clientId, String chatSessionId, Map<String, String> indexTagNameMap, boolean isSatisfy) {
        List<String> index = new ArrayList<String>(8);
        List<String> searchIndex = new ArrayList<>(8);
        indexTagNameMap.forEach((k,v) -> {
            index.add(k);
            if (StringUtils.isNotEmpty(v)) {
                searchIndex.add(v);
            }
        });
        ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.INDEX);
        // finished is set only when a confirmation card follows, which marks the indicator step as
        // complete on the front end.
        if (!isSatisfy) { // 指标不满足前端展示，表示指标匹配环节完成
            thinkInfo.setFinished(true);
        }
        String thinkKey = "", thinkValue = "";
        // The "extracted" wording appears only when every label is empty. From action, each name
        // gets either a title name or the completion text, so the "retrieved" wording is the usual
        // case.
        if (searchIndex.isEmpty()) {
            // %d is filled with the count (for example, three names give 3), and the names are
            // joined with "、".
            thinkKey = String.format(ResManager.loadKDString("已提取%d项指标：","IndexVectorAction_5","fi-psa-assistant"), index.size());
            thinkValue = String.join("、", index);
        } else {
            thinkKey = String.format(ResManager.loadKDString("已检索%d项指标：","IndexVectorAction_6","fi-psa-assistant"), searchIndex.size());
            thinkValue = String.join("、", searchIndex);
        }
        thinkInfo.addDetail(new ChainThinkInfoDetail(thinkKey, thinkValue));
        ChainThinkingHelper.sendChainThinkingFinishedMsg(clientId, chatSessionId, thinkInfo);

    }
}
