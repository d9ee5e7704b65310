/*
 * Turns selected month, quarter, half-year and year period records into PeriodTransform objects.
 * Each object names a combined period and the periods used for year-over-year comparison,
 * prior-period comparison and an auxiliary chart. execTransform passes each list to its handler,
 * and every handler appends to the one shared dtos list. Month lists are grouped by year and split
 * into runs of consecutive months: a run that exactly covers a quarter, half-year or year is
 * looked up as that period and sent to the matching handler, and the rest become single-month,
 * from-January or non-January entries. Comparison periods are found by exact start and end date
 * match in the entity named by dimension_source_number, and a reference with no matching record is
 * left out of its list. The scene type decides whether a chart is drawn and what the auxiliary
 * chart holds.
 */
package kd.fi.psa.assistant.business.helper;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.assistant.common.enums.PeriodTypeEnum;
import kd.fi.psa.assistant.common.enums.SceneTypeEnum;
import kd.fi.psa.assistant.common.enums.VariationTypeEnum;
import kd.fi.psa.assistant.common.pojo.PeriodTransform;
import kd.fi.psa.assistant.common.utils.DateUtil;

/**
 * 期间单转换
 *
 */
 
public class PeriodTransformUtil {

    private static final Log LOG = LogFactory.getLog(PeriodTransformUtil.class);

    /**
     * Entry point. dtos is the output list; it is only appended to and never cleared, so entries
     * from earlier calls stay in front. The order of the five calls fixes the order of entries:
     * months, standard quarters, standard half-years, nonstandard half-years, then years.
     */
    public static void execTransform(String dimension_source_number,List<DynamicObject> months,
                                     List<DynamicObject> quarters,List<DynamicObject> halfYears,List<DynamicObject> halfYears2,List<DynamicObject> years,
                                     List<PeriodTransform> dtos,String sceneType) {
        // Month handling can add quarter, half-year or year entries of its own when a run of
        // months covers such a period, so those entries appear before the ones from the explicit
        // lists.
        monthDatas(dimension_source_number, months, dtos, sceneType);
        quarterDatas(dimension_source_number,quarters,dtos,sceneType);
        halfYearDatas(dimension_source_number,halfYears,dtos,sceneType);
        halfYearDatas2(dimension_source_number,halfYears2,dtos,sceneType);
        yearDatas(dimension_source_number,years,dtos,sceneType);
    }


    /**
     * 年度处理
     */
    private static void yearDatas(String dimension_source_number, List<DynamicObject> years, List<PeriodTransform> dtos,String sceneType) {
        // An empty list adds nothing; otherwise exactly one STANDARD entry is appended per year
        // record, with drawOrNot always TRUE.
        if(CollectionUtils.isEmpty(years)){
            return;
        }

        for (DynamicObject dy : years) {
            Date startdate = dy.getDate("startdate");
            Date enddate = dy.getDate("enddate");
            PeriodTransform dto = new PeriodTransform();
            dto.setSceneType(sceneType);
            dto.setPeriodType(PeriodTypeEnum.STANDARD.getValue());
            dto.setDrawOrNot(Boolean.TRUE);

            Map<String, Object> combine = new HashMap<>(2);
            // 组合期间
            List<Map<String, Object>> periods = new ArrayList<>(8);
            // The year record itself is the only combined period. Every period reference in this
            // class is a three-key map of id, name and number copied from a loaded record.
            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id",dy.getLong("id"));
            periodMap.put("name",dy.getString("name"));
            periodMap.put("number",dy.getString("number"));
            periods.add(periodMap);
            combine.put("periods", periods);
            combine.put("variationType",VariationTypeEnum.THIS_YEAR.getValue());
            dto.setCombine(combine);
            // Built from the range DateUtil.getPreviousQuarterRange returns for the year's end
            // date. This list is used only by the DIAGNOSIS auxiliary chart below; in other scenes
            // it is discarded.
            List<Map<String, Object>> periodspriorPeriod = new ArrayList<>(8);
            LocalDate[] previousQuarterRange = DateUtil.getPreviousQuarterRange(enddate);
            DynamicObject dypriorPeriod = queryPeriodByStartEndTime(previousQuarterRange,dimension_source_number);
            if(Objects.nonNull(dypriorPeriod)){
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                periodMapperiodspriorPeriod.put("id",dypriorPeriod.getLong("id"));
                periodMapperiodspriorPeriod.put("name",dypriorPeriod.getString("name"));
                periodMapperiodspriorPeriod.put("number",dypriorPeriod.getString("number"));
                periodspriorPeriod.add(periodMapperiodspriorPeriod);
            }

            // 期间对比
            Map<String, Object> samePeriod = new HashMap<>(2);
            List<Map<String, Object>> periodssamePeriod = new ArrayList<>(8);
            // The comparison period is the record whose start and end equal the bounds
            // DateUtil.getLastYearBounds gives for the year's start date. If no record matches,
            // periods stays an empty list rather than being absent.
            Date[] lastYearBounds = DateUtil.getLastYearBounds(startdate);
            DynamicObject dysamePeriod = queryPeriodByStartEndTime(lastYearBounds,dimension_source_number);
            if(Objects.nonNull(dysamePeriod)){
                Map<String, Object> periodMapperiodssamePeriod = new HashMap<>(3);
                periodMapperiodssamePeriod.put("id",dysamePeriod.getLong("id"));
                periodMapperiodssamePeriod.put("name",dysamePeriod.getString("name"));
                periodMapperiodssamePeriod.put("number",dysamePeriod.getString("number"));
                periodssamePeriod.add(periodMapperiodssamePeriod);
            }

            samePeriod.put("variationType",VariationTypeEnum.THIS_YEAR.getValue());
            samePeriod.put("periods",periodssamePeriod);
            // samePeriod and priorPeriod end up as the very same map instance (set on the next
            // line), so any later change to one also shows in the other.
            dto.setSamePeriod(samePeriod);
            // 环比分析
            dto.setPriorPeriod(samePeriod);
            // 辅助图
            Map<String, Object> auxiliaryChart = new HashMap<>(2);
            // The auxiliary chart map is always set. Outside DIAGNOSIS it carries an empty periods
            // list and no variationType key.
            dto.setAuxiliaryChart(auxiliaryChart);
            List<Map<String, Object>> periodsAuxiliaryChart = new ArrayList<>(8);
            auxiliaryChart.put("periods",periodsAuxiliaryChart);
            // sceneType is dereferenced here, so it must be non-null whenever the list has
            // entries.
            if (sceneType.equals(SceneTypeEnum.DIAGNOSIS.getValue())) {
                auxiliaryChart.put("variationType",VariationTypeEnum.THIS_QUARTER.getValue());
                // addAll puts the references found above into a separate list, so the chart list
                // holds the same period maps as periodspriorPeriod without being that list.
                periodsAuxiliaryChart.addAll(periodspriorPeriod);
            }

            dtos.add(dto);
        }
    }

    /**
     * 非标半年处理
     */
    private static void halfYearDatas2(String dimension_source_number, List<DynamicObject> halfYears, List<PeriodTransform> dtos,String sceneType) {
        // Handles half-years whose combined period is the set of month records inside the
        // half-year rather than the half-year record itself. It is also reached from
        // consecutiveMonths for a Jul-Dec run.
        if(CollectionUtils.isEmpty(halfYears)){
            return;
        }
        for (DynamicObject dy : halfYears) {
            Date startdate = dy.getDate("startdate");
            Date enddate = dy.getDate("enddate");
            PeriodTransform dto = new PeriodTransform();
            dto.setSceneType(sceneType);
            // Tagged NONSTANDARD_UN_ONESTART, the same type unOneStartMonth uses. Unlike the
            // standard handlers, drawOrNot is decided later by scene.
            dto.setPeriodType(PeriodTypeEnum.NONSTANDARD_UN_ONESTART.getValue());

            // 组合期间
            Map<String, Object> combine = new HashMap<>(2);
            dto.setCombine(combine);
            List<Map<String, Object>> combinePeriod = new ArrayList<>(8);

            // One lookup per month start returned for the half-year's start date. A month with no
            // record whose start and end match exactly is skipped, so combinePeriod can hold fewer
            // months than the half-year has, or none.
            List<LocalDate> halfYearMonthsStarts = DateUtil.getHalfYearMonthsStarts(startdate);
            for (LocalDate localDate : halfYearMonthsStarts) {
                Map<String, Object> periodMapCombine = new HashMap<>(3);
                LocalDate[] monthStartEndDate = DateUtil.getMonthStartEndDate(localDate);
                DynamicObject dynamicObject = queryPeriodByStartEndTime(monthStartEndDate,dimension_source_number);
                if(Objects.isNull(dynamicObject)){
                    continue;
                }
                periodMapCombine.put("id",dynamicObject.getLong("id"));
                periodMapCombine.put("name",dynamicObject.getString("name"));
                periodMapCombine.put("number",dynamicObject.getString("number"));
                combinePeriod.add(periodMapCombine);
            }
            combine.put("periods",combinePeriod);
            combine.put("variationType",VariationTypeEnum.THIS_MONTH.getValue());

            // 期间对比
            Map<String, Object> samePeriod = new HashMap<>(2);
            dto.setSamePeriod(samePeriod);
            List<Map<String, Object>> samePeriodList = new ArrayList<>(8);

            // Only the end date (index 1) of the previous-year half-year range is used, as the
            // anchor for listing that half-year's month starts. Each of those months is then
            // looked up the same way as above.
            LocalDate[] lySameHalfYearStartEnd = DateUtil.getPreviousYearHalfYearDates(enddate);
            List<LocalDate> halfYearAllMonths = DateUtil.getHalfYearMonthsStarts(lySameHalfYearStartEnd[1]);
            for (LocalDate localDate : halfYearAllMonths) {
                Map<String, Object> periodMapSamePeriod = new HashMap<>(3);
                LocalDate[] monthStartEndDate = DateUtil.getMonthStartEndDate(localDate);
                DynamicObject dynamicObject = queryPeriodByStartEndTime(monthStartEndDate,dimension_source_number);
                if(Objects.isNull(dynamicObject)){
                    continue;
                }
                periodMapSamePeriod.put("id",dynamicObject.getLong("id"));
                periodMapSamePeriod.put("name",dynamicObject.getString("name"));
                periodMapSamePeriod.put("number",dynamicObject.getString("number"));
                samePeriodList.add(periodMapSamePeriod);
            }
            samePeriod.put("periods",samePeriodList);
            samePeriod.put("variationType",VariationTypeEnum.THIS_MONTH.getValue());

            Map<String, Object> auxiliaryChart = new HashMap<>(2);
            // The chart reuses the combinePeriod list object itself, not a copy, so it always
            // shows exactly the months of the combined period.
            auxiliaryChart.put("periods",combinePeriod);
            auxiliaryChart.put("variationType",VariationTypeEnum.THIS_MONTH.getValue());
            // For DIAGNOSIS, drawOrNot is false and no auxiliary chart is set. priorPeriod is
            // never set by this method in any scene.
            if (sceneType.equals(SceneTypeEnum.DIAGNOSIS.getValue())) {
                // 诊断没有图形
                dto.setDrawOrNot(Boolean.FALSE);
            } else {
                // 辅助图
                dto.setDrawOrNot(Boolean.TRUE);
                dto.setAuxiliaryChart(auxiliaryChart);
            }

            dtos.add(dto);
        }
    }

    /**
     * 标准半年处理
     */
    private static void halfYearDatas(String dimension_source_number, List<DynamicObject> halfYears, List<PeriodTransform> dtos,String sceneType) {
        // Standard half-year: the half-year record is the combined period, tagged THIS_YEAR. Its
        // year-over-year, prior-period and, for DIAGNOSIS, prior-quarter references are all
        // derived from its end date.
        if(CollectionUtils.isEmpty(halfYears)){
            return;
        }
        for (DynamicObject dy : halfYears) {
            dy.getDate("startdate");
            Date enddate = dy.getDate("enddate");
            PeriodTransform dto = new PeriodTransform();
            dto.setSceneType(sceneType);
            dto.setPeriodType(PeriodTypeEnum.STANDARD.getValue());
            dto.setDrawOrNot(Boolean.TRUE);

            Map<String, Object> combine = new HashMap<>(2);
            // 组合期间
            List<Map<String, Object>> periods = new ArrayList<>(8);
            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id",dy.getLong("id"));
            periodMap.put("name",dy.getString("name"));
            periodMap.put("number",dy.getString("number"));
            periods.add(periodMap);
            combine.put("periods", periods);
            combine.put("variationType",VariationTypeEnum.THIS_YEAR.getValue());
            dto.setCombine(combine);

            // 期间对比
            Map<String, Object> samePeriod = new HashMap<>(2);
            List<Map<String, Object>> periodssamePeriod = new ArrayList<>(8);
            // The year-over-year reference is the record exactly matching the range
            // DateUtil.getPreviousYearHalfYearDates gives for the end date. A missing record
            // leaves an empty list.
            LocalDate[] lySameHalfYearStartEnd = DateUtil.getPreviousYearHalfYearDates(enddate);
            DynamicObject dysamePeriod = queryPeriodByStartEndTime(lySameHalfYearStartEnd,dimension_source_number);
            if(Objects.nonNull(dysamePeriod)){
                Map<String, Object> periodMapperiodssamePeriod = new HashMap<>(3);
                periodMapperiodssamePeriod.put("id",dysamePeriod.getLong("id"));
                periodMapperiodssamePeriod.put("name",dysamePeriod.getString("name"));
                periodMapperiodssamePeriod.put("number",dysamePeriod.getString("number"));
                periodssamePeriod.add(periodMapperiodssamePeriod);
            }

            samePeriod.put("variationType",VariationTypeEnum.THIS_YEAR.getValue());
            samePeriod.put("periods",periodssamePeriod);

            // 环比分析
            Map<String, Object> priorPeriod = new HashMap<>(2);
            List<Map<String, Object>> periodspriorPeriod = new ArrayList<>(8);
            // The prior-period reference comes from DateUtil.getPreviousHalfYearDates on the same
            // end date. Its map is tagged THIS_QUARTER, while samePeriod carries THIS_YEAR.
            LocalDate[] previousHalfYearRange = DateUtil.getPreviousHalfYearDates(enddate);
            DynamicObject dyPreviousHalfYear = queryPeriodByStartEndTime(previousHalfYearRange,dimension_source_number);
            if(Objects.nonNull(dyPreviousHalfYear)){
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                periodMapperiodspriorPeriod.put("id",dyPreviousHalfYear.getLong("id"));
                periodMapperiodspriorPeriod.put("name",dyPreviousHalfYear.getString("name"));
                periodMapperiodspriorPeriod.put("number",dyPreviousHalfYear.getString("number"));
                periodspriorPeriod.add(periodMapperiodspriorPeriod);
            }
            priorPeriod.put("periods",periodspriorPeriod);
            priorPeriod.put("variationType",VariationTypeEnum.THIS_QUARTER.getValue());
            dto.setPriorPeriod(priorPeriod);
            dto.setSamePeriod(samePeriod);

            // 辅助图
            Map<String, Object> auxiliaryChart = new HashMap<>(2);
            // Always set, but only DIAGNOSIS fills it, with the record matching
            // DateUtil.getPreviousQuarterRange for the end date. Other scenes get an empty periods
            // list and no variationType.
            dto.setAuxiliaryChart(auxiliaryChart);
            List<Map<String, Object>> periodsAuxiliaryChart = new ArrayList<>(8);
            auxiliaryChart.put("periods",periodsAuxiliaryChart);
            if (sceneType.equals(SceneTypeEnum.DIAGNOSIS.getValue())) {
                auxiliaryChart.put("variationType",VariationTypeEnum.THIS_QUARTER.getValue());
                LocalDate[] previousQuarterRange = DateUtil.getPreviousQuarterRange(enddate);
                DynamicObject dypriorPeriod = queryPeriodByStartEndTime(previousQuarterRange,dimension_source_number);
                if(Objects.nonNull(dypriorPeriod)){
                    Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                    periodMapperiodspriorPeriod.put("id",dypriorPeriod.getLong("id"));
                    periodMapperiodspriorPeriod.put("name",dypriorPeriod.getString("name"));
                    periodMapperiodspriorPeriod.put("number",dypriorPeriod.getString("number"));
                    periodsAuxiliaryChart.add(periodMapperiodspriorPeriod);
                }
            }

            dtos.add(dto);
        }
    }

    /**
     * 标准季度
     */
    private static void quarterDatas(String dimension_source_number, List<DynamicObject> quarters,List<PeriodTransform> dtos,String sceneType) {
        // Standard quarter: each record yields one dto tagged THIS_QUARTER throughout, whose
        // comparisons are derived from the quarter's start date.
        if(CollectionUtils.isEmpty(quarters)){
            return;
        }
        for (DynamicObject dy : quarters) {
            Date startdate = dy.getDate("startdate");
            PeriodTransform dto = new PeriodTransform();
            dto.setSceneType(sceneType);
            dto.setPeriodType(PeriodTypeEnum.STANDARD.getValue());
            dto.setDrawOrNot(Boolean.TRUE);

            Map<String, Object> combine = new HashMap<>(2);
            // 组合期间
            List<Map<String, Object>> periods = new ArrayList<>(8);
            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id",dy.getLong("id"));
            periodMap.put("name",dy.getString("name"));
            periodMap.put("number",dy.getString("number"));
            periods.add(periodMap);
            combine.put("periods", periods);
            combine.put("variationType",VariationTypeEnum.THIS_QUARTER.getValue());
            dto.setCombine(combine);

            // 期间对比
            Map<String, Object> samePeriod = new HashMap<>(2);
            List<Map<String, Object>> periodssamePeriod = new ArrayList<>(8);
            // Same-quarter-last-year lookup via DateUtil.getLYSameQuarterStartEnd. Both dates must
            // match a stored record exactly, otherwise the periods list is empty.
            LocalDate[] lySameQuarterStartEnd = DateUtil.getLYSameQuarterStartEnd(startdate);
            DynamicObject dysamePeriod = queryPeriodByStartEndTime(lySameQuarterStartEnd,dimension_source_number);
            if(Objects.nonNull(dysamePeriod)){
                Map<String, Object> periodMapperiodssamePeriod = new HashMap<>(3);
                periodMapperiodssamePeriod.put("id",dysamePeriod.getLong("id"));
                periodMapperiodssamePeriod.put("name",dysamePeriod.getString("name"));
                periodMapperiodssamePeriod.put("number",dysamePeriod.getString("number"));
                periodssamePeriod.add(periodMapperiodssamePeriod);
            }

            samePeriod.put("variationType",VariationTypeEnum.THIS_QUARTER.getValue());
            samePeriod.put("periods",periodssamePeriod);

            // 环比分析
            Map<String, Object> priorPeriod = new HashMap<>(2);
            List<Map<String, Object>> periodspriorPeriod = new ArrayList<>(8);
            // Prior-quarter lookup via DateUtil.getPreviousQuarterRange on the start date.
            // yearDatas and halfYearDatas pass an end date to the same helper instead.
            LocalDate[] previousQuarterRange = DateUtil.getPreviousQuarterRange(startdate);
            DynamicObject dypriorPeriod = queryPeriodByStartEndTime(previousQuarterRange,dimension_source_number);
            if(Objects.nonNull(dypriorPeriod)){
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                periodMapperiodspriorPeriod.put("id",dypriorPeriod.getLong("id"));
                periodMapperiodspriorPeriod.put("name",dypriorPeriod.getString("name"));
                periodMapperiodspriorPeriod.put("number",dypriorPeriod.getString("number"));
                periodspriorPeriod.add(periodMapperiodspriorPeriod);
            }
            priorPeriod.put("periods",periodspriorPeriod);
            priorPeriod.put("variationType",VariationTypeEnum.THIS_QUARTER.getValue());
            dto.setPriorPeriod(priorPeriod);
            dto.setSamePeriod(samePeriod);

            // 辅助图
            Map<String, Object> auxiliaryChart = new HashMap<>(2);
            dto.setAuxiliaryChart(auxiliaryChart);
            List<Map<String, Object>> periodsAuxiliaryChart = new ArrayList<>(8);
            auxiliaryChart.put("periods",periodsAuxiliaryChart);
            if (sceneType.equals(SceneTypeEnum.DIAGNOSIS.getValue())) {
                auxiliaryChart.put("variationType",VariationTypeEnum.THIS_QUARTER.getValue());
                // For DIAGNOSIS the chart repeats the prior-quarter reference. In other scenes
                // periods stays empty and variationType is absent.
                periodsAuxiliaryChart.addAll(periodspriorPeriod);
            }

            dtos.add(dto);
        }
    }

    /**
     * 月份转化
     * @param   dimension_source_number   期间档案源
     */
    public static void monthDatas(String dimension_source_number, List<DynamicObject> months, List<PeriodTransform> dtos, String sceneType) {
        // Public month entry point, also used by execTransform. Each month needs a non-null
        // startdate, since it is read for grouping and for sorting.
        if(CollectionUtils.isEmpty(months)){
            return;
        }
        // Date.getYear returns the year minus 1900, which still gives one key per calendar year.
        // Grouping by year means a December followed by the next January is never treated as
        // consecutive; they are handled as separate runs.
        Map<Integer, List<DynamicObject>> dynamicObjectListMap = months.stream()
                .collect(Collectors.groupingBy(p -> p.getDate("startdate").getYear()));
        // The map built by groupingBy makes no ordering promise, so year groups, and the dtos they
        // produce, need not come out in ascending year order.
        for (List<DynamicObject> dates : dynamicObjectListMap.values()) {
            // Sorting by start date is required before extractConsecutiveMonths, which compares
            // each month only with the one just before it.
            dates.sort(Comparator.comparing(o -> o.getDate("startdate")));
            if(dates.size() == 1){
                // 单个月份
                singleMonth(dimension_source_number,sceneType,dates,dtos);
            }else {
                // Example: January, February, March and May of one year split into [Jan, Feb, Mar]
                // and [May]. The first run goes to consecutiveMonths and becomes a quarter; the
                // second goes to singleMonth.
                List<List<DynamicObject>> lists = extractConsecutiveMonths(dates);
                for (List<DynamicObject> dys : lists) {
                    if(dys.size()==1){
                        singleMonth(dimension_source_number,sceneType,dys,dtos);
                    }else {
                        consecutiveMonths(dimension_source_number,sceneType,dys,dtos);
                    }
                }
            }
        }
    }

    /**
     * 连续的月份处理
     *
     */
    private static void consecutiveMonths(String dimension_source_number, String sceneType, List<DynamicObject> dates, List<PeriodTransform> dtos) {
        // dates is a sorted run of at least two strictly consecutive months within one year, so
        // its first and last months fully determine which months it covers.
        Date startdate = dates.get(0).getDate("startdate");
        // Date.getMonth is zero-based, hence the +1 to get 1 to 12; an April start date gives 3 +
        // 1 = 4.
        int startMonth = startdate.getMonth()+1;
        int endMonth = dates.get(dates.size()-1).getDate("startdate").getMonth()+1;
        // Runs starting in January map as follows: ending in March is Q1, June is H1, September is
        // the 1-9 case, December is the full year, and any other end month goes to oneStartMonth.
        if(startMonth == 1){
            // 从一月开始处理
            if(endMonth == 3){
                // 组成季度
                LocalDate[] quarterStartAndEnd = DateUtil.getQuarterStartAndEnd(startdate);
                // The quarter record is found from the bounds getQuarterStartAndEnd gives for the
                // January start date and passed on as a one-element list. The result is therefore
                // built exactly as quarterDatas builds an explicitly selected quarter.
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(quarterStartAndEnd,dimension_source_number);
                if(Objects.nonNull(dynamicObject0)){
                    quarterDatas(dimension_source_number,Collections.singletonList(dynamicObject0),dtos,sceneType);
                }else {
                    oneStartMonth(dimension_source_number,sceneType,dates,dtos);
                }
            } else if (endMonth == 6) {
                // 组成半年
                Date[] halfYearBounds = DateUtil.getHalfYearBounds(startdate);
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(halfYearBounds,dimension_source_number);
                if(Objects.nonNull(dynamicObject0)){
                    halfYearDatas(dimension_source_number,Collections.singletonList(dynamicObject0),dtos,sceneType);
                }else {
                    oneStartMonth(dimension_source_number,sceneType,dates,dtos);
                }
            }else if (endMonth == 9){
             // 1-9
                oneToNineMonth(dimension_source_number,sceneType,dates,dtos);
            } else if (endMonth == 12) {
                // Jan-Dec is resolved to the year record and built by yearDatas, so it matches a
                // directly selected year.
                Date[] yearBounds = DateUtil.getYearBounds(startdate);
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(yearBounds,dimension_source_number);
                if(Objects.nonNull(dynamicObject0)){
                    yearDatas(dimension_source_number,Collections.singletonList(dynamicObject0),dtos,sceneType);
                }else {
                    oneStartMonth(dimension_source_number,sceneType,dates,dtos);
                }
            } else{
                // 其他从1开始的
                oneStartMonth(dimension_source_number,sceneType,dates,dtos);
            }
        }else {
            // For runs not starting in January, a run covering exactly Apr-Jun, Jul-Sep or Oct-Dec
            // becomes that quarter. Because runs are consecutive, checking the start and end
            // months is enough.
            if(startMonth == 4 && endMonth == 6 || startMonth == 7 && endMonth == 9 || startMonth == 10 && endMonth == 12){
                // 组成季度
                LocalDate[] quarterStartAndEnd = DateUtil.getQuarterStartAndEnd(startdate);
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(quarterStartAndEnd,dimension_source_number);
                if(Objects.nonNull(dynamicObject0)){
                    quarterDatas(dimension_source_number,Collections.singletonList(dynamicObject0),dtos,sceneType);
                }else {
                    unOneStartMonth(dimension_source_number,sceneType,dates,dtos);
                }
            }else  if (startMonth == 7 && endMonth == 12){
                // 组成半年
                Date[] halfYearBounds = DateUtil.getHalfYearBounds(startdate);
                // Jul-Dec is looked up as a half-year record but handed to halfYearDatas2, whereas
                // Jan-Jun goes to halfYearDatas.
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(halfYearBounds,dimension_source_number);
                if(Objects.nonNull(dynamicObject0)){
                    halfYearDatas2(dimension_source_number,Collections.singletonList(dynamicObject0),dtos,sceneType);
                }else {
                    unOneStartMonth(dimension_source_number,sceneType,dates,dtos);
                }
            }
            else {
                // Every other non-January run, such as Feb-Apr or Apr-May, becomes a
                // NONSTANDARD_UN_ONESTART entry that lists each month.
                unOneStartMonth(dimension_source_number,sceneType,dates,dtos);
            }
        }
    }

    /**
     * 1-9月处理
     */
    private static void oneToNineMonth(String dimension_source_number, String sceneType, List<DynamicObject> dates,List<PeriodTransform> dtos) {
        // The last month of the run (September for a Jan-Sep run) is the only combined period,
        // tagged THIS_YEAR. Its start and end dates anchor the comparison lookups below.
        DynamicObject dy = dates.get(dates.size() - 1);
        Date startdate = dy.getDate("startdate");
        Date enddate = dy.getDate("enddate");

        PeriodTransform dto = new PeriodTransform();
        dto.setSceneType(sceneType);
        dto.setPeriodType(PeriodTypeEnum.STANDARD.getValue());
        // 组合期间
        dto.setDrawOrNot(Boolean.TRUE);
        Map<String, Object> combine = new HashMap<>(2);
        List<Map<String, Object>> periods = new ArrayList<>(8);
        Map<String, Object> periodMap = new HashMap<>(3);
        periodMap.put("id",dy.getLong("id"));
        periodMap.put("name",dy.getString("name"));
        periodMap.put("number",dy.getString("number"));
        periods.add(periodMap);
        combine.put("periods", periods);
        combine.put("variationType",VariationTypeEnum.THIS_YEAR.getValue());
        dto.setCombine(combine);

        // 期间对比
        Map<String, Object> samePeriod = new HashMap<>(2);
        dto.setSamePeriod(samePeriod);
        List<Map<String, Object>> periodssamePeriod = new ArrayList<>(8);
        // The year-over-year reference is the record matching the range
        // getPreviousYearSamePeriodDates gives for September's end date.
        Date[] lySameMonthStartEnd = DateUtil.getPreviousYearSamePeriodDates(enddate);
        DynamicObject dysamePeriod = queryPeriodByStartEndTime(lySameMonthStartEnd,dimension_source_number);
        if(Objects.nonNull(dysamePeriod)){
            Map<String, Object> periodMapperiodssamePeriod = new HashMap<>(3);
            periodMapperiodssamePeriod.put("id",dysamePeriod.getLong("id"));
            periodMapperiodssamePeriod.put("name",dysamePeriod.getString("name"));
            periodMapperiodssamePeriod.put("number",dysamePeriod.getString("number"));
            periodssamePeriod.add(periodMapperiodssamePeriod);
        }

        samePeriod.put("variationType",VariationTypeEnum.THIS_YEAR.getValue());
        samePeriod.put("periods",periodssamePeriod);

        // 环比分析
        Map<String, Object> priorPeriod = new HashMap<>(2);
        List<Map<String, Object>> periodspriorPeriod = new ArrayList<>(8);
        dto.setPriorPeriod(priorPeriod);
        // The prior-period reference is the second-to-last month of the run (August for Jan-Sep),
        // taken from the list with no lookup. A run reaching here always has nine entries, so this
        // index is valid.
        DynamicObject dyPriorMonth = dates.get(dates.size() - 2);
        if(Objects.nonNull(dyPriorMonth)){
            Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
            periodMapperiodspriorPeriod.put("id",dyPriorMonth.getLong("id"));
            periodMapperiodspriorPeriod.put("name",dyPriorMonth.getString("name"));
            periodMapperiodspriorPeriod.put("number",dyPriorMonth.getString("number"));
            periodspriorPeriod.add(periodMapperiodspriorPeriod);
        }

        priorPeriod.put("periods",periodspriorPeriod);
        priorPeriod.put("variationType",VariationTypeEnum.THIS_YEAR.getValue());
        dto.setPriorPeriod(priorPeriod);

        // 辅助图
        Map<String, Object> auxiliaryChart = new HashMap<>(2);
        dto.setAuxiliaryChart(auxiliaryChart);
        List<Map<String, Object>> periodsAuxiliaryChart = new ArrayList<>(8);
        auxiliaryChart.put("periods",periodsAuxiliaryChart);
        // INDEX_QUERY and INDEX_ANALYZE chart every month of the run. DIAGNOSIS charts the record
        // matching getPreviousQuarterRange for September's start date. Any other scene leaves an
        // empty periods list with no variationType.
        if (sceneType.equals(SceneTypeEnum.INDEX_QUERY.getValue()) || sceneType.equals(SceneTypeEnum.INDEX_ANALYZE.getValue())) {
            // 指标查询、指标图例的辅助图期间
            // 月视图，只展示选中期间月视图
            auxiliaryChart.put("variationType",VariationTypeEnum.THIS_MONTH.getValue());
            for (DynamicObject dynamicObject : dates) {
                Map<String, Object> periodMapAuxiliaryChart = new HashMap<>(3);
                periodMapAuxiliaryChart.put("id",dynamicObject.getLong("id"));
                periodMapAuxiliaryChart.put("name",dynamicObject.getString("name"));
                periodMapAuxiliaryChart.put("number",dynamicObject.getString("number"));
                periodsAuxiliaryChart.add(periodMapAuxiliaryChart);
            }
        }else if (sceneType.equals(SceneTypeEnum.DIAGNOSIS.getValue())) {
            auxiliaryChart.put("variationType",VariationTypeEnum.THIS_QUARTER.getValue());
            LocalDate[] previousQuarterRange = DateUtil.getPreviousQuarterRange(startdate);
            DynamicObject dypriorPeriod = queryPeriodByStartEndTime(previousQuarterRange,dimension_source_number);
            if(Objects.nonNull(dypriorPeriod)){
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                periodMapperiodspriorPeriod.put("id",dypriorPeriod.getLong("id"));
                periodMapperiodspriorPeriod.put("name",dypriorPeriod.getString("name"));
                periodMapperiodspriorPeriod.put("number",dypriorPeriod.getString("number"));
                periodsAuxiliaryChart.add(periodMapperiodspriorPeriod);
            }
        }
        dtos.add(dto);
    }

    /**
     * 非1月开始
     */
    private static void unOneStartMonth(String dimension_source_number, String sceneType, List<DynamicObject> dates, List<PeriodTransform> dtos) {

        // Used for runs that start after January and are neither a whole quarter nor Jul-Dec. Each
        // month is listed individually, tagged THIS_MONTH.
        PeriodTransform dto = new PeriodTransform();
        dto.setSceneType(sceneType);
        dto.setPeriodType(PeriodTypeEnum.NONSTANDARD_UN_ONESTART.getValue());

        // 组合期间
        Map<String, Object> combine = new HashMap<>(2);
        combine.put("variationType",VariationTypeEnum.THIS_MONTH.getValue());
        List<Map<String, Object>> periods = new ArrayList<>(8);
        combine.put("periods",periods);
        dto.setCombine(combine);
        List<Map<String, Object>> common = new ArrayList<>(8);
        // One pass does two things per month: it adds the month to the combined list and looks up
        // its previous-year counterpart via getPreviousYearSamePeriodDates on its start date.
        // Example: Feb, Mar, Apr with no record for last year's March gives three combined periods
        // but only two comparison periods.
        for (DynamicObject dy : dates) {
            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id",dy.getLong("id"));
            periodMap.put("name",dy.getString("name"));
            periodMap.put("number",dy.getString("number"));
            periods.add(periodMap);

            // 期间对比
            Date startdate = dy.getDate("startdate");
            Date[] previousYearSamePeriodDates = DateUtil.getPreviousYearSamePeriodDates(startdate);
            DynamicObject dysamePeriod = queryPeriodByStartEndTime(previousYearSamePeriodDates,dimension_source_number);
            if(Objects.nonNull(dysamePeriod)){
                Map<String, Object> commonMap = new HashMap<>(3);
                commonMap.put("id",dysamePeriod.getLong("id"));
                commonMap.put("name",dysamePeriod.getString("name"));
                commonMap.put("number",dysamePeriod.getString("number"));
                common.add(commonMap);
            }
        }
        // 期间对比
        Map<String, Object> samePeriod = new HashMap<>(8);
        samePeriod.put("variationType",VariationTypeEnum.THIS_MONTH.getValue());
        samePeriod.put("periods",common);
        dto.setSamePeriod(samePeriod);
        // 辅助图
        Map<String, Object> auxiliaryChart = new HashMap<>(2);
        // The chart shares the combined periods list object. priorPeriod is never set here, and
        // for DIAGNOSIS the chart is not set either.
        auxiliaryChart.put("periods",periods);
        auxiliaryChart.put("variationType",VariationTypeEnum.THIS_MONTH.getValue());
        if (sceneType.equals(SceneTypeEnum.DIAGNOSIS.getValue())) {
            // 诊断没有图形
            dto.setDrawOrNot(Boolean.FALSE);
        } else {
            // 辅助图
            dto.setDrawOrNot(Boolean.TRUE);
            dto.setAuxiliaryChart(auxiliaryChart);
        }
        dtos.add(dto);
    }


    /**
     * 从1月开始
     */
    private static void oneStartMonth(String dimension_source_number,String sceneType, List<DynamicObject> dates,List<PeriodTransform> dtos) {
        // 取最后一个月份为结束月
        DynamicObject endDynamicObject = dates.get(dates.size() - 1);
        // Handles January-start runs whose end month is not 3, 6, 9 or 12. For example, Jan-May
        // gives May as the sole combined period, tagged THIS_YEAR and typed NONSTANDARD_ONESTART.
        // startdate here is the last month's start date.
        Date startdate = endDynamicObject.getDate("startdate");
        PeriodTransform dto = new PeriodTransform();
        dto.setSceneType(sceneType);
        dto.setPeriodType(PeriodTypeEnum.NONSTANDARD_ONESTART.getValue());
        dto.setDrawOrNot(Boolean.TRUE);

        Map<String, Object> combine = new HashMap<>(2);
        // 组合期间
        combine.put("variationType",VariationTypeEnum.THIS_YEAR.getValue());
        List<Map<String, Object>> periods = new ArrayList<>(8);
        combine.put("periods",periods);
        Map<String, Object> periodMap = new HashMap<>(3);
        periodMap.put("id",endDynamicObject.getLong("id"));
        periodMap.put("name",endDynamicObject.getString("name"));
        periodMap.put("number",endDynamicObject.getString("number"));
        periods.add(periodMap);
        dto.setCombine(combine);

        // 环比
        Map<String, Object> priorPeriod = new HashMap<>(2);
        priorPeriod.put("variationType",VariationTypeEnum.THIS_YEAR.getValue());
        List<Map<String, Object>> priorPeriodList = new ArrayList<>(8);
        priorPeriod.put("periods",priorPeriodList);
        // The prior-period reference is the month before the last one (April for Jan-May), taken
        // directly from the run. Runs reaching here have at least two entries, so the index is
        // valid.
        DynamicObject priorMonthDynamicObject = dates.get(dates.size() - 2);
        Map<String, Object> priorPeriodMap = new HashMap<>(3);
        priorPeriodMap.put("id",priorMonthDynamicObject.getLong("id"));
        priorPeriodMap.put("name",priorMonthDynamicObject.getString("name"));
        priorPeriodMap.put("number",priorMonthDynamicObject.getString("number"));
        priorPeriodList.add(priorPeriodMap);
        dto.setPriorPeriod(priorPeriod);

        // 期间对比
        List<Map<String, Object>> common = new ArrayList<>(8);
        // The year-over-year lookup uses the last month's start date with
        // getPreviousYearSamePeriodDates. Its result list, common, is reused by the DIAGNOSIS
        // chart below.
        Date[] previousYearSamePeriodDates = DateUtil.getPreviousYearSamePeriodDates(startdate);
        DynamicObject dysamePeriod = queryPeriodByStartEndTime(previousYearSamePeriodDates,dimension_source_number);
        if(Objects.nonNull(dysamePeriod)){
            Map<String, Object> commonMap = new HashMap<>(3);
            commonMap.put("id",dysamePeriod.getLong("id"));
            commonMap.put("name",dysamePeriod.getString("name"));
            commonMap.put("number",dysamePeriod.getString("number"));
            common.add(commonMap);
        }
        // 期间对比
        Map<String, Object> samePeriod = new HashMap<>(8);
        samePeriod.put("variationType",VariationTypeEnum.THIS_YEAR.getValue());
        List<Map<String, Object>> periodssamePeriod = new ArrayList<>(8);
        samePeriod.put("periods",periodssamePeriod);
        periodssamePeriod.addAll(common);
        dto.setSamePeriod(samePeriod);
        // 辅助图
        Map<String, Object> auxiliaryChart = new HashMap<>(2);
        dto.setAuxiliaryChart(auxiliaryChart);
        List<Map<String, Object>> periodsauxiliaryChart = new ArrayList<>(8);
        auxiliaryChart.put("periods", periodsauxiliaryChart);
        // DIAGNOSIS charts the year-over-year reference, tagged THIS_YEAR. Every other scene
        // charts each month of the run, tagged THIS_MONTH.
        if (sceneType.equals(SceneTypeEnum.DIAGNOSIS.getValue())) {
            auxiliaryChart.put("variationType",VariationTypeEnum.THIS_YEAR.getValue());
            // 同期变化
            periodsauxiliaryChart.addAll(common);
        } else  {
            auxiliaryChart.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
            // 月视图
            for (DynamicObject dy : dates) {
                Map<String, Object> dateMap = new HashMap<>(3);
                dateMap.put("id",dy.getLong("id"));
                dateMap.put("name",dy.getString("name"));
                dateMap.put("number",dy.getString("number"));
                periodsauxiliaryChart.add(dateMap);
            }
        }
        dtos.add(dto);
    }

    /**
     * 单个月份
     */
    private static void singleMonth(String dimension_source_number,String sceneType, List<DynamicObject> dates,List<PeriodTransform> dtos) {

        // Only the first element of dates is used. Callers pass one-month lists: either a year
        // group of size one or a run of size one from extractConsecutiveMonths.
        PeriodTransform dto = new PeriodTransform();
        dto.setSceneType(sceneType);
        dto.setPeriodType(PeriodTypeEnum.NONSTANDARD_SINGLE.getValue());
        dto.setDrawOrNot(Boolean.TRUE);
        DynamicObject dynamicObject = dates.get(0);

        Map<String, Object> combine = new HashMap<>(2);
        combine.put("variationType",VariationTypeEnum.THIS_MONTH.getValue());
        // 组合期间
        List<Map<String, Object>> periods = new ArrayList<>(8);
        combine.put("periods",periods);
        Map<String, Object> periodMap = new HashMap<>(3);
        periodMap.put("id",dynamicObject.getLong("id"));
        periodMap.put("name",dynamicObject.getString("name"));
        periodMap.put("number",dynamicObject.getString("number"));
        periods.add(periodMap);
        dto.setCombine(combine);
        // 期间对比
        Map<String, Object> samePeriod = new HashMap<>(2);
        samePeriod.put("variationType",VariationTypeEnum.THIS_MONTH.getValue());
        List<Map<String, Object>> periodssamePeriod = new ArrayList<>(8);
        Date startdate = dynamicObject.getDate("startdate");
        samePeriod.put("periods",periodssamePeriod);
        // Year-over-year uses getPreviousYearSamePeriodDates and prior-period uses
        // getLastMonthBounds, both on the month's start date. A missing record leaves the
        // respective periods list empty.
        Date[] previousYearSamePeriodDates = DateUtil.getPreviousYearSamePeriodDates(startdate);
        DynamicObject dysamePeriod = queryPeriodByStartEndTime(previousYearSamePeriodDates,dimension_source_number);
        if(Objects.nonNull(dysamePeriod)){
            Map<String, Object> periodMapperiodssamePeriod = new HashMap<>(3);
            periodMapperiodssamePeriod.put("id",dysamePeriod.getLong("id"));
            periodMapperiodssamePeriod.put("name",dysamePeriod.getString("name"));
            periodMapperiodssamePeriod.put("number",dysamePeriod.getString("number"));
            periodssamePeriod.add(periodMapperiodssamePeriod);
        }
        dto.setSamePeriod(samePeriod);

        // 环比分析
        Map<String, Object> priorPeriod = new HashMap<>(2);
        priorPeriod.put("variationType",VariationTypeEnum.THIS_MONTH.getValue());
        List<Map<String, Object>> periodspriorPeriod = new ArrayList<>(8);
        priorPeriod.put("periods",periodspriorPeriod);
        Date[] lastMonthBounds = DateUtil.getLastMonthBounds(startdate);
        DynamicObject dypriorPeriod = queryPeriodByStartEndTime(lastMonthBounds,dimension_source_number);
        if(Objects.nonNull(dypriorPeriod)){
            Map<String, Object> periodMappriorPeriod = new HashMap<>(3);
            periodMappriorPeriod.put("id",dypriorPeriod.getLong("id"));
            periodMappriorPeriod.put("name",dypriorPeriod.getString("name"));
            periodMappriorPeriod.put("number",dypriorPeriod.getString("number"));
            periodspriorPeriod.add(periodMappriorPeriod);
        }
        dto.setPriorPeriod(priorPeriod);

        // 诊断的辅助图是期间对比
        if (sceneType.equals(SceneTypeEnum.DIAGNOSIS.getValue())) {
            // For DIAGNOSIS the chart is the samePeriod map instance itself. Other scenes get no
            // auxiliary chart, although drawOrNot is still TRUE.
            dto.setAuxiliaryChart(samePeriod);
        }
        dtos.add(dto);
    }

    /**
     * 抽取连续的
     *
     * @param list dynamicObject列表
     */
    private static List<List<DynamicObject>> extractConsecutiveMonths(List<DynamicObject> list) {

        // Splits a start-date-sorted list into runs in which each month is exactly one more than
        // the previous one. The list must be non-empty, since its first element is read unguarded.
        // Example: Jan, Feb, Apr, May, Jun gives [[Jan, Feb], [Apr, May, Jun]]; a repeated month
        // gives a difference of 0 and starts a new run.
        List<List<DynamicObject>> result = new ArrayList<>(8);
        List<DynamicObject> currentSequence = new ArrayList<>(8);
        currentSequence.add(list.get(0));
        for (int i = 1; i < list.size(); i++) {
            // Months are compared without their year, which works only because monthDatas passes
            // the months of a single year.
            if (list.get(i).getDate("startdate").getMonth() - currentSequence.get(currentSequence.size() - 1).getDate("startdate").getMonth() != 1) {
                // A copy is stored before the buffer is replaced, and the final run is added after
                // the loop, so no run is lost and every run holds at least one entry.
                result.add(new ArrayList<>(currentSequence));
                currentSequence = new ArrayList<>(8);
            }
            currentSequence.add(list.get(i));
        }
        result.add(new ArrayList<>(currentSequence));
        return result;
    }


    /**
     * 根据开始日期、结束日期查询期间（localdate）
     */
    private static DynamicObject queryPeriodByStartEndTime(LocalDate[] monthStartEndDate, String dimension_source) {
        // Loads a single record from the entity named by dimension_source, selecting only id,
        // startdate, enddate, name and number, where both dates equal the given bounds exactly.
        // Index 0 is the start and index 1 is the end. Callers treat a null result as no such
        // period.
        String field = "id,startdate,enddate,name,number";
        QFilter qFilter = new QFilter("startdate", "=", monthStartEndDate[0])
                .and("enddate", "=", monthStartEndDate[1]);
        return BusinessDataServiceHelper.loadSingle(dimension_source, field, qFilter.toArray());
    }

    /**
     * 根据开始日期、结束日期查询期间（date）
     */
    private static DynamicObject queryPeriodByStartEndTime(Date[] monthStartEndDate, String dimension_source) {
        // Same lookup for Date bounds. Both overloads exist because the DateUtil helpers return
        // either LocalDate or Date arrays.
        String field = "id,startdate,enddate,name,number";
        QFilter qFilter = new QFilter("startdate", "=", monthStartEndDate[0])
                .and("enddate", "=", monthStartEndDate[1]);
        return BusinessDataServiceHelper.loadSingle(dimension_source, field, qFilter.toArray());
    }
}
