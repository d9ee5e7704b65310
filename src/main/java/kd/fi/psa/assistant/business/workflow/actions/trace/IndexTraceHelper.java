/*
 * Builds the index lineage and dimension composition components shown by the finance assistant's
 * chat, and prepares the text that AI analysis of a lineage tree needs. render turns already
 * fetched rows into chart data and, when a prompt template exists and some row carries a tree,
 * fills prompt variables through buildValueTreePromptData and transferData. getIndexTrace runs the
 * lineage and dimension builders as suppliers inside handleTraceComponent, which turns business
 * exceptions into error components or chat messages, and wraps each result with wrapTheme. Both
 * render and buildIndexDetailData change their inputs: rows lose their "detail" entry, and
 * baseParam loses its org and period filters.
 */
package kd.fi.psa.assistant.business.workflow.actions.trace;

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
import java.util.StringJoiner;
import java.util.UUID;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.psa.assistant.business.helper.GaiProcessHelper;
import kd.fi.psa.assistant.business.sse.utils.ChatMsgSender;
import kd.fi.psa.assistant.business.workflow.actions.render.statistic.PromptDataFilterUtil;
import kd.fi.psa.assistant.business.workflow.actions.trace.service.ComposeIndexFrontService;
import kd.fi.psa.assistant.business.workflow.actions.trace.service.ComposeIndexTreeDataService;
import kd.fi.psa.assistant.common.enums.AnalysisTypeEnum;
import kd.fi.psa.assistant.common.enums.ErrorCodeMapping;
import kd.fi.psa.assistant.common.enums.SearchMode;
import kd.fi.psa.assistant.common.enums.SearchScope;
import kd.fi.psa.assistant.common.pojo.BizRenderInfo;
import kd.fi.psa.assistant.common.pojo.QueryIndexBaseParam;
import kd.fi.psa.assistant.common.pojo.QueryIndexDetailParam;
import kd.fi.psa.assistant.common.pojo.QueryIndexTreeParam;
import kd.fi.psa.assistant.common.pojo.msg.ErrorMessageFactory;
import kd.fi.psa.assistant.common.pojo.msg.ErrorMessageMsg;

public class IndexTraceHelper {

    private static final Log log = LogFactory.getLog(IndexTraceHelper.class);

    /**
     * 指标血缘组渲染
     *
     * @param bizRenderInfo 解析信息
     */
    public static void render(BizRenderInfo bizRenderInfo) {
        List<Map<String, Object>> fetchDataList = bizRenderInfo.getFetchDatas();
        // With no fetched rows, only the error message is set and no chart data or prompt is
        // attached.
        if (CollectionUtils.isEmpty(fetchDataList)) {
            bizRenderInfo.setErrorMessage(ResManager.loadKDString("数据为空。", "IndexTraceHelper_0",
                    "fi-psa-assistant", new Object[0]));
            return;
        }

        String promptNumber = AnalysisTypeEnum.BLOOD_ANALYSIS.getPromptNumber();
        // 如果模板存在，自制prompt模板
        boolean hasPrompt = GaiProcessHelper.existsPromptNumber(promptNumber);
        Map<String, String> promptVarMap = new HashMap<>();
        if (hasPrompt) {
            // 如果不存在树形的指标血缘组数据，那么也不参与prompt分析
            JSONObject valueTreeJO = buildValueTreePromptData(bizRenderInfo, promptVarMap);
            // The returned tree object is empty when no row had a "detail" containing "tree", and
            // AI analysis is then turned off even though the template exists.
            if (valueTreeJO.isEmpty()) {
                hasPrompt = false;
            }
        }
        // 只有当满足分析的场景下，才传promptNumber进行分析
        if (hasPrompt) {
            // The prompt number and variables are set together, so a prompt is never attached
            // without the variables built for it.
            bizRenderInfo.setPromptNumber(promptNumber);
            bizRenderInfo.setPromptVarMap(promptVarMap);
        }
        JSONObject chartData = new JSONObject();
        // A fresh random key is generated on every render, so two renders of the same data never
        // share a chart key.
        chartData.put("key", UUID.randomUUID().toString());
        chartData.put("data", fetchDataList);
        bizRenderInfo.setChartData(chartData);
    }

    /**
     * 将树形结构转成文本传给AI分析，以便更好根据树形结构的入参进行解读
     *
     * @param bizRenderInfo 组件渲染参数
     * @param promptVarMap AI分析参数的Map
     * @return 价值树文本的Json结构，键为价值树序号，值为树形文本
     */
    private static JSONObject buildValueTreePromptData(BizRenderInfo bizRenderInfo,
        Map<String, String> promptVarMap) {
        // Every prompt variable is a JSON object keyed by a localized prefix plus the row's
        // 1-based position. Rows without a tree are skipped but still count, so trees in rows 1
        // and 3 give the keys suffixed 1 and 3 with no 2. All four variables are always written,
        // as "{}" when nothing matched.
        List<Map<String, Object>> fetchDataList = bizRenderInfo.getFetchDatas();
        JSONObject tree = new JSONObject();
        JSONObject dimension = new JSONObject();
        JSONObject fasIndexName = new JSONObject();
        JSONObject agentIndexName = new JSONObject();

        String treePrefix = ResManager.loadKDString("价值树",
            "IndexTraceHelper_1", "fi-psa-assistant", new Object[0]);
        String dimensionPrefix = ResManager.loadKDString("维度",
            "IndexTraceHelper_2", "fi-psa-assistant", new Object[0]);
        String fasIndexNamePrefix = ResManager.loadKDString("指标",
            "IndexTraceHelper_3", "fi-psa-assistant", new Object[0]);
        String agentIndexNamePrefix = ResManager.loadKDString("指标语意指标",
            "IndexTraceHelper_4", "fi-psa-assistant", new Object[0]);
        for (int i = 0; i < fetchDataList.size(); i++) {
            // Removing "detail" changes the fetched row in place, so the chart built afterwards
            // never carries it. The value is expected to be a JSONObject, and a missing one
            // becomes an empty object.
            JSONObject detail = (JSONObject) Optional.ofNullable(fetchDataList.get(i).remove("detail"))
                    .orElseGet(JSONObject::new);
            // A detail without a "tree" key adds nothing to any of the four variables, not only to
            // the tree.
            if (!detail.isEmpty() && detail.containsKey("tree")) {
                // 数据转换，转换为文本形式传给AI
                JSONObject analysisData = transferData(detail);
                String treeStr = analysisData.getString("tree");
                tree.put(treePrefix + (i + 1), treeStr);
                String dimensionStr = analysisData.getString("dimension");
                dimension.put(dimensionPrefix + (i + 1), dimensionStr);
                String fasIndexNameStr = analysisData.getString("fasIndexName");
                fasIndexName.put(fasIndexNamePrefix + (i + 1), fasIndexNameStr);
                String agentIndexNameStr = analysisData.getString("agentIndexName");
                agentIndexName.put(agentIndexNamePrefix + (i + 1), agentIndexNameStr);
            }
        }
        promptVarMap.put("tree", tree.toJSONString());
        promptVarMap.put("dimension", dimension.toJSONString());
        promptVarMap.put("fasIndexName", fasIndexName.toJSONString());
        promptVarMap.put("agentIndexName", agentIndexName.toJSONString());
        return tree;
    }

    /**
     * 转换数据为文本形式传给AI
     * @param detail 明细
     * @return 转换后的数据
     */
    private static JSONObject transferData(JSONObject detail) {
        JSONObject analysisData = new JSONObject();
        // A missing dimension filter list leaves the dimension text empty.
        JSONArray dimParams = Optional.ofNullable(detail.getJSONArray("dimensionFilter")).orElseGet(JSONArray::new);

        StringJoiner dimJoiner = new StringJoiner("、");
        for (int i = 0; i < dimParams.size(); i++) {
            JSONObject dimParam = dimParams.getJSONObject(i);
            String dimName = dimParam.getString("name");
            String value = dimParam.getString("value");
            // Each pair becomes name:value joined by "、", for example filters Org=A and
            // Currency=CNY give "Org:A、Currency:CNY".
            dimJoiner.add(dimName + ":" + value);
        }
        analysisData.put("dimension", dimJoiner.toString());

        // The id must be a numeric string, because Long.parseLong throws on anything else. An
        // unknown id leaves the name empty instead of failing.
        String agentIndexId = Optional.ofNullable(detail.getString("agentIndexId"))
                .orElse("");
        String agentIndexName = "";
        if (!StringUtils.isEmpty(agentIndexId)) {
            // Only the name field is read, with one query per detail.
            DynamicObject dynamicObject =
                    QueryServiceHelper.queryOne("psa_agentindex", "name",
                            new QFilter[] {new QFilter("id", "=", Long.parseLong(agentIndexId))});
            if (Objects.nonNull(dynamicObject)) {
                agentIndexName = dynamicObject.getString("name");
            }
        }
        analysisData.put("agentIndexName", agentIndexName);

        // Same lookup as the agent index, against psa_fasindex.
        String fasIndexId = Optional.ofNullable(detail.getString("fasIndexId")).orElse("");
        String fasIndexName = "";
        if (!StringUtils.isEmpty(fasIndexId)) {
            DynamicObject dynamicObject =
                    QueryServiceHelper.queryOne("psa_fasindex", "name",
                            new QFilter[] {new QFilter("id", "=", Long.parseLong(fasIndexId))});
            if (Objects.nonNull(dynamicObject)) {
                fasIndexName = dynamicObject.getString("name");
            }
        }
        analysisData.put("fasIndexName", fasIndexName);
        JSONArray tree = detail.getJSONArray("tree");
        // When the tree array is missing or empty, no "tree" key is written, so the caller reads
        // null for this row.
        if (Objects.nonNull(tree) && !tree.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < tree.size(); i ++) {
                JSONObject jsonObject = tree.getJSONObject(i);
                // Every top-level node is preceded by the localized dimension label and the joined
                // dimension text, so each node repeats the same dimension context. The
                // StringJoiner is appended through its string form.
                sb.append(ResManager.loadKDString("维度：", "IndexTraceHelper_5", "fi-psa-assistant",
                        new Object[0])).append(dimJoiner);
                // Conversion starts at depth 0 for each top-level node, and the text accumulates
                // in the shared builder.
                PromptDataFilterUtil.convertNodeToString(jsonObject, sb, 0);
            }
            analysisData.put("tree", sb.toString());
        }
        return analysisData;
    }

    /**
     * 加载指标血缘组件，AI对话场景入参
     *
     * @param inputParam 请求上下文参数
     * @param baseParam 指标搜索参数
     * @param analyzeTypes 分析模式
     * @param searchScope 搜索范围
     * @param searchMode 搜索模式
     */
    public static List<Map<String, Object>> getIndexTrace(Map<String, String> inputParam, QueryIndexBaseParam baseParam,
                                           List<String> analyzeTypes, SearchScope searchScope, SearchMode searchMode) {
        String clientId = inputParam.get("clientId");
        String chatSessionId = inputParam.get("chatSessionId");
        log.info("fi-psa，指标追溯帮助类入参，baseParam：{}，analyzeTypes：{}，searchScope：{}，searchMode：{}",
                JSON.toJSONString(baseParam), analyzeTypes, searchScope, searchMode);
        List<Map<String, Object>> indexTraceList = new ArrayList<>(2);
        // Requesting a single scope makes errors abort the call and leaves the component number
        // empty. With ALL, both components are built and each carries its own number.
        boolean isSingleFunction = searchScope != SearchScope.ALL;

        // The builders are passed as suppliers so their exceptions are raised inside
        // handleTraceComponent. Lineage always runs before dimension composition, which matters
        // because the dimension builder rewrites baseParam's filters.
        if (searchScope == SearchScope.ALL || searchScope == SearchScope.INDEX_BLOOD) {
            Object treeData = handleTraceComponent(clientId, chatSessionId, isSingleFunction,
                    () -> buildIndexTreeData(baseParam, analyzeTypes, searchMode));
            // The localized title is stored as the version, and the fixed code as the number.
            indexTraceList.add(wrapTheme(ResManager.loadKDString("指标血缘", "IndexTraceHelper_6",
                    "fi-psa-assistant", new Object[0]), isSingleFunction ? "" : "index_relationship", treeData));
        }

        if (searchScope == SearchScope.ALL || searchScope == SearchScope.DIMENSION) {
            Object detailData = handleTraceComponent(clientId, chatSessionId, isSingleFunction,
                    () -> buildIndexDetailData(baseParam));
            indexTraceList.add(wrapTheme(ResManager.loadKDString("维度构成", "IndexTraceHelper_7",
                    "fi-psa-assistant", new Object[0]), isSingleFunction ? "" : "dimension_constitution", detailData));
        }
        return indexTraceList;
    }

    /**
     * 处理指标追溯组件数据加载的通用方法
     */
    private static Object handleTraceComponent(String clientId, String chatSessionId,
            boolean isSingleFunction, Supplier<Object> dataSupplier) {
        // Only KDBizException is handled here, and any other exception, such as a number parse
        // failure, reaches the caller.
        try {
            return dataSupplier.get();
        } catch (KDBizException e) {
            log.error(String.format("fi-psa，指标追溯异常：%s", e.getMessage()), e);
            String code = e.getErrorCode().getCode();
            // Without an error code, the raw exception message becomes a plain group message, and
            // this happens even in single-function mode, which then does not throw.
            if (StringUtils.isEmpty(code)) {
                // 无错误码时直接返回异常信息
                String msg = e.getMessage();
                return buildErrorData(msg);
            }
            ErrorMessageMsg errorMessageMsg = ErrorMessageFactory.createErrorMessageMsg(code);
            // 错误码10005时以异常信息作为提示
            if (ErrorCodeMapping.FAILED_10005.getErrCode().equals(code)) {
                errorMessageMsg.getContent().setMsg(e.getMessage());
            }
            String msg = errorMessageMsg.getContent().getMsg();
            // In single-function mode, the error is pushed to the chat session first, then
            // rethrown with the resolved message, so no component list is returned. In ALL mode an
            // error component replaces the data, and the other component is still built.
            if (isSingleFunction) {
                ChatMsgSender.sendMsg(clientId, chatSessionId, errorMessageMsg);
                throw new KDBizException(msg);
            }
            return buildErrorData(errorMessageMsg);
        }
    }

    /**
     * 构建错误数据
     */
    private static JSONObject buildErrorData(String message) {
        // The empty type marks a plain message, unlike the "ErrorMessage" component built below.
        JSONObject errorData = new JSONObject();
        errorData.put("groupMsg", message);
        errorData.put("type", "");
        return errorData;
    }

    /**
     * 构建错误数据
     */
    private static JSONObject buildErrorData(ErrorMessageMsg message) {
        // The chart carries the resolved message and tips under the "ErrorMessage" type.
        JSONObject chart = new JSONObject();
        chart.put("msg", message.getContent().getMsg());
        chart.put("tips", message.getContent().getTips());
        JSONObject errorData = new JSONObject();
        errorData.put("chart", chart);
        errorData.put("type", "ErrorMessage");
        return errorData;
    }

    /**
     * 查询指标血缘数据
     *
     * @param baseParam 指标搜索参数
     * @param analyzeTypes 分析模式
     * @param searchMode 搜索模式
     */
    public static JSONObject getIndexBlood(QueryIndexBaseParam baseParam,
                                           List<String> analyzeTypes, SearchMode searchMode) {
        // The service result is expected to hold a "chart" object, and its indexes and tree are
        // copied to the top level beside the full result.
        JSONObject treeData = buildIndexTreeData(baseParam, analyzeTypes, searchMode);
        JSONObject result = new JSONObject();
        JSONObject chart = treeData.getJSONObject("chart");
        result.put("indexes", chart.get("indexes"));
        result.put("tree", chart.get("tree"));
        result.put("treeData", treeData);
        return result;
    }

    /**
     * 构建指标血缘数据
     */
    private static JSONObject buildIndexTreeData(QueryIndexBaseParam baseParam, List<String> analyzeTypes, SearchMode searchMode) {
        QueryIndexTreeParam param = new QueryIndexTreeParam(baseParam, analyzeTypes, searchMode);
        ComposeIndexTreeDataService service = new ComposeIndexTreeDataService();
        return service.queryIndexTreeWithValues(param);
    }

    /**
     * 构建维度构成数据
     */
    private static Map<String, Object> buildIndexDetailData(QueryIndexBaseParam baseParam) {
        ComposeIndexFrontService frontService = new ComposeIndexFrontService();
        // The org and period numbers name the keys in dimFilters that hold the org and period
        // selections.
        String originalOrgNumber = baseParam.getOrgNumber();
        String originalPeriodNumber = baseParam.getPeriodNumber();
        Map<String, Object[]> dimFilters = baseParam.getDimFilters();
        Map<String, Object[]> newDimFilters = new HashMap<>(dimFilters.size());

        Long orgValueId = null;
        Long periodValueId = null;

        // A key matching the org or period number, with at least one value, is taken out of the
        // filters, and its first value is parsed as a long id. For example, {org:[101],
        // period:[202], cur:[5]} gives org id 101, period id 202 and filters {cur:[5]}. A matching
        // key with a null or empty value stays in the filters.
        for (Map.Entry<String, Object[]> entry : dimFilters.entrySet()) {
            String key = entry.getKey();
            Object[] values = entry.getValue();

            if (values != null && values.length > 0) {
                // Only the first value is used, and for org and period it must parse as a long.
                if (key.equals(originalOrgNumber)) {
                    orgValueId = Long.parseLong(String.valueOf(values[0]));
                    continue;
                }
                if (key.equals(originalPeriodNumber)) {
                    periodValueId = Long.parseLong(String.valueOf(values[0]));
                    continue;
                }
            }
            newDimFilters.put(key, values);
        }
        // The new map replaces the filters on the shared baseParam, so later users of baseParam no
        // longer see the org and period entries.
        baseParam.setDimFilters(newDimFilters);
        QueryIndexDetailParam param = new QueryIndexDetailParam(baseParam, orgValueId, periodValueId);
        return frontService.queryIndexDetail(param);
    }

    /**
     * 包装指标追溯组件数据
     */
    private static Map<String, Object> wrapTheme(String version, String number, Object data) {
        JSONObject theme = new JSONObject();
        // Each theme gets a random id and holds one data object, whether real data or an error
        // component.
        theme.put("id", UUID.randomUUID().toString());
        theme.put("list", Collections.singletonList(data));
        // The version is the display title, and the number is the component code, empty in
        // single-function mode.
        Map<String, Object> result = new HashMap<>(8);
        result.put("version", version);
        result.put("number", number);
        result.put("themes", Collections.singletonList(theme));
        return result;
    }
}
