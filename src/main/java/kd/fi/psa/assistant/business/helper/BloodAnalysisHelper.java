/*
 * Runs an indicator lineage analysis for the assistant and records the parameters it used. The
 * public entry point reads the indicator id from the analysisParams JSON, loads the agent
 * indicator from cache, resolves its measure id and a period from last month, then asks
 * IndexTraceHelper for traces filtered by the current user's org and that period. The traces are
 * wrapped in a header/results/detail JSON for display, and the chosen org and period are saved as
 * chat parameter history. Every org-dependent step reads the org from the current RequestContext.
 */
package kd.fi.psa.assistant.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.psa.assistant.business.workflow.actions.trace.IndexTraceAction;
import kd.fi.psa.assistant.business.workflow.actions.trace.IndexTraceHelper;
import kd.fi.psa.assistant.business.workflow.actions.trend.TrendAnalysisDto;
import kd.fi.psa.assistant.business.workflow.actions.trend.TrendAnalysisHelper;
import kd.fi.psa.assistant.common.enums.SearchMode;
import kd.fi.psa.assistant.common.enums.SearchScope;
import kd.fi.psa.assistant.common.pojo.QueryIndexBaseParam;
import kd.fi.psa.assistant.common.utils.DateUtil;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class BloodAnalysisHelper {

    /**
     * Expects inputParam to hold analysisParams (JSON with indexId), plus runId and identifyType
     * for the history record; indexId must be a numeric string because it is parsed with
     * Long.valueOf.
     */
    public static JSONObject buildJsonObj(Map<String, String> inputParam) {
        String analysisParams = inputParam.get("analysisParams");
        // 分析参数需要：指标ID
        JSONObject jsonObj = JSON.parseObject(analysisParams);
        String agentIndexId = jsonObj.getString("indexId");
        DynamicObject agentIndexDynObj = getAgentIndexDynObj(agentIndexId);
        // 取数参数需要：组织维度的组织取值编码、期间维度的期间取值ID、期间维度的期间取值编码、用数参数
        TrendAnalysisDto trendAnalysisDto = TrendAnalysisHelper.queryAgentIndexParam(agentIndexId);
        // Can be null for a multi-aspect indicator with no annual_analysis entry; the null then
        // goes into the query and appears in the detail as the text "null".
        Long fasIndexId = getFasIndexId(agentIndexDynObj);

        // 血缘分析参数
        QueryIndexBaseParam queryIndexBaseParam = new QueryIndexBaseParam();
        queryIndexBaseParam.setAgentIndexId(Long.valueOf(agentIndexId));
        queryIndexBaseParam.setOrgNumber(trendAnalysisDto.getDimensionOrgNum());
        queryIndexBaseParam.setFasIndexId(fasIndexId);
        // 组装期间维度参数
        queryIndexBaseParam.setPeriodNumber(trendAnalysisDto.getDimensionPeriodNum());
        // If several periods match, the one taken as first comes from HashMap iteration order, not
        // from period order.
        Map<Long, String> periodIdMap = getPeriodIdMap(trendAnalysisDto.getDimensionPeriodSource());
        Map.Entry<Long, String> firstEntry = periodIdMap.isEmpty() ? null : periodIdMap.entrySet()
                .iterator()
                .next();
        // With no matching period the id is null and the name empty; both still go into the
        // filters and the history map.
        Long periodId = Objects.nonNull(firstEntry) ? firstEntry.getKey() : null;
        String periodName = Objects.nonNull(firstEntry) ? firstEntry.getValue() : "";
        Map<String, Object[]> dimFilters = new HashMap<>();
        // The org filter is always the current user's org, never a value taken from inputParam.
        dimFilters.put(trendAnalysisDto.getDimensionOrgNum(), new Object[]{RequestContext.get().getOrgId()});
        dimFilters.put(trendAnalysisDto.getDimensionPeriodNum(), new Object[]{periodId});
        queryIndexBaseParam.setDimFilters(dimFilters);

        // Keyed by dimension number, each inner map pairs one chosen value id with its display
        // name; saveParamHistory later flattens these into one id-to-name map.
        Map<String, Map<Object, String>> valueIdNameMap = new HashMap<>(16);
        valueIdNameMap.put(trendAnalysisDto.getDimensionPeriodNum(), Collections.singletonMap(periodId, periodName));
        // 记录当前用户所属的组织名称
        valueIdNameMap.put(trendAnalysisDto.getDimensionOrgNum(), Collections.singletonMap(RequestContext.get().getOrgId(), TrendAnalysisHelper.getCurrentUserOrgName()));

        // Searches the lineage scope in global mode with an empty extra list; the same traces feed
        // both the detail panel and the results array.
        List<Map<String, Object>> indexTraces = IndexTraceHelper.getIndexTrace(inputParam, queryIndexBaseParam, new ArrayList<>(), SearchScope.INDEX_BLOOD, SearchMode.GLOBAL);
        JSONObject detail = IndexTraceAction.getIndexTraceDetail(indexTraces);
        detail.put("agentIndexId", agentIndexId);
        detail.put("fasIndexId", String.valueOf(fasIndexId));
        JSONObject result = buildJsonObj(periodName, indexTraces);
        result.put("detail", detail);

        //保存历史记录
        saveParamHistory(inputParam, valueIdNameMap, trendAnalysisDto);

        return result;
    }

    /**
     * Builds {identifyType, runId, dimensionParams:[{index:{name,id}, list:[...]}]} and hands the
     * serialized string to ChatHistoryHelper.
     */
    private static void saveParamHistory(Map<String, String> params, Map<String, Map<Object, String>> valueIdNameMap, TrendAnalysisDto trendAnalysisDto) {
        String runId = params.get("runId");
        String identifyType = params.get("identifyType");
        JSONObject param = new JSONObject();
        param.put("identifyType", identifyType);
        param.put("runId", runId);
        JSONArray dimensionParams = new JSONArray();
        param.put("dimensionParams", dimensionParams);
        //组装维度参数
        JSONObject dimensionParam = new JSONObject();
        dimensionParams.add(dimensionParam);

        //组装指标参数
        String indexname = trendAnalysisDto.getAgentIndexName();
        String agentIndexId = trendAnalysisDto.getAgentIndexId();
        JSONObject index = new JSONObject();
        index.put("name", indexname);
        index.put("id", String.valueOf(agentIndexId));
        dimensionParam.put("index", index);

        //组装列表
        JSONArray list = new JSONArray();
        dimensionParam.put("list", list);

        long orgId = RequestContext.get().getOrgId();
        // Merges the per-dimension maps into one id-to-name map, keeping the first name on a
        // duplicate id. Example: {period:{1001:"P"}, org:{100:"Org"}} becomes {1001:"P",
        // 100:"Org"}.
        Map<Object, String> flatValueMap = valueIdNameMap.values().stream().flatMap(map -> map.entrySet().stream()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (v1, v2) -> v1));
        flatValueMap.keySet().forEach(id->{
            // An id is written as the org entry only when it is a Long equal to the current org
            // id; every other id, including a null period id, is written as a period entry.
            if (id instanceof Long && ((Long)id).longValue() == orgId) {
                JSONObject org = new JSONObject();
                org.put("name", flatValueMap.get(id));
                org.put("id", orgId);
                JSONArray value = new JSONArray();
                value.add(org);
                JSONObject orgParam = new JSONObject();
                orgParam.put("dimension_number", trendAnalysisDto.getDimensionOrgNum());
                orgParam.put("name", trendAnalysisDto.getDimensionOrgName());
                orgParam.put("dimension_source", trendAnalysisDto.getDimensionOrgSource());
                orgParam.put("value", value);
                list.add(orgParam);
            } else {
                JSONObject period = new JSONObject();
                period.put("name", flatValueMap.get(id));
                period.put("id", id);
                JSONArray value = new JSONArray();
                value.add(period);
                JSONObject periodParam = new JSONObject();
                periodParam.put("dimension_number", trendAnalysisDto.getDimensionPeriodNum());
                periodParam.put("name", trendAnalysisDto.getDimensionPeriodName());
                periodParam.put("dimension_source", trendAnalysisDto.getDimensionPeriodSource());
                periodParam.put("value", value);
                list.add(periodParam);
            }
        });

        ChatHistoryHelper.saveParamHistory(JSON.toJSONString(param));
    }

    /**
     * Builds the display payload: the header shows the current org, the period label and the
     * industry from system parameters, and results holds the trace maps in the order received.
     */
    @NotNull
    private static JSONObject buildJsonObj(String  periodName, List<Map<String, Object>> indexTraces) {
        JSONObject header = new JSONObject();
        header.put("show", true);
        header.put("org", TrendAnalysisHelper.getCurrentUserOrgName());
        header.put("period", ResManager.loadKDString("期间：%s", "BloodAnalysisHelper_1", "fi-psa-assistant", periodName));
        String desc = ResManager.loadKDString("所属行业：%s", "BloodAnalysisHelper_0", "fi-psa-assistant");
        header.put("other", String.format(desc, getSysParamIndustry()));
        JSONArray results = new JSONArray();
        results.addAll(indexTraces);
        JSONObject root = new JSONObject();
        root.put("header", header);
        root.put("results", results);
        return root;
    }

    /**
     * Reads the psa app's industry parameter for the current org; the cached value is treated as a
     * map whose name entry is itself a map holding a zh_CN text. Returns an empty string when the
     * parameter is absent or blank.
     */
    private static String getSysParamIndustry() {
        Long orgId = RequestContext.get().getOrgId();
        final AppParam param = new AppParam(AppMetadataCache.getAppInfo("psa").getId(), orgId);
        final Object industryObj = SystemParamServiceHelper.loadAppParameterFromCache(param, "industry");
        if(industryObj != null && !StringUtils.isEmpty(industryObj.toString())) {
            Map map = (Map) industryObj;
            return (String) ((Map<?, ?>)map.get("name")).get("zh_CN");
        }
        return "";
    }


    /**
     * For a multi-aspect indicator, returns the index_fasindex id of the first entry, in entry
     * order, that lists an annual_analysis scene, or null if none does; otherwise returns the
     * indicator's own fasindex id.
     */
    private static Long getFasIndexId(DynamicObject agentIndexDynObj) {
        // 是否多维分析。true按指标条目指定分析场景，false用指标指定分析场景
        boolean isMulAspect = agentIndexDynObj.getBoolean("mulaspect");
        if(isMulAspect) {
            DynamicObjectCollection indexEntryList = agentIndexDynObj.getDynamicObjectCollection("indexentry");
            for (DynamicObject indexEntry : indexEntryList) {
                DynamicObjectCollection indexAnalysisSceneList = indexEntry.getDynamicObjectCollection("index_analysisscene");
                for (DynamicObject indexAnalysisScene : indexAnalysisSceneList) {
                    DynamicObject indexAnalysisSceneItem = indexAnalysisScene.getDynamicObject("fbasedataid");
                    // 指标条目的分析场景等于年度分析，则取对应的指标条目的度量
                    String number = indexAnalysisSceneItem.getString("number");
                    if(StringUtils.equals(number, "annual_analysis")) {
                        // 取对应的指标条目的度量
                        return indexEntry.getDynamicObject("index_fasindex")
                                .getLong("id");
                    }
                }
            }
            return null;
        } else {
            // 取对应的指标的度量
            return agentIndexDynObj.getDynamicObject("fasindex")
                    .getLong("id");
        }
    }

    /**
     * Long.valueOf makes a non-numeric id throw NumberFormatException before any load is tried.
     */
    private static DynamicObject getAgentIndexDynObj(String indexId) {
        // 从缓存加载智能体指标
        return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(indexId), "psa_agentindex");
    }


    /**
     * 获取上月的最后一天
     */
    private static java.util.Date getLastDayOfPreviousMonth() {
        // Any day moves to day 1 of its month and then back one day, giving the last day of the
        // previous month whatever its length.
        LocalDate lastDay = LocalDate.now().withDayOfMonth(1).minusDays(1);//上月的最后一天
        // Midnight in the JVM's default zone, so the resulting instant depends on the server's
        // time zone setting.
        ZonedDateTime zdt = lastDay.atStartOfDay(ZoneId.systemDefault());
        return Date.from(zdt.toInstant());
    }

    private static Map<Long, String> getPeriodIdMap(String dimensionPeriodSource) {
        // Asks DateUtil for a start/end pair built from last month's last day with offset 0, then
        // fetches the periods of the given source in that range; the "0" and "4" arguments are
        // passed through as they stand.
        java.util.Date[] dates = DateUtil.getPushForwardMonthStartEnd(getLastDayOfPreviousMonth(), 0);
        DynamicObjectCollection dynamicObjects = PeriodTransformNewUtil.queryAllPeriodByStartEndTime(dates, dimensionPeriodSource, "0", "4");

        Map<Long, String> periodMap = Maps.newHashMap();
        for (DynamicObject dy : dynamicObjects) {
            // A repeated id overwrites the earlier name.
            periodMap.put(dy.getLong("id"), dy.getString("name"));
        }

        return periodMap;
    }

}
