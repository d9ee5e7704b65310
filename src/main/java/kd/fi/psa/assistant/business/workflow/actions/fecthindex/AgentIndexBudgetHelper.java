/*
 * Looks up budget targets for indicators. queryBudgetTargetByIndexIds fetches enabled budget rows
 * for the given indicator and organization ids. getIndexBudgetTarget picks from those rows the
 * target for one organization, period and change type. When dimension values are supplied, the
 * target comes instead from the row's advanced dimension detail, a JSON array of dimension-value
 * groups, matched by getIndexBudgetTargetDetail.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class AgentIndexBudgetHelper {
    private static final Log logger = LogFactory.getLog(AgentIndexBudgetHelper.class);
    /**
     * 获取指标预算目标值
     * @param dynamicObjects 指标预算集合
     * @param org 组织id
     * @param period 期间id
     * @param variationtype 变动类型
     * @param dimensiondetail 预算维度参数
     * @return 预算目标值，未匹配时返回空串
     */
    public static String getIndexBudgetTarget(List<DynamicObject> dynamicObjects , Long org,Long period, String variationtype ,Map<String, Object> dimensiondetail) {
        for (DynamicObject dy : dynamicObjects){
            // getLong returns a primitive, so == unboxes org and period and compares them by
            // value; a null org, period or variationtype throws here.
            if(org==dy.getLong("orgfield") && period==dy.getLong("period") && variationtype.equals(dy.getString("variationtype"))){
                // With no dimension values, the row's plain target is returned as is. Otherwise a
                // row whose detail has no matching group is skipped, and the search continues with
                // later rows.
                if(CollectionUtils.isEmpty(dimensiondetail)){
                    return dy.getString("budgetarytarget");
                }
                String dimensiondetail_tag = getIndexBudgetTargetDetail(dy.getString("dimensiondetail_tag"), dimensiondetail);
                if(StringUtils.isNotEmpty(dimensiondetail_tag)){
                    return dimensiondetail_tag;
                }
            }
        }
        return "";
    }

    /**
     *  查询指标预算
     * @param index 指标id
     * @param bosOrgIds 组织id
     */
    public static DynamicObjectCollection queryBudgetTargetByIndexIds(List<Long> index, List<Long> bosOrgIds) {
        QFilter qFilter = new QFilter("enable","=","1");
        qFilter.and("index", "in", index);
        qFilter.and("orgfield", "in", bosOrgIds);
        //指标预算实体标识、指标.Id 指标.number、预算主体 param.org\期间、变动类型、单据内预算目标、高级选项multitext
        return QueryServiceHelper.query("psa_indexbudget","id,index.id,index.number,orgfield,period,variationtype,budgetarytarget,dimensiondetail_tag"
                                                          , qFilter.toArray());
    }


    /**
     * 按用户指定的维度匹配高级预算维度信息中的目标值
     * @param dimensiondetail_tag  高级预算维度信息
     * @param dimensiondetail 预算维度信息，key为维度名称
     * @return 匹配到的目标值，未匹配时返回空串
     */
    private static String getIndexBudgetTargetDetail(String dimensiondetail_tag,Map<String, Object> dimensiondetail) {
        // A row without advanced detail cannot match any dimension request.
        if (StringUtils.isEmpty(dimensiondetail_tag)) {
            return "";
        }
        // JSON数组，每个元素为一组维度取值，btarget为该组的目标值
        List<Map<String, Object>> maps = (List<Map<String, Object>>) SerializationUtils.fromJsonString(dimensiondetail_tag, List.class);
        // Each group is checked key by key in its map's iteration order. A mismatch moves to the
        // next group, and a group whose every dimension key agrees with the request returns its
        // btarget value.
        groups:
        for( Map<String,Object> map: maps){
            for (Map.Entry<String,Object> e : map.entrySet()) {
                String key = e.getKey();
                Object result = e.getValue();
                Object param = dimensiondetail.get(key);
                if("btarget".equals(key)){
                    continue;
                }
                // A null group value matches only an absent or null request value; a null group
                // value against a supplied request value is a mismatch.
                if (Objects.isNull(result) && Objects.isNull(param)) {
                    continue;
                }
                if (Objects.isNull(result) && !Objects.isNull(param)) {
                    continue groups;
                }
                if (Objects.isNull(result)) {
                    continue;
                }
                // String group values must equal the request value exactly.
                if(result instanceof String){
                  String resultStr=(String) result;
                    String paramStr=(String) param;
                    if (!resultStr.equals(paramStr)) {
                        continue groups;
                    }
                    continue;
                }
                // Other values are compared as longs after parsing their text, so group value 1001
                // and request "1001" match; a missing request value is a mismatch.
                long reLong = Long.parseLong(result+"");
                if (Objects.isNull(param)) {
                    continue groups;
                }
                long paLong = Long.parseLong(param+"");

                if (reLong != paLong) {
                    continue groups;
                }
            }
            if (map.containsKey("btarget")) {
                return (String) map.get("btarget");
            }
        }
        return "";
    }
}
