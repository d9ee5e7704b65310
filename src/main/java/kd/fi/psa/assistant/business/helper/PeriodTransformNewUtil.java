/*
 * Turns the period selections in an assistant request into PeriodTransform objects, each naming
 * the periods to analyse together with their same-period-last-year, prior-period and
 * auxiliary-chart comparison periods. transform picks out the analysis-period dimensions and hands
 * each one's selected values to execTransform. execTransform loads the selected period records,
 * sorts them by end date and splits them by level into months, quarters, two half-year lists and
 * years. It then either delegates to PeriodTransformUtil or re-derives the scene from the analysis
 * type and routes the lists through the per-period or the combining builders. Every builder looks
 * up comparison periods by exact start and end dates and appends results to the one dtos list
 * passed down the call chain, so output order follows call order; the class keeps no other state.
 */
package kd.fi.psa.assistant.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.assistant.common.enums.AnalysisTypeEnum;
import kd.fi.psa.assistant.common.enums.PeriodTypeEnum;
import kd.fi.psa.assistant.common.enums.SceneTypeEnum;
import kd.fi.psa.assistant.common.enums.VariationTypeEnum;
import kd.fi.psa.assistant.common.pojo.PeriodTransform;
import kd.fi.psa.assistant.common.utils.DateUtil;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Stateless helper made only of static methods; callers share no data through it beyond the result
 * list they pass in, so concurrent calls do not interfere here.
 */
public class PeriodTransformNewUtil {
    /**
     * Logger used for the entry parameters, the elapsed time and the details of any caught
     * failure.
     */
    private static final Log LOG = LogFactory.getLog(PeriodTransformNewUtil.class);

    /**
     * Always returns a list and never null: it is empty when params is null or empty, when the
     * "list" entry is missing, or when every dimension is skipped. The params map is read for
     * "sceneType", "dimensionTypeMap" and "list". statisticDimensions carries "analysis_type" and
     * "time_merge_granularity" down to the builders. Any exception thrown during processing is
     * logged, and the DTOs built before the failure are still returned.
     */
    public static List<PeriodTransform> transform(Map<String, Object> params, JSONObject statisticDimensions) {
        // The stop watch measures the whole conversion; its toString output shows up in the log
        // message written just before returning.
        StopWatch stopWatch = new StopWatch(ResManager.loadKDString("\u671f\u95f4\u8f6c\u6362", "PeriodTransformNewUtil_0", "fi-psa-assistant", new Object[0]));
        stopWatch.start();
        LOG.info("wf_cwzdfx--transform params {} statisticDimensions {}", params, statisticDimensions);
        List<PeriodTransform> dtos = new ArrayList<>(8);

        // Empty or null params stop processing at once, before the timing message is logged.
        if (CollectionUtils.isEmpty(params)) {
            return dtos;
        }

        try {
            String sceneType = (String) params.get("sceneType");
            // When no dimensionTypeMap is supplied, an empty JSONObject is used, so getString
            // yields null for every dimension and each one is skipped by the type check below.
            JSONObject dimensionTypeMap = (JSONObject) params.getOrDefault("dimensionTypeMap", new JSONObject());
            Object list = params.get("list");
            if (Objects.isNull(list)) {
                return dtos;
            }
            // Unchecked cast; if "list" is not a List, or an element is not a Map, the
            // ClassCastException is caught by the catch block below and the DTOs built so far are
            // returned.
            List<Object> periodList = (List<Object>) list;
            for (Object periodItem : periodList) {
                Map<String, Object> objectMap = (Map<String, Object>) periodItem;
                String dimension_number = (String) objectMap.get("dimension_number");
                String dimensionType = dimensionTypeMap.getString(dimension_number);
                // Only dimensions whose type in dimensionTypeMap is "1" go on; a missing entry
                // gives null, which never equals "1".
                if (!"1".equals(dimensionType)) {
                    continue;
                }
                // only analysis period dimensions are transformed
                Object dimension_source = objectMap.get("dimension_source");
                // The source must equal "psa_analysisperiod" exactly; that same string is then
                // used as the entity name for every period query in this class.
                if (Objects.isNull(dimension_source) || !"psa_analysisperiod".equals(dimension_source)) {
                    continue;
                }
                Object value = objectMap.get("value");
                String dimension_source_number = (String) dimension_source;
                // Each qualifying dimension appends its results to the shared dtos list, so with
                // several such dimensions the output holds their DTOs one after another in list
                // order.
                execTransform(value, statisticDimensions, dimension_source_number, sceneType, dtos);
            }
        } catch (Exception e) {
            LOG.error("wf_cwzdfx--transform error", e);
        }
        LOG.info("wf_cwzdfx--PeriodTransformUtil#transform \u671f\u95f4\u8f6c\u6362\u8017\u65f6\uff1a{}  dtos {}", stopWatch, dtos);
        return dtos;
    }

    /**
     * value is expected to be a list of maps, each with an "id". The sceneType here is the
     * request's scene; for index analysis it is replaced by a finer scene chosen from
     * analysis_type before the builders run.
     */
    private static void execTransform(Object value, JSONObject statisticDimensions, String dimension_source_number, String sceneType, List<PeriodTransform> dtos) {
        // Serialising to JSON and parsing back as an array catches both null and an empty list.
        // With nothing selected, only the index-analysis scene gets the last-month fallback; every
        // other scene adds no DTO. A value that is not a JSON array makes parseArray throw, and
        // transform catches that.
        if (Objects.isNull(value) || JSONObject.parseArray(JSONObject.toJSONString(value)).isEmpty()) {
            if (sceneType.equals(SceneTypeEnum.INDEX_ANALYZE.getValue())){
                periodNull(statisticDimensions, dimension_source_number, sceneType, dtos);
            }
            return;
        }

        // Loads the selected periods with the fields sortPeriod and the builders read; ids that
        // match no record simply drop out.
        DynamicObjectCollection bd_periods = queryPeriods(value, dimension_source_number);
        // When none of the ids resolve, an error is logged and this dimension contributes nothing.
        if (bd_periods.size() <= 0) {
            LOG.error("wf_cwzdfx--transform queryPeriods null, dimension_source = " + dimension_source_number);
            return;
        }
        // Sorting by end date ascending makes the last element the period that ends latest; that
        // record, biggestDy, anchors the month series built by fluctuationAnalysis.
        bd_periods.sort(Comparator.comparing(o -> o.getDate("enddate")));
        DynamicObject biggestDy = bd_periods.get(bd_periods.size() - 1);
        List<DynamicObject> months = new ArrayList<>(8);
        List<DynamicObject> quarters = new ArrayList<>(8);
        // first half-years
        List<DynamicObject> halfYears = new ArrayList<>(8);
        // second half-years
        List<DynamicObject> halfYears2 = new ArrayList<>(8);
        List<DynamicObject> years = new ArrayList<>(8);
        // Fills the five empty lists in place; periods at an unrecognised level are left out of
        // all of them.
        sortPeriod(bd_periods, months, quarters, halfYears, halfYears2, years);


        // Scenes other than index analysis are handed, with the raw split lists, to
        // PeriodTransformUtil, and nothing below runs for them.
        if (!sceneType.equals(SceneTypeEnum.INDEX_ANALYZE.getValue())) {
            PeriodTransformUtil.execTransform(dimension_source_number, months, quarters, halfYears, halfYears2, years, dtos, sceneType);
            return;
        }
        // Scene remapping: comprehensive or composition analysis becomes INDEX_SYNTHESIS_ANALYZE,
        // fluctuation becomes SPECIAL, and index query becomes INDEX_QUERY. Trend analysis depends
        // on how many periods were loaded: one period gives INDEX_SYNTHESIS_ANALYZE, three give
        // SPECIAL. Any other analysis type leaves the scene as index analysis.
        String analysis_type = statisticDimensions.getString("analysis_type");
        // size counts all loaded periods at every level, so one month plus one year counts as 2
        // for the trend test.
        int size = bd_periods.size();
        if (AnalysisTypeEnum.COMPREHENSIVE_ANALYSIS.getValue().equals(analysis_type) || AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysis_type)
                || (AnalysisTypeEnum.TREND_ANALYSIS.getValue().equals(analysis_type) && size == 1)) {
            sceneType = SceneTypeEnum.INDEX_SYNTHESIS_ANALYZE.getValue();
        } else if (AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue().equals(analysis_type)
                || (AnalysisTypeEnum.TREND_ANALYSIS.getValue().equals(analysis_type) && size > 1)) {
            sceneType = SceneTypeEnum.SPECIAL.getValue();
        } else if (AnalysisTypeEnum.INDEX_QUERY.getValue().equals(analysis_type)) {
            sceneType = SceneTypeEnum.INDEX_QUERY.getValue();
        }

        // An empty granularity or "1" sends every level through the per-period builders; any other
        // value sends months, quarters and half-years through the combining builders, which merge
        // runs of adjacent periods.
        String time_merge = statisticDimensions.getString("time_merge_granularity");
        if (StringUtils.isEmpty(time_merge) || "1".equals(time_merge)) {
            currentPeriod(biggestDy, statisticDimensions, dimension_source_number, sceneType, dtos, months, quarters, halfYears, halfYears2, years);
        } else {
            combinePeriod(biggestDy, statisticDimensions, dimension_source_number, sceneType, dtos, months, quarters, halfYears, halfYears2, years);
        }
    }

    /**
     * Without selected periods, falls back to last month.
     */
    private static void periodNull(JSONObject statisticDimensions, String dimension_source_number, String sceneType, List<PeriodTransform> dtos) {
        // Re-derives the scene the same way execTransform does, except that trend analysis always
        // maps to SPECIAL because no period count exists when nothing was selected.
        String analysis_type = statisticDimensions.getString("analysis_type");
        if (sceneType.equals(SceneTypeEnum.INDEX_ANALYZE.getValue())) {
            if (AnalysisTypeEnum.COMPREHENSIVE_ANALYSIS.getValue().equals(analysis_type) || AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysis_type)) {
                sceneType = SceneTypeEnum.INDEX_SYNTHESIS_ANALYZE.getValue();
            } else if (AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue().equals(analysis_type)
                    || AnalysisTypeEnum.TREND_ANALYSIS.getValue().equals(analysis_type)) {
                sceneType = SceneTypeEnum.SPECIAL.getValue();
            } else if (AnalysisTypeEnum.INDEX_QUERY.getValue().equals(analysis_type)) {
                sceneType = SceneTypeEnum.INDEX_QUERY.getValue();
            }
        }
        // The fallback month is computed from the current system date, so the result depends on
        // when the request runs.
        Date[] lastMonthBounds = DateUtil.getLastMonthBounds(new Date());
        // Exact start/end lookup of last month in the period entity; the result is used both as
        // the period itself and as the fluctuation anchor.
        DynamicObject dynamicObject0 = queryPeriodByStartEndTime(lastMonthBounds, dimension_source_number);
        // Builds a single NONSTANDARD_ONESTART DTO for that month, using THIS_YEAR comparisons.
        oneStartMonthCombine(dynamicObject0, dimension_source_number, sceneType, Collections.singletonList(dynamicObject0), dtos, statisticDimensions);
    }

    /**
     * Each level is processed independently, and output order is months, then quarters, then
     * half-years, then years. The two half-year lists are joined because the per-period path
     * treats both halves alike. halfYearDataCurrentPeriod sorts the joined list by start date.
     */
    private static void currentPeriod(DynamicObject biggestDy, JSONObject statisticDimensions, String dimension_source_number, String sceneType, List<PeriodTransform> dtos, List<DynamicObject> months, List<DynamicObject> quarters, List<DynamicObject> halfYears, List<DynamicObject> halfYears2, List<DynamicObject> years) {
        monthDataCurrentPeriod(biggestDy, dimension_source_number, months, dtos, sceneType, statisticDimensions);
        quarterDataCurrentPeriod(biggestDy, dimension_source_number, quarters, dtos, sceneType, statisticDimensions);
        List<DynamicObject> allHalfYears = new ArrayList<>(8);
        allHalfYears.addAll(halfYears);
        allHalfYears.addAll(halfYears2);
        halfYearDataCurrentPeriod(biggestDy, dimension_source_number, allHalfYears, dtos, sceneType, statisticDimensions);
        yearDataCurrentPeriod(biggestDy, dimension_source_number, years, dtos, sceneType, statisticDimensions);
    }

    /**
     * Same level order as currentPeriod. Months, quarters and half-years are grouped by year and
     * their adjacent runs merged into larger periods where they line up. Years still go through
     * the per-period builder, since there is nothing larger to merge them into.
     */
    private static void combinePeriod(DynamicObject biggestDy, JSONObject statisticDimensions, String dimension_source_number, String sceneType, List<PeriodTransform> dtos,
                                      List<DynamicObject> months, List<DynamicObject> quarters, List<DynamicObject> halfYears, List<DynamicObject> halfYears2, List<DynamicObject> years) {

        monthDataCombine(biggestDy, dimension_source_number, months, dtos, sceneType, statisticDimensions);
        quarterDataCombine(biggestDy, dimension_source_number, quarters, dtos, sceneType, statisticDimensions);
        halfYearDataCombine(biggestDy, dimension_source_number, halfYears, halfYears2, dtos, sceneType, statisticDimensions);
        yearDataCurrentPeriod(biggestDy, dimension_source_number, years, dtos, sceneType, statisticDimensions);
    }

    /**
     * Sorts the caller's list in place, because extractConsecutive needs start-date order. Each
     * run of adjacent months then becomes either one single-month DTO or a consecutive-run result.
     * For example, January, February and May give the runs [January, February] and [May].
     */
    private static void monthDataCurrentPeriod(DynamicObject biggestDy, String dimension_source_number, List<DynamicObject> months, List<PeriodTransform> dtos, String sceneType, JSONObject statisticDimensions) {
        if (CollectionUtils.isEmpty(months)) {
            return;
        }
        months.sort(Comparator.comparing(o -> o.getDate("startdate")));
        // A gap of exactly one month between start dates continues a run, and December followed by
        // January of the next year also continues it.
        List<List<DynamicObject>> lists = extractConsecutive(months, 1);
        for (List<DynamicObject> dys : lists) {
            if (dys.size() == 1) {
                singleMonthCurrentPeriod(biggestDy, dimension_source_number, sceneType, dys, dtos, statisticDimensions);
                continue;
            }
            consecutiveCurrentPeriod(biggestDy, dimension_source_number, sceneType, dys, dtos, statisticDimensions);
        }
    }

    /**
     * Unlike monthDataCurrentPeriod, runs are formed within one calendar year only, and runs of
     * two or more months may be replaced by a quarter, half-year or year record. Groups are
     * visited in the map's iteration order, which is not guaranteed to be chronological.
     */
    private static void monthDataCombine(DynamicObject biggestDy, String dimension_source_number, List<DynamicObject> months, List<PeriodTransform> dtos, String sceneType, JSONObject statisticDimensions) {
        if (CollectionUtils.isEmpty(months)) {
            return;
        }
        // group by year of the start date
        Map<Integer, List<DynamicObject>> startdateByYear = months.stream()
                .collect(Collectors.groupingBy(p -> p.getDate("startdate").getYear()));
        for (List<DynamicObject> dates : startdateByYear.values()) {
            // A year holding one month needs no run detection and goes straight to the
            // single-month builder.
            if (dates.size() == 1) {
                singleMonthCurrentPeriod(biggestDy, dimension_source_number, sceneType, dates, dtos, statisticDimensions);
                continue;
            }
            dates.sort(Comparator.comparing(o -> o.getDate("startdate")));
            // Because the group holds only one year's months, a run here can never cross a year
            // boundary.
            List<List<DynamicObject>> lists = extractConsecutive(dates, 1);
            for (List<DynamicObject> dys : lists) {
                if (dys.size() == 1) {
                    singleMonthCurrentPeriod(biggestDy, dimension_source_number, sceneType, dys, dtos, statisticDimensions);
                    continue;
                }
                // Runs of two or more months are matched against whole quarters, half-years,
                // January to September, or a full year.
                consecutiveMonthsCombine(biggestDy, dimension_source_number, sceneType, dys, dtos, statisticDimensions);
            }
        }
    }

    /**
     * Trend analysis, fluctuation analysis and the diagnosis scene get one DTO for the whole run;
     * every other case gets one DTO per month, each with its own comparisons.
     */
    private static void consecutiveCurrentPeriod(DynamicObject biggestDy, String dimension_source_number, String sceneType, List<DynamicObject> dates, List<PeriodTransform> dtos, JSONObject statisticDimensions) {
        String analysis_type = statisticDimensions.getString("analysis_type");
        if (AnalysisTypeEnum.TREND_ANALYSIS.getValue().equals(analysis_type)
                || AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue().equals(analysis_type) || sceneType.equals(SceneTypeEnum.DIAGNOSIS.getValue())) {
            consecutiveSingleObj(biggestDy, dimension_source_number, sceneType, dates, dtos, statisticDimensions);
        } else {
            consecutiveMoreObj(dimension_source_number, sceneType, dates, dtos);
        }
    }

    /**
     * Builds one transform per month.
     */
    private static void consecutiveMoreObj(String dimension_source_number, String sceneType, List<DynamicObject> dates, List<PeriodTransform> dtos) {
        // Each month gets its own complete DTO; a comparison period missing from the entity leaves
        // that comparison's periods list empty rather than omitting the map.
        for (DynamicObject dynamicObject : dates) {
            PeriodTransform dto = new PeriodTransform();
            dto.setSceneType(sceneType);
            dto.setPeriodType(PeriodTypeEnum.NONSTANDARD_SINGLE.getValue());
            // These DTOs are marked for drawing, unlike the single-object form, which sets this
            // flag to false.
            dto.setDrawOrNot(true);

            Map<String, Object> combine = new HashMap<>(2);
            combine.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
            List<Map<String, Object>> periods = new ArrayList<>(8);
            combine.put("periods", periods);
            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id", dynamicObject.getLong("id"));
            periodMap.put("name", dynamicObject.getString("name"));
            periodMap.put("number", dynamicObject.getString("number"));
            periods.add(periodMap);
            dto.setCombine(combine);

            // same period of last year
            Map<String, Object> samePeriod = new HashMap<>(2);
            samePeriod.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
            List<Map<String, Object>> periodssamePeriod = new ArrayList<>(8);
            Date startdate = dynamicObject.getDate("startdate");
            samePeriod.put("periods", periodssamePeriod);
            // The same month one year back is resolved by its computed start/end pair, so only a
            // record with exactly those dates matches.
            Date[] previousYearSamePeriodDates = DateUtil.getPreviousYearSamePeriodDates(startdate);
            DynamicObject dysamePeriod = queryPeriodByStartEndTime(previousYearSamePeriodDates, dimension_source_number);
            if (Objects.nonNull(dysamePeriod)) {
                Map<String, Object> periodMapperiodssamePeriod = new HashMap<>(3);
                periodMapperiodssamePeriod.put("id", dysamePeriod.getLong("id"));
                periodMapperiodssamePeriod.put("name", dysamePeriod.getString("name"));
                periodMapperiodssamePeriod.put("number", dysamePeriod.getString("number"));
                periodssamePeriod.add(periodMapperiodssamePeriod);
            }
            dto.setSamePeriod(samePeriod);

            // previous month
            Map<String, Object> priorPeriod = new HashMap<>(2);
            priorPeriod.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
            List<Map<String, Object>> periodspriorPeriod = new ArrayList<>(8);
            priorPeriod.put("periods", periodspriorPeriod);
            // The previous month is derived from this month's start date, so January looks up
            // December of the previous year.
            Date[] lastMonthBounds = DateUtil.getLastMonthBounds(startdate);
            DynamicObject dypriorPeriod = queryPeriodByStartEndTime(lastMonthBounds, dimension_source_number);
            if (Objects.nonNull(dypriorPeriod)) {
                Map<String, Object> periodMappriorPeriod = new HashMap<>(3);
                periodMappriorPeriod.put("id", dypriorPeriod.getLong("id"));
                periodMappriorPeriod.put("name", dypriorPeriod.getString("name"));
                periodMappriorPeriod.put("number", dypriorPeriod.getString("number"));
                periodspriorPeriod.add(periodMappriorPeriod);
            }
            dto.setPriorPeriod(priorPeriod);

            // auxiliary chart: two years ago, last year, this period
            if (sceneType.equals(SceneTypeEnum.INDEX_SYNTHESIS_ANALYZE.getValue())) {
                Map<String, Object> auxiliary = new HashMap<>(2);
                auxiliary.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
                List<Map<String, Object>> auxiliaryPeriod = new ArrayList<>(8);
                auxiliary.put("periods", auxiliaryPeriod);
                Map<String, Object> auxiliaryYearPeriod = new HashMap<>(3);
                auxiliaryYearPeriod.put("id", dynamicObject.getLong("id"));
                auxiliaryYearPeriod.put("name", dynamicObject.getString("name"));
                auxiliaryYearPeriod.put("number", dynamicObject.getString("number"));

                // This entry, and the one two years back, are added as empty maps when no record
                // is found, so the chart list always has three positions: two years ago, last
                // year, this month.
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                if (Objects.nonNull(dysamePeriod)) {
                    periodMapperiodspriorPeriod.put("id", dysamePeriod.getLong("id"));
                    periodMapperiodspriorPeriod.put("name", dysamePeriod.getString("name"));
                    periodMapperiodspriorPeriod.put("number", dysamePeriod.getString("number"));
                }
                // The year-before-last bounds come from the computed last-year start date, not
                // from a found record, so they resolve even when last year's month is missing.
                Date[] yearBeforeLastStartEnd = DateUtil.getPreviousYearSamePeriodDates(previousYearSamePeriodDates[0]);
                DynamicObject dyYearBeforeLastPeriod = queryPeriodByStartEndTime(yearBeforeLastStartEnd, dimension_source_number);
                Map<String, Object> yearBeforeLastPeriodMap = new HashMap<>(3);
                if (Objects.nonNull(dyYearBeforeLastPeriod)) {
                    yearBeforeLastPeriodMap.put("id", dyYearBeforeLastPeriod.getLong("id"));
                    yearBeforeLastPeriodMap.put("name", dyYearBeforeLastPeriod.getString("name"));
                    yearBeforeLastPeriodMap.put("number", dyYearBeforeLastPeriod.getString("number"));
                }
                auxiliaryPeriod.add(yearBeforeLastPeriodMap);
                auxiliaryPeriod.add(periodMapperiodspriorPeriod);
                auxiliaryPeriod.add(auxiliaryYearPeriod);
                dto.setAuxiliaryChart(auxiliary);
            }
            dtos.add(dto);
        }
    }

    private static void consecutiveSingleObj(DynamicObject biggestDy, String dimension_source_number, String sceneType, List<DynamicObject> dates,
                                             List<PeriodTransform> dtos, JSONObject statisticDimensions) {
        // One DTO stands for the whole run. combine lists every month in the run, samePeriod lists
        // each month's counterpart one year back, and priorPeriod lists each month's previous
        // month. Missing matches are skipped, so those lists can be shorter than the run. For
        // example, March to May gives combine [March, April, May] and priorPeriod [February,
        // March, April].
        PeriodTransform dto = new PeriodTransform();
        String analysis_type = statisticDimensions.getString("analysis_type");
        dto.setSceneType(sceneType);
        // NONSTANDARD_UN_ONESTART marks a run that is kept as its separate months rather than
        // rolled into a cumulative or standard period.
        dto.setPeriodType(PeriodTypeEnum.NONSTANDARD_UN_ONESTART.getValue());

        Map<String, Object> combine = new HashMap<>(2);
        combine.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
        List<Map<String, Object>> periods = new ArrayList<>(8);
        combine.put("periods", periods);
        dto.setCombine(combine);

        List<Map<String, Object>> common = new ArrayList<>(8);
        List<Map<String, Object>> priorPeriod = new ArrayList<>(8);
        for (DynamicObject dy : dates) {
            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id", dy.getLong("id"));
            periodMap.put("name", dy.getString("name"));
            periodMap.put("number", dy.getString("number"));
            periods.add(periodMap);

            Date startdate = dy.getDate("startdate");
            Date[] previousYearSamePeriodDates = DateUtil.getPreviousYearSamePeriodDates(startdate);
            DynamicObject dysamePeriod = queryPeriodByStartEndTime(previousYearSamePeriodDates, dimension_source_number);
            if (Objects.nonNull(dysamePeriod)) {
                Map<String, Object> commonMap = new HashMap<>(3);
                commonMap.put("id", dysamePeriod.getLong("id"));
                commonMap.put("name", dysamePeriod.getString("name"));
                commonMap.put("number", dysamePeriod.getString("number"));
                common.add(commonMap);
            }

            Date[] lastMonthBounds = DateUtil.getLastMonthBounds(startdate);
            DynamicObject lastMonthPeriod = queryPeriodByStartEndTime(lastMonthBounds, dimension_source_number);
            if (Objects.nonNull(lastMonthPeriod)) {
                Map<String, Object> commonMap = new HashMap<>(3);
                commonMap.put("id", lastMonthPeriod.getLong("id"));
                commonMap.put("name", lastMonthPeriod.getString("name"));
                commonMap.put("number", lastMonthPeriod.getString("number"));
                priorPeriod.add(commonMap);
            }
        }
        Map<String, Object> samePeriod = new HashMap<>(8);
        samePeriod.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
        samePeriod.put("periods", common);
        dto.setSamePeriod(samePeriod);
        // The diagnosis scene gets no priorPeriod at all, and the field stays whatever
        // PeriodTransform defaults it to.
        if (!sceneType.equals(SceneTypeEnum.DIAGNOSIS.getValue())) {
            Map<String, Object> priorPeriodMap = new HashMap<>(8);
            priorPeriodMap.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
            priorPeriodMap.put("periods", priorPeriod);
            dto.setPriorPeriod(priorPeriodMap);
        }
        // Unlike the per-month builders, this single combined object is flagged not to be drawn.
        dto.setDrawOrNot(false);

        // Only fluctuation analysis gets an auxiliary chart here: the month series ending at the
        // latest selected period, not the run's own months.
        if (analysis_type.equals(AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue())) {
            fluctuationAnalysis(dimension_source_number, dto, biggestDy);
        }
        dtos.add(dto);
    }

    private static void singleMonthCurrentPeriod(DynamicObject biggestDy, String dimension_source_number, String sceneType, List<DynamicObject> dates,
                                                 List<PeriodTransform> dtos, JSONObject statisticDimensions) {
        // One DTO per month in dates, each with this month, the same month last year, and the
        // previous month. What varies by scene is only the auxiliary chart.
        String analysis_type = statisticDimensions.getString("analysis_type");
        for (DynamicObject dynamicObject : dates) {
            PeriodTransform dto = new PeriodTransform();
            dto.setSceneType(sceneType);
            dto.setPeriodType(PeriodTypeEnum.NONSTANDARD_SINGLE.getValue());
            dto.setDrawOrNot(true);
            Map<String, Object> combine = new HashMap<>(2);
            combine.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
            List<Map<String, Object>> periods = new ArrayList<>(8);
            combine.put("periods", periods);
            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id", dynamicObject.getLong("id"));
            periodMap.put("name", dynamicObject.getString("name"));
            periodMap.put("number", dynamicObject.getString("number"));
            periods.add(periodMap);
            dto.setCombine(combine);

            // same period of last year
            Map<String, Object> samePeriod = new HashMap<>(2);
            samePeriod.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
            List<Map<String, Object>> periodssamePeriod = new ArrayList<>(8);
            // The month's start date drives every comparison lookup below, and the two-years-back
            // chart entry is computed from it as well.
            Date startdate = dynamicObject.getDate("startdate");
            samePeriod.put("periods", periodssamePeriod);
            Date[] previousYearSamePeriodDates = DateUtil.getPreviousYearSamePeriodDates(startdate);
            DynamicObject dysamePeriod = queryPeriodByStartEndTime(previousYearSamePeriodDates, dimension_source_number);
            if (Objects.nonNull(dysamePeriod)) {
                Map<String, Object> periodMapperiodssamePeriod = new HashMap<>(3);
                periodMapperiodssamePeriod.put("id", dysamePeriod.getLong("id"));
                periodMapperiodssamePeriod.put("name", dysamePeriod.getString("name"));
                periodMapperiodssamePeriod.put("number", dysamePeriod.getString("number"));
                periodssamePeriod.add(periodMapperiodssamePeriod);
            }
            dto.setSamePeriod(samePeriod);

            // previous month
            Map<String, Object> priorPeriod = new HashMap<>(2);
            priorPeriod.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
            List<Map<String, Object>> periodspriorPeriod = new ArrayList<>(8);
            priorPeriod.put("periods", periodspriorPeriod);
            Date[] lastMonthBounds = DateUtil.getLastMonthBounds(startdate);
            DynamicObject dypriorPeriod = queryPeriodByStartEndTime(lastMonthBounds, dimension_source_number);
            if (Objects.nonNull(dypriorPeriod)) {
                Map<String, Object> periodMappriorPeriod = new HashMap<>(3);
                periodMappriorPeriod.put("id", dypriorPeriod.getLong("id"));
                periodMappriorPeriod.put("name", dypriorPeriod.getString("name"));
                periodMappriorPeriod.put("number", dypriorPeriod.getString("number"));
                periodspriorPeriod.add(periodMappriorPeriod);
            }
            dto.setPriorPeriod(priorPeriod);

            // The diagnosis scene puts the very same samePeriod map object in as the auxiliary
            // chart, so a later change to either one shows in both.
            if (sceneType.equals(SceneTypeEnum.DIAGNOSIS.getValue())) {
                dto.setAuxiliaryChart(samePeriod);
            } else if (sceneType.equals(SceneTypeEnum.INDEX_SYNTHESIS_ANALYZE.getValue()) || AnalysisTypeEnum.TREND_ANALYSIS.getValue().equals(analysis_type)) {
                // auxiliary chart: two years ago, last year, this period
                Map<String, Object> auxiliary = new HashMap<>(2);
                auxiliary.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
                List<Map<String, Object>> auxiliaryPeriod = new ArrayList<>(8);
                auxiliary.put("periods", auxiliaryPeriod);
                Map<String, Object> auxiliaryYearPeriod = new HashMap<>(3);
                auxiliaryYearPeriod.put("id", dynamicObject.getLong("id"));
                auxiliaryYearPeriod.put("name", dynamicObject.getString("name"));
                auxiliaryYearPeriod.put("number", dynamicObject.getString("number"));

                // Missing last-year or two-years-back periods leave empty maps in place, which
                // keeps the chart at three entries in the order two years ago, last year, this
                // month.
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                if (Objects.nonNull(dysamePeriod)) {
                    periodMapperiodspriorPeriod.put("id", dysamePeriod.getLong("id"));
                    periodMapperiodspriorPeriod.put("name", dysamePeriod.getString("name"));
                    periodMapperiodspriorPeriod.put("number", dysamePeriod.getString("number"));
                }
                Date[] yearBeforeLastStartEnd = DateUtil.getPreviousYearSamePeriodDates(previousYearSamePeriodDates[0]);
                DynamicObject dyYearBeforeLastPeriod = queryPeriodByStartEndTime(yearBeforeLastStartEnd, dimension_source_number);
                Map<String, Object> yearBeforeLastPeriodMap = new HashMap<>(3);
                if (Objects.nonNull(dyYearBeforeLastPeriod)) {
                    yearBeforeLastPeriodMap.put("id", dyYearBeforeLastPeriod.getLong("id"));
                    yearBeforeLastPeriodMap.put("name", dyYearBeforeLastPeriod.getString("name"));
                    yearBeforeLastPeriodMap.put("number", dyYearBeforeLastPeriod.getString("number"));
                }
                auxiliaryPeriod.add(yearBeforeLastPeriodMap);
                auxiliaryPeriod.add(periodMapperiodspriorPeriod);
                auxiliaryPeriod.add(auxiliaryYearPeriod);
                dto.setAuxiliaryChart(auxiliary);
            } else if (sceneType.equals(SceneTypeEnum.SPECIAL.getValue()) && AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue().equals(analysis_type)) {
                fluctuationAnalysis(dimension_source_number, dto, biggestDy);
            }
            dtos.add(dto);
        }
    }

    /**
     * Merges consecutive months into quarter, half-year, year or cumulative periods where they line up.
     */
    private static void consecutiveMonthsCombine(DynamicObject biggestDy, String dimension_source_number, String sceneType, List<DynamicObject> dates,
                                                 List<PeriodTransform> dtos, JSONObject statisticDimensions) {
        // The run is already adjacent months in one year, so only its first and last start months
        // are needed. A run starting in January and ending in March, June, September or December
        // is replaced by the matching quarter record, half-year record, January-to-September
        // handling, or year record.
        Date startdate = dates.get(0).getDate("startdate");
        // Date.getMonth is zero-based, so adding 1 gives calendar months from 1 to 12.
        int startMonth = startdate.getMonth() + 1;
        int endMonth = dates.get(dates.size() - 1).getDate("startdate").getMonth() + 1;
        if (startMonth == 1) {
            if (endMonth == 3) {
                LocalDate[] quarterStartAndEnd = DateUtil.getQuarterStartAndEnd(startdate);
                // The quarter record is found by exact dates and passed on as a one-element list,
                // so the quarter builder applies its usual per-quarter or single-object rule to
                // it.
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(quarterStartAndEnd, dimension_source_number);
                if (Objects.nonNull(dynamicObject0)) {
                    quarterDataCurrentPeriod(biggestDy, dimension_source_number, Collections.singletonList(dynamicObject0), dtos, sceneType, statisticDimensions);
                } else {
                    oneStartMonthCombine(biggestDy, dimension_source_number, sceneType, dates, dtos, statisticDimensions);
                }
            } else if (endMonth == 6) {
                Date[] halfYearBounds = DateUtil.getHalfYearBounds(startdate);
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(halfYearBounds, dimension_source_number);
                if (Objects.nonNull(dynamicObject0)) {
                    halfYearDataCurrentPeriod(biggestDy, dimension_source_number, Collections.singletonList(dynamicObject0), dtos, sceneType, statisticDimensions);
                } else {
                    oneStartMonthCombine(biggestDy, dimension_source_number, sceneType, dates, dtos, statisticDimensions);
                }
            } else if (endMonth == 9) {
                oneToNineMonthCombine(biggestDy, dimension_source_number, sceneType, dates, dtos, statisticDimensions);
            } else if (endMonth == 12) {
                Date[] yearBounds = DateUtil.getYearBounds(startdate);
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(yearBounds, dimension_source_number);
                if (Objects.nonNull(dynamicObject0)) {
                    yearDataCurrentPeriod(biggestDy, dimension_source_number, Collections.singletonList(dynamicObject0), dtos, sceneType, statisticDimensions);
                } else {
                    oneStartMonthCombine(biggestDy, dimension_source_number, sceneType, dates, dtos, statisticDimensions);
                }
            } else {
                // A January-start run ending in any other month, such as January to May, is kept
                // as separate months when the granularity is empty or "1", and otherwise becomes
                // one cumulative DTO represented by its last month.
                String time_merge = statisticDimensions.getString("time_merge_granularity");
                if (StringUtils.isEmpty(time_merge) || "1".equals(time_merge)) {
                    consecutiveCurrentPeriod(biggestDy, dimension_source_number, sceneType, dates, dtos, statisticDimensions);

                } else {
                    oneStartMonthCombine(biggestDy, dimension_source_number, sceneType, dates, dtos, statisticDimensions);
                }
            }
        } else if ((startMonth == 4 && endMonth == 6) || (startMonth == 7 && endMonth == 9) || (startMonth == 10 && endMonth == 12)) {
            LocalDate[] quarterStartAndEnd = DateUtil.getQuarterStartAndEnd(startdate);
            DynamicObject dynamicObject0 = queryPeriodByStartEndTime(quarterStartAndEnd, dimension_source_number);
            if (Objects.nonNull(dynamicObject0)) {
                quarterDataCurrentPeriod(biggestDy, dimension_source_number, Collections.singletonList(dynamicObject0), dtos, sceneType, statisticDimensions);
            } else {
                consecutiveCurrentPeriod(biggestDy, dimension_source_number, sceneType, dates, dtos, statisticDimensions);
            }
        } else {
            consecutiveCurrentPeriod(biggestDy, dimension_source_number, sceneType, dates, dtos, statisticDimensions);
        }
    }

    /**
     * Mirrors monthDataCombine for quarters: quarters are grouped by calendar year, adjacent runs
     * are found, and runs of two or more are passed to consecutiveQuarters for merging.
     */
    private static void quarterDataCombine(DynamicObject biggestDy, String dimension_source_number, List<DynamicObject> quarters, List<PeriodTransform> dtos, String sceneType, JSONObject statisticDimensions) {
        if (CollectionUtils.isEmpty(quarters)) {
            return;
        }
        Map<Integer, List<DynamicObject>> startdateByYear = quarters.stream()
                .collect(Collectors.groupingBy(p -> p.getDate("startdate").getYear()));

        for (List<DynamicObject> dates : startdateByYear.values()) {
            // Grouping never yields an empty group, so this check never skips anything here.
            if (CollectionUtils.isEmpty(dates)) {
                continue;
            }
            if (dates.size() == 1) {
                quarterDataCurrentPeriod(biggestDy, dimension_source_number, dates, dtos, sceneType, statisticDimensions);
                continue;
            }
            dates.sort(Comparator.comparing(o -> o.getDate("startdate")));
            // quarters are consecutive when one starts the month after the previous one ends
            List<List<DynamicObject>> lists = extractConsecutive(dates, 3);
            for (List<DynamicObject> dys : lists) {
                if (dys.size() == 1) {
                    quarterDataCurrentPeriod(biggestDy, dimension_source_number, dys, dtos, sceneType, statisticDimensions);
                    continue;
                }
                // Only runs of two or more quarters get merged; single quarters fall back to the
                // per-quarter builder just above.
                consecutiveQuarters(biggestDy, dimension_source_number, sceneType, dys, dtos, statisticDimensions);
            }
        }
    }

    /**
     * Sorts the given list in place by start date. The SPECIAL scene folds all quarters into one
     * DTO; every other scene gets one DTO per quarter.
     */
    private static void quarterDataCurrentPeriod(DynamicObject biggestDy, String dimension_source_number, List<DynamicObject> quarters, List<PeriodTransform> dtos, String sceneType, JSONObject statisticDimensions) {
        if (CollectionUtils.isEmpty(quarters)) {
            return;
        }
        quarters.sort(Comparator.comparing(o -> o.getDate("startdate")));
        if (SceneTypeEnum.SPECIAL.getValue().equals(sceneType)) {
            quarterDataSingleObj(biggestDy, dimension_source_number, quarters, dtos, sceneType, statisticDimensions);
        } else {
            quarterDataMoreObj(dimension_source_number, quarters, dtos, sceneType, statisticDimensions);
        }
    }

    private static void quarterDataMoreObj(String dimension_source_number, List<DynamicObject> quarters, List<PeriodTransform> dtos, String sceneType, JSONObject statisticDimensions) {
        if (CollectionUtils.isEmpty(quarters)) {
            return;
        }
        // Each quarter gets its own STANDARD DTO with THIS_QUARTER comparisons: the same quarter
        // last year and the previous quarter, both found by exact dates.
        for (DynamicObject dy : quarters) {
            Date startdate = dy.getDate("startdate");
            PeriodTransform dto = new PeriodTransform();
            dto.setSceneType(sceneType);
            dto.setPeriodType(PeriodTypeEnum.STANDARD.getValue());
            dto.setDrawOrNot(true);
            Map<String, Object> combine = new HashMap<>(2);
            List<Map<String, Object>> periods = new ArrayList<>(8);
            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id", dy.getLong("id"));
            periodMap.put("name", dy.getString("name"));
            periodMap.put("number", dy.getString("number"));
            periods.add(periodMap);
            combine.put("periods", periods);
            combine.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
            dto.setCombine(combine);
            Map<String, Object> samePeriod = new HashMap<>(2);
            List<Map<String, Object>> periodssamePeriod = new ArrayList<>(8);
            LocalDate[] lySameQuarterStartEnd = DateUtil.getLYSameQuarterStartEnd(startdate);
            DynamicObject dysamePeriod = queryPeriodByStartEndTime(lySameQuarterStartEnd, dimension_source_number);
            if (Objects.nonNull(dysamePeriod)) {
                Map<String, Object> periodMapperiodssamePeriod = new HashMap<>(3);
                periodMapperiodssamePeriod.put("id", dysamePeriod.getLong("id"));
                periodMapperiodssamePeriod.put("name", dysamePeriod.getString("name"));
                periodMapperiodssamePeriod.put("number", dysamePeriod.getString("number"));
                periodssamePeriod.add(periodMapperiodssamePeriod);
            }
            samePeriod.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
            samePeriod.put("periods", periodssamePeriod);
            Map<String, Object> priorPeriod = new HashMap<>(2);
            List<Map<String, Object>> periodspriorPeriod = new ArrayList<>(8);
            LocalDate[] previousQuarterRange = DateUtil.getPreviousQuarterRange(startdate);
            DynamicObject dypriorPeriod = queryPeriodByStartEndTime(previousQuarterRange, dimension_source_number);
            if (Objects.nonNull(dypriorPeriod)) {
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                periodMapperiodspriorPeriod.put("id", dypriorPeriod.getLong("id"));
                periodMapperiodspriorPeriod.put("name", dypriorPeriod.getString("name"));
                periodMapperiodspriorPeriod.put("number", dypriorPeriod.getString("number"));
                periodspriorPeriod.add(periodMapperiodspriorPeriod);
            }
            priorPeriod.put("periods", periodspriorPeriod);
            priorPeriod.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
            dto.setPriorPeriod(priorPeriod);
            dto.setSamePeriod(samePeriod);

            // An auxiliary chart map is always attached, but outside the synthesis scene it holds
            // only an empty periods list and no variationType.
            Map<String, Object> auxiliaryChart = new HashMap<>(2);
            dto.setAuxiliaryChart(auxiliaryChart);
            List<Map<String, Object>> periodsAuxiliaryChart = new ArrayList<>(8);
            auxiliaryChart.put("periods", periodsAuxiliaryChart);

            // auxiliary chart: same quarter two years ago, last year, this quarter
            if (sceneType.equals(SceneTypeEnum.INDEX_SYNTHESIS_ANALYZE.getValue())) {
                auxiliaryChart.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
                List<Map<String, Object>> yearBeforeLastPeriod = new ArrayList<>(8);
                // Applying the last-year shift again to last year's computed start gives the same
                // quarter two years back.
                LocalDate[] yearBeforeLastStartEnd = DateUtil.getLYSameQuarterStartEnd(lySameQuarterStartEnd[0]);
                DynamicObject dyYearBeforeLastPeriod = queryPeriodByStartEndTime(yearBeforeLastStartEnd, dimension_source_number);
                if (Objects.nonNull(dyYearBeforeLastPeriod)) {
                    Map<String, Object> periodMapperiodssamePeriod = new HashMap<>(3);
                    periodMapperiodssamePeriod.put("id", dyYearBeforeLastPeriod.getLong("id"));
                    periodMapperiodssamePeriod.put("name", dyYearBeforeLastPeriod.getString("name"));
                    periodMapperiodssamePeriod.put("number", dyYearBeforeLastPeriod.getString("number"));
                    yearBeforeLastPeriod.add(periodMapperiodssamePeriod);
                }
                periodsAuxiliaryChart.addAll(yearBeforeLastPeriod);
                periodsAuxiliaryChart.addAll(periodssamePeriod);
                periodsAuxiliaryChart.addAll(periods);
            }
            dtos.add(dto);
        }
    }

    private static void quarterDataSingleObj(DynamicObject biggestDy, String dimension_source_number, List<DynamicObject> quarters, List<PeriodTransform> dtos, String sceneType, JSONObject statisticDimensions) {
        // All quarters share one DTO. combine lists every quarter, samePeriod each quarter's
        // last-year match, and priorPeriod each quarter's previous quarter. No auxiliary chart is
        // set unless the request is fluctuation analysis.
        PeriodTransform dto = new PeriodTransform();
        dto.setPeriodType(PeriodTypeEnum.STANDARD.getValue());
        dto.setDrawOrNot(true);
        dto.setSceneType(sceneType);
        Map<String, Object> combine = new HashMap<>(2);
        List<Map<String, Object>> periods = new ArrayList<>(8);
        combine.put("periods", periods);
        combine.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
        dto.setCombine(combine);
        Map<String, Object> samePeriod = new HashMap<>(2);
        List<Map<String, Object>> periodssamePeriod = new ArrayList<>(8);
        samePeriod.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
        samePeriod.put("periods", periodssamePeriod);
        dto.setSamePeriod(samePeriod);
        Map<String, Object> priorPeriod = new HashMap<>(2);
        List<Map<String, Object>> periodspriorPeriod = new ArrayList<>(8);
        priorPeriod.put("periods", periodspriorPeriod);
        priorPeriod.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
        dto.setPriorPeriod(priorPeriod);
        for (DynamicObject dy : quarters) {
            Date startdate = dy.getDate("startdate");
            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id", dy.getLong("id"));
            periodMap.put("name", dy.getString("name"));
            periodMap.put("number", dy.getString("number"));
            periods.add(periodMap);


            LocalDate[] lySameQuarterStartEnd = DateUtil.getLYSameQuarterStartEnd(startdate);
            DynamicObject dysamePeriod = queryPeriodByStartEndTime(lySameQuarterStartEnd, dimension_source_number);
            if (Objects.nonNull(dysamePeriod)) {
                Map<String, Object> periodMapperiodssamePeriod = new HashMap<>(3);
                periodMapperiodssamePeriod.put("id", dysamePeriod.getLong("id"));
                periodMapperiodssamePeriod.put("name", dysamePeriod.getString("name"));
                periodMapperiodssamePeriod.put("number", dysamePeriod.getString("number"));
                periodssamePeriod.add(periodMapperiodssamePeriod);
            }

            LocalDate[] previousQuarterRange = DateUtil.getPreviousQuarterRange(startdate);
            DynamicObject dypriorPeriod = queryPeriodByStartEndTime(previousQuarterRange, dimension_source_number);
            if (Objects.nonNull(dypriorPeriod)) {
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                periodMapperiodspriorPeriod.put("id", dypriorPeriod.getLong("id"));
                periodMapperiodspriorPeriod.put("name", dypriorPeriod.getString("name"));
                periodMapperiodspriorPeriod.put("number", dypriorPeriod.getString("number"));
                periodspriorPeriod.add(periodMapperiodspriorPeriod);
            }
        }
        String analysis_type = statisticDimensions.getString("analysis_type");
        if (analysis_type.equals(AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue())) {
            fluctuationAnalysis(dimension_source_number, dto, biggestDy);
        }
        dtos.add(dto);
    }

    private static void oneStartMonthCombine(DynamicObject biggestDy, String dimension_source_number, String sceneType, List<DynamicObject> dates,
                                             List<PeriodTransform> dtos, JSONObject statisticDimensions) {
        // months starting in January are treated as cumulative up to the last month
        String analysis_type = statisticDimensions.getString("analysis_type");
        // Only the last month of dates is used; the whole run, or the single fallback month from
        // periodNull, is represented by that month, with THIS_YEAR comparisons.
        DynamicObject endDynamicObject = dates.get(dates.size() - 1);
        Date startdate = endDynamicObject.getDate("startdate");
        PeriodTransform dto = new PeriodTransform();
        dto.setSceneType(sceneType);
        dto.setPeriodType(PeriodTypeEnum.NONSTANDARD_ONESTART.getValue());
        dto.setDrawOrNot(true);
        Map<String, Object> combine = new HashMap<>(2);
        combine.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        List<Map<String, Object>> periods = new ArrayList<>(8);
        combine.put("periods", periods);
        Map<String, Object> periodMap = new HashMap<>(3);
        periodMap.put("id", endDynamicObject.getLong("id"));
        periodMap.put("name", endDynamicObject.getString("name"));
        periodMap.put("number", endDynamicObject.getString("number"));
        periods.add(periodMap);
        dto.setCombine(combine);

        // priorPeriod is set only when the previous month exists; otherwise the DTO keeps whatever
        // PeriodTransform holds by default, unlike other builders that always attach a map.
        Date[] lastMonthBounds = DateUtil.getLastMonthBounds(startdate);
        DynamicObject priorPeriodDy = queryPeriodByStartEndTime(lastMonthBounds, dimension_source_number);

        if (Objects.nonNull(priorPeriodDy)) {
            Map<String, Object> priorPeriod = new HashMap<>(2);
            priorPeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
            List<Map<String, Object>> priorPeriods = new ArrayList<>(8);
            priorPeriod.put("periods", priorPeriods);
            Map<String, Object> priorPeriodMap = new HashMap<>(3);
            priorPeriodMap.put("id", priorPeriodDy.getLong("id"));
            priorPeriodMap.put("name", priorPeriodDy.getString("name"));
            priorPeriodMap.put("number", priorPeriodDy.getString("number"));
            priorPeriods.add(priorPeriodMap);
            dto.setPriorPeriod(priorPeriod);
        }

        List<Map<String, Object>> common = new ArrayList<>(8);
        Date[] previousYearSamePeriodDates = DateUtil.getPreviousYearSamePeriodDates(startdate);
        DynamicObject dysamePeriod = queryPeriodByStartEndTime(previousYearSamePeriodDates, dimension_source_number);
        if (Objects.nonNull(dysamePeriod)) {
            Map<String, Object> commonMap = new HashMap<>(3);
            commonMap.put("id", dysamePeriod.getLong("id"));
            commonMap.put("name", dysamePeriod.getString("name"));
            commonMap.put("number", dysamePeriod.getString("number"));
            common.add(commonMap);
        }
        Map<String, Object> samePeriod = new HashMap<>(8);
        samePeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        List<Map<String, Object>> periodssamePeriod = new ArrayList<>(8);
        samePeriod.put("periods", periodssamePeriod);
        periodssamePeriod.addAll(common);
        dto.setSamePeriod(samePeriod);

        // The auxiliary chart is always attached. For the diagnosis scene it holds last year's
        // same month. For fluctuation it is replaced by the month series. For trend or synthesis
        // it holds two years ago (an empty map if missing), last year and this month. Otherwise
        // its periods list stays empty.
        Map<String, Object> auxiliaryChart = new HashMap<>(2);
        dto.setAuxiliaryChart(auxiliaryChart);
        List<Map<String, Object>> periodsauxiliaryChart = new ArrayList<>(8);
        auxiliaryChart.put("periods", periodsauxiliaryChart);
        // The diagnosis check runs first, so a diagnosis request never receives the fluctuation
        // series from here.
        if (sceneType.equals(SceneTypeEnum.DIAGNOSIS.getValue())) {
            auxiliaryChart.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
            periodsauxiliaryChart.addAll(common);
        } else if (analysis_type.equals(AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue())) {
            fluctuationAnalysis(dimension_source_number, dto, biggestDy);
        } else if (analysis_type.equals(AnalysisTypeEnum.TREND_ANALYSIS.getValue())
                || sceneType.equals(SceneTypeEnum.INDEX_SYNTHESIS_ANALYZE.getValue())) {
            auxiliaryChart.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
            Date[] theYearBeforeLastDates = DateUtil.getPreviousYearSamePeriodDates(previousYearSamePeriodDates[0]);
            DynamicObject theYearBeforeLastDy = queryPeriodByStartEndTime(theYearBeforeLastDates, dimension_source_number);
            Map<String, Object> commonMap = new HashMap<>(3);
            if (Objects.nonNull(theYearBeforeLastDy)) {
                commonMap.put("id", theYearBeforeLastDy.getLong("id"));
                commonMap.put("name", theYearBeforeLastDy.getString("name"));
                commonMap.put("number", theYearBeforeLastDy.getString("number"));
            }
            periodsauxiliaryChart.add(commonMap);
            periodsauxiliaryChart.addAll(common);
            periodsauxiliaryChart.addAll(periods);
        }
        dtos.add(dto);
    }


    private static void oneToNineMonthCombine(DynamicObject biggestDy, String dimension_source_number, String sceneType, List<DynamicObject> dates,
                                              List<PeriodTransform> dtos, JSONObject statisticDimensions) {
        // January to September is represented by its last month
        DynamicObject dy = dates.get(dates.size() - 1);
        Date enddate = dy.getDate("enddate");
        PeriodTransform dto = new PeriodTransform();
        dto.setSceneType(sceneType);
        dto.setPeriodType(PeriodTypeEnum.STANDARD.getValue());
        dto.setDrawOrNot(true);
        Map<String, Object> combine = new HashMap<>(2);
        List<Map<String, Object>> periods = new ArrayList<>(8);
        Map<String, Object> periodMap = new HashMap<>(3);
        periodMap.put("id", dy.getLong("id"));
        periodMap.put("name", dy.getString("name"));
        periodMap.put("number", dy.getString("number"));
        periods.add(periodMap);
        combine.put("periods", periods);
        combine.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        dto.setCombine(combine);

        Map<String, Object> samePeriod = new HashMap<>(2);
        dto.setSamePeriod(samePeriod);
        List<Map<String, Object>> periodssamePeriod = new ArrayList<>(8);
        // The same month one year back is derived from the end date here, where the other month
        // builders use the start date.
        Date[] lySameMonthStartEnd = DateUtil.getPreviousYearSamePeriodDates(enddate);
        DynamicObject dysamePeriod = queryPeriodByStartEndTime(lySameMonthStartEnd, dimension_source_number);
        if (Objects.nonNull(dysamePeriod)) {
            Map<String, Object> periodMapperiodssamePeriod = new HashMap<>(3);
            periodMapperiodssamePeriod.put("id", dysamePeriod.getLong("id"));
            periodMapperiodssamePeriod.put("name", dysamePeriod.getString("name"));
            periodMapperiodssamePeriod.put("number", dysamePeriod.getString("number"));
            periodssamePeriod.add(periodMapperiodssamePeriod);
        }
        samePeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        samePeriod.put("periods", periodssamePeriod);

        Map<String, Object> priorPeriod = new HashMap<>(2);
        List<Map<String, Object>> periodspriorPeriod = new ArrayList<>(8);
        // The previous month is likewise derived from the end date of the last month in the run.
        Date[] lastMonthBounds = DateUtil.getLastMonthBounds(enddate);
        DynamicObject dypriorPeriod = queryPeriodByStartEndTime(lastMonthBounds, dimension_source_number);
        if (Objects.nonNull(dypriorPeriod)) {
            Map<String, Object> priorPeriodMap = new HashMap<>(3);
            priorPeriodMap.put("id", dypriorPeriod.getLong("id"));
            priorPeriodMap.put("name", dypriorPeriod.getString("name"));
            priorPeriodMap.put("number", dypriorPeriod.getString("number"));
            periodspriorPeriod.add(priorPeriodMap);
        }
        priorPeriod.put("periods", periodspriorPeriod);
        priorPeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        dto.setPriorPeriod(priorPeriod);
        Map<String, Object> auxiliaryChart = new HashMap<>(2);
        dto.setAuxiliaryChart(auxiliaryChart);
        List<Map<String, Object>> periodsAuxiliaryChart = new ArrayList<>(8);
        auxiliaryChart.put("periods", periodsAuxiliaryChart);
        String analysis_type = statisticDimensions.getString("analysis_type");
        // Synthesis and trend are checked before fluctuation and diagnosis. Their chart lists the
        // two-years-back entry (an empty map if missing), then the last-year entries, then the
        // represented month.
        if (sceneType.equals(SceneTypeEnum.INDEX_SYNTHESIS_ANALYZE.getValue())
                || analysis_type.equals(AnalysisTypeEnum.TREND_ANALYSIS.getValue())) {
            auxiliaryChart.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
            Date[] theYearBeforeLastDates = DateUtil.getPreviousYearSamePeriodDates(lySameMonthStartEnd[0]);
            DynamicObject theYearBeforeLastDy = queryPeriodByStartEndTime(theYearBeforeLastDates, dimension_source_number);
            Map<String, Object> commonMap = new HashMap<>(3);
            if (Objects.nonNull(theYearBeforeLastDy)) {
                commonMap.put("id", theYearBeforeLastDy.getLong("id"));
                commonMap.put("name", theYearBeforeLastDy.getString("name"));
                commonMap.put("number", theYearBeforeLastDy.getString("number"));
            }
            periodsAuxiliaryChart.add(commonMap);
            periodsAuxiliaryChart.addAll(periodssamePeriod);
            periodsAuxiliaryChart.addAll(periods);
        } else if (analysis_type.equals(AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue())) {
            fluctuationAnalysis(dimension_source_number, dto, biggestDy);
        } else if (sceneType.equals(SceneTypeEnum.DIAGNOSIS.getValue())) {
            auxiliaryChart.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
            periodsAuxiliaryChart.addAll(periodspriorPeriod);
        }
        dtos.add(dto);
    }

    /**
     * Same dispatch as quarterDataCurrentPeriod: the list is sorted in place by start date,
     * SPECIAL folds all half-years into one DTO, and other scenes get one DTO per half-year.
     */
    private static void halfYearDataCurrentPeriod(DynamicObject biggestDy, String dimension_source_number, List<DynamicObject> halfYears, List<PeriodTransform> dtos, String sceneType, JSONObject statisticDimensions) {
        if (CollectionUtils.isEmpty(halfYears)) {
            return;
        }
        halfYears.sort(Comparator.comparing(o -> o.getDate("startdate")));
        if (SceneTypeEnum.SPECIAL.getValue().equals(sceneType)) {
            halfYearDataSingleObj(biggestDy, dimension_source_number, halfYears, dtos, sceneType, statisticDimensions);
        } else {
            halfYearDataMoreObj(dimension_source_number, halfYears, dtos, sceneType, statisticDimensions);
        }
    }

    /**
     * Builds a single transform covering all given half-years.
     */
    private static void halfYearDataSingleObj(DynamicObject biggestDy, String dimension_source_number, List<DynamicObject> halfYears, List<PeriodTransform> dtos, String sceneType, JSONObject statisticDimensions) {
        // The comparisons key off each half-year's end date: the matching half-year one year back
        // goes to samePeriod and the preceding half-year to priorPeriod.
        String analysis_type = statisticDimensions.getString("analysis_type");
        PeriodTransform dto = new PeriodTransform();
        dto.setSceneType(sceneType);
        dto.setPeriodType(PeriodTypeEnum.STANDARD.getValue());
        dto.setDrawOrNot(true);
        Map<String, Object> combine = new HashMap<>(2);
        List<Map<String, Object>> periods = new ArrayList<>(8);
        combine.put("periods", periods);
        combine.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        dto.setCombine(combine);
        Map<String, Object> samePeriod = new HashMap<>(2);
        List<Map<String, Object>> periodssamePeriod = new ArrayList<>(8);
        samePeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        samePeriod.put("periods", periodssamePeriod);
        dto.setSamePeriod(samePeriod);
        Map<String, Object> priorPeriod = new HashMap<>(2);
        List<Map<String, Object>> periodspriorPeriod = new ArrayList<>(8);
        priorPeriod.put("periods", periodspriorPeriod);
        priorPeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        dto.setPriorPeriod(priorPeriod);
        for (DynamicObject dy : halfYears) {
            Date enddate = dy.getDate("enddate");
            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id", dy.getLong("id"));
            periodMap.put("name", dy.getString("name"));
            periodMap.put("number", dy.getString("number"));
            periods.add(periodMap);

            LocalDate[] lySameHalfYearStartEnd = DateUtil.getPreviousYearHalfYearDates(enddate);
            DynamicObject dysamePeriod = queryPeriodByStartEndTime(lySameHalfYearStartEnd, dimension_source_number);
            if (Objects.nonNull(dysamePeriod)) {
                Map<String, Object> periodMapperiodssamePeriod = new HashMap<>(3);
                periodMapperiodssamePeriod.put("id", dysamePeriod.getLong("id"));
                periodMapperiodssamePeriod.put("name", dysamePeriod.getString("name"));
                periodMapperiodssamePeriod.put("number", dysamePeriod.getString("number"));
                periodssamePeriod.add(periodMapperiodssamePeriod);
            }


            LocalDate[] previousHalfYearRange = DateUtil.getPreviousHalfYearDates(enddate);
            DynamicObject dypriorPeriod = queryPeriodByStartEndTime(previousHalfYearRange, dimension_source_number);
            if (Objects.nonNull(dypriorPeriod)) {
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                periodMapperiodspriorPeriod.put("id", dypriorPeriod.getLong("id"));
                periodMapperiodspriorPeriod.put("name", dypriorPeriod.getString("name"));
                periodMapperiodspriorPeriod.put("number", dypriorPeriod.getString("number"));
                periodspriorPeriod.add(periodMapperiodspriorPeriod);
            }

            // For fluctuation analysis this runs once per half-year; each call rebuilds the same
            // series from the fixed biggestDy and replaces the previous chart, so the result
            // matches a single call.
            if (analysis_type.equals(AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue())) {
                fluctuationAnalysis(dimension_source_number, dto, biggestDy);
            }
        }
        dtos.add(dto);
    }

    private static void halfYearDataMoreObj(String dimension_source_number, List<DynamicObject> halfYears, List<PeriodTransform> dtos, String sceneType, JSONObject statisticDimensions) {
        // Each half-year becomes its own STANDARD DTO with THIS_YEAR comparisons, keyed off its
        // end date.
        for (DynamicObject dy : halfYears) {
            Date enddate = dy.getDate("enddate");
            PeriodTransform dto = new PeriodTransform();
            dto.setSceneType(sceneType);
            dto.setPeriodType(PeriodTypeEnum.STANDARD.getValue());
            dto.setDrawOrNot(true);
            Map<String, Object> combine = new HashMap<>(2);
            List<Map<String, Object>> periods = new ArrayList<>(8);
            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id", dy.getLong("id"));
            periodMap.put("name", dy.getString("name"));
            periodMap.put("number", dy.getString("number"));
            periods.add(periodMap);
            combine.put("periods", periods);
            combine.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
            dto.setCombine(combine);
            Map<String, Object> samePeriod = new HashMap<>(2);
            List<Map<String, Object>> periodssamePeriod = new ArrayList<>(8);
            LocalDate[] lySameHalfYearStartEnd = DateUtil.getPreviousYearHalfYearDates(enddate);
            DynamicObject dysamePeriod = queryPeriodByStartEndTime(lySameHalfYearStartEnd, dimension_source_number);
            if (Objects.nonNull(dysamePeriod)) {
                Map<String, Object> periodMapperiodssamePeriod = new HashMap<>(3);
                periodMapperiodssamePeriod.put("id", dysamePeriod.getLong("id"));
                periodMapperiodssamePeriod.put("name", dysamePeriod.getString("name"));
                periodMapperiodssamePeriod.put("number", dysamePeriod.getString("number"));
                periodssamePeriod.add(periodMapperiodssamePeriod);
            }
            samePeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
            samePeriod.put("periods", periodssamePeriod);
            Map<String, Object> priorPeriod = new HashMap<>(2);
            List<Map<String, Object>> periodspriorPeriod = new ArrayList<>(8);
            LocalDate[] previousHalfYearRange = DateUtil.getPreviousHalfYearDates(enddate);
            DynamicObject dypriorPeriod = queryPeriodByStartEndTime(previousHalfYearRange, dimension_source_number);
            if (Objects.nonNull(dypriorPeriod)) {
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                periodMapperiodspriorPeriod.put("id", dypriorPeriod.getLong("id"));
                periodMapperiodspriorPeriod.put("name", dypriorPeriod.getString("name"));
                periodMapperiodspriorPeriod.put("number", dypriorPeriod.getString("number"));
                periodspriorPeriod.add(periodMapperiodspriorPeriod);
            }
            priorPeriod.put("periods", periodspriorPeriod);
            priorPeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
            dto.setPriorPeriod(priorPeriod);
            dto.setSamePeriod(samePeriod);

            // An auxiliary chart map is always attached; its periods list stays empty unless the
            // scene is synthesis or diagnosis.
            Map<String, Object> auxiliaryChart = new HashMap<>(2);
            dto.setAuxiliaryChart(auxiliaryChart);
            List<Map<String, Object>> periodsAuxiliaryChart = new ArrayList<>(8);
            auxiliaryChart.put("periods", periodsAuxiliaryChart);

            if (sceneType.equals(SceneTypeEnum.INDEX_SYNTHESIS_ANALYZE.getValue())) {
                auxiliaryChart.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
                // Stepping back one more half-year from the start of the previous half-year gives
                // the half-year two steps back. The chart then reads: two half-years back (an
                // empty map if missing), the previous half-year, this half-year.
                LocalDate[] theYearBeforeLast = DateUtil.getPreviousHalfYearDates(previousHalfYearRange[0]);
                DynamicObject theYearBeforeLastPeriod = queryPeriodByStartEndTime(theYearBeforeLast, dimension_source_number);
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                if (Objects.nonNull(theYearBeforeLastPeriod)) {
                    periodMapperiodspriorPeriod.put("id", theYearBeforeLastPeriod.getLong("id"));
                    periodMapperiodspriorPeriod.put("name", theYearBeforeLastPeriod.getString("name"));
                    periodMapperiodspriorPeriod.put("number", theYearBeforeLastPeriod.getString("number"));
                }
                periodsAuxiliaryChart.add(periodMapperiodspriorPeriod);
                periodsAuxiliaryChart.addAll(periodspriorPeriod);
                periodsAuxiliaryChart.addAll(periods);
            } else if (sceneType.equals(SceneTypeEnum.DIAGNOSIS.getValue())) {
                auxiliaryChart.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
                List<Map<String, Object>> beforePeriod = new ArrayList<>(8);
                // previous quarter
                LocalDate[] previousQuarterRange = DateUtil.getPreviousQuarterRange(enddate);
                dypriorPeriod = queryPeriodByStartEndTime(previousQuarterRange, dimension_source_number);
                if (Objects.nonNull(dypriorPeriod)) {
                    Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                    periodMapperiodspriorPeriod.put("id", dypriorPeriod.getLong("id"));
                    periodMapperiodspriorPeriod.put("name", dypriorPeriod.getString("name"));
                    periodMapperiodspriorPeriod.put("number", dypriorPeriod.getString("number"));
                    beforePeriod.add(periodMapperiodspriorPeriod);
                }
                periodsAuxiliaryChart.addAll(beforePeriod);
            }
            dtos.add(dto);
        }
    }

    /**
     * Both half-year lists are merged and grouped by calendar year. A year with one half-year goes
     * to the per-period builder; otherwise the half-years are sorted, split into runs with a
     * half-year step, and each run, even a run of one, is passed to consecutiveYears.
     */
    private static void halfYearDataCombine(DynamicObject biggestDy, String dimension_source_number, List<DynamicObject> halfYearsUp,
                                            List<DynamicObject> halfYearsDown, List<PeriodTransform> dtos, String sceneType, JSONObject statisticDimensions) {
        List<DynamicObject> allHalfYears = new ArrayList<>(8);
        if (!CollectionUtils.isEmpty(halfYearsUp)) {
            allHalfYears.addAll(halfYearsUp);
        }
        if (!CollectionUtils.isEmpty(halfYearsDown)) {
            allHalfYears.addAll(halfYearsDown);
        }
        if (CollectionUtils.isEmpty(allHalfYears)) {
            return;
        }
        Map<Integer, List<DynamicObject>> startdateByYear = allHalfYears.stream()
                .collect(Collectors.groupingBy(p -> p.getDate("startdate").getYear()));
        for (List<DynamicObject> dates : startdateByYear.values()) {
            if (CollectionUtils.isEmpty(dates)) {
                continue;
            }
            if (dates.size() == 1) {
                halfYearDataCurrentPeriod(biggestDy, dimension_source_number, dates, dtos, sceneType, statisticDimensions);
                continue;
            }
            dates.sort(Comparator.comparing(o -> o.getDate("startdate")));
            List<List<DynamicObject>> lists = extractConsecutive(dates, 6);
            for (List<DynamicObject> dys : lists) {
                consecutiveYears(biggestDy, dimension_source_number, sceneType, dys, dtos, statisticDimensions);
            }
        }
    }

    /**
     * Sorts in place by start date. SPECIAL folds all years into one DTO; other scenes get one DTO
     * per year.
     */
    private static void yearDataCurrentPeriod(DynamicObject biggestDy, String dimension_source_number, List<DynamicObject> years, List<PeriodTransform> dtos, String sceneType, JSONObject statisticDimensions) {
        if (CollectionUtils.isEmpty(years)) {
            return;
        }
        years.sort(Comparator.comparing(o -> o.getDate("startdate")));
        if (SceneTypeEnum.SPECIAL.getValue().equals(sceneType)) {
            yearDataSingleObj(biggestDy, dimension_source_number, years, dtos, sceneType, statisticDimensions);
        } else {
            yearDataMoreObj(biggestDy, dimension_source_number, years, dtos, sceneType, statisticDimensions);
        }
    }


    /**
     * Builds a single transform covering all given years.
     */
    private static void yearDataSingleObj(DynamicObject biggestDy, String dimension_source_number, List<DynamicObject> years, List<PeriodTransform> dtos, String sceneType, JSONObject statisticDimensions) {
        if (CollectionUtils.isEmpty(years)) {
            return;
        }
        // One DTO for all years. samePeriod and priorPeriod are separate maps that share one list,
        // so both end up listing, for each year, the year before it when that year exists.
        String analysis_type = statisticDimensions.getString("analysis_type");
        PeriodTransform dto = new PeriodTransform();
        dto.setSceneType(sceneType);
        dto.setPeriodType(PeriodTypeEnum.STANDARD.getValue());
        dto.setDrawOrNot(true);
        Map<String, Object> combine = new HashMap<>(2);
        List<Map<String, Object>> periods = new ArrayList<>(8);
        combine.put("periods", periods);
        combine.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        dto.setCombine(combine);
        List<Map<String, Object>> periodssamePeriod = new ArrayList<>(8);
        Map<String, Object> samePeriod = new HashMap<>(2);
        samePeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        samePeriod.put("periods", periodssamePeriod);
        Map<String, Object> priorPeriod = new HashMap<>(2);
        priorPeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        priorPeriod.put("periods", periodssamePeriod);
        dto.setSamePeriod(samePeriod);
        dto.setPriorPeriod(priorPeriod);
        for (DynamicObject dy : years) {
            Date startdate = dy.getDate("startdate");
            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id", dy.getLong("id"));
            periodMap.put("name", dy.getString("name"));
            periodMap.put("number", dy.getString("number"));
            periods.add(periodMap);


            Date[] lastYearBounds = DateUtil.getLastYearBounds(startdate);
            DynamicObject dyLastYear = queryPeriodByStartEndTime(lastYearBounds, dimension_source_number);
            if (Objects.nonNull(dyLastYear)) {
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                periodMapperiodspriorPeriod.put("id", dyLastYear.getLong("id"));
                periodMapperiodspriorPeriod.put("name", dyLastYear.getString("name"));
                periodMapperiodspriorPeriod.put("number", dyLastYear.getString("number"));
                periodssamePeriod.add(periodMapperiodspriorPeriod);
            }
        }
        // Only fluctuation analysis gets an auxiliary chart here.
        if (analysis_type.equals(AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue())) {
            fluctuationAnalysis(dimension_source_number, dto, biggestDy);
        }
        dtos.add(dto);
    }

    private static void yearDataMoreObj(DynamicObject biggestDy, String dimension_source_number, List<DynamicObject> years, List<PeriodTransform> dtos, String sceneType, JSONObject statisticDimensions) {
        if (CollectionUtils.isEmpty(years)) {
            return;
        }
        String analysis_type = statisticDimensions.getString("analysis_type");
        // Each year becomes its own STANDARD DTO. As in the single-object form, samePeriod and
        // priorPeriod share the list holding the preceding year.
        for (DynamicObject dy : years) {
            Date startdate = dy.getDate("startdate");
            Date enddate = dy.getDate("enddate");
            PeriodTransform dto = new PeriodTransform();
            dto.setSceneType(sceneType);
            dto.setPeriodType(PeriodTypeEnum.STANDARD.getValue());
            dto.setDrawOrNot(true);
            Map<String, Object> combine = new HashMap<>(2);
            List<Map<String, Object>> periods = new ArrayList<>(8);
            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id", dy.getLong("id"));
            periodMap.put("name", dy.getString("name"));
            periodMap.put("number", dy.getString("number"));
            periods.add(periodMap);
            combine.put("periods", periods);
            combine.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
            dto.setCombine(combine);

            Map<String, Object> samePeriod = new HashMap<>(2);
            List<Map<String, Object>> periodssamePeriod = new ArrayList<>(8);
            Date[] lastYearBounds = DateUtil.getLastYearBounds(startdate);
            DynamicObject dyLastYear = queryPeriodByStartEndTime(lastYearBounds, dimension_source_number);
            if (Objects.nonNull(dyLastYear)) {
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                periodMapperiodspriorPeriod.put("id", dyLastYear.getLong("id"));
                periodMapperiodspriorPeriod.put("name", dyLastYear.getString("name"));
                periodMapperiodspriorPeriod.put("number", dyLastYear.getString("number"));
                periodssamePeriod.add(periodMapperiodspriorPeriod);
            }
            samePeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
            samePeriod.put("periods", periodssamePeriod);
            Map<String, Object> priorPeriod = new HashMap<>(2);
            priorPeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
            priorPeriod.put("periods", periodssamePeriod);
            dto.setSamePeriod(samePeriod);
            dto.setPriorPeriod(priorPeriod);

            Map<String, Object> auxiliaryChart = new HashMap<>(2);
            dto.setAuxiliaryChart(auxiliaryChart);
            List<Map<String, Object>> periodsAuxiliaryChart = new ArrayList<>(8);
            auxiliaryChart.put("periods", periodsAuxiliaryChart);

            // Synthesis or trend gives a chart of two years back (an empty map if missing), last
            // year (only if found), and this year's own periodMap, which is the same map object as
            // in combine.
            if (sceneType.equals(SceneTypeEnum.INDEX_SYNTHESIS_ANALYZE.getValue())
                    || analysis_type.equals(AnalysisTypeEnum.TREND_ANALYSIS.getValue())) {
                // auxiliary chart: two years ago, last year, this year
                auxiliaryChart.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
                Date[] yearBeforeLastBounds = DateUtil.getLastYearBounds(lastYearBounds[0]);
                DynamicObject dypriorPeriodLastLast = queryPeriodByStartEndTime(yearBeforeLastBounds, dimension_source_number);
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                if (Objects.nonNull(dypriorPeriodLastLast)) {
                    periodMapperiodspriorPeriod.put("id", dypriorPeriodLastLast.getLong("id"));
                    periodMapperiodspriorPeriod.put("name", dypriorPeriodLastLast.getString("name"));
                    periodMapperiodspriorPeriod.put("number", dypriorPeriodLastLast.getString("number"));
                }
                periodsAuxiliaryChart.add(periodMapperiodspriorPeriod);
                periodsAuxiliaryChart.addAll(periodssamePeriod);
                periodsAuxiliaryChart.add(periodMap);
            } else if (sceneType.equals(SceneTypeEnum.DIAGNOSIS.getValue())) {
                // previous quarter
                LocalDate[] lastQuarterBounds = DateUtil.getPreviousQuarterRange(enddate);
                DynamicObject lastQuarterPeriod = queryPeriodByStartEndTime(lastQuarterBounds, dimension_source_number);
                if (Objects.nonNull(lastQuarterPeriod)) {
                    Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                    periodMapperiodspriorPeriod.put("id", lastQuarterPeriod.getLong("id"));
                    periodMapperiodspriorPeriod.put("name", lastQuarterPeriod.getString("name"));
                    periodMapperiodspriorPeriod.put("number", lastQuarterPeriod.getString("number"));
                    periodsAuxiliaryChart.add(periodMapperiodspriorPeriod);
                }
                auxiliaryChart.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
            } else if (analysis_type.equals(AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue())) {
                fluctuationAnalysis(dimension_source_number, dto, biggestDy);
            }
            dtos.add(dto);
        }
    }


    /**
     * Splits periods by hierarchy level into months, quarters, first and second half-years and years.
     */
    private static void sortPeriod(DynamicObjectCollection bd_periods, List<DynamicObject> months, List<DynamicObject> quarters, List<DynamicObject> halfYears, List<DynamicObject> halfYears2, List<DynamicObject> years) {
        // The hierarchical level decides the list: "4" goes to months, "3" to quarters, "2" to
        // half-years and "1" to years, and any other value is dropped. A null level makes the
        // string switch throw NullPointerException, which transform catches.
        for (DynamicObject dy : bd_periods) {
            Date startdate = dy.getDate("startdate");
            Date enddate = dy.getDate("enddate");
            String hierarchical = dy.getString("hierarchical");
            switch (hierarchical) {
                case "4":
                    months.add(dy);
                    break;
                case "3":
                    quarters.add(dy);
                    break;
                case "2":
                    // A half-year that passes isSameHalfYear1 goes to the first list. Otherwise it
                    // goes to the second list if it passes isSameHalfYear2, and if it passes
                    // neither it is dropped. The continue here has the same effect as the break
                    // below.
                    boolean sameHalfYear = DateUtil.isSameHalfYear1(startdate, enddate);
                    if (sameHalfYear) {
                        halfYears.add(dy);
                        continue;
                    }
                    boolean sameHalfYear2 = DateUtil.isSameHalfYear2(startdate, enddate);
                    if (sameHalfYear2) {
                        halfYears2.add(dy);
                    }
                    break;
                case "1":
                    years.add(dy);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets the auxiliary chart to the months leading up to the latest selected period.
     */
    private static void fluctuationAnalysis(String dimension_source_number, PeriodTransform dto, DynamicObject biggestDy) {
        Date[] dates;

        // The window ends at the latest selected period's end date; its start is whatever DateUtil
        // returns for the fixed count passed in.
        dates = DateUtil.getPushForwardMonthStartEnd(biggestDy.getDate("enddate"), 35);
        // Only periods with isadjust "0" and hierarchical "4" (the level sortPeriod files as
        // months) that lie wholly inside the window are returned, ordered by end date.
        DynamicObjectCollection dynamicObjects = queryAllPeriodByStartEndTime(dates, dimension_source_number, "0", "4");
        Map<String, Object> auxiliaryChart = new HashMap<>(2);
        // Any auxiliary chart set earlier on the DTO is replaced.
        dto.setAuxiliaryChart(auxiliaryChart);
        List<Map<String, Object>> auxiliaryChartPeriods = new ArrayList<>(dynamicObjects.size());
        auxiliaryChart.put("periods", auxiliaryChartPeriods);
        auxiliaryChart.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());

        for (DynamicObject dy : dynamicObjects) {
            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id", dy.getLong("id"));
            periodMap.put("name", dy.getString("name"));
            periodMap.put("number", dy.getString("number"));
            auxiliaryChartPeriods.add(periodMap);
        }
        // The final order is by numeric id rather than by date; ids are parsed from their string
        // form because the map values are typed as Object.
        auxiliaryChartPeriods.sort(Comparator.comparingLong(period -> Long.parseLong(period.get("id").toString())));
    }

    /**
     * Consecutive half-years from January to December become the whole year.
     */
    private static void consecutiveYears(DynamicObject biggestDy, String dimension_source_number, String sceneType, List<DynamicObject> dates,
                                         List<PeriodTransform> dtos, JSONObject statisticDimensions) {
        // Reads the start month of the first half-year and the end month of the last half-year
        // in the run.
        Date startdate = dates.get(0).getDate("startdate");
        int startMonth = startdate.getMonth() + 1;
        int endMonth = dates.get(dates.size() - 1).getDate("enddate").getMonth() + 1;
        // Only when those months are 1 and 12 is the run replaced by the year record found by
        // exact bounds. Otherwise the run's half-years are handled individually through
        // halfYearDataCurrentPeriod.
        if (startMonth == 1 && endMonth == 12) {
            Date[] yearBounds = DateUtil.getYearBounds(startdate);
            DynamicObject dynamicObject0 = queryPeriodByStartEndTime(yearBounds, dimension_source_number);
            if (Objects.nonNull(dynamicObject0)) {
                yearDataCurrentPeriod(biggestDy, dimension_source_number, Collections.singletonList(dynamicObject0), dtos, sceneType, statisticDimensions);
            } else {
                halfYearDataCurrentPeriod(biggestDy, dimension_source_number, dates, dtos, sceneType, statisticDimensions);
            }
        } else {
            halfYearDataCurrentPeriod(biggestDy, dimension_source_number, dates, dtos, sceneType, statisticDimensions);
        }
    }

    /**
     * Consecutive quarters starting in January become a half-year, January to September or a year;
     * otherwise the covered months are used.
     */
    private static void consecutiveQuarters(DynamicObject biggestDy, String dimension_source_number, String sceneType, List<DynamicObject> dates, List<PeriodTransform> dtos, JSONObject statisticDimensions) {
        // Unlike consecutiveMonthsCombine, the end month comes from the last quarter's end date,
        // so the first and second quarters together give 1 and 6.
        Date startdate = dates.get(0).getDate("startdate");
        int startMonth = startdate.getMonth() + 1;
        Date enddate = dates.get(dates.size() - 1).getDate("enddate");
        int endMonth = enddate.getMonth() + 1;
        if (startMonth == 1) {
            // January to June becomes the half-year record, which goes to halfYearDataMoreObj
            // directly, so it always gets one DTO whatever the scene.
            if (endMonth == 6) {
                Date[] halfYearBounds = DateUtil.getHalfYearBounds(startdate);
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(halfYearBounds, dimension_source_number);
                if (Objects.nonNull(dynamicObject0)) {
                    halfYearDataMoreObj(dimension_source_number, Collections.singletonList(dynamicObject0), dtos, sceneType, statisticDimensions);
                } else {
                    quarterDataCurrentPeriod(biggestDy, dimension_source_number, dates, dtos, sceneType, statisticDimensions);
                }
            } else if (endMonth == 9) {
                // January to September is represented by the month record ending on the last
                // quarter's end date, which oneToNineMonthCombine then uses.
                LocalDate[] monthStartEndDate = DateUtil.getMonthStartEndDate(enddate);
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(monthStartEndDate, dimension_source_number);
                if (Objects.nonNull(dynamicObject0)) {
                    oneToNineMonthCombine(biggestDy, dimension_source_number, sceneType, Collections.singletonList(dynamicObject0), dtos, statisticDimensions);
                } else {
                    quarterDataCurrentPeriod(biggestDy, dimension_source_number, dates, dtos, sceneType, statisticDimensions);
                }
            } else if (endMonth == 12) {
                Date[] yearBounds = DateUtil.getYearBounds(startdate);
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(yearBounds, dimension_source_number);
                if (Objects.nonNull(dynamicObject0)) {
                    yearDataMoreObj(biggestDy, dimension_source_number, Collections.singletonList(dynamicObject0), dtos, sceneType, statisticDimensions);
                } else {
                    quarterDataCurrentPeriod(biggestDy, dimension_source_number, dates, dtos, sceneType, statisticDimensions);
                }
            }
        } else {
            // A run not starting in January is rebuilt from the month-level periods inside its
            // span. For example, quarters two and three cover April to September, so April through
            // September are treated as one run of consecutive months.
            DynamicObjectCollection dynamicObjects = queryAllPeriodByStartEndTime(new Date[]{startdate, enddate}, dimension_source_number, "0", "4");
            consecutiveCurrentPeriod(biggestDy, dimension_source_number, sceneType, dynamicObjects, dtos, statisticDimensions);
        }
    }


    /**
     * Splits periods sorted by start date into runs of consecutive periods.
     *
     * @param list   periods sorted by start date
     * @param type   months per period (1 month, 3 quarter, 6 half-year); above 1 the next start
     *               month is compared with the previous end month
     */
    private static List<List<DynamicObject>> extractConsecutive(List<DynamicObject> list, int type) {
        // Requires a non-empty list, since the first element seeds the first run; every caller
        // checks for emptiness first. The result always holds at least one run.
        List<List<DynamicObject>> result = new ArrayList<>(8);
        List<DynamicObject> currentSequence = new ArrayList<>(8);
        // Each later element is compared with the last element of the current run, never with the
        // run's first element.
        currentSequence.add(list.get(0));

        for (int i = 1; i < list.size(); i++) {
            Date nowDate = list.get(i).getDate("startdate");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(nowDate);
            int nowDateYear = calendar.get(Calendar.YEAR);
            int nowDateMonth = calendar.get(Calendar.MONTH) + 1;

            Date currentStartdate = currentSequence.get(currentSequence.size() - 1).getDate("startdate");
            Calendar calendarCurrent = Calendar.getInstance();
            calendarCurrent.setTime(currentStartdate);
            int beforeDateMonth = calendarCurrent.get(Calendar.MONTH) + 1;
            int beforeDateYear = calendarCurrent.get(Calendar.YEAR);

            // For steps above one month, the previous period's end month is compared, while the
            // year still comes from its start date; adjacent periods then differ by one month.
            if (type > 1) {
                Date currentEnddate = currentSequence.get(currentSequence.size() - 1).getDate("enddate");
                Calendar calendarCurrentEnd = Calendar.getInstance();
                calendarCurrentEnd.setTime(currentEnddate);
                beforeDateMonth = calendarCurrentEnd.get(Calendar.MONTH) + 1;
            }
            // not consecutive: close the current run and start a new one
            if ((nowDateYear == beforeDateYear && (nowDateMonth - beforeDateMonth != 1)) || ((nowDateYear - beforeDateYear == 1) &&
                    (nowDateMonth != Month.JANUARY.getValue() || beforeDateMonth != Month.DECEMBER.getValue()))
                    || (nowDateYear - beforeDateYear > 1) || (nowDateYear - beforeDateYear < -1)
            ) {
                // A copy of the finished run is stored and a fresh list started, so later appends
                // never change runs already in the result.
                result.add(new ArrayList<>(currentSequence));
                currentSequence = new ArrayList<>(8);
            }
            currentSequence.add(list.get(i));
        }
        // The last open run is always added, because no later element exists to close it.
        result.add(new ArrayList<>(currentSequence));
        return result;
    }

    private static DynamicObjectCollection queryPeriods(Object value, String dimension_source) {
        // Each map's "id" is turned into a string and parsed as a long, so numeric and string ids
        // both work and a non-numeric id throws. Duplicate ids collapse in the set, so a period
        // selected twice loads once.
        List<Object> periods = (List<Object>) value;
        Set<Object> ids = new HashSet<>(8);
        for (Object obj : periods) {
            Map<String, Object> objmap = (Map<String, Object>) obj;
            ids.add(Long.parseLong(objmap.get("id") + ""));
        }
        // hierarchical is loaded because sortPeriod needs it.
        String field = "id,startdate,enddate,name,number,hierarchical,isadjust";
        QFilter qFilter = new QFilter("id", "in", ids);
        return QueryServiceHelper.query(dimension_source, field, qFilter.toArray());
    }

    private static DynamicObject queryPeriodByStartEndTime(LocalDate[] monthStartEndDate, String dimension_source) {
        String field = "id,startdate,enddate,name,number";
        // Both start and end must match exactly, so a period with the same start but a different
        // end is not found. Callers treat a null result as no such period.
        QFilter qFilter = new QFilter("startdate", "=", monthStartEndDate[0]).and("enddate", "=", monthStartEndDate[1]);
        return QueryServiceHelper.queryOne(dimension_source, field, qFilter.toArray());
    }

    private static DynamicObject queryPeriodByStartEndTime(Date[] monthStartEndDate, String dimension_source) {
        String field = "id,startdate,enddate,name,number";
        // Date overload of the lookup above, for the DateUtil helpers that return Date pairs.
        QFilter qFilter = new QFilter("startdate", "=", monthStartEndDate[0]).and("enddate", "=", monthStartEndDate[1]);
        return QueryServiceHelper.queryOne(dimension_source, field, qFilter.toArray());
    }


    /**
     * The bounds are inclusive at both ends and a period must lie wholly inside them. Element 0 is
     * the start and element 1 the end. Results come back ordered by end date.
     */
    public static DynamicObjectCollection queryAllPeriodByStartEndTime(Date[] monthStartEndDate, String dimension_source, String isadjust, String hierarchical) {
        String field = "id,startdate,enddate,name,number, hierarchical,isadjust";
        // The level and isadjust filter goes in as a separate QFilter next to the date filter, and
        // the query applies both together.
        QFilter qFilter0 = new QFilter("hierarchical", "=", hierarchical).and("isadjust", "=", isadjust);
        QFilter qFilter = new QFilter("startdate", ">=", monthStartEndDate[0]).and("enddate", "<=", monthStartEndDate[1]);
        return QueryServiceHelper.query(dimension_source, field, new QFilter[]{qFilter0, qFilter}, "enddate");
    }
}
