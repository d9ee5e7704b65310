/*
 * Builds, for each index chosen earlier in the workflow, the dimension metadata that parameter
 * handling needs. action reads the index list, taking it from indexParamConfirm when isSatisfy is
 * not "true", caches it locally per session, and loads the enabled psa_agentindex records. For
 * each index, getDimensions sorts the dimension ids by role and collects defaults for necessary
 * dimensions. The matching psa_dimension records are then loaded to build per-index maps of number
 * to source key, name, role code and period. Results go back as JSON strings keyed by index id,
 * together with a display list and a merged role map.
 */
package kd.fi.psa.assistant.business.workflow.actions.paramclear;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.psa.assistant.business.helper.ChainThinkingHelper;
import kd.fi.psa.assistant.common.enums.ThinkCategoryType;
import kd.fi.psa.assistant.common.helper.LocalCacheHelper;
import kd.fi.psa.assistant.mservice.AbstractGPTAction;

import org.apache.commons.lang3.time.StopWatch;

/**
 * @Description: 维度准备动作
 */
public class DimensionPrepareAction extends AbstractGPTAction {

    private static final Log logger = LogFactory.getLog(DimensionPrepareAction.class);

    @Override
    public Map<String, String> action(String action, Map<String, String> inputParam) {
        logger.info("DimensionPrepareAction action {}, params {}", action, inputParam);
        String isSatisfy = inputParam.get("isSatisfy");
        String indexParam = inputParam.get("indexParam");
        String chatSessionId = inputParam.get("chatSessionId");

        String clientId = inputParam.get("clientId");
        // Boolean.parseBoolean is true only for "true" in any case, so null or any other value
        // makes the confirmed index list and its client id replace the originals.
        if (!Boolean.parseBoolean(isSatisfy)) {
            indexParam = inputParam.get("indexParamConfirm");
            clientId = inputParam.get("indexParamClientId");
        }

        // 发送思考链信息 -- 统计维度
        ChainThinkingHelper.sendChainThinkingMsg(clientId, chatSessionId, ThinkCategoryType.STATISTIC_DIMENSION);

        // 解析indexparam
        JSONArray items = JSONArray.parseArray(indexParam);
        // Every element must be a JSON object or the cast fails. The list is cached under
        // "IndexClear" plus the session id.
        List<JSONObject> indexInfos = items.stream().map(v -> (JSONObject) v).collect(Collectors.toList());
        LocalCacheHelper.put("IndexClear" + chatSessionId, indexInfos);

        StopWatch sw = new StopWatch(ResManager.loadKDString("耗时统计", "DimensionPrepareAction_0", "fi-psa-assistant", new Object[0]));
        sw.start();

        // 查询所有可用指标
        Map<Object, DynamicObject> allindex = BusinessDataServiceHelper.loadFromCache("psa_agentindex", new QFilter("enable", "in", "1").toArray());

        JSONObject statisticsParamObj = new JSONObject();
        JSONArray statisticsdimresult = new JSONArray(8);
        Map<String, String> allDimensionTypeMap = new HashMap<>(8);
        // Each entry is looked up in the enabled-index map loaded once above, rather than queried
        // per index.
        for (JSONObject jsonObject : indexInfos) {
            JSONObject titleObj = jsonObject.getJSONObject("title");
            String titleId = titleObj.getString("id");
            // Entries whose title has no id are skipped and leave no trace in any output.
            if (StringUtils.isEmpty(titleId)) {
                continue;
            }
            JSONObject sPObjJSONObj = new JSONObject();
            JSONObject statisticsdim = new JSONObject();
            String tagName = jsonObject.getString("tagName");
            statisticsdim.put("index_name", tagName);

            titleObj.getString("name");
            List<DynamicObject> dynamicObjects = new ArrayList<>(8);
            // The title id is parsed as a long for the lookup; a non-numeric id throws
            // NumberFormatException.
            DynamicObject indexObj = allindex.get(Long.parseLong(titleId));
            if (indexObj != null) {
                dynamicObjects.add(indexObj);
            }

            // 维度id列表
            Set<Long> dimensionids = new HashSet<>();

            Set<Long> optionalDimensionids = new HashSet<>();

            Set<Long> necessaryDimensionids = new HashSet<>();

            Set<Long> orgDimensionids = new HashSet<>();

            Set<Long> periodDimensionids = new HashSet<>();

            // 按类型收集维度id，并获取必要维度的默认值
            JSONObject dimensionsDefaultValues = getDimensions(dynamicObjects, orgDimensionids, periodDimensionids, dimensionids, optionalDimensionids, necessaryDimensionids);

            // 查询指定类型的维度信息
            List<String> dimensiontypeList = Arrays.asList("4", "2", "1");
            // getDimensions, called just above, fills the five id sets passed to it and must run
            // first, because dimensionids limits this query. Only dimension types "4", "2" and "1"
            // are loaded, and the type check in the loop below repeats that filter on each record.
            List<QFilter> qFilters = new ArrayList<>(8);
            qFilters.add(new QFilter("id", "in", dimensionids));
            qFilters.add(new QFilter("dimensiontype", "in", dimensiontypeList));
            Map<Object, DynamicObject> paDimension = BusinessDataServiceHelper.loadFromCache("psa_dimension", qFilters.toArray(new QFilter[qFilters.size()]));

            Map<String, String> dimensionMap = new HashMap<>(8);
            Map<String, String> dimensionNameMap = new HashMap<>(8);
            Set<String> optionalDimensionNumber = new HashSet<>();
            // 组织维度为0，期间维度为1，必要维度为9，可选维度为10
            Map<String, String> dimensionTypeMap = new HashMap<>(8);
            // 返回的维度列表，格式为 编码(名称)
            List<String> valueDimensions = new ArrayList<>(8);
            Map<String, String> periodDimensionMap = new HashMap<>(periodDimensionids.size());
            for (DynamicObject v : paDimension.values()) {
                String dimensiontype = v.getString("dimensiontype");
                // 非指定类型的维度直接过滤掉
                if (!dimensiontypeList.contains(dimensiontype)) {
                    continue;
                }
                // Types "1" and "4" use the dimension source's id as the key. Type "2" uses
                // "assistantsource" followed by the assistant source id, for example
                // "assistantsource42" for id 42.
                String dimensionSourceKey = !"1".equals(dimensiontype) && !"4".equals(dimensiontype)
                        ? "assistantsource" + v.getDynamicObject("assistantsource").getLong("id") :
                        v.getDynamicObject("dimensionsource").getString("id");
                String dimensionNumber = v.getString("number");
                String dimensionName = v.getString("name");
                String valueDimension = dimensionNumber + "(" + dimensionName + ")";
                valueDimensions.add(valueDimension);
                long id = v.getLong("id");
                // When two records share a number, the first one seen keeps its name and source
                // key.
                if (!dimensionNameMap.containsKey(dimensionNumber)) {
                    dimensionNameMap.put(dimensionNumber, dimensionName);
                }
                if (!dimensionMap.containsKey(dimensionNumber)) {
                    dimensionMap.put(dimensionNumber, dimensionSourceKey);
                }
                // The role checks run in the order optional, necessary, organization, period, so a
                // later match overwrites an earlier one in dimensionTypeMap. For example, an id
                // that is in both the necessary and the period sets ends up as "1". Optional ids
                // have already had every needed id removed, so "10" survives only for purely
                // optional dimensions.
                if (optionalDimensionids.contains(id)) {
                    optionalDimensionNumber.add(dimensionNumber);
                    //可选维度
                    dimensionTypeMap.put(dimensionNumber, "10");
                }
                if (necessaryDimensionids.contains(id)) {
                    //必要维度
                    dimensionTypeMap.put(dimensionNumber, "9");
                }
                if (orgDimensionids.contains(id)) {
                    //组织维度
                    dimensionTypeMap.put(dimensionNumber, "0");
                }
                if (periodDimensionids.contains(id)) {
                    //期间维度
                    dimensionTypeMap.put(dimensionNumber, "1");
                    periodDimensionMap.put(dimensionNumber, dimensionName);
                }
            }
            // Merging into allDimensionTypeMap lets a later index overwrite the code of a number
            // it shares with an earlier index.
            allDimensionTypeMap.putAll(dimensionTypeMap);
            logger.info("DimensionPrepareAction index info query：{}", sw);
            // Each map is stored as its own JSON string inside the per-index object, so a reader
            // must parse twice.
            sPObjJSONObj.put("dimensionTypeMap", SerializationUtils.toJsonString(dimensionTypeMap));
            sPObjJSONObj.put("dimensionMapStr", SerializationUtils.toJsonString(dimensionMap));
            sPObjJSONObj.put("optionalDimensionNumberStr", SerializationUtils.toJsonString(optionalDimensionNumber));
            sPObjJSONObj.put("dimensionNameMapStr", SerializationUtils.toJsonString(dimensionNameMap));
            sPObjJSONObj.put("periodDimensionMap", SerializationUtils.toJsonString(periodDimensionMap));
            sPObjJSONObj.put("dimensionsDefaultValues", dimensionsDefaultValues.toJSONString());

            // The per-index object is keyed by title id. statisticsdimresult holds the tag name
            // and the "number(name)" list for each index, in input order.
            statisticsParamObj.put(titleId, sPObjJSONObj);
            statisticsdim.put("dimensions", valueDimensions);
            statisticsdimresult.add(statisticsdim);
        }
        Map<String, String> returnMap = new HashMap<>(2);
        returnMap.put("statisticsParam", statisticsParamObj.toJSONString());
        returnMap.put("statisticsdimresult", statisticsdimresult.toJSONString());
        returnMap.put("allDimensionTypeMap", JSON.toJSONString(allDimensionTypeMap));
        // indexClientId returns whichever client id was chosen above, which may be the confirmed
        // one.
        returnMap.put("indexClientId", clientId);
        logger.info("DimensionPrepareAction result：{}", returnMap);
        return returnMap;
    }

    /**
     * 获取维度定义
     *
     * @param dynamicObjects          dynamicObjects
     * @param orgDimensionids         orgDimensionids
     * @param periodDimensionids      periodDimensionids
     * @param dimensionids            dimensionids
     * @param optionalDimensionids    optionalDimensionids
     * @param necessaryDimensionids   necessaryDimensionids
     */
    private static JSONObject getDimensions(List<DynamicObject> dynamicObjects,
                                            Set<Long> orgDimensionids,
                                            Set<Long> periodDimensionids,
                                            Set<Long> dimensionids,
                                            Set<Long> optionalDimensionids,
                                            Set<Long> necessaryDimensionids) {
        JSONObject necessaryDefaultValue = new JSONObject();
        Set<Long> allNeedDimensionids = new HashSet<>();
        // With no records the sets are left untouched and an empty default object is returned.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return necessaryDefaultValue;
        }
        for (DynamicObject dy : dynamicObjects) {
            DynamicObjectCollection dimentry = dy.getDynamicObjectCollection("dimentry");
            for (DynamicObject dimensionInfo : dimentry) {
                long dimensionId = dimensionInfo.getLong("dimension.id");
                String dimnesstype = dimensionInfo.getString("dimnesstype");
                String dimtotaldesc = dimensionInfo.getString("dimtotaldesc");
                String dimtotalvalue = dimensionInfo.getString("dimtotalvalue");
                // Per the role codes noted in action, dimnesstype "0" is organization, "1" period,
                // "9" necessary, and anything else, null included, optional. Every id also goes
                // into dimensionids.
                if ("0".equals(dimnesstype)) {
                    orgDimensionids.add(dimensionId);
                    allNeedDimensionids.add(dimensionId);
                } else if ("1".equals(dimnesstype)) {
                    periodDimensionids.add(dimensionId);
                    allNeedDimensionids.add(dimensionId);
                } else if ("9".equals(dimnesstype)) {
                    // A default is recorded only when both value and description are non-empty. It
                    // is keyed by dimension number and holds the two fields.
                    if (StringUtils.isNotEmpty(dimtotalvalue) && StringUtils.isNotEmpty(dimtotaldesc)) {
                        String dimensionNumber = dimensionInfo.getString("dimension.number");
                        JSONObject valueObj = new JSONObject();
                        valueObj.put("dimtotalvalue", dimtotalvalue);
                        valueObj.put("dimtotaldesc", dimtotaldesc);
                        necessaryDefaultValue.put(dimensionNumber, valueObj);
                    }
                    necessaryDimensionids.add(dimensionId);
                    allNeedDimensionids.add(dimensionId);
                } else {
                    optionalDimensionids.add(dimensionId);
                }
                dimensionids.add(dimensionId);
            }
        }

        // 校验可选和必要的维度是否有重复定义 以需要为主 去除可选重复定义的维度
        for (Long dimensionId : allNeedDimensionids) {
            // A dimension listed as optional on one row and as needed on another is treated as
            // needed. The removal happens after all rows are read, so row order does not matter.
            optionalDimensionids.remove(dimensionId);
        }
        return necessaryDefaultValue;
    }

}
