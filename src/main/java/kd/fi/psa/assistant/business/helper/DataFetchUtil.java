/*
 * Turns one indicator request in JSON into query parameters and runs one data fetch for each
 * period combination. For every entry of "list", setPeriodDimension may first add a period item to
 * the entry's items. PeriodTransformNewUtil.transform then derives PeriodTransform settings, and
 * for each setting the shared params map is filled and passed to MetricDynamicCalculation for the
 * INDEX_ANALYZE scene or to IndexDynamicCalculation otherwise. The results are collected in call
 * order.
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
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.IndexDynamicCalculation;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.MetricDynamicCalculation;
import kd.fi.psa.assistant.common.enums.SceneTypeEnum;
import kd.fi.psa.assistant.common.pojo.PeriodTransform;

/**
 * 指标取数工具
 */
public class DataFetchUtil {
    private static final Log logger = LogFactory.getLog(DataFetchUtil.class);

    public static List<Map<String, Object>> fetchDataFromInputNew(JSONObject indexInfo) {
        logger.info("<cwzdfx>--fetchDataFromInputNew 准备取数数据：{}", indexInfo);
        List<Map<String, Object>> result = new ArrayList<>(8);
        // 期间转换dto:PeriodTransform ，具体字段详见PeriodTransform类
        JSONObject index = indexInfo.getJSONObject("index");
        JSONObject dimensionTypeMap = indexInfo.getJSONObject("dimensionTypeMap");
        JSONObject dimensionMap = indexInfo.getJSONObject("dimensionMap");
        JSONArray list = indexInfo.getJSONArray("list");

        String sceneType = indexInfo.getString("sceneType");

        String periodKey = indexInfo.getString("periodKey");
        JSONObject statisticDimensions = indexInfo.getJSONObject("statistic");
        JSONArray statisticDimensionsValue = indexInfo.getJSONArray("statisticsDimensionArray");

        Map<String, Object> params = new HashMap<>(3);

        Map<String, Object> indexMap = new HashMap<>(2);
        String id = index.getString("id");// 指标id
        // The indicator id must be a numeric string; parseLong throws otherwise.
        indexMap.put("id", Long.parseLong(id));
        indexMap.put("name", index.getString("name"));
        params.put("index", indexMap);

        params.put("sceneType", sceneType);
        params.put("statisticDimensions", statisticDimensions);

        params.put("dimensionTypeMap", dimensionTypeMap);
        params.put("dimensionMap", dimensionMap);

        for (int i = 0; i < list.size(); i++) {

            JSONArray items = list.getJSONObject(i).getJSONArray("items");

            // Runs before transform because it adds the period item to items in place, so
            // transform already sees it.
            setPeriodDimension(periodKey, statisticDimensionsValue, params, items, statisticDimensions);

            // "list" is present only while transform runs and is removed afterwards, so the later
            // queries never receive it.
            params.put("list", items);

            // 函数使用统计口径，期间等信息
            List<PeriodTransform> transform = PeriodTransformNewUtil.transform(params, statisticDimensions);

            params.remove("list");

            logger.info("<cwzdfx>--期间转换结果：" + transform);

            // 根据dimension_number排除期间
            List<JSONObject> dimensionList = items.stream()
                    .filter(e -> !periodKey.equals(JSONObject.parseObject(JSON.toJSONString(e)).getString("dimension_number")))
                    .map(e -> JSONObject.parseObject(JSON.toJSONString(e))).collect(Collectors.toList());


            params.put("periodSource", dimensionMap.getString(periodKey));
            // 维度信息
            params.put("dimension", dimensionList);
            // 存在combine，需要遍历执行取数
            for (PeriodTransform dto : transform) {
                // The same params map is reused, and every transform entry overwrites these keys,
                // so each query sees only its own period settings. The dimension and periodSource
                // keys stay fixed for the whole list entry.
                params.put("combine", dto.getCombine());
                // 以下模块入参，具体字段详见PeriodTransform类参数描述
                params.put("auxiliaryChart", dto.getAuxiliaryChart());
                params.put("priorPeriod", dto.getPriorPeriod());
                params.put("samePeriod", dto.getSamePeriod());
                params.put("periodType", dto.getPeriodType());
                params.put("drawOrNot", dto.getDrawOrNot());

                logger.info("<cwzdfx>--取数工具查询数据入参：" + params);
                Map<String, Object> query = new HashMap<>();
                if (SceneTypeEnum.INDEX_ANALYZE.getValue().equals(sceneType)) {
                    query = MetricDynamicCalculation.query(params);

                } else {
                    query = IndexDynamicCalculation.query(params);
                }
                // 执行结果
                result.add(query);
            }
        }
        return result;
    }

    // 期间为统计维度下时，给期间添加默认参数
    private static void setPeriodDimension(String periodKey, JSONArray statisticDimensionsValue,
                                           Map<String, Object> params, JSONArray items, JSONObject statisticDimensions) {
        // statisticDimensions判空
        if (Objects.isNull(statisticDimensions)) {
            // Leaves items unchanged when there is no statistic setting, it has no
            // statistics_dimension, or no period key is given.
            return;
        }

        JSONArray statistics_dimension = statisticDimensions.getJSONArray("statistics_dimension");
        if (CollectionUtils.isEmpty(statistics_dimension)) {
            return;
        }

        if (StringUtils.isEmpty(periodKey)) {
            return;
        }

        // 判断期间是否在统计维度中 ：根据statisticDimensions中"statistics_dimension"下的维度是否有包含periodKey的字符串
        boolean flag = false;
        for (Object obj : statistics_dimension) {
            // Matches on the text of each dimension entry containing periodKey, not on equality.
            if (obj != null && obj.toString().contains(periodKey)) {
                flag = true;
                break;
            }
        }
        if (!flag) {
            return;
        }

        // 增加校验判空
        if (null != statisticDimensionsValue && statisticDimensionsValue.size() != 0) {
            for (Object obj : statisticDimensionsValue) {
                // Only values whose dimension_number equals the period key are copied into items;
                // values of other dimensions are ignored.
                JSONObject period = JSONObject.parseObject(JSON.toJSONString(obj));
                String dimensionNumber = period.getString("dimension_number");
                // 只处理期间
                if (!periodKey.equals(dimensionNumber)) {
                    continue;
                }
                items.add(period);
            }
        } else {
            // With no statistic values supplied, adds a default period item with a null value,
            // whose source comes from the request's dimension map.
            JSONObject period = new JSONObject();
            period.put("dimension_number", periodKey);
            period.put("name", "period");
            period.put("value", null);
            Map<String, String> dimensionMap = (Map<String, String>) params.getOrDefault("dimensionMap", Collections.emptyMap());
            period.put("dimension_source", dimensionMap.get(periodKey));
            items.add(period);
        }
    }
}
