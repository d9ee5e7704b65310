/*
 * Turns fetched index-query rows into chart card data for the assistant's chat reply, and
 * optionally into prompt variables for a follow-up model call. render is the only entry point: it
 * splits error rows from good rows, merges the good rows, and picks a rendering path per index
 * from its statistic settings. It accumulates cards and headers in two pairs of ordered maps: a
 * general pair, and a separate pair used only for comprehensive analysis. It then adds error
 * cards, wraps both pairs into one JSON array sorted by period, and stores it on the
 * BizRenderInfo. processPrompt runs last, because transferData strips value-tree fields from the
 * same row maps that the renderers read.
 */
package kd.fi.psa.assistant.business.workflow.actions.render.statistic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.psa.assistant.business.helper.AgentLogUtil;
import kd.fi.psa.assistant.business.helper.GaiProcessHelper;
import kd.fi.psa.assistant.business.helper.MetricInitiateUtil;
import kd.fi.psa.assistant.common.enums.AnalysisTypeEnum;
import kd.fi.psa.assistant.common.enums.ChartTypeEnum;
import kd.fi.psa.assistant.common.enums.IndexErrorEnum;
import kd.fi.psa.assistant.common.enums.IndexExcelEnum;
import kd.fi.psa.assistant.common.pojo.BizRenderInfo;
import kd.fi.psa.assistant.common.pojo.DiagramPrepare;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

public class IndexQueryRenderHandler {
    private static final Log log = LogFactory.getLog(IndexQueryRenderHandler.class);
    /**
     * Marker compared with the chart_type setting; it is also forced as the chart type for plain
     * data with more than five rows.
     */
    private static final String TABLESIGN = "table";
    /**
     * Marker compared with the card_type setting, selecting a single-number card.
     */
    private static final String NUMBERCARDSIGN = "numberCard";

    /**
     * Fills bizRenderInfo's chart data and, when usable rows remain, its prompt number and prompt
     * variables. Reads the chat session id, fetched rows, statistic settings keyed by indexId, and
     * statistics parameters from the same object.
     */
    public static void render(BizRenderInfo bizRenderInfo){
        String chatSessionId = bizRenderInfo.getChatSessionId();
        // 解析数据
        List<Map<String, Object>> datas = bizRenderInfo.getFetchDatas();
        JSONObject statisticObj = bizRenderInfo.getStatistic();
        JSONObject statisticsParam = bizRenderInfo.getStatisticsParam();
        StopWatch sw = new StopWatch("IndexQueryRenderHandler");
        sw.start();
        String jsonData = JSON.toJSONString(datas);
        // The StopWatch is logged here and then reset.
        log.info("<wf_cwzdfx>--IndexQueryRenderHandler, 查询计算整体耗时：{}, statisticsParam={}, statisticsParam={}", sw, statisticObj, statisticsParam);
        sw.reset();

        // 日志记录
        String s = ResManager.loadKDString("指标查询取数", "IndexQueryRenderHandler_0", "fi-psa-assistant", new Object[0]);
        // Logs the raw fetched rows, error rows included, before any filtering or merging.
        AgentLogUtil.addLog(chatSessionId, s, jsonData);

        // 过滤错误数据
        List<Map<String, Object>> errorList = datas.stream().filter(it -> it.containsKey("error")).collect(Collectors.toList());

        // Only error-free rows go on to merging and rendering. If every row is an error, datas
        // ends up empty, and only error cards and no prompt are produced.
        datas = datas.stream().filter(it -> !it.containsKey("error")).collect(Collectors.toList());

        // 合并数据
        datas = DataCombineUtil.mergeMaps(datas);

        // The merged rows are logged again so the merged result can be compared with the raw log
        // above.
        jsonData = JSON.toJSONString(datas);
        // 日志记录
        AgentLogUtil.addLog(chatSessionId, "combine data", jsonData);

        // 卡片与表头
        Map<String, JSONArray> cardMap = new LinkedHashMap<>(1);
        Map<String, JSONObject> headMap = new LinkedHashMap<>(1);

        // Separate card and header maps, swapped into dpDto only for comprehensive analysis.
        // handleComprehensiveChartData later groups their cards into themes by type.
        Map<String, JSONArray> specificCardMap = new LinkedHashMap<>(1);
        Map<String, JSONObject> specificHeadMap = new LinkedHashMap<>(1);
        // Declared outside the loop, so after the loop it holds the analysis type of the last
        // processed index; processPrompt uses that value for every index.
        String analysis_type = "";
        // 遍历数据集
        DiagramPrepare dpDto = new DiagramPrepare();
        dpDto.setStatisticObj(statisticObj);
        dpDto.setStatisticsParam(statisticsParam);
        dpDto.setCardMap(cardMap);
        dpDto.setHeadMap(headMap);
        for (Map<String, Object> data : datas) {
            //  指标唯一Id
            String indexId = (String) data.get("indexId");
            // 指标中文名称
            String askIndexName = Optional.ofNullable((String) data.get("askIndexName")).orElse("");
            // 当前起始结束期间数据集
            List<Map<String, Object>> indexDatas = (List<Map<String, Object>>) Optional.ofNullable((List) data.get("index"))
                    .orElseGet(ArrayList::new);

            //  获取指标优化结果
            JSONObject statistic = statisticObj.getJSONObject(indexId);

            // An index with no settings gets defaultStatistic, whose chart_type is "table" and
            // analysis_type is empty, so it falls through to the final else branch and renders as
            // a table.
            if (Objects.isNull(statistic)) {
                statistic = defaultStatistic();
            }

            //  图形类型
            String cardType = Optional.ofNullable(statistic.getString("card_type")).orElse("");
            // 图表类型
            String chartType = Optional.ofNullable(statistic.getString("chart_type")).orElse("");
            // 分析类型
            analysis_type = Optional.ofNullable(statistic.getString("analysis_type")).orElse("");

            dpDto.setData(data);
            dpDto.setAskIndexName(askIndexName);
            dpDto.setIndexId(indexId);
            dpDto.setIndexDatas(indexDatas);

            // Comprehensive analysis writes into the specific maps and skips the empty-cardMap
            // fallback below through continue.
            if (AnalysisTypeEnum.COMPREHENSIVE_ANALYSIS.getValue().equals(analysis_type)) {

                // 分析子场景
                String composition_analysis_subtype = Optional.ofNullable(statistic.getString("composition_analysis_subtype")).orElse("");

                // 数组，同indexs
                List<Map<String, Object>> chartDatas = (List<Map<String, Object>>) Optional.ofNullable((List) data.get("chart"))
                        .orElseGet(ArrayList::new);
                //不只是维度构成
                if (!"1".equals(composition_analysis_subtype)) {
                    // The order matters: the cropping value tree is looked up under the
                    // composition type first, then handleBloodData reads each row's trace results,
                    // then the analysis value tree is looked up for both the index rows and the
                    // chart rows. Subtype "1" skips all of this.
                    StatisticValueTreeUtil.findDataByManageIdAndLevel(indexDatas, AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue(), IndexExcelEnum.croppingValueTree.getCode());
                    handleBloodData(indexDatas);
                    StatisticValueTreeUtil.findDataByManageIdAndLevel(indexDatas, analysis_type, IndexExcelEnum.analysisValueTree.getCode());
                    StatisticValueTreeUtil.findDataByManageIdAndLevel(chartDatas, analysis_type, IndexExcelEnum.analysisValueTree.getCode());
                }
                // For this render only, dpDto points at the specific maps instead of cardMap and headMap.
                dpDto.setHeadMap(specificHeadMap);
                dpDto.setCardMap(specificCardMap);
                AnalysisSceneHelper.comprehensiveAnalysis(dpDto);
                dpDto.setHeadMap(headMap);
                dpDto.setCardMap(cardMap);
                //移除多余数据
                indexDatas.forEach(e -> e.remove(IndexExcelEnum.indexTraceResults.getCode()));
                indexDatas.forEach(e -> e.remove(IndexExcelEnum.croppingValueTree.getCode()));
                data.put("index", indexDatas);
                chartDatas.forEach(e -> e.remove(IndexExcelEnum.indexTraceResults.getCode()));
                chartDatas.forEach(e -> e.remove(IndexExcelEnum.croppingValueTree.getCode()));
                data.put("chart", chartDatas);
                continue;
            } else if (AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue().equals(analysis_type)) {
                //  对indexDatas 中不存在的期间进行补充
                List<Map<String, Object>> allList = supplementaryData(data);
                dpDto.setIndexDatas(allList);
                AnalysisSceneHelper.lineChartHandler(dpDto);
                continue;
            } else if (AnalysisTypeEnum.PRE_AND_POST_ANALYSIS.getValue().equals(analysis_type)) {
                // Before-and-after comparison needs at least two rows; with one row or none, a
                // single number card is rendered instead.
                if (indexDatas.size() > 1) {
                    AnalysisSceneHelper.preAndPostAnalysis(dpDto);
                } else {
                    //  单数据数字卡片
                    AnalysisSceneHelper.numberCardHandler(dpDto);
                }
            } else if (AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysis_type) && "bar".equals(chartType)) {
                AnalysisSceneHelper.compositionAnalysis(dpDto);
            } else if (AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysis_type) && "pie".equals(chartType)) {
                //维度构成分析
                String composition_analysis_subtype = Optional.ofNullable(statistic.getString("composition_analysis_subtype")).orElse("");
                // 数组，同indexs
                List<Map<String, Object>> chartDatas = (List<Map<String, Object>>) Optional.ofNullable((List) data.get("chart"))
                        .orElseGet(ArrayList::new);
                //不只是维度构成
                if (!"1".equals(composition_analysis_subtype)) {
                    // For the pie composition the analysis tree is looked up before the cropping
                    // tree, and handleBloodData runs after both, unlike the comprehensive branch.
                    StatisticValueTreeUtil.findDataByManageIdAndLevel(indexDatas, analysis_type, IndexExcelEnum.analysisValueTree.getCode());
                    StatisticValueTreeUtil.findDataByManageIdAndLevel(indexDatas, analysis_type, IndexExcelEnum.croppingValueTree.getCode());
                    handleBloodData(indexDatas);
                    data.put("index", indexDatas);
                    StatisticValueTreeUtil.findDataByManageIdAndLevel(chartDatas, analysis_type, IndexExcelEnum.analysisValueTree.getCode());
                    StatisticValueTreeUtil.findDataByManageIdAndLevel(chartDatas, analysis_type, IndexExcelEnum.croppingValueTree.getCode());
                    data.put("chart", indexDatas);
                }
                // After the pie composition renders, trace results and cropping trees are removed
                // from both lists, as in the comprehensive branch.
                AnalysisSceneHelper.compositionAnalysisPie(dpDto);
                indexDatas.forEach(e -> e.remove(IndexExcelEnum.indexTraceResults.getCode()));
                indexDatas.forEach(e -> e.remove(IndexExcelEnum.croppingValueTree.getCode()));
                data.put("index", indexDatas);
                chartDatas.forEach(e -> e.remove(IndexExcelEnum.indexTraceResults.getCode()));
                chartDatas.forEach(e -> e.remove(IndexExcelEnum.croppingValueTree.getCode()));
                data.put("chart", chartDatas);
            } else {
                // The following checks are independent ifs, not else-ifs, so one index can add
                // several kinds of card. For example, a line chart_type combined with a numberCard
                // card_type yields both a line chart and a number card.
                if ("line".equals(chartType)) { //  折线图

                    //  对indexDatas 中不存在的期间进行补充
                    List<Map<String, Object>> allList = supplementaryData(data);

                    dpDto.setIndexDatas(allList);
                    AnalysisSceneHelper.lineChartHandler(dpDto);
                }
                // The bar chart receives rows ordered by the period name list through
                // indexCombieProcess; unlike the line path, missing periods are left out rather
                // than filled.
                if ("bar".equals(chartType)) { //  柱状图

                    //  按期间顺序合并主图与副图数据
                    List<Map<String, Object>> allList = indexCombieProcess(data);

                    dpDto.setIndexDatas(allList);
                    AnalysisSceneHelper.barChartHandler(dpDto);
                }
                if ("pie".equals(chartType)) { //  饼状图
                    AnalysisSceneHelper.pieChartHandler(dpDto);
                }

                //  卡片类型与图表类型都为空，且数据量大于5时，以表格显示
                if (StringUtils.isEmpty(cardType) && StringUtils.isEmpty(chartType) && indexDatas.size() > 5) {
                    chartType = TABLESIGN;
                }

                if (TABLESIGN.equals(chartType)) { //  表格
                    AnalysisSceneHelper.tableChartHandler(dpDto);
                }
                if (NUMBERCARDSIGN.equals(cardType)) {  //  数字卡片
                    AnalysisSceneHelper.numberCardHandler(dpDto);
                }
            }

            //上述流程结束后cardMap存在单个指标的卡片，若为空，则说明图表渲染错误，默认为数字卡片
            if (cardMap.isEmpty()) {
                AnalysisSceneHelper.numberCardHandler(dpDto);
            }

        }

        // 处理所有错误信息
        handleErrorMsg(errorList, cardMap, headMap);

        //处理通用分析场景数据
        JSONArray jsonArray = handleCommonChartData(cardMap, headMap);

        //处理综合分析场景数据
        JSONArray comprehensiveChartData = handleComprehensiveChartData(specificCardMap, specificHeadMap);

        // Comprehensive cards are appended after the general ones; orderByPeriod then reorders the
        // whole array.
        jsonArray.addAll(comprehensiveChartData);

        //处理数组,排序时间
        orderByPeriod(jsonArray);
        // 封装数据
        JSONObject chartData = new JSONObject();
        // A fresh random key is set on every render call.
        chartData.put("key", UUID.randomUUID().toString());
        chartData.put("data", jsonArray);
        // 渲染
        bizRenderInfo.setChartData(chartData);

        // The chart data is already set above, so an all-error result still shows its error cards;
        // only the prompt is skipped.
        if (CollectionUtils.isEmpty(datas)) {
            return;
        }

        // 构造提示词
        processPrompt(bizRenderInfo, analysis_type, datas);


    }

    /**
     * 根据期间降序排序
     */
    private static void orderByPeriod(JSONArray jsonArray) {
        // Builds the sort key for each card entry from its header's period. A missing period gets
        // a random UUID string, so such entries end up at an arbitrary position in the order.
        // Equal entries are merged by keeping the first key.
        Map<JSONObject, String> collect = jsonArray.stream().map( e -> (JSONObject) e)
                .collect(Collectors.toMap(e -> e,
                        e -> Optional.ofNullable(e.getJSONObject("header").getString("period")).orElseGet(() -> UUID.randomUUID().toString()),
                        (v1, v2) -> v1));
        // Sorts in place by descending string order of the period. For example, periods "B", "C"
        // and "A" end up as C, B, A.
        jsonArray.sort(Comparator.comparing(collect::get).reversed());
    }

    //按期间顺序合并主图与副图数据
    private static List<Map<String, Object>> indexCombieProcess(Map<String, Object> data) {
        // 数组，同indexs
        List<Map<String, Object>> chartDatas = (List<Map<String, Object>>) Optional.ofNullable((List) data.get("chart"))
                .orElseGet(ArrayList::new);
        // 当前起始结束期间数据集
        List<Map<String, Object>> indexDatas = (List<Map<String, Object>>) Optional.ofNullable((List) data.get("index"))
                .orElseGet(ArrayList::new);
        //  按期间分组
        Map<Object, List<Map<String, Object>>> indexGroup = indexDatas.stream().collect(Collectors.groupingBy(index -> index.get(IndexExcelEnum.period.getCode())));
        Map<Object, List<Map<String, Object>>> chartGroup = chartDatas.stream().collect(Collectors.groupingBy(index -> index.get(IndexExcelEnum.period.getCode())));
        // The period names come from the row's "periods" map: combineName lists the index periods,
        // auxiliaryChartName lists the chart periods.
        Map<String, Object> periods = (Map<String, Object>) Optional.ofNullable(data.get("periods")).orElseGet(HashMap::new);
        List<String> combineNames = (List<String>) periods.get("combineName");
        List<String> auxiliaryChartNames = (List<String>) periods.get("auxiliaryChartName");
        List<String> finalNames = new ArrayList<>(combineNames.size());
        // The auxiliary names win when present; only when they are empty are the combine names
        // used, de-duplicated. Example: auxiliary [] and combine [A, A, B] give [A, B]. Auxiliary
        // [X] gives just [X], even if combine has entries.
        finalNames.addAll(auxiliaryChartNames);
        if (finalNames.isEmpty()) {
            for (String combineName : combineNames) {
                if (!finalNames.contains(combineName)) {
                    finalNames.add(combineName);
                }
            }
        }

        // 保证返回的排序输出正确
        List<Map<String, Object>> finalList = new ArrayList<>(finalNames.size());
        for (String period : finalNames) {
            // Rows are found by exact equality between the period value in the row and the name
            // string.
            List<Map<String, Object>> indexList = indexGroup.get(period);
            if (CollectionUtils.isEmpty(indexList)) {
                indexList = chartGroup.get(period);
            }
            if (!CollectionUtils.isEmpty(indexList)) {
                finalList.addAll(indexList);
            }
        }
        return finalList;
    }

    //补充缺失期间的数据
    private static List<Map<String, Object>> supplementaryData(Map<String, Object> data) {
        // 数组，同indexs
        List<Map<String, Object>> chartDatas = (List<Map<String, Object>>) Optional.ofNullable((List) data.get("chart"))
                .orElseGet(ArrayList::new);
        // 当前起始结束期间数据集
        List<Map<String, Object>> indexDatas = (List<Map<String, Object>>) Optional.ofNullable((List) data.get("index"))
                .orElseGet(ArrayList::new);
        //  按期间分组
        Map<Object, List<Map<String, Object>>> indexGroup = indexDatas.stream().collect(Collectors.groupingBy(index1 -> index1.get(IndexExcelEnum.period.getCode())));
        Map<Object, List<Map<String, Object>>> chartGroup = chartDatas.stream().collect(Collectors.groupingBy(index1 -> index1.get(IndexExcelEnum.period.getCode())));
        Map<String, Object> periods = (Map<String, Object>) Optional.ofNullable(data.get("periods")).orElseGet(HashMap::new);
        List<String> combineNames = (List<String>) periods.get("combineName");
        List<String> auxiliaryChartNames = (List<String>) periods.get("auxiliaryChartName");
        List<String> combineIds = (List<String>) periods.get("combineId");
        List<String> auxiliaryChartIds = (List<String>) periods.get("auxiliaryChartId");
        List<String> finalNames = new ArrayList<>(combineNames.size());
        finalNames.addAll(auxiliaryChartNames);
        if (finalNames.isEmpty()) {
            for (String combineName : combineNames) {
                if (!finalNames.contains(combineName)) {
                    finalNames.add(combineName);
                }
            }
        }
        // The template is the first period group of the index rows, used only when chart rows
        // exist. With no chart rows it stays empty, and missing periods then contribute nothing.
        List<Map<String, Object>> fakeList = new ArrayList<>(finalNames.size());
        if (!CollectionUtils.isEmpty(chartDatas)) {
            fakeList = indexGroup.values().stream().findFirst().orElse(fakeList);
        }

        // 保证返回的排序输出正确
        List<Map<String, Object>> finalList = new ArrayList<>(finalNames.size());
        for (String period : finalNames) {
            List<Map<String, Object>> indexList = indexGroup.get(period);
            if (CollectionUtils.isEmpty(indexList)) {
                indexList = chartGroup.get(period);
            }

            if (CollectionUtils.isEmpty(indexList)) {
                // Example: names [A, B], index rows only for A, chart rows present. B gets a copy
                // of A's rows with period B, an empty actual value, and empty derived-index
                // values.
                indexList = new ArrayList<>(1);
                for (Map<String, Object> index : fakeList) {
                    Map<String, Object> indexCopy = new HashMap<>(1);
                    // putAll is a shallow copy; the derived-index array is replaced with its own
                    // copy before its values are cleared.
                    indexCopy.putAll(index);
                    indexCopy.computeIfPresent(IndexExcelEnum.deriveIndex.getCode(), (k, v) -> JSON.parseArray(JSON.toJSONString(v)));
                    indexCopy.put(IndexExcelEnum.period.getCode(), period);
                    indexCopy.put(IndexExcelEnum.actualValue.getCode(), "");
                    JSONArray deriveIndex = (JSONArray) Optional.ofNullable(indexCopy.get(IndexExcelEnum.deriveIndex.getCode())).orElseGet(JSONArray::new);
                    deriveIndex.forEach(e -> ((JSONObject) e).put("value", ""));
                    JSONArray allDimension = (JSONArray) Optional.ofNullable(indexCopy.get(IndexExcelEnum.allDimension.getCode())).orElseGet(JSONArray::new);
                    // The dimension array is deep-copied through a JSON round trip, so the edits
                    // below do not touch the template row's dimensions.
                    JSONArray allDimensionCopy = JSON.parseArray(JSON.toJSONString(allDimension));
                    for (int i = 0; i < allDimensionCopy.size(); i++) {
                        JSONObject dim = allDimensionCopy.getJSONObject(i);
                        // Only the first dimension with dimensionType "1" is rewritten. Its name
                        // becomes the period, and its value becomes the id at the same position in
                        // combineId, or else in auxiliaryChartId. The break stops at the first
                        // matching list.
                        if ("1".equals(dim.getString("dimensionType"))) {
                            String name = period;
                            dim.put("name", name);
                            int j = combineNames.indexOf(name);
                            if (j >= 0) {

                                dim.put("value", combineIds.get(j));
                                break;
                            }
                            j = auxiliaryChartNames.indexOf(name);
                            if (j >= 0) {
                                dim.put("value", auxiliaryChartIds.get(j));
                                break;
                            }
                        }
                    }
                    indexCopy.put(IndexExcelEnum.allDimension.getCode(), allDimensionCopy);
                    indexList.add(indexCopy);
                }
            }
            finalList.addAll(indexList);
        }
        return finalList;
    }

    /**
     * Sets prompt data only when the prompt number tied to the analysis type exists. Otherwise
     * bizRenderInfo is left without a prompt number or variables.
     */
    private static void processPrompt(BizRenderInfo bizRenderInfo, String analysisType, List<Map<String, Object>> dataList) {
        //  选择合适的提示词编号
        String chatSessionId = bizRenderInfo.getChatSessionId();
        String userInput = bizRenderInfo.getUserInput();
        AnalysisTypeEnum analysisTypeEnum = AnalysisTypeEnum.getAnalysisTypeEnum(analysisType);
        String promptNumber = analysisTypeEnum.getPromptNumber();
        if (GaiProcessHelper.existsPromptNumber(analysisTypeEnum.getPromptNumber())) {
            bizRenderInfo.setPromptNumber(promptNumber);

            // 风险数据
            Map<String, String> promptVarMap = new HashMap<>(4);

            // Every type except fluctuation analysis gets an "alert" variable, which here is
            // always an empty JSON object.
            if (!Objects.equals(analysisTypeEnum, AnalysisTypeEnum.FLUCTUATION_ANALYSIS)) {
                JSONObject riskData = new JSONObject();
                promptVarMap.put("alert", riskData.toJSONString());
            }

            // transferData removes the analysis value tree from the row maps, so it must run after
            // the charts have been built from those rows.
            JSONObject analysisData = transferData(dataList, bizRenderInfo.getStatistic());
            String jsonData = JSON.toJSONString(analysisData);
            // 日志记录
            String s = ResManager.loadKDString("指标分析查询数据", "IndexQueryRenderHandler_1", "fi-psa-assistant",
                    new Object[0]);
            // The session id is appended to the localized log title.
            AgentLogUtil.addLog(chatSessionId, s + chatSessionId, jsonData);

            // DATA holds the per-index summaries keyed by index name; INPUT holds the user's
            // original question.
            promptVarMap.put("DATA", analysisData.toJSONString());
            promptVarMap.put("INPUT", userInput);
            bizRenderInfo.setPromptVarMap(promptVarMap);

        }
    }

    /**
     * Builds one JSON object per index, keyed by askIndexName. Two indexes with the same name, or
     * both unnamed, overwrite each other and keep the later one. Labels are localized strings.
     */
    private static JSONObject transferData(List<Map<String, Object>> datas, JSONObject statisticObj) {
        JSONObject returnData = new JSONObject();

        for (Map<String, Object> data : datas) {

            String indexId = (String) data.get("indexId");
            JSONObject statistic = statisticObj.getJSONObject(indexId);
            if (Objects.isNull(statistic)) {
                statistic = defaultStatistic();
            }
            String analysis_type = Optional.ofNullable(statistic.getString("analysis_type")).orElse("");
            String composition_analysis_subtype = Optional.ofNullable(statistic.getString("composition_analysis_subtype")).orElse("");
            JSONObject jsonObject = new JSONObject();

            String askIndexName = Optional.ofNullable((String) data.get("askIndexName")).orElse("");
            Map<String, Object> periods = (Map<String, Object>) Optional.ofNullable(data.get("periods")).orElseGet(HashMap::new);
            List<String> combineNames = (List<String>) periods.get("combineName");
            // A missing combineName or auxiliaryChartName list is not defaulted here, unlike the
            // missing "periods" map.
            String combineNameStr = combineNames.stream().collect(Collectors.joining(","));
            List<String> auxiliaryChartNames = (List<String>) periods.get("auxiliaryChartName");
            String auxiliaryChartNameStr = auxiliaryChartNames.stream().collect(Collectors.joining(","));
            List<Map<String, Object>> indexDatas = (List<Map<String, Object>>) Optional.ofNullable((List) data.get("index"))
                    .orElseGet(ArrayList::new);

            List<Map<String, Object>> chartDatas = (List<Map<String, Object>>) Optional.ofNullable((List) data.get("chart"))
                    .orElseGet(ArrayList::new);

            //价值树转为文本
            StringBuilder treeStr = new StringBuilder();
            List<Map<String, Object>> treeDatas = new ArrayList<>(10);
            // Value trees from index rows and chart rows are turned into one text block. The tree
            // field is then removed so transformChinese does not include it a second time.
            treeDatas.addAll(indexDatas);
            treeDatas.addAll(chartDatas);
            PromptDataFilterUtil.transformValueTree(treeDatas, treeStr);
            indexDatas.forEach(e -> e.remove(IndexExcelEnum.analysisValueTree.getCode()));
            chartDatas.forEach(e -> e.remove(IndexExcelEnum.analysisValueTree.getCode()));

            //转为中文
            JSONObject combineIndex = PromptDataFilterUtil.transformChinese(indexDatas);

            JSONObject chartIndex = PromptDataFilterUtil.transformChinese(chartDatas);

            // Composition and comprehensive analysis tell the model what to cover. Subtype "0"
            // selects indicator composition, "1" selects dimension composition, and any other
            // value, including empty, selects both.
            if (AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysis_type) || AnalysisTypeEnum.COMPREHENSIVE_ANALYSIS.getValue().equals(analysis_type)) {
                //增加分析子场景组织数据模板
                String subAnaStr = "";
                if ("0".equals(composition_analysis_subtype)) {
                    subAnaStr = ResManager.loadKDString("一、指标构成", "IndexQueryRenderHandler_2", "fi-psa-assistant",
                            new Object[0]);
                } else if ("1".equals(composition_analysis_subtype)) {
                    subAnaStr = ResManager.loadKDString("一、维度构成", "IndexQueryRenderHandler_3", "fi-psa-assistant",
                            new Object[0]);
                } else {
                    subAnaStr = ResManager.loadKDString("一、维度构成；二、指标构成", "IndexQueryRenderHandler_4",
                            "fi-psa-assistant", new Object[0]);
                }
                jsonObject.put(ResManager.loadKDString("本次分析需要：", "IndexQueryRenderHandler_5", "fi-psa-assistant",
                        new Object[0]), subAnaStr);
            }

            jsonObject.put(ResManager.loadKDString("本期数据", "IndexQueryRenderHandler_6", "fi-psa-assistant",
                    new Object[0]), combineIndex);

            //非构成分析与综合分析时附带副图数据
            if (!AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysis_type) &&
                    !AnalysisTypeEnum.COMPREHENSIVE_ANALYSIS.getValue().equals(analysis_type)) {
                jsonObject.put(ResManager.loadKDString("副图数据", "IndexQueryRenderHandler_7", "fi-psa-assistant",
                        new Object[0]), chartIndex);
            }

            // The value-tree label is added only when the tree produced any text.
            if (treeStr.length() > 0) {
                jsonObject.put(ResManager.loadKDString("价值树", "IndexQueryRenderHandler_8", "fi-psa-assistant",
                        new Object[0]), treeStr.toString());
            }

            returnData.put(askIndexName, jsonObject);
        }
        return returnData;
    }


    /**
     * Settings used for an index with none configured: every field is empty except chart_type,
     * which is "table", so the row renders as a table.
     */
    private static JSONObject defaultStatistic() {
        JSONObject statistic = new JSONObject();
        statistic.put("card_type", "");
        statistic.put("chart_type", "table");
        statistic.put("analysis_type", "");
        statistic.put("result_limit_number", "");
        statistic.put("sorting_dimension", "");
        statistic.put("sorting_method", "");
        statistic.put("time_merge_granularity", "");
        statistic.put("statistics_dimension", new JSONArray());
        statistic.put("index_name", "");
        statistic.put("indexId", "");
        return statistic;
    }

    /**
     * 处理图表数据
     */
    private static JSONArray handleCommonChartData(Map<String, JSONArray> cardMap, Map<String, JSONObject> headerMap) {
        JSONArray data = new JSONArray();
        Set<Map.Entry<String, JSONObject>> entries = headerMap.entrySet();
        for (Map.Entry<String, JSONObject> entry : entries) {
            String key = entry.getKey();
            JSONObject header = entry.getValue();
            JSONArray list = cardMap.get(key);
            // 为null 则数据加载失败
            if (Objects.isNull(header)) {
                header = new JSONObject();
                header.put("show", false);
            }
            JSONObject dataObj = new JSONObject();
            dataObj.put("id", UUID.randomUUID().toString());
            dataObj.put("header", header);

            JSONArray results = new JSONArray();
            JSONObject verison = new JSONObject();
            verison.put("version", "");
            verison.put("number", "");
            JSONArray themes = new JSONArray();
            JSONObject theme = new JSONObject();
            theme.put("id", UUID.randomUUID().toString());
            theme.put("list", list);
            themes.add(theme);
            verison.put("themes", themes);
            results.add(verison);
            dataObj.put("results", results);
            data.add(dataObj);
        }
        return data;
    }
    /**
     * 处理图表数据，按类型分组到同一卡片
     */
    private static JSONArray handleComprehensiveChartData(Map<String, JSONArray> cardMap, Map<String, JSONObject> headerMap) {
        JSONArray data = new JSONArray();
        Set<Map.Entry<String, JSONObject>> entries = headerMap.entrySet();
        for (Map.Entry<String, JSONObject> entry : entries) {
            String key = entry.getKey();
            JSONObject header = entry.getValue();
            JSONArray list = cardMap.get(key);
            // 为null 则数据加载失败
            if (Objects.isNull(header)) {
                header = new JSONObject();
                header.put("show", false);
            }
            JSONObject dataObj = new JSONObject();
            dataObj.put("id", UUID.randomUUID().toString());
            dataObj.put("header", header);

            JSONArray results = new JSONArray();
            JSONObject verison = new JSONObject();
            verison.put("version", "");
            verison.put("number", "");
            // groupingBy returns a HashMap here, so the order of the type themes does not follow
            // card order.
            Map<String, List<Object>> listGroup = list.stream().filter(e -> !((JSONObject) e).containsKey("group")).collect(Collectors.groupingBy(e -> ((JSONObject) e).getString("type")));
            Set<Map.Entry<String, List<Object>>> typeGroups = listGroup.entrySet();
            JSONArray themes = new JSONArray();
            for (Map.Entry<String, List<Object>> typeGroup : typeGroups) {
                List<Object> value = typeGroup.getValue();
                JSONObject theme = new JSONObject();
                theme.put("id", UUID.randomUUID().toString());
                theme.put("list", value);
                themes.add(theme);
            }
            List<Object> groupList = list.stream().filter(e -> ((JSONObject) e).containsKey("group")).collect(Collectors.toList());
            if (kd.bos.util.CollectionUtils.isNotEmpty(groupList)) {
                JSONObject theme = new JSONObject();
                theme.put("id", UUID.randomUUID().toString());
                theme.put("list", groupList);
                themes.add(theme);
            }
            verison.put("themes", themes);
            results.add(verison);
            dataObj.put("results", results);
            data.add(dataObj);
        }
        return data;
    }


    /**
     * 处理错误信息
     */
    private static void handleErrorMsg(List<Map<String, Object>> errorList, Map<String, JSONArray> cardMap, Map<String, JSONObject> headMap) {
        // === 指标不存在以外的错误 ===
        List<Map<String, Object>> selfErrorList = errorList.stream().filter(e -> !IndexErrorEnum.NOT_FIND.getValue().equals(e.get("error"))).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(selfErrorList)) {
            // 渲染错误
            String customMsg = MetricInitiateUtil.getCustomErrorMsg(selfErrorList);
            String key = UUID.randomUUID().toString();
            JSONObject header = new JSONObject();
            header.put("show", false);
            headMap.put(key, header);

            JSONArray arr = new JSONArray();
            JSONObject card = new JSONObject();
            card.put("id", key);
            // Error cards reuse the pie card type and carry an error message type with drilling
            // disabled.
            card.put("type", ChartTypeEnum.PIE.getType());
            card.put("msg", customMsg);
            card.put("msgType", "Error");
            card.put("noDrilling", true);
            card.put("index", "");
            card.put("title", "");
            arr.add(card);
            // 错误空卡片
            cardMap.put(key, arr);
        }

        // === 指标不存在 ===
        List<Map<String, Object>> defaultErrorList = errorList.stream().filter(e -> IndexErrorEnum.NOT_FIND.getValue().equals(e.get("error"))).collect(Collectors.toList());
        String errorInfo = ResManager.loadKDString("抱歉，由于缺乏具体的财务数据，无法为您提供%s的相关数据。您可以查阅相关资料或使用数据分析工具来完成这一任务。",
                "IndexQueryRenderHandler_9", "fi-psa-assistant", new Object[0]);
        for (Map<String, Object> error : defaultErrorList) {
            String msg = MetricInitiateUtil.singleErrorMsg(error);
            Map<String, Object> data = (Map<String, Object>) error.get("data");
            String errMsg = String.format(errorInfo, msg);

            String index = (String) Optional.ofNullable(data.get("index")).orElse("");
            String orgnazition = (String) Optional.ofNullable(data.get("orgnazition")).orElse("");
            String changeType = (String) Optional.ofNullable(data.get("changeType")).orElse("");
            String industry = (String) Optional.ofNullable(data.get("industry")).orElse("");
            // The period comes as a JSON array string, defaulting to "[]". Example:
            // "[\"A\",\"B\"]" joins to "A、B".
            String period = (String) Optional.ofNullable(data.get("period")).orElseGet(() -> "[]");
            List<String> periodList = JSON.parseArray(period, String.class);
            String periodStr = String.join("、", periodList);
            JSONObject otherDimension = (JSONObject) Optional.ofNullable(data.get("otherDimension")).orElseGet(JSONObject::new);
            // Non-empty values of the other dimensions are joined with "_" and appended to the
            // card's index tag and title.
            String otherDimStr = otherDimension.values().stream().filter(e -> StringUtils.isNotEmpty(e.toString())).map(String::valueOf).collect(Collectors.joining("_"));

            String key = orgnazition + "_" + periodStr + "_" + index;

            JSONObject header = StatisticRenderUtil.headerDesigner(periodStr, orgnazition, industry, changeType);

            JSONObject card = new JSONObject();
            String uuid = UUID.randomUUID().toString();
            card.put("id", uuid);
            card.put("type", ChartTypeEnum.PIE.getType());
            card.put("msg", errMsg);
            card.put("msgType", "Error");
            card.put("noDrilling", true);
            String tag = StringUtils.isNotEmpty(otherDimStr) ? index + "_" + otherDimStr : index;
            card.put("index", tag);
            card.put("identity", uuid);
            card.put("title", tag);

            // Errors sharing the same organization, periods and index append to one card list, and
            // the header from the last of them is kept.
            cardMap.computeIfAbsent(key, k -> new JSONArray()).add(card);
            headMap.put(key, header);
        }

    }

     /**
      * For each row, copies the composition analysis "bloodChart" subtree out of the trace results
      * into the bloodChart field, using an empty object when either level is missing. It must run
      * before the trace results are removed in render.
      */
     private static void handleBloodData(List<Map<String, Object>> indexDatas) {
        for (Map<String, Object> data : indexDatas) {
            JSONObject indexTraceResults = (JSONObject) Optional.ofNullable(data.get(IndexExcelEnum.indexTraceResults.getCode())).orElseGet(JSONObject::new);
            JSONObject treeData = Optional.ofNullable(indexTraceResults.getJSONObject(AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue() + "bloodChart")).orElseGet(JSONObject::new);
            data.put(IndexExcelEnum.bloodChart.getCode(),treeData);
        }
     }
}
