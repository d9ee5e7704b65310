/*
 * Wraps a structured vector search. gaiSchemaSearch builds a request map, calls
 * VectorSchemaHelper.repoSchemaNumber and parses the returned JSON array. Each hit becomes a
 * chunk/businessId/similarity object, through handleIndexResult for type "0" or handleParamResult
 * otherwise, and the result is stored in LocalCacheHelper for two hours. removeThinkInfo strips
 * think blocks from model output, and saveTdaCacheInfo persists chart JSON objects as
 * psa_chart_data records.
 */
package kd.fi.psa.assistant.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.assistant.common.helper.LocalCacheHelper;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 封装对外的方法
 *
 */
public class IndexTaskWorkflowHelper {
    private static final Log log = LogFactory.getLog(IndexTaskWorkflowHelper.class);

    /**
     *  对AI返回思考信息处理，删除返回文本中的思考信息
     * @param strInfo AI返回的文本
     * @return 去掉思考信息后的文本
     */
    public static String removeThinkInfo(String strInfo){
        // The lazy [\s\S]*? spans line breaks and stops at the first closing tag. So
        // "a<think>x</think>b<think>y</think>c" becomes "abc" and keeps the "b" between the
        // blocks; a null strInfo throws.
        String pattern = "<think>[\\s\\S]*?</think>";
        return strInfo.replaceAll(pattern, "");
    }

    /**
     *
     * @param index txt向量检查条件
     * @param repoSchemaNumber 结构化向量库编码
     * @param indexsimvalue 相似度
     * @param topK TopK值
     * @param searchType 检索类型，仅用于缓存键
     * @param type    0指标，1参数
     * @return 检索结果，data 为解析后的列表
     */
    public static Map<String, Object> gaiSchemaSearch(String index,String repoSchemaNumber,Float indexsimvalue,int topK,String searchType,String type) {

        // Returns null rather than an empty map when the repository number is empty or the search
        // returns nothing, so callers must check for null.
        if (StringUtils.isEmpty(repoSchemaNumber)) {
            log.warn("向量库编码为空");
            return null;
        }
        // StopWatch's toString prints the elapsed time, so logging sw at the start and the end
        // shows how long the search took.
        StopWatch sw = StopWatch.createStarted();
        String key = "invoke:rag:search:" + index + ":" + repoSchemaNumber+":"+indexsimvalue+":"+topK+":"+searchType;
        log.info("<cwzdfx>--通过微服务调用gaiRagSearch, sw={}, key={}", sw, key);
        if (StringUtils.isEmpty(repoSchemaNumber)) {
            log.info("wf_cwzdfx--repoSchemaNumber is null");
            return null;
        }
        Map<String, Object> searchResult = null;
        Map<String, Object> map = new HashMap<>(4);
        map.put("query", index); //查询条件  sql语句或者描述语言
        map.put("repoSchemaNumber", repoSchemaNumber);   //结构化向量库编码　字符类型
        map.put("similarity", indexsimvalue);   //相似度值
        map.put("topK", topK); // 查询记录数量
        log.info("<cwzdfx>--指标向量检索入参："+map);

        String result = VectorSchemaHelper.repoSchemaNumber(map);
        if (StringUtils.isEmpty(result)) {
            log.info("<cwzdfx>--结构化向量检索返回null");
            return null;
        }
        // The result must be JSON array text whose elements carry "target", "score" and a "data"
        // object.
        JSONArray jsonArray = JSONArray.parseArray(result);
        searchResult = new HashMap<>(1);
        // Only "0" selects index parsing; any other type, including null, selects parameter
        // parsing.
        if("0".equals(type)){
            searchResult.put("data", handleIndexResult(jsonArray));
        }else
            searchResult.put("data", handleParamResult(jsonArray));
        LocalCacheHelper.put(key, searchResult, 2, TimeUnit.HOURS);
        log.info("<cwzdfx>--通过微服务调用gaiRagSearch结束, sw={}, key={}, searchResult={}", sw, key, searchResult);

        return searchResult;
    }

    /**
     * 解析gai返回的json
     * @param jsonArray 检索返回的结果
     * @return 指标检索结果列表
     */
    private static List<Object> handleIndexResult(JSONArray jsonArray){
        // Keeps hits in order. "target" names the field inside data that holds the text, and hits
        // without indexType or without that field are dropped. For indexType "derive", businessId
        // comes from mainIndexId. For example,
        // {"target":"name","score":"0.9","data":{"id":"1","indexType":"derive","mainIndexId":"7","name":"Revenue"}}
        // yields chunk "Revenue", businessId "7", similarity "0.9".
        List<Object> list = new ArrayList<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String target = jsonObject.getString("target");
            String score = jsonObject.getString("score");
            JSONObject jsonData = jsonObject.getJSONObject("data");
            String businessId = jsonData.getString("id");
            String indexType = jsonData.getString("indexType");

            if(StringUtils.isEmpty(indexType)){ //无 引导词和指标  指标类型
                continue;
            } else {
                if("derive".equals(indexType)){  //目标指标id字段 引导词为指标ID、 多组织指标为 源指标ID  指标计算为每个指标 自己的ID
                    businessId = jsonData.getString("mainIndexId");
                }

                String chunk = jsonData.getString(target);
                if(StringUtils.isEmpty(chunk)){
                    continue;
                }else {
                    JSONObject json = new JSONObject(3);
                    json.put("chunk", chunk);
                    json.put("businessId",businessId);
                    json.put("similarity",score);
                    list.add(json);
                }
            }


        }
        return list;
    }

    /**
     * 解析参数返回的结果
     * @param jsonArray 检索返回的结果
     * @return 参数检索结果列表
     */
    private static List<Object> handleParamResult(JSONArray jsonArray){
        // Unlike handleIndexResult, there is no indexType check here: only hits with an empty
        // chunk are dropped, businessId is always data's id, and orgtype is copied through.
        List<Object> list = new ArrayList<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String target = jsonObject.getString("target");
            String score = jsonObject.getString("score");
            JSONObject jsonData = jsonObject.getJSONObject("data");
            String businessId = jsonData.getString("id");//取id
            String orgtype = jsonData.getString("orgtype");//取数据源
            String chunk = jsonData.getString(target);
            if(!kd.bos.util.StringUtils.isEmpty(chunk)) //必须不为空
            {
                JSONObject json = new JSONObject(4);
                json.put("chunk", chunk);
                json.put("businessId",businessId);
                json.put("similarity",score);
                json.put("orgtype",orgtype);
                list.add(json);
            }
        }
        return list;
    }


    /**
     * Creates one new psa_chart_data object per entry, with "key" as its number and the whole JSON
     * text, key included, in cachedata_tag. All objects are saved in a single batch, nothing is
     * saved for an empty list, and a null list throws.
     */
    public static void saveTdaCacheInfo(List<JSONObject> list){

        List<DynamicObject> dyList = new ArrayList<>(list.size());

        for(JSONObject chartData : list){

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("psa_chart_data");
            dynamicObject.set("number", chartData.getString("key"));
            dynamicObject.set("cachedata_tag", JSON.toJSONString(chartData));
            dyList.add(dynamicObject);
        }

        if(dyList.size() > 0)
            SaveServiceHelper.save(dyList.toArray(new DynamicObject[0]));

    }

}
