/*
 * Runs the index-trace step of a chat workflow. It reads an index number from the analysis
 * parameters and loads that index's stored record. It then splits the record's dimension values
 * into one filter set per organization-period pair and queries the trace for every pair in
 * parallel on a shared pool. getIndexTraceDetail condenses each pair's trace into a lineage tree
 * and an analysis chart. The collected results are written back into the input map under "result",
 * saved to parameter history when a run id is cached, and queued for rendering as a BLOOD agent.
 */
package kd.fi.psa.assistant.business.workflow.actions.trace;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.psa.assistant.business.helper.ChainThinkingHelper;
import kd.fi.psa.assistant.business.helper.ChatHistoryHelper;
import kd.fi.psa.assistant.business.sse.utils.ChatMsgSender;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.MetricQueryUtil;
import kd.fi.psa.assistant.business.workflow.actions.render.InvokeRenderHelper;
import kd.fi.psa.assistant.business.workflow.actions.render.statistic.DrillinginHelper;
import kd.fi.psa.assistant.common.enums.AgentEnum;
import kd.fi.psa.assistant.common.enums.AnalysisTypeEnum;
import kd.fi.psa.assistant.common.enums.ClassificationEnum;
import kd.fi.psa.assistant.common.enums.SearchMode;
import kd.fi.psa.assistant.common.enums.SearchScope;
import kd.fi.psa.assistant.common.enums.ThinkCategoryType;
import kd.fi.psa.assistant.common.helper.DistributedCacheHelper;
import kd.fi.psa.assistant.common.pojo.BizRenderInfo;
import kd.fi.psa.assistant.common.pojo.ChainThinkInfo;
import kd.fi.psa.assistant.common.pojo.QueryIndexBaseParam;
import kd.fi.psa.assistant.mservice.AbstractGPTAction;

/**
 * 指标问答-指标溯源 Action
 */
public class IndexTraceAction extends AbstractGPTAction {

    private static final Log log = LogFactory.getLog(IndexTraceAction.class);

    /**
     * Lazily created by getThreadPool and shared by every instance of this class; it is never shut
     * down here. volatile is what makes the double-checked locking in getThreadPool publish a
     * fully built pool to other threads.
     */
    private static volatile ThreadPool THREADPOOL;

    @Override
    public Map<String, String> action(String action, Map<String, String> inputParam) {

        log.info("IndexTraceAction Action: {}, Params: {}", action, JSON.toJSONString(inputParam));

        String chatSessionId = inputParam.getOrDefault("chatSessionId", "");
        String identifyType = inputParam.getOrDefault("identifyType", "");
        String userInput = inputParam.getOrDefault("userInput", "");
        // 分析参数
        String analysisParams = inputParam.get("analysisParams");
        // 请求ID
        String clientId = inputParam.get("clientId");

        // The thinking-finished message is sent before the blank check below, so the client always
        // gets it, even when the method returns early.
        ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.INTENT, ClassificationEnum.MANAGEMENT_DIAGNOSIS.getBridge());

        // 发送思考结束信息
        ChainThinkingHelper.sendChainThinkingFinishedMsg(clientId, chatSessionId, thinkInfo);

        // This early exit returns an empty map instead of inputParam, so the caller sees no
        // "result" key at all.
        if (StringUtils.isBlank(analysisParams)) {
            log.warn("fi-psa，指标追溯，分析参数为空，直接返回");
            return Collections.emptyMap();
        }

        try {
            // 解析分析参数
            JSONObject analysisParamObj = JSON.parseObject(analysisParams);
            String number = analysisParamObj.getString("number");

            // 根据编号查询指标信息
            DynamicObject info = DrillinginHelper.loadByNumber(number);
            if (info == null) {
                log.warn("fi-psa，指标追溯，未找到编号为 {} 的指标信息", number);
                return Collections.emptyMap();
            }
            // agentIndexId selects the agent index record and the statistic entry. fasIndexId is
            // only passed through to the trace query and the detail.
            Long agentIndexId = info.getLong("indexid");
            Long fasIndexId = info.getLong("manageid");
            // 维度信息
            JSONArray dimensions = JSON.parseArray(info.getString("dimension_tag"));
            JSONObject headerJson = JSON.parseObject(info.getString("header_tag"));
            JSONObject statisticObj = JSON.parseObject(info.getString("statisticobj_tag"));
            // extractDimensionNumber throws when the agent index has no entry of the given type.
            // That exception lands in the outer catch below and is reported to the client as a
            // failure.
            String orgNumber = extractDimensionNumber(agentIndexId, "0");
            String periodNumber = extractDimensionNumber(agentIndexId, "1");

            // （每个组织-期间）的维度组合过滤条件，【维度过滤条件】+【表头维度值】
            List<Map<String, Object>> dimFilterResults = buildDimFilters(dimensions, orgNumber, periodNumber, headerJson);
            // The list is empty when statisticobj_tag is missing, has no entry keyed by the agent
            // index id, or that entry has no analysis_type.
            List<String> analyzeTypes = Optional.ofNullable(statisticObj)
                    .map(obj -> obj.getJSONObject(String.valueOf(agentIndexId)))
                    .map(json -> json.getString("analysis_type"))
                    .map(this::buildAnalyzeTypes)
                    .orElseGet(Collections::emptyList);
            // Every task is submitted before any is awaited, so all organization-period pairs are
            // queried at the same time.
            ThreadPool threadPool = getThreadPool();
            List<Future<Map<String, Object>>> futures = new ArrayList<>(dimFilterResults.size());
            for (Map<String, Object> dimFilterResult : dimFilterResults) {
                Map<String, Object[]> filters = (Map<String, Object[]>) dimFilterResult.get("filters");
                Map<String, Object> header = (Map<String, Object>) dimFilterResult.get("header");
                futures.add(threadPool.submit(() -> {
                    // Each task gets its own filters map from buildDimFilters, but all tasks share
                    // inputParam and analyzeTypes. Scope and mode are fixed to ALL and GLOBAL.
                    List<Map<String, Object>> indexTrace = IndexTraceHelper.getIndexTrace(inputParam, new QueryIndexBaseParam(agentIndexId, fasIndexId, orgNumber, periodNumber, filters), analyzeTypes, SearchScope.ALL, SearchMode.GLOBAL);
                    JSONObject detail = getIndexTraceDetail(indexTrace);
                    detail.put("agentIndexId", agentIndexId);
                    detail.put("fasIndexId", fasIndexId);

                    JSONObject result = new JSONObject();
                    // A random id tells the results apart, so the same request yields different
                    // ids on every run.
                    result.put("id", UUID.randomUUID().toString());
                    result.put("header", header);
                    result.put("detail", detail);
                    result.put("results", indexTrace);

                    return result;
                }));
            }

            List<Map<String, Object>> resultList = new ArrayList<>(dimFilterResults.size());
            // Futures are awaited in submission order, so resultList keeps the organization-major,
            // period-descending order built by buildDimFilters. get() has no timeout. A task that
            // fails is logged and rethrown, so the whole step is reported to the client as failed.
            for (Future<Map<String, Object>> future : futures) {
                try {
                    resultList.add(future.get());
                } catch (Exception e) {
                    log.error("fi-psa，任务执行失败", e);
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    throw e;
                }
            }
            // This writes into the caller's own map, which is returned at the end. It is written
            // even when there were no pairs and the list is empty.
            inputParam.put("result", JSON.toJSONString(resultList));


            // The run id is read from the distributed cache under "wf_cwzdfx_" plus the client id.
            // If it is missing, saveParamHistory returns without saving anything.
            String runId = DistributedCacheHelper.get("wf_" + "cwzdfx" + "_" + clientId);

            saveParamHistory(info, identifyType, runId);

            BizRenderInfo bizRenderInfo = new BizRenderInfo(chatSessionId, clientId, userInput, AgentEnum.BLOOD, resultList);
            // Rendering is queued first and the queue is started afterwards for this client and
            // session.
            InvokeRenderHelper.addBizAgentQueue(bizRenderInfo);
            InvokeRenderHelper.startBizAgentQueue(clientId, chatSessionId, "");
        } catch (Exception e) {
            log.error("fi-psa，指标追溯异常", e);

            thinkInfo.setDesc(ResManager.loadKDString("调用异常，停止生成", "IndexTraceAction_0", "fi-psa-assistant", new Object[0]));
            thinkInfo.setFinished(true);
            ChainThinkingHelper.sendChainThinkingFinishedMsg(clientId, chatSessionId, thinkInfo);

            ChatMsgSender.sendMsg(clientId, chatSessionId, ResManager.loadKDString("指标追溯失败：", "IndexTraceAction_1", "fi-psa-assistant", new Object[0]) + e.getMessage());
        }

        // 这里返回的数据不做任何转化
        return inputParam;
    }

    /**
     * Builds {identifyType, runId, dimensionParams:[{index:{name,id}, list:[...]}]}. The array
     * always holds exactly one entry, and list has one item per stored dimension with every one of
     * its values.
     */
    private void saveParamHistory(DynamicObject info, String identifyType, String runId) {
        // History is saved only when both identifyType and runId are present.
        if (info == null || StringUtils.isEmpty(identifyType) || StringUtils.isEmpty(runId)) {
            return;
        }

        JSONObject param = new JSONObject();
        param.put("identifyType", identifyType);
        param.put("runId", runId);

        JSONArray dimensionParams = new JSONArray();
        param.put("dimensionParams", dimensionParams);
        JSONObject dimensionParam = new JSONObject();
        dimensionParams.add(dimensionParam);

        String indexname = info.getString("indexname");
        long indexid = info.getLong("indexid");

        JSONObject index = new JSONObject();
        index.put("name", indexname);
        index.put("id", String.valueOf(indexid));
        dimensionParam.put("index", index);

        JSONArray list = new JSONArray();
        dimensionParam.put("list", list);

        // The dimension sources come from indexparam_tag. They are looked up by the index id as a
        // string, then under dimensionMapStr by dimension number.
        JSONObject indexparam = JSON.parseObject(info.getString("indexparam_tag"));
        JSONObject jsonObject = indexparam.getJSONObject(String.valueOf(indexid));
        JSONObject dimensionMap = jsonObject.getJSONObject("dimensionMapStr");

        JSONArray dimensions = JSON.parseArray(info.getString("dimension_tag"));
        for (int i = 0; i < dimensions.size(); i++) {
            JSONObject dimension = dimensions.getJSONObject(i);
            String dimensionName = dimension.getString("dimension_name");
            String dimensionNumber = dimension.getString("dimension_number");
            JSONArray value = dimension.getJSONArray("value");

            JSONObject dimensionParamItem = new JSONObject();
            dimensionParamItem.put("name", dimensionName);
            dimensionParamItem.put("dimension_number", dimensionNumber);
            dimensionParamItem.put("dimension_source", dimensionMap.getString(dimensionNumber));

            JSONArray values = new JSONArray();
            dimensionParamItem.put("value", values);
            for (int j = 0; j < value.size(); j++) {
                JSONObject valueJSONObject = value.getJSONObject(j);
                JSONObject valueItem = new JSONObject();
                valueItem.put("name", valueJSONObject.getString("name"));
                // Each stored "value" is renamed to "id" in the history record.
                valueItem.put("id", valueJSONObject.getString("value"));
                values.add(valueItem);
            }
            list.add(dimensionParamItem);
        }

        ChatHistoryHelper.saveParamHistory(JSON.toJSONString(param));
    }

    /**
     * Turns one pair's trace list into a detail object. Element 0 supplies the lineage tree and
     * element 1 the analysis chart, each from its first theme's first list entry. An empty or null
     * list gives an empty object.
     */
    public static JSONObject getIndexTraceDetail(List<Map<String, Object>> indexTrace) {
        JSONObject result = new JSONObject();

        // The list is round-tripped through JSON so it can be navigated with JSONObject and
        // JSONArray getters.
        JSONArray results = JSON.parseArray(JSON.toJSONString(indexTrace));
        if (results == null || results.isEmpty()) {
            return result;
        }

        // 指标血缘
        JSONObject bloodChart = null;
        try {
            // Any missing step on this path throws, the exception is swallowed, and bloodChart
            // stays null, so the result simply lacks "tree".
            bloodChart = results.getJSONObject(0).getJSONArray("themes").getJSONObject(0).getJSONArray("list").getJSONObject(0);
        } catch (Exception ignored) {

        }

        if (bloodChart != null && bloodChart.containsKey("chart")) {
            JSONObject chart = bloodChart.getJSONObject("chart");
            // Only an IndexStructTree chart is used. dimensionFilter is copied even when tree or
            // indexes is absent.
            if ("IndexStructTree".equals(chart.getString("type"))) {
                JSONArray tree = chart.getJSONArray("tree");
                JSONArray indexes = chart.getJSONArray("indexes");
                if (tree != null && indexes != null) {
                    // The tree is passed to setValueToTree together with indexes, and the same
                    // tree object is stored afterwards.
                    MetricQueryUtil.setValueToTree(tree, indexes);
                    result.put("tree", tree);
                }
                result.put("dimensionFilter", chart.getJSONArray("dimensionFilter"));
            }
        }

        // 分析数据
        JSONObject dimensionChart = null;
        try {
            // A trace with a single element makes getJSONObject(1) throw. The exception is
            // swallowed here, so the detail gets no "chart".
            dimensionChart = results.getJSONObject(1).getJSONArray("themes").getJSONObject(0).getJSONArray("list").getJSONObject(0);
        } catch (Exception ignored) {

        }

        if (dimensionChart != null && dimensionChart.containsKey("chart")) {
            result.put("chart", dimensionChart.getJSONObject("chart"));
        }

        return result;
    }

    // ----------------- help method start -----------------


    /**
     * 构建维度过滤条件
     * <pre>
     *     1. 维度过滤条件：直接获取
     *     2. 表头维度值：组织、期间、表头信息，通过维度值的笛卡尔积（期间按降序排列）
     * </pre>
     */
    private List<Map<String, Object>> buildDimFilters(
            JSONArray dimensions,
            String orgNumber,
            String periodNumber,
            JSONObject headerJson) {

        // Insertion order is kept, so organizations follow their input order and periods follow
        // the sorted order. A repeated value keeps its first position and takes the latest name.
        Map<Object, String> orgValuesNameMap = new LinkedHashMap<>(8);
        Map<Object, String> periodValuesNameMap = new LinkedHashMap<>(8);
        // Every dimension that is neither the organization nor the period goes in here with all
        // its values, and it filters every combination alike.
        Map<String, Object[]> baseFilters = new HashMap<>(dimensions.size());

        // 阶段1：预处理维度数据
        for (int i = 0; i < dimensions.size(); i++) {
            JSONObject dim = dimensions.getJSONObject(i);
            String dimNumber = dim.getString("dimension_number");
            JSONArray valueArr = dim.getJSONArray("value");

            if (orgNumber.equals(dimNumber)) {
                for (int j = 0; j < valueArr.size(); j++) {
                    JSONObject valObj = valueArr.getJSONObject(j);
                    Object value = valObj.get("value");
                    String name = valObj.getString("name");
                    orgValuesNameMap.put(value, name);

                }
            } else if (periodNumber.equals(dimNumber)) {
                List<JSONObject> sortedValues = new ArrayList<>(valueArr.size());
                for (int j = 0; j < valueArr.size(); j++) {
                    sortedValues.add(valueArr.getJSONObject(j));
                }

                // 期间按数值降序排列
                sortedValues.sort(Comparator.comparingLong(o -> Long.parseLong(o.getString("value"))));
                Collections.reverse(sortedValues);

                for (JSONObject valObj : sortedValues) {
                    Object value = valObj.get("value");
                    String name = valObj.getString("name");
                    periodValuesNameMap.put(value, name);
                }
            } else {
                // 构建基础维度过滤条件（筛选条件）
                Object[] values = new Object[valueArr.size()];
                for (int j = 0; j < valueArr.size(); j++) {
                    values[j] = valueArr.getJSONObject(j).get("value");
                }
                baseFilters.put(dimNumber, values);
            }
        }

        // At least one organization value and one period value are needed, or no query runs at
        // all.
        if (orgValuesNameMap.isEmpty() || periodValuesNameMap.isEmpty()) {
            log.warn("fi-psa，构建维度过滤条件失败：组织或期间维度缺失");
            return Collections.emptyList();
        }


        // 构建（每个组织-期间）的维度组合过滤条件
        // 【维度过滤条件】+【表头维度值】
        List<Map<String, Object>> resultList = new ArrayList<>(orgValuesNameMap.size() * periodValuesNameMap.size());
        for (Map.Entry<Object, String> orgEntry : orgValuesNameMap.entrySet()) {
            Object orgVal = orgEntry.getKey();
            Object orgName = orgEntry.getValue();
            for (Map.Entry<Object, String> periodEntry : periodValuesNameMap.entrySet()) {
                Object periodVal = periodEntry.getKey();
                Object periodName = periodEntry.getValue();
                // Each combination copies baseFilters, so tasks never share a filter map. The
                // organization and the period are each narrowed to a single value.
                Map<String, Object[]> fullFilter = new HashMap<>(baseFilters);
                fullFilter.put(orgNumber, new Object[]{orgVal});
                fullFilter.put(periodNumber, new Object[]{periodVal});

                // Starts from all header_tag keys, then overrides org, period and show for this
                // combination.
                Map<String, Object> header = new HashMap<>(headerJson);
                header.put("org", orgName);
                header.put("period", periodName);
                header.put("show", Boolean.TRUE);

                Map<String, Object> combined = new HashMap<>(4);
                combined.put("filters", fullFilter);
                combined.put("header", header);
                resultList.add(combined);
            }
        }
        return resultList;
    }

    /**
     * Loads the psa_agentindex record by id and returns the dimension number of the first dimentry
     * row whose dimnesstype matches. action calls it once with "0" and once with "1", so the
     * record is loaded twice.
     */
    private String extractDimensionNumber(Long agentIndexId, String dimensionType) {
        DynamicObject agentIndex = BusinessDataServiceHelper.loadSingle(
                "psa_agentindex",
                new QFilter("id", "=", agentIndexId).toArray());
        DynamicObjectCollection dimEntry = agentIndex.getDynamicObjectCollection("dimentry");
        for (DynamicObject entry : dimEntry) {
            if (dimensionType.equals(entry.getString("dimnesstype"))) {
                return entry.getString("dimension.number");
            }
        }
        throw new RuntimeException("Missing dimension type: " + dimensionType);
    }

    /**
     * 构建分析类型列表，包含基础和补充分析类型
     *
     * @param analysisType 主分析类型
     * @return 分析类型列表
     */
    private List<String> buildAnalyzeTypes(String analysisType) {
        if (StringUtils.isEmpty(analysisType)) {
            return Collections.emptyList();
        }

        List<String> analyzeTypes = new ArrayList<>();
        analyzeTypes.add(analysisType);

        // Asking for a comprehensive analysis also adds a composition analysis after it, giving
        // two types; every other type stays on its own.
        if (AnalysisTypeEnum.COMPREHENSIVE_ANALYSIS.getValue().equals(analysisType)) {
            analyzeTypes.add(AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue());
        }

        return analyzeTypes;
    }

    // ----------------- help method end -----------------


    /**
     * 类级别的线程池单例获取方法
     * 使用双重校验锁（DCL）确保线程安全
     *
     * @return 线程池实例
     */
    private static ThreadPool getThreadPool() {
        // The first check skips locking once the pool exists. The second check, inside the lock,
        // stops two racing threads from each creating a pool.
        if (THREADPOOL == null) {
            synchronized (IndexTraceAction.class) {
                if (THREADPOOL == null) {
                    THREADPOOL = ThreadPools.newCachedThreadPool("IndexTracePool", "psa");
                }
            }
        }
        return THREADPOOL;
    }
}
