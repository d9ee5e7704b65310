/*
 * Answers a question about one indicator. The loose request map is normalized into a JSONObject,
 * the company's decimal precision is looked up, the indicator's configuration is attached, and
 * indicator rows are queried. Comparison figures are then computed for the asked periods and for
 * the auxiliary chart periods. The normalized JSONObject built by handleMap is the shared state
 * that every step reads and extends, so handleMap, getSysParamDecimalPoint, getMetricRelation and
 * metricCallculation must run in that order. Each asked period is paired by position with the
 * prior-period and same-period lists. Every numeric string in the output is rounded half up to the
 * resolved precision. The result is a map with "index", "chart" and "periods" blocks, or an error
 * map when no row matches the asked periods.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.psa.assistant.business.helper.MetricHelper;
import kd.fi.psa.assistant.common.enums.AgentIndexEnum;
import kd.fi.psa.assistant.common.enums.EvaluationTypeEnum;
import kd.fi.psa.assistant.common.enums.IndexErrorEnum;
import kd.fi.psa.assistant.common.enums.VariationTypeEnum;
import kd.fi.psa.assistant.common.helper.AppParamHelper;
import kd.fi.psa.assistant.common.helper.LocalCacheHelper;
import kd.fi.psa.assistant.common.pojo.IndexExcel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

public class MetricDynamicCalculation {

    /**
     * Key under which getSysParamDecimalPoint writes the resolved precision into the local cache;
     * every call overwrites the value stored by the previous one.
     */
    private static String SYS_PARAM_DECIMALPOINT = "sysParamDecimalpoint";

    private static final Log logger = LogFactory.getLog(MetricDynamicCalculation.class);

    /**
     * Entry point that runs the whole pipeline on one request and then adds the selected dimension
     * names, dimension values and the indicator id to whatever map metricCallculation returned. On
     * the error path that map is the error map from handleErrorMapBack, so these three keys are
     * added to the error response as well.
     */
    public static Map<String, Object> query(Map<String, Object> params) {
        logger.info("<cwzdfx>--MetricDynamicCalculation查询参数入 {}", JSON.toJSONString(params));

        JSONObject queryParam = handleMap(params);
        //获取小数点位数
        int decimalpoint = getSysParamDecimalPoint(Long.parseLong((Optional.ofNullable(queryParam.get("orgId")).orElse("") + "")));
        // The watch is started once and never reset, so both log lines below report time elapsed
        // since this point, not the duration of each step.
        StopWatch stopWatch = new StopWatch(ResManager.loadKDString("耗时统计","MetricDynamicCalculation_0", "fi-psa-assistant"));
        stopWatch.start();
        //关联指标
        getMetricRelation(queryParam);
        logger.info("<cwzdfx>--统计维度指标关系挂载 {}", stopWatch);
        Map<String, Object> indexMap = metricCallculation(queryParam, decimalpoint);
        logger.info("<cwzdfx>--统计维度指标查询计算 {}", stopWatch);
        JSONObject otherDimensionValueMap = Optional.ofNullable(queryParam.get("otherDimensionValueMap")).map(item -> (JSONObject) item).orElseGet(JSONObject::new);
        JSONObject otherDimension = Optional.ofNullable(queryParam.get("otherDimensionNameMap")).map(item -> (JSONObject) item).orElseGet(JSONObject::new);
        indexMap.put("otherDimension", otherDimension);
        indexMap.put("otherDimensionValue", otherDimensionValueMap);
        indexMap.put("indexId", queryParam.getString("indexId"));

        return indexMap;
    }

    /**
     * 统计维度指标查询+计算模块
     *
     * @param queryParam
     * @return
     */
    public static Map<String, Object> metricCallculation(JSONObject queryParam, int decimalpoint) {

        StopWatch stopWatch = new StopWatch(ResManager.loadKDString("耗时统计","MetricDynamicCalculation_0", "fi-psa-assistant"));

        // Everything below works from this single list, filtering it by period and company in
        // memory rather than querying again for the prior, same-period or chart periods.
        List<IndexExcel> indexExcels = MetricQueryUtil.metricQuery(queryParam);
        logger.info("<cwzdfx>--统计维度指标查询 {}", stopWatch);
        logger.info("<cwzdfx>--指标 {}", indexExcels);

        //获取错误指标、错误指标说明
        List<IndexExcel> errorIndex = indexExcels.stream().filter(e -> StringUtils.isNotEmpty(e.getErrorCode())).collect(Collectors.toList());
        // 问询期间
        JSONArray combineIds = queryParam.getJSONArray("combineIds");
        // combineNames is read at the same position as the matching entry of combineIds, so the
        // two lists must stay aligned; handleMap builds both from one period list.
        JSONArray combineNames = queryParam.getJSONArray("combineNames");
        String changeType = queryParam.getString("changeType");
        // 上期期间
        JSONArray priorPeriodIds = Optional.ofNullable(queryParam.getJSONArray("priorPeriodIds")).orElseGet(JSONArray::new);
        // 同期期间
        JSONArray samePeriodIds = Optional.ofNullable(queryParam.getJSONArray("samePeriodIds")).orElseGet(JSONArray::new);
        // 辅助图表期间
        JSONArray auxiliaryChartIds = Optional.ofNullable(queryParam.getJSONArray("auxiliaryChartIds")).orElseGet(JSONArray::new);
        JSONArray auxiliaryChartNames = Optional.ofNullable(queryParam.getJSONArray("auxiliaryChartNames")).orElseGet(JSONArray::new);
        // 维度明细
        queryParam.getJSONObject("otherDimensionValueMap");
        // 指标名称
        String indexName = Optional.ofNullable(queryParam.getString("indexName")).orElse("");
        String orgId = Optional.ofNullable(queryParam.getString("orgId")).orElse("");
        String industry = Optional.ofNullable(queryParam.getString("industryNumber")).orElse("");
        //取问询期指标计算
        List<IndexExcel> currentIndexDTOS = indexExcels.stream().filter(e -> combineIds.contains(e.getPeriod())).collect(Collectors.toList());

        //未查询到指标
        if (currentIndexDTOS.isEmpty()) {
            logger.warn(String.format("<cwzdfx>--查不到指标【%1$s】期间【%2$s】变动类型【%3$s】公司【%4$s】行业【%5$s】"
                    , indexName, combineIds, changeType, orgId, industry));
            // When no row falls in an asked period, the response is NEED_MSG if the query returned
            // rows that carry an error code (their distinct descriptions become errorMsg), and
            // NOT_FIND otherwise.
            IndexErrorEnum errorEnum = CollectionUtils.isEmpty(errorIndex) ? IndexErrorEnum.NOT_FIND : IndexErrorEnum.NEED_MSG;
            return handleErrorMapBack(errorEnum, queryParam, errorIndex);
        }

        //指标排序（按评估类型分组排序）
        List<IndexExcel> indexAllList = indexSort(indexExcels);

        //指标计算
        List<IndexExcel> currentIndexs = indIndexCommonCalculate(indexAllList, combineIds, priorPeriodIds, samePeriodIds, orgId, decimalpoint);
        logger.info("<cwzdfx>--统计维度指标计算 {}", stopWatch);

        // The result map gets the keys "index", "askIndexName", "chart" and "periods"; the initial
        // capacities are only sizing hints.
        Map<String, Object> finalMap = new HashMap<>(1);
        List<Map<String, Object>> finalIndexList = new ArrayList<>(1);
        //根据对应取值期
        for (int i = 0; i < currentIndexs.size(); i++) {
            // currentIndexs only holds rows whose period is contained in combineIds, because
            // indIndexCommonCalculate filters on it, so indexOf always finds a position here and
            // the display name is read from the same slot of combineNames.
            IndexExcel dto = currentIndexs.get(i);
            int index = combineIds.indexOf(dto.getPeriod());
            String periodName = combineNames.getString(index);
            // fastjson's getBooleanValue returns false for an absent key, so unless hasIndustry
            // was explicitly set to true, all industry fields are blanked to empty strings before
            // the row is turned into a map.
            if(!queryParam.getBooleanValue("hasIndustry")){
                //去除行业分析字段，默认null会赋值0，需接口只显示行业排名字段
                dto.setLastIndexIndustryRank("");
                dto.setIndexIndustryMedianTrend("");
                dto.setIndexIndustryRank("");
                dto.setIndustryRankChange("");

                dto.setLastIndexIndustryRank("");
                dto.setIndexIndustryRankScore("");
                dto.setIndexIndustryMedian("");
                dto.setIndIndusMedYearChangeRate("");
            }
            Map<String, Object> dtoMap = handleIndexMapBack(dto, periodName, decimalpoint);
            finalIndexList.add(dtoMap);
        }
        // Error rows are appended after the normal rows as bare {error, errorMsg} entries, so
        // consumers of "index" meet both shapes in one list.
        handleErrorIndexMapBack(finalIndexList, errorIndex);
        finalMap.put("index", finalIndexList);
        finalMap.put("askIndexName", indexName);

        //主表同期、同期辅助图表
        JSONArray auxiliaryChartPeriod = new JSONArray();
        JSONArray combinePeriod = new JSONArray();
        for (int i = 0; i < auxiliaryChartIds.size(); i++) {
            String chartPeriod = auxiliaryChartIds.getString(i);
            if (combineIds.contains(chartPeriod)) {
                combinePeriod.add(chartPeriod);
            } else {
                auxiliaryChartPeriod.add(chartPeriod);
            }
        }
        // These are the very objects already emitted in "index". They have been through
        // handleIndexMapBack and buildDrive, and they keep the values computed against the prior
        // and same periods.
        List<IndexExcel> collect = currentIndexs.stream().filter(e -> combinePeriod.contains(e.getPeriod())).collect(Collectors.toList());
        //排除主表周期后多个，进行计算
        List<IndexExcel> chartList = indIndexCommonCalculate(indexAllList, auxiliaryChartPeriod, null, null, orgId, decimalpoint);
        //两部分进行合并
        chartList.addAll(collect);
        //根据对应图表期间读取写入返回内容
        List<Map<String, Object>> finalChartIndexList = new ArrayList<>(1);
        // The recomputed chart rows come first and the reused main-table rows follow. Each row's
        // period is found in auxiliaryChartIds, which contains both groups by construction, and
        // its name comes from the same position of auxiliaryChartNames.
        for (IndexExcel dto : chartList) {
            int index = auxiliaryChartIds.indexOf(dto.getPeriod());
            String periodName = auxiliaryChartNames.getString(index);
            if(!queryParam.getBooleanValue("hasIndustry")){
                //去除行业分析字段，默认null会赋值0，需接口只显示行业排名字段
                dto.setLastIndexIndustryRank("");
                dto.setIndexIndustryMedianTrend("");
                dto.setIndexIndustryRank("");
                dto.setIndustryRankChange("");

                dto.setLastIndexIndustryRank("");
                dto.setIndexIndustryRankScore("");
                dto.setIndexIndustryMedian("");
                dto.setIndIndusMedYearChangeRate("");
            }
            Map<String, Object> dtoMap = handleChartIndexMapBack(dto, periodName, decimalpoint,indexName);
            finalChartIndexList.add(dtoMap);
        }
        finalMap.put("chart", finalChartIndexList);

        // The period block repeats the request's period ids, names and change types, so the caller
        // can label both tables.
        handlePeriodBack(finalMap, queryParam);
        return finalMap;

    }


    /**
     * 通用指标计算指标数据对外返回
     *
     * @param baseAllList          当前以及上期同期指标
     * @param period               问询期间
     * @param priorPeriod          上期期间
     * @param priorYearPeriodIds   同期期间
     * @return
     */
    private static List<IndexExcel> indIndexCommonCalculate(List<IndexExcel> baseAllList, JSONArray period, JSONArray priorPeriod, JSONArray priorYearPeriodIds, String orgId, int decimalpoint) {

        // stopWatch and total time the whole method; stepWatch is reset and restarted between the
        // individual steps for the per-step log lines.
        StopWatch stopWatch = new StopWatch(ResManager.loadKDString("耗时统计","MetricDynamicCalculation_0", "fi-psa-assistant"));
        StopWatch total = new StopWatch(ResManager.loadKDString("耗时统计","MetricDynamicCalculation_0", "fi-psa-assistant"));
        StopWatch stepWatch = new StopWatch(ResManager.loadKDString("耗时统计","MetricDynamicCalculation_0", "fi-psa-assistant"));

        stopWatch.start();
        total.start();
        stepWatch.start();
        // Every row is cloned first because the calculations below write into the rows through
        // setters. Cloning leaves baseAllList untouched, which lets the main-table pass and the
        // chart pass each start from the same sorted data.
        List<IndexExcel> allList = baseAllList.stream().map(IndexExcel::clone).collect(Collectors.toList());
        logger.info("<cwzdfx>--copy：{}", stepWatch);
        stepWatch.reset();
        stepWatch.start();
        logger.info("<cwzdfx>--排序{}：{}", allList.size(), stepWatch);
        stepWatch.reset();
        stepWatch.start();


        /*
          获取同行业、同维度、同变动类型、同指标、同期间的所有指标（不看公司）
         */
        // 1. 定义分组的key
        Map<String, List<IndexExcel>> sameMap = allList.stream().collect(Collectors.groupingBy(item -> item.getIndustry()
                + item.getDimension()
                + item.getChangeType()
                + item.getIndex()
                + item.getPeriod()
                + item.getOtherDimension().values().stream().map(String::valueOf).collect(Collectors.joining())));
        /*
          对相同维度的指标集合计算行业排名、中位数
         */
        Set<Map.Entry<String, List<IndexExcel>>> sameEntrySet = sameMap.entrySet();
        // Rows are grouped without the company, so each group holds every company's row for one
        // industry, dimension, change type, indicator, period and set of statistic dimension
        // values. The group key is a plain concatenation of those fields. This step runs on all
        // rows, prior and same-period ones included, before the company filter, so rows found
        // later by lookup have already been through the two industry group helpers.
        for (Map.Entry<String, List<IndexExcel>> entry : sameEntrySet) {
            List<IndexExcel> sameList = entry.getValue();
            IndexAnalysisDimensionCalculation.indexIndustryRankSimFn(sameList);
            IndexAnalysisDimensionCalculation.indexIndustryMedianSimTrendFn(sameList, decimalpoint);
        }
        logger.info("<cwzdfx>--计算行业排名、中位数：{}", stepWatch);
        stepWatch.reset();
        stepWatch.start();

        //根据公司过滤
        List<IndexExcel> askIndex = allList.stream().filter(item -> {
            // An orgId of "" or "0" means no company was chosen (handleMap stores 0 in that case),
            // so every company's rows are kept; otherwise only rows whose organization string
            // equals orgId remain.
            if (StringUtils.isNotEmpty(orgId) && !"0".equals(orgId)) {
                return orgId.equals(item.getOrgnazition());
            }
            return Boolean.TRUE;
        }).collect(Collectors.toList());
        //本期指标
        List<IndexExcel> currentList = askIndex.stream().filter(item -> period.contains(item.getPeriod())).collect(Collectors.toList());
        //上期指标
        List<IndexExcel> lastList = Collections.emptyList();
        // Prior and same-period rows are only collected when the caller supplied a non-empty list;
        // the chart pass supplies none, so its rows get no lookups.
        if (!CollectionUtils.isEmpty(priorPeriod)) {
            lastList = askIndex.stream().filter(item -> priorPeriod.contains(item.getPeriod())).collect(Collectors.toList());
        }

        //同期指标
        List<IndexExcel> lastYearList = Collections.emptyList();
        if (!CollectionUtils.isEmpty(priorYearPeriodIds)) {
            lastYearList = askIndex.stream().filter(item -> priorYearPeriodIds.contains(item.getPeriod())).collect(Collectors.toList());
        }

        // Lookup key is organization + industry + dimension + indicator + period + statistic
        // dimension values, with no separators and no change type. When two rows produce the same
        // key, the one later in the list replaces the earlier one.
        Map<String, IndexExcel> lastMap = new HashMap<>(lastList.size());
        for (IndexExcel e : lastList) {
            String key = e.getOrgnazition() + e.getIndustry() + e.getDimension() + e.getIndex() + e.getPeriod();
            JSONObject otherDimension = e.getOtherDimension();
            String otherStr = otherDimension.values().stream().map(String::valueOf).collect(Collectors.joining());
            key += otherStr;
            lastMap.put(key, e.clone());
        }

        // Same key layout as lastMap, built from the same-period rows so the year-on-year lookup
        // below can find them.
        Map<String, IndexExcel> lastYearMap = new HashMap<>(lastYearList.size());
        for (IndexExcel e : lastYearList) {
            String key = e.getOrgnazition() + e.getIndustry() + e.getDimension() + e.getIndex() + e.getPeriod();
            JSONObject otherDimension = e.getOtherDimension();
            String otherStr = otherDimension.values().stream().map(String::valueOf).collect(Collectors.joining());
            key += otherStr;
            lastYearMap.put(key, e.clone());
        }

        logger.info("<cwzdfx>--上期同循环耗时：{}；", stepWatch);

        logger.info(String.format("<cwzdfx>--上期同期指标归类【%s】条，循环耗时：%s；", lastMap.size() + "_" + lastYearMap.size(), stopWatch));
        stopWatch.reset();
        stopWatch.start();


        // Asked periods and the comparison lists are matched by position: the current row's index
        // in period selects the element at the same index of priorPeriod and priorYearPeriodIds.
        // Example: period [P4,P5] with priorPeriod [P3,P4]; a row in P5 has i = 1, so its prior
        // row is looked up under P4. A comparison list shorter than period gives no comparison row
        // for the later positions.
        int periodSize = period.size();
        boolean hasPriorPeriod = !CollectionUtils.isEmpty(priorPeriod);
        boolean hasPriorYearPeriod = !CollectionUtils.isEmpty(priorYearPeriodIds);
        // Each worker thread of the parallel stream gets its own StringBuilder, which it reuses
        // for every row it handles, so no builder is shared between threads.
        ThreadLocal<StringBuilder> threadLocalBuilder = ThreadLocal.withInitial(StringBuilder::new);
        // Passed on as the prior or same-period row when no match is found; the one instance is
        // shared by all parallel tasks.
        IndexExcel emptyDto = new IndexExcel();
        // collect(toList) on a parallel stream keeps the encounter order of currentList, so the
        // result stays in the order produced by indexSort.
        List<IndexExcel> indexList = currentList.parallelStream()
                //合并公用的计算逻辑，公司、行业排名
                .map(currentDto -> {
                    String currentPeriod = currentDto.getPeriod();
                    int i = period.indexOf(currentPeriod);
                    // 判断下标边界
                    if (i < 0 || i >= periodSize) {
                        // Rows in currentList were filtered with period.contains, so this branch
                        // is not taken for them; it only protects the positional reads below.
                        return currentDto;
                    }
                    //获取缓存复用的StringBuilder实例
                    StringBuilder keyBuilder = threadLocalBuilder.get();
                    // Needed because the builder survives between rows on the same thread; without
                    // clearing, each key would begin with the previous row's key and every lookup
                    // would miss.
                    keyBuilder.setLength(0); // 清空上一次的内容
                    // 设置环比，同比的计算值
                    currentDto.setMonthGrowValue("");
                    currentDto.setYearGrowValue("");
                    // baseKey followed by a period id and the statistic dimension values
                    // reproduces the layout of the lastMap and lastYearMap keys, with the period
                    // inserted between the indicator and the dimension values.
                    keyBuilder.append(currentDto.getOrgnazition())
                            .append(currentDto.getIndustry())
                            .append(currentDto.getDimension())
                            .append(currentDto.getIndex());
                    String baseKey = keyBuilder.toString();
                    JSONObject otherDimensionObj = currentDto.getOtherDimension();
                    String otherDimensionValue = otherDimensionObj.values().stream().map(String::valueOf).collect(Collectors.joining());
                    // 上期指标
                    String priorPeriodId = hasPriorPeriod && i < priorPeriod.size() ? priorPeriod.getString(i) : "";
                    //上个月指标，需要判空取ZERO值，根据是否有值判断是否有环比值
                    IndexExcel lastDto = emptyDto;
                    if (!priorPeriodId.isEmpty()) {
                        IndexExcel tempDto = lastMap.get(baseKey + priorPeriodId + otherDimensionValue);
                        if (tempDto != null) {
                            lastDto = tempDto;
                            // The prior period's actual value becomes this row's month-on-month
                            // comparison value.
                            currentDto.setMonthGrowValue(lastDto.getActualValue());
                        }
                    }
                    // 同期指标
                    String priorYearPeriodId = hasPriorYearPeriod && i < priorYearPeriodIds.size() ? priorYearPeriodIds.getString(i) : "";
                    IndexExcel lastYearDto = emptyDto;
                    if (!priorYearPeriodId.isEmpty()) {
                        IndexExcel tempDto = lastYearMap.get(baseKey + priorYearPeriodId + otherDimensionValue);
                        if (tempDto != null) {
                            lastYearDto = tempDto;
                            // The same-period row's actual value becomes this row's year-on-year
                            // comparison value.
                            currentDto.setYearGrowValue(lastYearDto.getActualValue());
                        }
                    }
                    //覆盖计算出来的值
                    // 同比、环比、上月指标、去年同期、执行率等
                    JSONArray deriveIndex = currentDto.getDeriveIndex();
                    // Only derived entries with fetchtype "1" and one of the six listed types are
                    // kept, mapped from type to value. When a type appears more than once, the
                    // merge function keeps the first entry. The year-on-year and chain values
                    // found here override the values just taken from the prior and same-period
                    // rows.
                    Map<String, String> deriveValueMap = deriveIndex.stream().map(item -> (JSONObject) item)
                            .filter(item -> "1".equals(item.getString("fetchtype"))
                                    // 衍生指标有只为空的情况
                                    && StringUtils.isNotEmpty(item.getString("deriveIndextype"))
                                    && (AgentIndexEnum.BUDGET.getValue().equals(item.getString("deriveIndextype"))
                                    || AgentIndexEnum.SUPERVISE.getValue().equals(item.getString("deriveIndextype"))
                                    || AgentIndexEnum.YEARONYEAR.getValue().equals(item.getString("deriveIndextype"))
                                    || AgentIndexEnum.CHAINRATIO.getValue().equals(item.getString("deriveIndextype"))
                                    || AgentIndexEnum.IMPLEMENTATIONRATE.getValue().equals(item.getString("deriveIndextype"))
                                    || AgentIndexEnum.INDUSTRYRANKING.getValue().equals(item.getString("deriveIndextype"))))
                            .collect(Collectors.toMap(item -> item.getString("deriveIndextype"), item -> StringUtils.defaultString(item.getString("value")), (existing, replacement) -> existing));
                    if (deriveValueMap.containsKey(AgentIndexEnum.YEARONYEAR.getValue())) {
                        String value = Optional.ofNullable(deriveValueMap.get(AgentIndexEnum.YEARONYEAR.getValue())).orElseGet(() -> "");
                        currentDto.setYearGrowValue(value);
                    }
                    if (deriveValueMap.containsKey(AgentIndexEnum.CHAINRATIO.getValue())) {
                        String value = Optional.ofNullable(deriveValueMap.get(AgentIndexEnum.CHAINRATIO.getValue())).orElseGet(() -> "");
                        currentDto.setMonthGrowValue(value);
                    }
                    // A fetched implementation-rate value is used as it stands; without one, the
                    // rate is calculated from the row.
                    if (deriveValueMap.containsKey(AgentIndexEnum.IMPLEMENTATIONRATE.getValue())) {
                        String value = Optional.ofNullable(deriveValueMap.get(AgentIndexEnum.IMPLEMENTATIONRATE.getValue())).orElseGet(() -> "");
                        currentDto.setIndexBudgetExcuteRate(value);
                    } else {
                        IndexAnalysisDimensionCalculation.indexBudgetExcuteRateFn(currentDto, decimalpoint);
                    }
                    // When a fetched industry-ranking entry exists, the rank change and rank score
                    // calculations are skipped, and those fields keep whatever the row already
                    // held.
                    if (!deriveValueMap.containsKey(AgentIndexEnum.INDUSTRYRANKING.getValue())) {
                        IndexAnalysisDimensionCalculation.industryRankChangeFn(currentDto, lastDto);
                        // 指标行业排名得分
                        IndexAnalysisDimensionCalculation.indexIndustryRankScoreFn(currentDto, decimalpoint);
                    }
                    // These calculations run only after every override above has been applied to
                    // currentDto, and decimalDto is called last of all, so it sees each value
                    // produced in this lambda.
                    IndexAnalysisDimensionCalculation.indexYearGrowRateFn(currentDto, decimalpoint);
                    IndexAnalysisDimensionCalculation.indexMonthGrowRateFn(currentDto, decimalpoint);
                    IndexAnalysisDimensionCalculation.budgetExcuteDeviationFn(currentDto, decimalpoint);
                    IndexAnalysisDimensionCalculation.indexBudgetExcuteRateTrendFn(currentDto);
                    // 预算执行率得分
                    IndexAnalysisDimensionCalculation.budgetExcuteRateScoreFn(currentDto, decimalpoint);
                    // 监管目标完成情况
                    IndexAnalysisDimensionCalculation.regulatoryObjectivesAchievementFn(currentDto, decimalpoint);
                    IndexAnalysisDimensionCalculation.indexIndustryMedianTrendFn(currentDto);
                    // The same-period row, not the prior row, is handed to the two industry median
                    // helpers.
                    IndexAnalysisDimensionCalculation.indIndusMedYearChangeRateFn(currentDto, lastYearDto, decimalpoint);
                    IndexAnalysisDimensionCalculation.industryMedianYearRateFn(currentDto, lastYearDto, decimalpoint);
                    IndexAnalysisDimensionCalculation.decimalDto(currentDto, decimalpoint);
                    return currentDto;
                }).collect(Collectors.toList());


        logger.info(String.format("<cwzdfx>--指标计算【%s】条，循环耗时：%s；指标计算总：%s；", indexList.size(), stopWatch, total));
        return indexList;
    }

    /**
     * 指标期间对外返回数据封装
     *
     * @param finalMap
     */
    private static void handlePeriodBack(Map<String, Object> finalMap, JSONObject queryParam) {
        //主表期间参数
        JSONArray combineId = queryParam.getJSONArray("combineIds");
        JSONArray combineName = queryParam.getJSONArray("combineNames");
        String changeType = queryParam.getString("changeType");

        //辅助图表期间参数
        JSONArray auxiliaryChartId = Optional.ofNullable(queryParam.getJSONArray("auxiliaryChartIds")).orElseGet(JSONArray::new);
        JSONArray auxiliaryChartName = Optional.ofNullable(queryParam.getJSONArray("auxiliaryChartNames")).orElseGet(JSONArray::new);
        String auxiliaryChangeType = queryParam.getString("auxiliaryChangeType");

        // Period ids, names and change types are copied from the request unchanged; the chart
        // lists fall back to empty arrays when absent.
        Map<String, Object> periodsMap = new HashMap<>(1);
        //主表期间参数
        periodsMap.put("combineId", combineId);
        periodsMap.put("combineName", combineName);
        periodsMap.put("changeType", changeType);

        //辅助图表期间参数
        periodsMap.put("auxiliaryChartName", auxiliaryChartName);
        periodsMap.put("auxiliaryChartId", auxiliaryChartId);
        periodsMap.put("auxiliaryChangeType", auxiliaryChangeType);

        finalMap.put("periods", periodsMap);

    }

    /**
     * 错误指标对外返回数据封装
     *
     * @param queryMap
     * @return
     */
    private static Map<String, Object> handleErrorMapBack(JSONObject queryMap) {
        //获取维度信息、指标名称、变动类型、公司名称、行业名称
        String indexName = String.valueOf(Optional.ofNullable(queryMap.get("indexName")).orElse(""));
        // getVariationTypeValue may return null, and the change type is then reported as an empty
        // string.
        String changeType = String.valueOf(Optional.ofNullable(queryMap.get("changeType")).orElse(""));
        VariationTypeEnum variationTypeValue = VariationTypeEnum.getVariationTypeValue(changeType);

        String orgName = String.valueOf(Optional.ofNullable(queryMap.get("orgName")).orElse(""));
        String industry = String.valueOf(Optional.ofNullable(queryMap.get("industryName")).orElse(""));
        // handleMap stored combineNames as a List, so the cast holds; the names are returned as a
        // JSON string under "period", not as an array.
        List<String> combineNames = Optional.ofNullable(queryMap.get("combineNames")).map(item -> (List<String>) item).orElseGet(ArrayList::new);
        JSONObject otherDimension = Optional.ofNullable(queryMap.get("otherDimensionNameMap")).map(item -> (JSONObject) item).orElseGet(JSONObject::new);

        // The data block describes what was asked (indicator, change type, company, industry,
        // periods and dimensions), so the caller can show which query found nothing.
        Map<String, Object> backMap = new HashMap<>(5);
        backMap.put("otherDimension", otherDimension);
        backMap.put("index", indexName);
        backMap.put("changeType", Objects.isNull(variationTypeValue) ? "" : variationTypeValue.getName());
        backMap.put("orgnazition", orgName);
        backMap.put("industry", industry);
        backMap.put("period", JSON.toJSONString(combineNames));

        return backMap;
    }


    /**
     * 错误指标对外返回数据封装
     *
     * @param errorEnum
     * @param queryMap
     * @return
     */
    private static Map<String, Object> handleErrorMapBack(IndexErrorEnum errorEnum, JSONObject queryMap, List<IndexExcel> errorIndex) {
        Map<String, Object> backMap = new HashMap<>(5);
        // Distinct error descriptions of the failing rows are joined with newlines; with no error
        // rows, errorMsg is an empty string.
        List<String> collect = errorIndex.stream().map(IndexExcel::getErrorDesc).distinct().collect(Collectors.toList());
        backMap.put("error", errorEnum.getValue());
        backMap.put("errorMsg", String.join("\n" ,collect));
        backMap.put("data", handleErrorMapBack(queryMap));
        return backMap;
    }

    /**
     * Chart rows carry only the rounded actual value, units and dimension fields; comparison
     * figures reach the chart only through the deriveIndex entries filled in by buildDrive.
     */
    private static Map<String, Object> handleChartIndexMapBack(IndexExcel dto, String periodName ,int decimalpoint,String indexName) {
        Map<String, Object> map = new HashMap<>(1);
        map.put("index", dto.getIndex());
        map.put("industry", dto.getIndustryName());
        map.put("orgnazition", dto.getOrgnazitionName());
        map.put("period", periodName);
        map.put("actualValue", getScaleValue(dto.getActualValue(),decimalpoint));
        map.put("chartunit", dto.getChartunit());
        map.put("suffixunit", dto.getSuffixUnit());
        // buildDrive runs first, so the filter below works on entries that are already rounded and
        // filled in from the row.
        buildDrive(dto, decimalpoint);
        JSONArray deriveIndexs = Optional.ofNullable(dto.getDeriveIndex()).orElseGet(JSONArray::new);
        // 只保留与问询指标同名的衍生指标
        List<Object> deriveList = deriveIndexs.stream().filter(e -> {
            return indexName.equals(((JSONObject) e).getString("name"));
        }).collect(Collectors.toList());
        // Serializing and reparsing the filtered list gives the chart its own JSONArray of new
        // objects, so later changes to the row's derived entries do not show up in the chart
        // output.
        JSONArray jsonArray = JSONArray.parseArray(JSON.toJSONString(deriveList));
        map.put("deriveIndex", jsonArray);

        map.put("manageId", dto.getManageId());
        //辅助图表返回统计维度值
        map.put("otherDimension", dto.getOtherDimension());
        map.put("allDimension", dto.getAllDimension());
        map.put("indexTraceResults", dto.getIndexTraceResults());
        map.put("valueCategory", dto.getValueCategory());

        return map;
    }

    /**
     * Builds the main-table map for one row. Value and rate fields are rounded through
     * getScaleValue, scores, trends and weights are copied as stored, and the change type code is
     * replaced by its display name.
     */
    public static Map<String, Object> handleIndexMapBack(IndexExcel dto, String periodName, int decimalpoint) {
        Map<String, Object> map = new HashMap<>(1);
        map.put("dimension", dto.getDimension());
        map.put("index", dto.getIndex());
        map.put("industry", dto.getIndustryName());
        map.put("orgnazition", dto.getOrgnazitionName());
        map.put("period", periodName);
        VariationTypeEnum variationTypeValue = VariationTypeEnum.getVariationTypeValue(dto.getChangeType());
        map.put("changeType", Objects.isNull(variationTypeValue) ? "" : variationTypeValue.getName());
        // getScaleValue does not catch parse failures, unlike buildDrive, so a non-numeric string
        // in any of these fields makes the BigDecimal constructor's NumberFormatException
        // propagate out of this method.
        map.put("actualValue", getScaleValue(dto.getActualValue(),decimalpoint));
        map.put("yearGrowValue", getScaleValue(dto.getYearGrowValue(),decimalpoint));
        map.put("monthGrowValue", getScaleValue(dto.getMonthGrowValue(),decimalpoint));
        map.put("budgetTargetValue", getScaleValue(dto.getBudgetTargetValue(),decimalpoint));
        map.put("indexYearGrowRate", getScaleValue(dto.getIndexYearGrowRate(),decimalpoint));
        map.put("indexMonthGrowRate", getScaleValue(dto.getIndexMonthGrowRate(),decimalpoint));
        map.put("indexBudgetExcuteRate", getScaleValue(dto.getIndexBudgetExcuteRate(),decimalpoint));
        map.put("budgetExcuteRateScore", dto.getBudgetExcuteRateScore());
        //无行业时强制行业类字段值为空
        if (StringUtils.isEmpty(dto.getIndustry())) {
            dto.setLastIndexIndustryRank("");
            dto.setIndexIndustryMedianTrend("");
            dto.setIndexIndustryRank("");
            dto.setIndustryRankChange("");

            dto.setLastIndexIndustryRank("");
            dto.setIndexIndustryRankScore("");
            dto.setIndexIndustryMedian("");
            dto.setIndIndusMedYearChangeRate("");
        }
        map.put("indexIndustryRank", dto.getIndexIndustryRank());
        map.put("industryRankChange", dto.getIndustryRankChange());
        map.put("indexIndustryRankScore", dto.getIndexIndustryRankScore());
        map.put("indexIndustryMedian", dto.getIndexIndustryMedian());
        map.put("indIndusMedYearChangeRate", dto.getIndIndusMedYearChangeRate());
        map.put("regulatoryObjectives", dto.getRegulatoryObjectives());
        map.put("targetAchievementType", dto.getTargetAchievementType());
        map.put("indexEvaluationType", dto.getIndexEvaluationType());
        map.put("regObjectivesAchievement", dto.getRegObjectivesAchievement());
        map.put("yearGrowValueDiff", dto.getYearGrowValueDiff());
        map.put("monthGrowValueDiff", dto.getMonthGrowValueDiff());
        map.put("indexYearGrowRateTrend", dto.getIndexYearGrowRateTrend());
        map.put("indexMonthGrowRateTrend", dto.getIndexMonthGrowRateTrend());
        map.put("indexBudgetExcuteRateTrend", dto.getIndexBudgetExcuteRateTrend());
        map.put("industryRankChangeTrend", dto.getIndustryRankChangeTrend());
        map.put("indexIndustryMedianTrend", dto.getIndexIndustryMedianTrend());
        map.put("lastIndexIndustryRank", dto.getLastIndexIndustryRank());
        map.put("indIndusMedYearChange", dto.getIndIndusMedYearChange());
        map.put("singDimWtdScoreInd", dto.getSingDimWtdScoreInd());
        map.put("indEvalProportionWeight", dto.getIndEvalProportionWeight());
        map.put("budExecEvalPropWeight", dto.getBudExecEvalPropWeight());
        map.put("indEvaluationWeight", dto.getIndEvaluationWeight());
        map.put("budgetExcuteDeviation", dto.getBudgetExcuteDeviation());
        map.put("indexNumber", dto.getIndexNumber());
        map.put("industryMedianYearRate", dto.getIndustryMedianYearRate());
        map.put("chartunit", dto.getChartunit());
        map.put("suffixunit", dto.getSuffixUnit());
        map.put("valueLabel", dto.getValueLabel());

        // buildDrive replaces the row's deriveIndex with a rebuilt array before it is put into the
        // map.
        buildDrive(dto, decimalpoint);
        // 衍生指标
        map.put("deriveIndex", dto.getDeriveIndex());
        //辅助图表返回统计维度值
        map.put("otherDimension", dto.getOtherDimension());
        map.put("allDimension", dto.getAllDimension());

        map.put("manageId", dto.getManageId());
        map.put("indexTraceResults", dto.getIndexTraceResults());
        map.put("valueCategory", dto.getValueCategory());

        return map;
    }

    /**
     * 衍生指标构建
     */
    public static void buildDrive(IndexExcel dto, int decimalpoint) {
        // Rebuilds the row's derived entries. Each numeric value is rounded. Entries with
        // fetchtype "1" keep their own value. Every other entry gets the row's value label plus a
        // value and units taken from the row according to its type. An empty derived list is
        // replaced by a new empty array, so callers always find an array.
        JSONArray deriveIndex = dto.getDeriveIndex();
        if (CollectionUtils.isEmpty(deriveIndex)) {
            dto.setDeriveIndex(new JSONArray());
            return;
        }
        JSONArray deriveIndexCopy = new JSONArray();
        for (Object v : deriveIndex) {
            JSONObject derive = (JSONObject) v;
            String deriveIndextype = derive.getString("deriveIndextype");
            String fetchtype = derive.getString("fetchtype");
            String value = derive.getString("value");
            AgentIndexEnum agentIndexEnum = AgentIndexEnum.getAgentIndexEnum(deriveIndextype);
            // Rounds half up and keeps a percent sign. With 2 decimals, "12.345%" becomes "12.35%"
            // and "7" becomes "7.00". A value BigDecimal cannot parse is left as it was because
            // the exception is swallowed.
            if (StringUtils.isNotEmpty(value)) {
                try {
                    boolean contains = value.contains("%");
                    BigDecimal decimal = new BigDecimal(value.replace("%", ""));
                    BigDecimal scaledValue = decimal.setScale(decimalpoint, RoundingMode.HALF_UP);
                    derive.put("value", scaledValue.toPlainString() + (contains ? "%" : ""));
                } catch (Exception ignored) {
                }
            }
            // Fetched entries keep their source value and receive neither the row's value label
            // nor its units.
            if ("1".equals(fetchtype)) {
                deriveIndexCopy.add(derive);
                continue;
            }
            // Entries are changed in place and then collected into a new array, so the JSONObjects
            // in the old array are modified as well.
            derive.put("valueLabel", dto.getValueLabel());
            // Budget and supervise entries take the row's own units, while growth-rate,
            // execution-rate and ranking entries have their units cleared. Any other type keeps
            // its value but still receives valueLabel.
            switch (agentIndexEnum) {
                case BUDGET:
                    derive.put("suffixunit", dto.getSuffixUnit());
                    derive.put("value", getScaleValue(dto.getBudgetTargetValue(),decimalpoint));
                    derive.put("chartunit", dto.getChartunit());
                    break;
                case SUPERVISE:
                    derive.put("suffixunit", dto.getSuffixUnit());
                    derive.put("value", getScaleValue(dto.getRegulatoryObjectives(),decimalpoint));
                    derive.put("chartunit", dto.getChartunit());
                    break;
                case YEARONYEAR:
                    derive.put("suffixunit", "");
                    derive.put("value", getScaleValue(dto.getIndexYearGrowRate(),decimalpoint));
                    derive.put("chartunit", "");
                    break;
                case CHAINRATIO:
                    derive.put("suffixunit", "");
                    derive.put("value", getScaleValue(dto.getIndexMonthGrowRate(),decimalpoint));
                    derive.put("chartunit", "");
                    break;
                case IMPLEMENTATIONRATE:
                    derive.put("suffixunit", "");
                    derive.put("value", getScaleValue(dto.getIndexBudgetExcuteRate(),decimalpoint));
                    derive.put("chartunit", "");
                    break;
                case INDUSTRYRANKING:
                    derive.put("suffixunit", "");
                    derive.put("value", getScaleValue(dto.getIndexIndustryRank(),decimalpoint));
                    derive.put("chartunit", "");
                    break;
                default:
                    break;
            }
            deriveIndexCopy.add(derive);
        }
        dto.setDeriveIndex(deriveIndexCopy);
    }

    /**
     * 补位小数点
     * @param value
     * @param decimalpoint
     * @return
     */
    private static String getScaleValue(String value, int decimalpoint){
        // Null or empty input is returned unchanged. Otherwise every "%" is removed, the number is
        // rounded half up, and one "%" is appended at the end if any was present. With 2 decimals,
        // "3.14159" becomes "3.14" and "0.5%" becomes "0.50%".
        if (StringUtils.isNotEmpty(value)) {
            boolean contains = value.contains("%");
            BigDecimal decimal = new BigDecimal(value.replace("%", ""));
            BigDecimal scaledValue = decimal.setScale(decimalpoint, RoundingMode.HALF_UP);
            return scaledValue.toPlainString() + (contains ? "%" : "");
        }
        return value;
    }

    private static void handleErrorIndexMapBack(List<Map<String, Object>> list, List<IndexExcel> errorIndex) {
        // Adds one entry per error row in query order, even when descriptions repeat;
        // handleErrorMapBack, by contrast, removes duplicate descriptions.
        for (IndexExcel index : errorIndex) {
            Map<String, Object> dtoMap = new HashMap<>(1);
            dtoMap.put("error", index.getErrorCode());
            dtoMap.put("errorMsg", index.getErrorDesc());
            list.add(dtoMap);
        }
    }

    /**
     * 指标排序
     *
     * @param baseIndexAllList
     * @return
     */
    private static List<IndexExcel> indexSort(List<IndexExcel> baseIndexAllList) {
        // Rows without an actual value cannot be parsed, so they are held back and appended at the
        // end in their original order.
        List<IndexExcel> empCollect = baseIndexAllList.stream().filter(e -> StringUtils.isEmpty(e.getActualValue())).collect(Collectors.toList());
        // 1. 根据评估类型将每个评估归类评估的集合
        Map<String, List<IndexExcel>> collect = baseIndexAllList.stream()
                .filter(e -> StringUtils.isNotEmpty(e.getActualValue()))
                .collect(Collectors.groupingBy(IndexExcel::getIndexEvaluationType));
        // groupingBy collects into a HashMap, so the order between evaluation types is
        // unspecified; only the order inside each type follows the rule below.
        List<IndexExcel> indexAllList = new ArrayList<>(baseIndexAllList.size());
        // 2. 对每个评估进行排序
        collect.forEach((k, objects) -> {
            // 3. 提前解析实际值
            Map<IndexExcel, BigDecimal> cache = objects.stream()
                    .collect(Collectors.toMap(
                            obj -> obj,
                            obj -> new BigDecimal(obj.getActualValue().replaceAll("[^0-9.-]", ""))
                    ));
            // 4. 按照规则排序
            if (Objects.equals(k, EvaluationTypeEnum.HIGHERBETTER.getLabel())) {
                // Each value is parsed once into the cache after removing every character other
                // than digits, dot and minus, so "1,200.5%" becomes 1200.5. HIGHERBETTER sorts
                // descending, LOWERBETTER sorts ascending, and any other type keeps query order.
                objects.sort(Comparator.comparing(cache::get).reversed());
            } else if (Objects.equals(k, EvaluationTypeEnum.LOWERBETTER.getLabel())) {
                objects.sort(Comparator.comparing(cache::get));
            }
            // 5. 合并回到全部值
            indexAllList.addAll(objects);
        });
        indexAllList.addAll(empCollect);
        return indexAllList;
    }

    /**
     * 查询小数点位数
     *
     * @param clearOrgId
     * @return
     */
    public static int getSysParamDecimalPoint(Long clearOrgId) {

        //小数保留位数
        long orgId = clearOrgId;
        // Uses the root organization when the id is 0 or is not found in bos_org. Example: id 0
        // reads the root organization's "decimalpoint" parameter, and when that parameter is
        // missing the result is 2.
        boolean isBosOrg = QueryServiceHelper.exists("bos_org", clearOrgId);
        if (!isBosOrg || clearOrgId == 0L) {
            orgId = OrgUnitServiceHelper.getRootOrgId();
        }
        // Default precision when the parameter is missing or empty; a parameter that is not an
        // integer makes Integer.parseInt throw.
        int decimalpoint = 2;

        Object decimalpointObj = AppParamHelper.getParamByOrg(orgId, "decimalpoint");

        if (decimalpointObj != null && !StringUtils.isEmpty(decimalpointObj.toString())) {
            decimalpoint = Integer.parseInt(decimalpointObj.toString());
        }
        //存放到缓存中
        LocalCacheHelper.put(SYS_PARAM_DECIMALPOINT, decimalpoint);

        // The resolved precision has also been written to the local cache under
        // SYS_PARAM_DECIMALPOINT, overwriting the value from any earlier call.
        return decimalpoint;
    }

    /**
     * 外部入参处理
     *
     * @param params
     * @return
     */
    private static JSONObject handleMap(Map<String, Object> params) {
        // Flattens the raw request into the keys the rest of the class reads: indicator id and
        // name, id and name lists plus a change type for the asked, prior, same-period and chart
        // periods, the chosen company, and the other dimension names and values keyed by dimension
        // number. Absent sections fall back to empty lists and empty strings.
        JSONObject finalParams = new JSONObject();
        //获取指标信息
        Map<String, Object> index = (Map<String, Object>) params.getOrDefault("index", new JSONObject());
        String indexId = String.valueOf(index.getOrDefault("id", ""));
        String indexName = String.valueOf(index.get("name"));

        //获取问询期间
        Map<String, Object> combine = (Map<String, Object>) params.getOrDefault("combine", Collections.emptyMap());
        List<Map<String, Object>> combinePeriods = (List<Map<String, Object>>) combine.getOrDefault("periods", Collections.emptyList());
        // Ids and names are read from the same period list, so combineIds and combineNames stay
        // aligned by position.
        List<String> combineIds = combinePeriods.stream().map(e -> String.valueOf(e.getOrDefault("id", "").toString())).collect(Collectors.toList());
        List<String> combineNames = combinePeriods.stream().map(e -> String.valueOf(e.getOrDefault("name", ""))).collect(Collectors.toList());
        String changeType = String.valueOf(combine.getOrDefault("variationType", ""));
        combineNames = handleAllYearPreiod(changeType, combineNames);
        //本地主表期间来源 查询带年份
        String periodSource = String.valueOf(params.getOrDefault("periodSource", ""));

        //获取维度信息
        List<Map<String, Object>> dimensionList = (List<Map<String, Object>>) params.getOrDefault("dimension", Collections.emptyList());
        String orgName = "";
        Long orgId = 0L;
        //当前维度类型  0：版本 1：公司 2：期间  之后的为自定义维度
        JSONObject dimensionTypeMap = (JSONObject) params.getOrDefault("dimensionTypeMap", new JSONObject());
        //维度信息名称、id
        JSONObject otherDimensionNameMap = new JSONObject();
        JSONObject otherDimensionValueMap = new JSONObject();
        // Only the first value of each dimension is read, so each dimension's value list must not
        // be empty. Dimensions typed "0" or "1" in dimensionTypeMap set the company, and if
        // several do, the last one wins. All other dimensions go into the name and value maps.
        for (Map<String, Object> dimension : dimensionList) {
            String dimensionNumber = String.valueOf(dimension.getOrDefault("dimension_number", ""));
            List<Map<String, String>> value = (List<Map<String, String>>) dimension.getOrDefault("value", Collections.emptyList());
            String dimensionName = value.get(0).get("name");
            String dimensionValue = value.get(0).get("id");

            //处理模型公司，只读取一条值（0：模式 1：公司 2：期间 ）
            if ("0".equals(dimensionTypeMap.getString(dimensionNumber)) || "1".equals(dimensionTypeMap.getString(dimensionNumber))) {
                orgName = dimensionName;
                // The company id must be numeric; it is kept as a Long and stays 0 when no company
                // dimension is sent.
                orgId = Long.parseLong(dimensionValue);
            } else {
                otherDimensionNameMap.put(dimensionNumber, dimensionName);
                otherDimensionValueMap.put(dimensionNumber, dimensionValue);
            }
        }
        //统计维度
        JSONObject statisticDimensions = (JSONObject) params.getOrDefault("statisticDimensions", new JSONObject());
        // The request must carry a statistics_dimension array. Statistic dimensions not chosen in
        // the request are added with an empty name and value, so every statistic dimension appears
        // as a key in both maps.
        JSONArray statisticDimension = statisticDimensions.getJSONArray("statistics_dimension");
        statisticDimension.forEach(v -> {
            if (!otherDimensionNameMap.containsKey(v)) {
                otherDimensionNameMap.put(v + "", "");
                otherDimensionValueMap.put(v + "", "");
            }
        });

        //上期期间数据
        Map<String, Object> priorPeriod = (Map<String, Object>) params.getOrDefault("priorPeriod", Collections.emptyMap());
        List<String> priorPeriodIds = Collections.emptyList();
        List<String> priorPeriodNames = Collections.emptyList();
        String priorChangeType = "";
        // The prior list is read only when a priorPeriod map was sent; otherwise its ids, names
        // and change type stay empty, and getMetricRelation leaves that change type out.
        if (!CollectionUtils.isEmpty(priorPeriod)) {
            List<Map<String, Object>> priorPeriods = (List<Map<String, Object>>) priorPeriod.getOrDefault("periods", Collections.emptyList());
            priorPeriodIds = priorPeriods.stream().map(e -> String.valueOf(e.getOrDefault("id", "").toString())).collect(Collectors.toList());
            priorPeriodNames = priorPeriods.stream().map(e -> String.valueOf(e.getOrDefault("name", ""))).collect(Collectors.toList());
            priorChangeType = String.valueOf(priorPeriod.getOrDefault("variationType", ""));
            priorPeriodNames = handleAllYearPreiod(priorChangeType, priorPeriodNames);
        }

        //同期期间数据
        Map<String, Object> samePeriod = (Map<String, Object>) params.getOrDefault("samePeriod", Collections.emptyMap());
        List<String> samePeriodIds = Collections.emptyList();
        List<String> samePeriodNames = Collections.emptyList();
        String sameChangeType = "";
        if (!CollectionUtils.isEmpty(samePeriod)) {
            List<Map<String, Object>> samePeriods = (List<Map<String, Object>>) samePeriod.getOrDefault("periods", Collections.emptyList());
            samePeriodIds = samePeriods.stream().map(e -> String.valueOf(e.getOrDefault("id", "").toString())).collect(Collectors.toList());
            samePeriodNames = samePeriods.stream().map(e -> String.valueOf(e.getOrDefault("name", ""))).collect(Collectors.toList());
            sameChangeType = String.valueOf(samePeriod.getOrDefault("variationType", ""));
            samePeriodNames = handleAllYearPreiod(sameChangeType, samePeriodNames);
        }

        //获取辅助图表的期间数据
        Map<String, Object> auxiliaryChart = (Map<String, Object>) params.getOrDefault("auxiliaryChart", Collections.emptyMap());
        List<String> auxiliaryChartIds = Collections.emptyList();
        List<String> auxiliaryChartNames = Collections.emptyList();
        String auxiliaryChangeType = "";
        // Chart names, unlike the other period lists, are not passed through handleAllYearPreiod.
        if (!CollectionUtils.isEmpty(auxiliaryChart)) {
            List<Map<String, Object>> auxiliaryChartPeriods = (List<Map<String, Object>>) auxiliaryChart.getOrDefault("periods", Collections.emptyList());
            auxiliaryChartIds = auxiliaryChartPeriods.stream().map(e -> String.valueOf(e.getOrDefault("id", "").toString())).collect(Collectors.toList());
            auxiliaryChartNames = auxiliaryChartPeriods.stream().map(e -> String.valueOf(e.getOrDefault("name", ""))).collect(Collectors.toList());
            auxiliaryChangeType = String.valueOf(auxiliaryChart.getOrDefault("variationType", ""));
        }

        //是否需要对维度进行转换为名称

        JSONObject dimensionMap = (JSONObject) params.getOrDefault("dimensionMap", new JSONObject());

        finalParams.put("statisticDimensions", statisticDimensions);
        finalParams.put("dimensionMap", dimensionMap);
        finalParams.put("indexId", indexId);
        finalParams.put("indexName", indexName);

        //主表问询、上期、同期期间数据
        finalParams.put("combineIds", combineIds);
        finalParams.put("combineNames", combineNames);
        finalParams.put("changeType", changeType);

        finalParams.put("priorPeriodIds", priorPeriodIds);
        finalParams.put("priorPeriodNames", priorPeriodNames);
        finalParams.put("priorChangeType", priorChangeType);

        finalParams.put("samePeriodIds", samePeriodIds);
        finalParams.put("samePeriodNames", samePeriodNames);
        finalParams.put("sameChangeType", sameChangeType);
        //辅助图表期间数据
        finalParams.put("auxiliaryChartIds", auxiliaryChartIds);
        finalParams.put("auxiliaryChartNames", auxiliaryChartNames);
        finalParams.put("auxiliaryChangeType", auxiliaryChangeType);
        finalParams.put("orgName", orgName);
        // orgId is stored as a Long; query parses it from its string form, and
        // indIndexCommonCalculate compares that string form with each row's organization.
        finalParams.put("orgId", orgId);
        finalParams.put("dimensionList", dimensionList);
        finalParams.put("otherDimensionNameMap", otherDimensionNameMap);
        finalParams.put("otherDimensionValueMap", otherDimensionValueMap);
        finalParams.put("dimensionTypeMap", dimensionTypeMap);
        finalParams.put("periodSource", periodSource);

        return finalParams;
    }

    /**
     * 关联指标配置
     *
     * @param queryParam
     */
    public static void getMetricRelation(JSONObject queryParam) {

        // Collects each non-empty change type of the main table, prior, same-period and chart
        // lists once, because the Set drops repeats. It then loads the configuration for the
        // single indicator with those types and stores it, with the id set, back into queryParam.
        // Example: changeType and sameChangeType both "A" and the others empty leave a set holding
        // only "A".
        Long indexId = queryParam.getLong("indexId");
        Set<String> changeTypeSet = new HashSet<>(1);
        //只有对应主表/上期/同期/辅助图表存在期间时才关联对应变动类型
        if (!StringUtils.isEmpty(queryParam.getString("changeType"))) {
            changeTypeSet.add(queryParam.getString("changeType"));
        }
        if (!StringUtils.isEmpty(queryParam.getString("priorChangeType"))) {
            changeTypeSet.add(queryParam.getString("priorChangeType"));
        }
        if (!StringUtils.isEmpty(queryParam.getString("sameChangeType"))) {
            changeTypeSet.add(queryParam.getString("sameChangeType"));
        }
        if (!StringUtils.isEmpty(queryParam.getString("auxiliaryChangeType"))) {
            changeTypeSet.add(queryParam.getString("auxiliaryChangeType"));
        }

        //获取指标对应的配置
        Set<Long> indexIds = Collections.singleton(indexId);
        JSONObject metric = MetricHelper.getMetric(indexIds, changeTypeSet);
        queryParam.put("metric", metric);
        queryParam.put("indexIds", indexIds);
    }

    /**
     * 期间名称处理，当前按原样返回
     *
     * @param changeType
     * @param combineNames
     * @return
     */
    private static List<String> handleAllYearPreiod(String changeType, List<String> combineNames) {
        // Returns the list it receives, so period names pass through unchanged whatever the change
        // type.
        return combineNames;
    }
}
