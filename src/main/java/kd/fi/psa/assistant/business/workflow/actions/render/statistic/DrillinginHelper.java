/*
 * Prepares drill-down data for an indicator and stores it in psa_drillingin_data, keyed by number.
 * buildDrillinginData takes a DrillingInfo and skips empty data or an already saved number. It
 * then merges the dimensions of all index records through getIndexDimension, picks a header
 * through getHeader, and queues a new record in the DTO's list. saveDrillinginData persists that
 * list in one call. sendDrillingBtn separately pushes a drill-down button to the web client over
 * SSE and stores the same message in the chat cache.
 */
package kd.fi.psa.assistant.business.workflow.actions.render.statistic;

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
import java.util.stream.Collectors;

import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.psa.assistant.business.helper.ChatCacheHelper;
import kd.fi.psa.assistant.business.sse.utils.SseMessageSender;
import kd.fi.psa.assistant.common.enums.IndexExcelEnum;
import kd.fi.psa.assistant.common.pojo.DrillingInfo;
import kd.fi.psa.assistant.common.pojo.msg.DrillinginAgentMsg;

public class DrillinginHelper {


    private static final String DRILLINGIN_ENTITY_NAME = "psa_drillingin_data";


    //根据number 查询基础资料对象
    public static DynamicObject loadByNumber(String number){
        QFilter numberQFilter = new QFilter("number", "=", number);
        // Unlike the existence query further down, this loads the full record for the number.
        return BusinessDataServiceHelper.loadSingle(DRILLINGIN_ENTITY_NAME, numberQFilter.toArray());
    }

    /**
     * 获取当前指标下维度信息
     * @param indexDatas 指标数据
     * @return 维度信息
     */
    public static JSONArray getIndexDimension(List<Map<String,Object>> indexDatas) {
        JSONArray indexDimension = new JSONArray();
        if(CollectionUtils.isEmpty(indexDatas)){
            return indexDimension;
        }

        // Each record's allDimension value is cast to JSONArray; records without one yield null,
        // and the loop skips them.
        List<JSONArray> allDimension = indexDatas.stream().map(e -> (JSONArray) e.get(IndexExcelEnum.allDimension.getCode())).collect(Collectors.toList());

        List<FourTuple<String, String, JSONObject, List<JSONObject>>> dimensionList = new ArrayList<>();

        // Keyed by dimensionNumber, so the first occurrence of a number fixes its name, id and
        // type, and later occurrences only add members.
        Map<String, FourTuple<String, String, JSONObject, List<JSONObject>>> dimensionMap = new HashMap<>();

        for(JSONArray dimensionArray : allDimension){
            if(dimensionArray == null){
                continue;
            }
            dimensionArray.forEach(item -> {
                JSONObject dimensionItem = (JSONObject) item;
                String dimensionNumber = dimensionItem.getString("dimensionNumber");
                String dimensionName = dimensionItem.getString("dimensionName");
                String dimensionId = dimensionItem.getString("dimensionId");
                String dimensionType = dimensionItem.getString("dimensionType");
                String memberName = dimensionItem.getString("name");
                String memberValue = dimensionItem.getString("value");
                JSONObject dimensionIdObj = new JSONObject();
                dimensionIdObj.put("dimensionId", dimensionId);
                dimensionIdObj.put("dimensionType", dimensionType);

                JSONObject member = new JSONObject();
                member.put("name", memberName);
                member.put("value", memberValue);

                // 判断是否维度是否存在 如果重复 维度值不相同的情况 则合并
                if (dimensionMap.containsKey(dimensionNumber)) {
                    FourTuple<String, String, JSONObject, List<JSONObject>> existingTuple = dimensionMap.get(dimensionNumber);
                    // A member is a duplicate when both name and value match, so name and value
                    // must be non-null once a dimension repeats. For example, records holding
                    // (x,1) and then (x,1),(y,2) for dimension d yield one entry d with members
                    // [(x,1),(y,2)].
                    boolean b = existingTuple.item4.stream().anyMatch(e -> memberName.equals(e.getString("name")) && memberValue.equals(e.getString("value")));
                    if (!b) {
                        existingTuple.item4.add(member);
                    }
                } else {
                    List<JSONObject> members = new ArrayList<>();
                    members.add(member);
                    FourTuple<String, String, JSONObject, List<JSONObject>> newTuple = new FourTuple<>(dimensionNumber, dimensionName, dimensionIdObj, members);
                    dimensionMap.put(dimensionNumber, newTuple);
                }

            });
        }

        // Dimension order follows HashMap iteration, not input order.
        dimensionList.addAll(dimensionMap.values());

        for (FourTuple<String, String, JSONObject, List<JSONObject>> dimension : dimensionList) {

            // Output keys are written in snake_case, and value holds the merged member list.
            JSONObject dimensionJson = new JSONObject();
            dimensionJson.put("dimension_number", dimension.item1);
            dimensionJson.put("dimension_name", dimension.item2);
            JSONObject idInfo = dimension.item3;
            dimensionJson.put("dimension_id", idInfo.getString("dimensionId"));
            dimensionJson.put("dimension_type", idInfo.getString("dimensionType"));
            dimensionJson.put("value", dimension.item4);
            indexDimension.add(dimensionJson);
        }
        return indexDimension;

    }


    /**
     * 获取图表表头，没有表头时返回不显示的表头
     * @param chartData 图表数据
     * @return 表头
     */
    public static JSONObject getHeader(JSONObject chartData){
        //表头
        JSONObject header = chartData.getJSONObject("header");
        // A null or empty header falls back to {"show":false}; chartData itself must be non-null.
        if(Objects.nonNull(header) && !header.isEmpty()){
            return header;
        }
        header = new JSONObject();
        header.put("show",false);
        return header;
    }

    /**
     * 构建下钻对象
     */
    public static void buildDrillinginData(DrillingInfo dto){
        List<Map<String, Object>> indexDatas = dto.getIndexDatas();
        String indexId = dto.getIndexId();
        String indexName = dto.getIndexName();
        JSONObject statisticObj = dto.getStatisticObj();
        JSONObject statisticsParam = dto.getStatisticsParam();
        String number = dto.getNumber();
        JSONObject chartData = dto.getChartData();
        List<DynamicObject> dyList = dto.getDyList();

        // Nothing is queued for empty index data or a saved number. Records already queued in
        // dyList with the same number are not checked.
        if(CollectionUtils.isEmpty(indexDatas)){
            return;
        }
        boolean exists = QueryServiceHelper.exists(DRILLINGIN_ENTITY_NAME, new QFilter("number", "=",number).toArray());
        if(exists){
            return;
        }
        // Dimensions and header are computed only after both guards pass.
        JSONArray dimension = getIndexDimension(indexDatas);
        //表头
        JSONObject header = getHeader(chartData);

        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(DRILLINGIN_ENTITY_NAME);
        dy.set("number",number);
        // manageid comes from the first index record only, or "" if missing.
        dy.set("manageid",Optional.ofNullable(indexDatas.get(0).get(IndexExcelEnum.manageId.getCode())).orElseGet(()->""));
        dy.set("header_tag",header.toJSONString());
        dy.set("indexid",indexId);
        dy.set("indexname",indexName);
        dy.set("statisticobj_tag",statisticObj.toJSONString());
        dy.set("indexparam_tag",statisticsParam.toJSONString());
        dy.set("dimension_tag",dimension.toJSONString());
        dyList.add(dy);
    }

    public static void sendDrillingBtn(String clientId){
        DrillinginAgentMsg drillinginAgentMsg = new DrillinginAgentMsg();
        JSONArray ja = new JSONArray();
        JSONObject jo = new JSONObject();
        jo.put("type", "drillingin");
        //下钻
        jo.put("label", ResManager.loadKDString("指标下钻", "DrillinginHelper_0", "fi-psa-assistant", new Object[0]));
        ja.add(jo);
        // 构造消息返回给web端
        drillinginAgentMsg.setContent(ja);
        // The message is sent as a one-element JSON array and then cached under the same client
        // id, so the button stays with the conversation.
        SseMessageSender.sendTaskFlowMsg(clientId, JSON.toJSONString(Collections.singletonList(drillinginAgentMsg)));
        ChatCacheHelper.cacheSaveAgentMsg(clientId, drillinginAgentMsg);
    }

    /**
     * 保存数据
     * @param dyList 待保存的数据
     */
    public static void saveDrillinginData(List<DynamicObject> dyList){
        // An empty list skips the save call.
        if(dyList.size()>0){
            SaveServiceHelper.save(dyList.toArray(new DynamicObject[0]));
        }
    }
}
