/*
 * Stores and reads back chart-switch snapshots in psa_diagrams_data, keyed by number. A caller
 * gets a number from generateNumber and queues a new record with buildDiagramsDy into the list
 * held by the DiagramSwitch. The whole list is then persisted in one saveDiagramsData call, and
 * getDiagramsData later reads the stored fields back by that number.
 */
package kd.fi.psa.assistant.business.workflow.actions.render.statistic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.psa.assistant.common.enums.IndexExcelEnum;
import kd.fi.psa.assistant.common.pojo.DiagramSwitch;

public class DiagramsHelper {

    /**
     * 构建对象
     * @param dto 图表切换信息
     */
    public static void buildDiagramsDy(DiagramSwitch dto){
        List<Map<String, Object>> indexDatas = dto.getIndexDatas();
        String indexId = dto.getIndexId();
        String askIndexName = dto.getIndexName();
        JSONObject statisticObj = dto.getStatisticObj();
        JSONObject statisticsParam = dto.getStatisticsParam();
        String number = dto.getNumber();
        List<DynamicObject> dyList = dto.getDyList();

        // Nothing is queued for empty index data or for a number already saved. The check only
        // sees saved rows, so two builds with one number before a save both queue a record.
        if(CollectionUtils.isEmpty(indexDatas)){
            return;
        }
        boolean exists = QueryServiceHelper.exists("psa_diagrams_data", new QFilter("number", "=", number).toArray());
        if(exists){
            return;
        }

        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("psa_diagrams_data");
        dy.set("number",number);
        dy.set("indexdatas_tag", JSON.toJSONString(indexDatas));
        dy.set("indexid",indexId);
        // manageid comes from the first index record only, or "" when that key is absent.
        dy.set("manageid",Optional.ofNullable(indexDatas.get(0).get(IndexExcelEnum.manageId.getCode())).orElseGet(()->""));
        dy.set("indexname",askIndexName);
        // statisticObj and statisticsParam are serialized unconditionally, so both must be
        // non-null.
        dy.set("statisticobj_tag",statisticObj.toJSONString());
        dy.set("indexparam_tag",statisticsParam.toJSONString());
        dyList.add(dy);
    }

    /**
     * 保存数据
     * @param dyList 待保存的数据
     */
    public static void saveDiagramsData(List<DynamicObject> dyList){
        // An empty list skips the save call.
        if(dyList.size()>0){
            SaveServiceHelper.save(dyList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 判断编码是否存在，存在则用之前的，不存在则生成新的
     * @param number 编码
     * @return 编码
     */
    public static String generateNumber(String number){
        // An existing number is reused so later calls address the same record; otherwise a random
        // UUID string becomes the number.
        if(!StringUtils.isEmpty(number)){
            return number;
        }
        return UUID.randomUUID().toString();
    }

    /**
     * 按编码查询图表数据
     * @param number 编码
     * @return 图表数据
     */
    public static DynamicObject getDiagramsData(String number){
        QFilter filter = new QFilter("number", "=",number);
        // Selects exactly the fields buildDiagramsDy fills, with JSON kept as text in the _tag
        // fields.
        return QueryServiceHelper.queryOne("psa_diagrams_data",
                "number,indexdatas_tag,indexid,manageid,indexname,statisticobj_tag,indexparam_tag", filter.toArray());
    }
}
