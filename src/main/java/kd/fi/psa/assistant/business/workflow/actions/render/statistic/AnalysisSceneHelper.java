/*
 * Turns the rows fetched for one asked index into chart, card and table payloads, one entry point
 * per analysis style. Each public handler reads its display settings from statisticObj and
 * statisticsParam under the index id, and most then sort and trim the rows. It splits the rows by
 * organization and by one other dimension, and asks StatisticRenderUtil for one JSON payload per
 * group. For each payload the handler records a switch row through DiagramsHelper and a drill-down
 * row through DrillinginHelper, both keyed by the same generated number. It also files the payload
 * into the caller's card and header maps. The collected rows are saved once per call at the end,
 * so every build call must come before the matching save.
 */
package kd.fi.psa.assistant.business.workflow.actions.render.statistic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.IndexQueryUtil;
import kd.fi.psa.assistant.common.enums.IndexExcelEnum;
import kd.fi.psa.assistant.common.pojo.DiagramPrepare;
import kd.fi.psa.assistant.common.pojo.DiagramRender;
import kd.fi.psa.assistant.common.pojo.DiagramSwitch;
import kd.fi.psa.assistant.common.pojo.DimGroupParam;
import kd.fi.psa.assistant.common.pojo.DrillingInfo;

/**
 * Static-only helper with no state of its own; all state lives in the DiagramPrepare passed in and
 * in the card and header maps the caller owns, which every handler fills in place.
 */
public class AnalysisSceneHelper {

    /**
     * Builds the combined view: one indicator card per row, then composition charts, pie and/or
     * blood-index, chosen by composition_analysis_subtype. For the row of the asked index, a
     * change-trend entry is first computed from the chart series and added to its derived
     * indicators. Subtype "0" gives only blood-index charts, "1" gives only pie charts, and any
     * other value, including an empty one, gives both.
     */
    public static void comprehensiveAnalysis(DiagramPrepare dto) {
        Map<String, Object> data = dto.getData();
        List<Map<String, Object>> indexDatas = dto.getIndexDatas();
        String indexId = dto.getIndexId();
        String askIndexName = dto.getAskIndexName();
        JSONObject statisticObj = dto.getStatisticObj();
        JSONObject statisticsParam = dto.getStatisticsParam();
        Map<String, JSONArray> specificCardMap = dto.getCardMap();
        Map<String, JSONObject> specificHeadMap = dto.getHeadMap();
        String number = dto.getNumber();

        // An empty row list produces nothing and saves nothing; no chart, card or persisted row is
        // created.
        if (indexDatas.isEmpty()) {
            return;
        }
        JSONObject statistic = statisticObj.getJSONObject(indexId);
        JSONObject indexInfo = statisticsParam.getJSONObject(indexId);
        String dimensionNameMapStr = indexInfo.getString("dimensionNameMapStr");
        String dimensionTypeMapStr = indexInfo.getString("dimensionTypeMap");
        // Both maps come from JSON strings stored per index: dimension number to display name, and
        // dimension number to type code.
        Map<String, String> dimensionNameMap = JSON.parseObject(dimensionNameMapStr, Map.class);
        Map<String, String> dimensionTypeMap = JSON.parseObject(dimensionTypeMapStr, Map.class);
        // Inverts type code to dimension number; when two dimensions share a type code, the first
        // one met wins instead of throwing on the duplicate key.
        Map<String, String> dimensionTypeReverseMap = dimensionTypeMap.entrySet().stream().collect(Collectors.toMap(Entry::getValue, Entry::getKey, (existing, replacement) -> existing));
        // The dimension of type "1" is kept out of the grouping keys below, so that rows differing
        // only in that dimension fall into one series.
        String periodKey = dimensionTypeReverseMap.get("1");

        // Missing settings become empty strings, so the string comparisons below never meet null.
        String analysis_type = Optional.ofNullable(statistic.getString("analysis_type")).orElseGet(() -> "");
        String composition_analysis_subtype = Optional.ofNullable(statistic.getString("composition_analysis_subtype")).orElseGet(() -> "");
        String dimension_composition = Optional.ofNullable(statistic.getString("dimension_composition")).orElseGet(() -> "");
        // Chart rows come from data under "chart"; when that entry is absent, an empty list leaves
        // the grouping map empty.
        List<Map<String, Object>> chartDatas = (List<Map<String, Object>>) Optional.ofNullable(data.get("chart")).orElseGet(() -> Collections.emptyList());
        // The grouping key joins the values of every dimension except periodKey in their stored
        // order, with no separator. Example: dimensions org=A, period=P1, region=East give
        // "AEast", so the rows for P1 and P2 of A/East share one list.
        Map<String, List<Map<String, Object>>> chartDataGroup = chartDatas.stream().collect(Collectors.groupingBy(e -> {
            JSONArray chartAllDimension = Optional.ofNullable((JSONArray) e.get(IndexExcelEnum.allDimension.getCode())).orElseGet(() -> new JSONArray());
            String chartDimValue = chartAllDimension.stream().filter(a -> !Objects.equals(((JSONObject) a).get("dimensionNumber"), periodKey)).map(a -> ((JSONObject) a).getString("value")).collect(Collectors.joining());
            return chartDimValue;
        }));
        // periods.auxiliaryChartName lists the period values whose chart rows matchChangeTrend
        // should compare, and in which order.
        Map<String, Object> periods = Optional.ofNullable((Map<String, Object>) data.get("periods")).orElseGet(() -> Collections.emptyMap());
        List<String> auxiliaryChartNames = Optional.ofNullable((List<String>) periods.get("auxiliaryChartName")).orElseGet(() -> Collections.emptyList());

        // dyList collects switch rows and drillingDyList collects drill-down rows; both fill up
        // during the loops and are saved together at the end.
        List<DynamicObject> dyList = new ArrayList<>(1);
        List<DynamicObject> drillingDyList = new ArrayList<>(1);
        // One DrillingInfo is reused for every chart: only number, chart data and rows change per
        // chart, so each buildDrillinginData call must follow the setters for that chart.
        DrillingInfo drillingInfo = new DrillingInfo();
        drillingInfo.setIndexId(indexId);
        drillingInfo.setIndexName(askIndexName);
        drillingInfo.setStatisticObj(statisticObj);
        drillingInfo.setStatisticsParam(statisticsParam);
        drillingInfo.setDyList(drillingDyList);

        // DiagramSwitch is reused the same way; its number and rows are reset before every
        // buildDiagramsDy call.
        DiagramSwitch diagramSwitch = new DiagramSwitch();
        diagramSwitch.setIndexId(indexId);
        diagramSwitch.setIndexName(askIndexName);
        diagramSwitch.setStatisticObj(statisticObj);
        diagramSwitch.setStatisticsParam(statisticsParam);
        diagramSwitch.setDyList(dyList);

        // Settings shared by every chart of this call; number, rows, group size and chart tab are
        // overwritten per chart before each designer call.
        DiagramRender diagramRender = new DiagramRender();
        diagramRender.setAskIndexName(askIndexName);
        diagramRender.setAnalysisType(analysis_type);
        diagramRender.setDimensionNameMap(dimensionNameMap);
        diagramRender.setDimensionComposition(dimension_composition);
        diagramRender.setDimensionTypeMap(dimensionTypeMap);
        diagramRender.setSwitch(dto.getSwitch());

        // Every row becomes its own indicator card, whatever the index it belongs to.
        for (Map<String, Object> singleData : indexDatas) {
            JSONArray allDimension = Optional.ofNullable((JSONArray) singleData.get(IndexExcelEnum.allDimension.getCode())).orElseGet(() -> new JSONArray());
            String dimValue = allDimension.stream().filter(a -> !Objects.equals(((JSONObject) a).get("dimensionNumber"), periodKey)).map(e -> ((JSONObject) e).getString("value")).collect(Collectors.joining());
            List<Map<String, Object>> chartData = Optional.ofNullable(chartDataGroup.get(dimValue)).orElseGet(() -> Collections.emptyList());
            // Only rows of the asked index get the trend entry; rows of other indexes keep their
            // derived indicators unchanged.
            if (Objects.equals(askIndexName, singleData.get(IndexExcelEnum.index.getCode()))) {
                JSONObject trend = matchChangeTrend(chartData, auxiliaryChartNames);
                JSONArray deriveIndex = Optional.ofNullable((JSONArray) singleData.get(IndexExcelEnum.deriveIndex.getCode())).orElseGet(() -> new JSONArray());
                deriveIndex.add(trend);
                singleData.put(IndexExcelEnum.deriveIndex.getCode(), deriveIndex);
            }

            // The generated number links the card payload to its drill-down row, so both must use
            // the same numberFlag.
            String numberFlag = DiagramsHelper.generateNumber(number);
            diagramRender.setNumber(numberFlag);
            // The renderer receives a one-row list, so each card shows exactly one row.
            diagramRender.setIndexDatas(Collections.singletonList(singleData));
            JSONObject jsonObject = StatisticRenderUtil.indicatorCardDesigner(diagramRender);

            drillingInfo.setNumber(numberFlag);
            drillingInfo.setChartData(jsonObject);
            drillingInfo.setIndexDatas(Collections.singletonList(singleData));
            DrillinginHelper.buildDrillinginData(drillingInfo);

            // Cards may hold an array or a single object under "data", hence the array-tolerant
            // filing method.
            handleArrChartData(specificCardMap,specificHeadMap, jsonObject);
        }
        // The statistics dimensions are set only after the card loop, so the cards above are
        // rendered with whatever dimension list the render object held before.
        JSONArray statistics_dimension = Optional.ofNullable(statistic.getJSONArray("statistics_dimension")).orElseGet(() -> new JSONArray());
        diagramRender.setStatisticDimension(statistics_dimension);

        DimGroupParam dimGroupParam = new DimGroupParam();
        dimGroupParam.setDimensionComposition(dimension_composition);
        dimGroupParam.setStatisticsDimension(statistics_dimension);
        dimGroupParam.setSwitch(dto.getSwitch());

        // Starts with every row; the organization split below replaces this with one
        // organization's rows per pass.
        dimGroupParam.setIndexDatas(indexDatas);
        // Pie charts are produced for every subtype except "0".
        if (!"0".equals(composition_analysis_subtype)) {
            boolean assertOtherDim = assertOtherDimFn(indexDatas);
            boolean groupByOrg = shouldGroupByOrg(statistics_dimension, dimensionTypeMap);
            // Organizations get separate chart sets only when the rows differ in their other
            // dimensions and the organization dimension is not a statistics dimension.
            if (!assertOtherDim && groupByOrg) {
                Map<Object, List<Map<String, Object>>> orgCollect = indexDatas.stream()
                        .collect(Collectors.groupingBy(e -> e.get(IndexExcelEnum.orgnazition.getCode())));
                for (Entry<Object, List<Map<String, Object>>> orgentry : orgCollect.entrySet()) {
                    List<Map<String, Object>> groupData = orgentry.getValue();
                    // The same parameter object is reused, so its rows, and the chart tab
                    // dimGroupHandler writes back, belong to the current organization only.
                    dimGroupParam.setIndexDatas(groupData);
                    Map<Object, List<Map<String, Object>>> dimGroup = dimGroupHandler(dimGroupParam);
                    // Group count and chart tab must be copied to the render object before the
                    // inner loop, because the designer reads them for every chart in the group.
                    diagramRender.setDimGroupSize(dimGroup.size());
                    diagramRender.setChartTab(dimGroupParam.getChartTab());

                    for (Entry<Object, List<Map<String, Object>>> dimEntry : dimGroup.entrySet()) {
                        List<Map<String, Object>> value = dimEntry.getValue();

                        String numberFlag = DiagramsHelper.generateNumber(number);
                        diagramRender.setNumber(numberFlag);
                        diagramRender.setIndexDatas(value);
                        // Pie payloads are rendered and switch rows recorded here, but no
                        // drill-down rows.
                        JSONObject jsonObject = StatisticRenderUtil.pieDimensionChartDesigner(diagramRender);

                        diagramSwitch.setNumber(numberFlag);
                        diagramSwitch.setIndexDatas(value);
                        DiagramsHelper.buildDiagramsDy(diagramSwitch);

                        handleArrChartData(specificCardMap, specificHeadMap, jsonObject);
                    }
                }
            } else {
                // One pass over all rows when no organization split applies.
                Map<Object, List<Map<String, Object>>> dimGroup = dimGroupHandler(dimGroupParam);
                diagramRender.setDimGroupSize(dimGroup.size());
                diagramRender.setChartTab(dimGroupParam.getChartTab());

                for (Entry<Object, List<Map<String, Object>>> dimEntry : dimGroup.entrySet()) {
                    List<Map<String, Object>> value = dimEntry.getValue();

                    String numberFlag = DiagramsHelper.generateNumber(number);
                    diagramRender.setNumber(numberFlag);
                    diagramRender.setIndexDatas(value);
                    JSONObject jsonObject = StatisticRenderUtil.pieDimensionChartDesigner(diagramRender);

                    diagramSwitch.setNumber(numberFlag);
                    diagramSwitch.setIndexDatas(value);
                    DiagramsHelper.buildDiagramsDy(diagramSwitch);

                    handleArrChartData(specificCardMap, specificHeadMap, jsonObject);
                }
            }
        }
        // Blood-index charts are produced for every subtype except "1".
        if (!"1".equals(composition_analysis_subtype)) {
            dimGroupParam.setIndexDatas(indexDatas);
            Map<Object, List<Map<String, Object>>> dimGroup = dimGroupHandler(dimGroupParam);
            diagramRender.setDimGroupSize(dimGroup.size());
            diagramRender.setChartTab(dimGroupParam.getChartTab());

            for (Entry<Object, List<Map<String, Object>>> dimEntry : dimGroup.entrySet()) {
                List<Map<String, Object>> value = dimEntry.getValue();

                String numberFlag = DiagramsHelper.generateNumber(number);
                diagramRender.setNumber(numberFlag);
                diagramRender.setIndexDatas(value);
                // These charts add only card entries; no switch or drill-down rows are built for
                // them.
                JSONObject jsonObject = StatisticRenderUtil.bloodIndexChartDesigner(diagramRender);

                handleArrChartData(specificCardMap, specificHeadMap, jsonObject);
            }
        }
        // Saving happens once, after all branches, so that every row built above is persisted
        // together.
        DiagramsHelper.saveDiagramsData(dyList);
        DrillinginHelper.saveDrillinginData(drillingDyList);
    }

    /**
     * Labels the trend of the asked index from up to three chart points, taken in the order of
     * auxiliaryChartNames. It returns a derived-indicator object named with the trend label; the
     * value is empty when there are fewer than two points, more than three, too many blanks, or a
     * value cannot be parsed. With two points the value is the xj label when the first is greater
     * than or equal to the second, otherwise ss.
     */
    private static JSONObject matchChangeTrend(List<Map<String, Object>> originalChartDatas,List<String> auxiliaryChartNames) {
        List<Map<String, Object>> chartDatas = new ArrayList<>(1);
        // Rows are grouped by their period value so that they can be picked in the period order
        // the caller gives.
        Map<Object, List<Map<String, Object>>> group = originalChartDatas.stream().collect(Collectors.groupingBy(e -> e.get(IndexExcelEnum.period.getCode())));
        // Periods without rows are skipped, so the point count is the number of matched rows, not
        // the number of requested periods.
        for (String auxiliaryChartName : auxiliaryChartNames) {
            List<Map<String, Object>> list = group.get(auxiliaryChartName);
            if (!CollectionUtils.isEmpty(list)) {
                chartDatas.addAll(list);
            }
        }

        // bdqs is the name of the returned derived indicator in every case.
        String bdqs = ResManager.loadKDString("变动趋势", "AnalysisSceneHelper_0", "fi-psa-assistant", new Object[0]);

        // Default result: named indicator with an empty value, returned whenever no trend can be
        // decided.
        JSONObject obj = IndexQueryUtil.buildDriveObj(bdqs, "", "00", "", "", "", "", "");
        // One point or none cannot show a direction.
        if (chartDatas.size() < 2) {
            return obj;
        }
        String xj = ResManager.loadKDString("下降", "AnalysisSceneHelper_1", "fi-psa-assistant", new Object[0]);
        String ss = ResManager.loadKDString("上升", "AnalysisSceneHelper_2", "fi-psa-assistant", new Object[0]);
        String cxss = ResManager.loadKDString("持续上升", "AnalysisSceneHelper_3", "fi-psa-assistant", new Object[0]);
        String cxxj = ResManager.loadKDString("持续下降", "AnalysisSceneHelper_4", "fi-psa-assistant", new Object[0]);
        String bdss = ResManager.loadKDString("波动上升", "AnalysisSceneHelper_5", "fi-psa-assistant", new Object[0]);
        String bdxj = ResManager.loadKDString("波动下降", "AnalysisSceneHelper_6", "fi-psa-assistant", new Object[0]);
        // Two points are compared first against second.
        if (chartDatas.size() == 2) {
            Map<String, Object> chartData1 = chartDatas.get(0);
            Map<String, Object> chartData2 = chartDatas.get(1);

            String cdv1 = Optional.ofNullable((String) chartData1.get(IndexExcelEnum.actualValue.getCode())).orElseGet(() -> "");
            String cdv2 = Optional.ofNullable((String) chartData2.get(IndexExcelEnum.actualValue.getCode())).orElseGet(() -> "");
            // A missing or empty value on either side gives the empty default.
            if (StringUtils.isEmpty(cdv1) || StringUtils.isEmpty(cdv2)) {
                obj = IndexQueryUtil.buildDriveObj(bdqs, "", "00", "", "", "", "", "");
            } else {
                try {
                    // Percent signs are stripped before parsing, so "12%" and "12" compare equal.
                    // If parsing fails, the exception is caught and obj keeps its earlier default.
                    int ct = new BigDecimal(cdv1.replace("%", "")).compareTo(new BigDecimal(cdv2.replace("%", "")));
                    // Example: cdv1 "12%", cdv2 "8%": 12 compared with 8 gives 1, so the xj label;
                    // "8" against "12" gives -1, so ss. Equal values take the xj branch.
                    if (ct >= 0) {
                        obj = IndexQueryUtil.buildDriveObj(bdqs, xj, "00", "", "", "", "", "");
                    } else {
                        obj = IndexQueryUtil.buildDriveObj(bdqs, ss, "00", "", "", "", "", "");
                    }
                } catch (Exception e) {
                }
            }
            return obj;
        }
        // Three points allow the four combined labels or, with one blank, a plain two-point
        // comparison.
        if (chartDatas.size() == 3) {
            Map<String, Object> chartData1 = chartDatas.get(0);
            Map<String, Object> chartData2 = chartDatas.get(1);
            Map<String, Object> chartData3 = chartDatas.get(2);

            String cdv1 = Optional.ofNullable((String) chartData1.get(IndexExcelEnum.actualValue.getCode())).orElseGet(() -> "");
            String cdv2 = Optional.ofNullable((String) chartData2.get(IndexExcelEnum.actualValue.getCode())).orElseGet(() -> "");
            String cdv3 = Optional.ofNullable((String) chartData3.get(IndexExcelEnum.actualValue.getCode())).orElseGet(() -> "");

            // i counts the blank values among the three points.
            int i = 0;
            if (StringUtils.isEmpty(cdv1)) {
                i++;
            }
            if (StringUtils.isEmpty(cdv2)) {
                i++;
            }
            if (StringUtils.isEmpty(cdv3)) {
                i++;
            }
            // With two or three blanks only one value or none is left, so the empty default is
            // returned.
            if (i > 1) {
                obj = IndexQueryUtil.buildDriveObj(bdqs, "", "00", "", "", "", "", "");
                return obj;
            } else if (i == 0) {
                try {
                    int ct12 = new BigDecimal(cdv1.replace("%", "")).compareTo(new BigDecimal(cdv2.replace("%", "")));
                    if (ct12 >= 0) {
                        int ct23 = new BigDecimal(cdv2.replace("%", "")).compareTo(new BigDecimal(cdv3.replace("%", "")));
                        if (ct23 >= 0) {
                            obj = IndexQueryUtil.buildDriveObj(bdqs, cxxj, "00", "", "", "", "", "");
                        } else {
                            obj = IndexQueryUtil.buildDriveObj(bdqs, bdss, "00", "", "", "", "", "");
                        }
                    } else {
                        int ct23 = new BigDecimal(cdv2.replace("%", "")).compareTo(new BigDecimal(cdv3.replace("%", "")));
                        if (ct23 >= 0) {
                            obj = IndexQueryUtil.buildDriveObj(bdqs, bdxj, "00", "", "", "", "", "");
                        } else {
                            obj = IndexQueryUtil.buildDriveObj(bdqs, cxss, "00", "", "", "", "", "");
                        }
                    }
                } catch (Exception e) {
                }
                return obj;
            } else if (i == 1) {
                if (StringUtils.isEmpty(cdv1)) {
                    try {
                        int ct23 = new BigDecimal(cdv2.replace("%", "")).compareTo(new BigDecimal(cdv3.replace("%", "")));
                        if (ct23 >= 0) {
                            obj = IndexQueryUtil.buildDriveObj(bdqs, xj, "00", "", "", "", "", "");
                        } else {
                            obj = IndexQueryUtil.buildDriveObj(bdqs, ss, "00", "", "", "", "", "");
                        }
                    } catch (Exception e) {
                    }
                }
                if (StringUtils.isEmpty(cdv2)) {
                    try {
                        int ct13 = new BigDecimal(cdv1.replace("%", "")).compareTo(new BigDecimal(cdv3.replace("%", "")));
                        if (ct13 >= 0) {
                            obj = IndexQueryUtil.buildDriveObj(bdqs, xj, "00", "", "", "", "", "");
                        } else {
                            obj = IndexQueryUtil.buildDriveObj(bdqs, ss, "00", "", "", "", "", "");
                        }
                    } catch (Exception e) {
                    }
                }
                if (StringUtils.isEmpty(cdv3)) {
                    try {
                        int ct12 = new BigDecimal(cdv1.replace("%", "")).compareTo(new BigDecimal(cdv2.replace("%", "")));
                        if (ct12 >= 0) {
                            obj = IndexQueryUtil.buildDriveObj(bdqs, xj, "00", "", "", "", "", "");
                        } else {
                            obj = IndexQueryUtil.buildDriveObj(bdqs, ss, "00", "", "", "", "", "");
                        }
                    } catch (Exception e) {
                    }
                }
            }

            return obj;
        }
        // Four or more points also give the empty default.
        return obj;
    }

    /**
     * Builds one complex chart per dimension group, optionally per organization first. Each chart
     * gets a switch row, a drill-down row and a single-object card entry. No row sorting or
     * limiting happens here, so charts follow the caller's row order.
     */
    public static void preAndPostAnalysis(DiagramPrepare dto) {
        List<Map<String, Object>> indexDatas = dto.getIndexDatas();
        String indexId = dto.getIndexId();
        String askIndexName = dto.getAskIndexName();
        JSONObject statisticObj = dto.getStatisticObj();
        JSONObject statisticsParam = dto.getStatisticsParam();
        Map<String, JSONArray> cardMap = dto.getCardMap();
        Map<String, JSONObject> headMap = dto.getHeadMap();
        String number = dto.getNumber();

        // Empty input returns before any settings are read or any rows are saved.
        if (indexDatas.isEmpty()) {
            return;
        }
        JSONObject statistic = statisticObj.getJSONObject(indexId);
        JSONObject indexInfo = statisticsParam.getJSONObject(indexId);

        String analysis_type = Optional.ofNullable(statistic.getString("analysis_type")).orElseGet(() -> "");
        JSONArray statistics_dimension = Optional.ofNullable(statistic.getJSONArray("statistics_dimension")).orElseGet(() -> new JSONArray());

        String dimensionNameMapStr = indexInfo.getString("dimensionNameMapStr");
        String dimensionTypeMapStr = indexInfo.getString("dimensionTypeMap");
        Map<String, String> dimensionNameMap = JSON.parseObject(dimensionNameMapStr, Map.class);
        Map<String, String> dimensionTypeMap = JSON.parseObject(dimensionTypeMapStr, Map.class);

        List<DynamicObject> drillingDyList = new ArrayList<>(1);
        List<DynamicObject> dyList = new ArrayList<>(1);
        DrillingInfo drillingInfo = new DrillingInfo();
        drillingInfo.setIndexId(indexId);
        drillingInfo.setIndexName(askIndexName);
        drillingInfo.setStatisticObj(statisticObj);
        drillingInfo.setStatisticsParam(statisticsParam);
        drillingInfo.setDyList(drillingDyList);

        DiagramSwitch diagramSwitch = new DiagramSwitch();
        diagramSwitch.setIndexId(indexId);
        diagramSwitch.setIndexName(askIndexName);
        diagramSwitch.setStatisticObj(statisticObj);
        diagramSwitch.setStatisticsParam(statisticsParam);
        diagramSwitch.setDyList(dyList);

        DiagramRender diagramRender = new DiagramRender();
        diagramRender.setAskIndexName(askIndexName);
        diagramRender.setAnalysisType(analysis_type);
        diagramRender.setDimensionNameMap(dimensionNameMap);
        diagramRender.setDimensionTypeMap(dimensionTypeMap);
        diagramRender.setStatisticDimension(statistics_dimension);
        diagramRender.setSwitch(dto.getSwitch());

        DimGroupParam dimGroupParam = new DimGroupParam();
        // An empty dimension composition means only the statistics dimensions are excluded when
        // dimGroupHandler picks a chart tab.
        dimGroupParam.setDimensionComposition("");
        dimGroupParam.setStatisticsDimension(statistics_dimension);
        dimGroupParam.setSwitch(dto.getSwitch());
        dimGroupParam.setIndexDatas(indexDatas);
        // assertOtherDimFn is true for a single row or for rows sharing one identical
        // other-dimension set, and that blocks the organization split.
        boolean assertOtherDim = assertOtherDimFn(indexDatas);
        boolean groupByOrg = shouldGroupByOrg(statistics_dimension, dimensionTypeMap);
        // The split by organization is used only when the rows vary and the organization dimension
        // is not itself a statistics dimension.
        if (!assertOtherDim && groupByOrg) {
            Map<Object, List<Map<String, Object>>> collect = indexDatas.stream()
                    .collect(Collectors.groupingBy(e -> e.get(IndexExcelEnum.orgnazition.getCode())));
            for (Entry<Object, List<Map<String, Object>>> entry : collect.entrySet()) {
                List<Map<String, Object>> groupData = entry.getValue();
                dimGroupParam.setIndexDatas(groupData);
                Map<Object, List<Map<String, Object>>> dimGroup = dimGroupHandler(dimGroupParam);
                diagramRender.setDimGroupSize(dimGroup.size());
                diagramRender.setChartTab(dimGroupParam.getChartTab());
                for (Entry<Object, List<Map<String, Object>>> dimEntry : dimGroup.entrySet()) {
                    List<Map<String, Object>> value = dimEntry.getValue();
                    String numberFlag = DiagramsHelper.generateNumber(number);
                    diagramRender.setNumber(numberFlag);
                    diagramRender.setIndexDatas(value);
                    // The render object already holds group size, chart tab and this group's rows,
                    // so the designer needs no further arguments.
                    JSONObject jsonObject = StatisticRenderUtil.complexChartDesigner(diagramRender);

                    diagramSwitch.setNumber(numberFlag);
                    diagramSwitch.setIndexDatas(value);
                    DiagramsHelper.buildDiagramsDy(diagramSwitch);

                    drillingInfo.setNumber(numberFlag);
                    drillingInfo.setChartData(jsonObject);
                    drillingInfo.setIndexDatas(value);
                    DrillinginHelper.buildDrillinginData(drillingInfo);

                    // Complex chart payloads carry one object under "data", which is what
                    // handleChartData expects.
                    handleChartData(cardMap, headMap, jsonObject);
                }
            }
        } else {
            Map<Object, List<Map<String, Object>>> dimGroup = dimGroupHandler(dimGroupParam);
            diagramRender.setDimGroupSize(dimGroup.size());
            diagramRender.setChartTab(dimGroupParam.getChartTab());
            for (Entry<Object, List<Map<String, Object>>> dimEntry : dimGroup.entrySet()) {
                List<Map<String, Object>> value = dimEntry.getValue();

                String numberFlag = DiagramsHelper.generateNumber(number);
                diagramRender.setNumber(numberFlag);
                diagramRender.setIndexDatas(value);
                JSONObject jsonObject = StatisticRenderUtil.complexChartDesigner(diagramRender);

                diagramSwitch.setNumber(numberFlag);
                diagramSwitch.setIndexDatas(value);
                DiagramsHelper.buildDiagramsDy(diagramSwitch);

                drillingInfo.setNumber(numberFlag);
                drillingInfo.setChartData(jsonObject);
                drillingInfo.setIndexDatas(value);
                DrillinginHelper.buildDrillinginData(drillingInfo);

                handleChartData(cardMap, headMap, jsonObject);
            }
        }

        // Switch rows and drill-down rows are saved once, after all groups are rendered.
        DiagramsHelper.saveDiagramsData(dyList);
        DrillinginHelper.saveDrillinginData(drillingDyList);
    }


    /**
     * Same flow as preAndPostAnalysis, but the rows are sorted and trimmed first and rendered as
     * composition complex charts. Sorting and the limit come from sorting_method and
     * result_limit_number in the index settings.
     */
    public static void compositionAnalysis(DiagramPrepare dto) {
        List<Map<String, Object>> originalChartDatas = dto.getIndexDatas();
        String indexId = dto.getIndexId();
        String askIndexName = dto.getAskIndexName();
        JSONObject statisticObj = dto.getStatisticObj();
        JSONObject statisticsParam = dto.getStatisticsParam();
        Map<String, JSONArray> cardMap = dto.getCardMap();
        Map<String, JSONObject> headMap = dto.getHeadMap();
        String number = dto.getNumber();
        dto.getSwitch();
        if (originalChartDatas.isEmpty()) {
            return;
        }
        JSONObject statistic = statisticObj.getJSONObject(indexId);

        JSONObject indexInfo = statisticsParam.getJSONObject(indexId);

        String analysis_type = Optional.ofNullable(statistic.getString("analysis_type")).orElseGet(() -> "");
        String sorting_method = Optional.ofNullable(statistic.getString("sorting_method")).orElseGet(() -> "");
        JSONArray statistics_dimension = Optional.ofNullable(statistic.getJSONArray("statistics_dimension")).orElseGet(() -> new JSONArray());
        String dimensionNameMapStr = indexInfo.getString("dimensionNameMapStr");
        String dimensionTypeMapStr = indexInfo.getString("dimensionTypeMap");
        Map<String, String> dimensionNameMap = JSON.parseObject(dimensionNameMapStr, Map.class);
        Map<String, String> dimensionTypeMap = JSON.parseObject(dimensionTypeMapStr, Map.class);

        // sortIndexDatas returns copies with a "value" entry added, so later changes to these rows
        // do not touch the caller's maps.
        List<Map<String, Object>> indexDatas = sortIndexDatas(originalChartDatas, sorting_method, askIndexName);
        // The limit applies for any non-empty method other than "0", even one sortIndexDatas does
        // not sort by, in which case the first rows in original order are kept.
        if (StringUtils.isNotEmpty(sorting_method) && !"0".equals(sorting_method)) {
            String result_limit_number = Optional.ofNullable(statistic.getString("result_limit_number")).orElseGet(() -> "");
            // A non-numeric limit makes Integer.parseInt throw NumberFormatException; zero or a
            // negative number keeps all rows. Example: limit "5" on 8 sorted rows keeps the top 5.
            if (StringUtils.isNotEmpty(result_limit_number) && Integer.parseInt(result_limit_number) > 0) {
                indexDatas = indexDatas.stream().limit(Integer.parseInt(result_limit_number)).collect(Collectors.toList());
            }
        }

        List<DynamicObject> drillingDyList = new ArrayList<>(1);
        List<DynamicObject> dyList = new ArrayList<>(1);
        DrillingInfo drillingInfo = new DrillingInfo();
        drillingInfo.setIndexId(indexId);
        drillingInfo.setIndexName(askIndexName);
        drillingInfo.setStatisticObj(statisticObj);
        drillingInfo.setStatisticsParam(statisticsParam);
        drillingInfo.setDyList(drillingDyList);

        DiagramSwitch diagramSwitch = new DiagramSwitch();
        diagramSwitch.setIndexId(indexId);
        diagramSwitch.setIndexName(askIndexName);
        diagramSwitch.setStatisticObj(statisticObj);
        diagramSwitch.setStatisticsParam(statisticsParam);
        diagramSwitch.setDyList(dyList);

        DiagramRender diagramRender = new DiagramRender();
        diagramRender.setAskIndexName(askIndexName);
        diagramRender.setAnalysisType(analysis_type);
        diagramRender.setDimensionNameMap(dimensionNameMap);
        diagramRender.setDimensionTypeMap(dimensionTypeMap);
        diagramRender.setStatisticDimension(statistics_dimension);
        diagramRender.setSwitch(dto.getSwitch());

        DimGroupParam dimGroupParam = new DimGroupParam();
        dimGroupParam.setDimensionComposition("");
        dimGroupParam.setStatisticsDimension(statistics_dimension);
        dimGroupParam.setSwitch(dto.getSwitch());
        dimGroupParam.setIndexDatas(indexDatas);
        // The organization check runs on the trimmed list, so the limit can change whether an
        // organization split happens.
        boolean assertOtherDim = assertOtherDimFn(indexDatas);
        boolean groupByOrg = shouldGroupByOrg(statistics_dimension, dimensionTypeMap);
        if (!assertOtherDim && groupByOrg) {
            Map<Object, List<Map<String, Object>>> collect = indexDatas.stream()
                    .collect(Collectors.groupingBy(e -> e.get(IndexExcelEnum.orgnazition.getCode())));
            for (Entry<Object, List<Map<String, Object>>> entry : collect.entrySet()) {
                List<Map<String, Object>> groupData = entry.getValue();
                dimGroupParam.setIndexDatas(groupData);
                Map<Object, List<Map<String, Object>>> dimGroup = dimGroupHandler(dimGroupParam);
                diagramRender.setDimGroupSize(dimGroup.size());
                diagramRender.setChartTab(dimGroupParam.getChartTab());
                for (Entry<Object, List<Map<String, Object>>> dimEntry : dimGroup.entrySet()) {
                    List<Map<String, Object>> value = dimEntry.getValue();

                    String numberFlag = DiagramsHelper.generateNumber(number);
                    diagramRender.setNumber(numberFlag);
                    diagramRender.setIndexDatas(value);
                    // Drill-down data is built before the switch row here; the two go into
                    // separate lists, so their order does not matter.
                    JSONObject jsonObject = StatisticRenderUtil.composeComplexChartDesigner(diagramRender);

                    drillingInfo.setNumber(numberFlag);
                    drillingInfo.setChartData(jsonObject);
                    drillingInfo.setIndexDatas(value);
                    DrillinginHelper.buildDrillinginData(drillingInfo);

                    diagramSwitch.setNumber(numberFlag);
                    diagramSwitch.setIndexDatas(value);
                    DiagramsHelper.buildDiagramsDy(diagramSwitch);

                    handleChartData(cardMap, headMap, jsonObject);
                }
            }
        } else {
            Map<Object, List<Map<String, Object>>> dimGroup = dimGroupHandler(dimGroupParam);
            diagramRender.setDimGroupSize(dimGroup.size());
            diagramRender.setChartTab(dimGroupParam.getChartTab());

            for (Entry<Object, List<Map<String, Object>>> dimEntry : dimGroup.entrySet()) {
                List<Map<String, Object>> value = dimEntry.getValue();
                String numberFlag = DiagramsHelper.generateNumber(number);
                diagramRender.setNumber(numberFlag);
                diagramRender.setIndexDatas(value);
                JSONObject jsonObject = StatisticRenderUtil.composeComplexChartDesigner(diagramRender);

                drillingInfo.setNumber(numberFlag);
                drillingInfo.setChartData(jsonObject);
                drillingInfo.setIndexDatas(value);
                DrillinginHelper.buildDrillinginData(drillingInfo);

                diagramSwitch.setNumber(numberFlag);
                diagramSwitch.setIndexDatas(value);
                DiagramsHelper.buildDiagramsDy(diagramSwitch);

                handleChartData(cardMap, headMap, jsonObject);
            }
        }
        // Nothing is saved on the early return; otherwise all rows built above are saved at this
        // point.
        DiagramsHelper.saveDiagramsData(dyList);
        DrillinginHelper.saveDrillinginData(drillingDyList);
    }


    /**
     * Runs the pie charts through pieChartHandler for every subtype except "0", then builds
     * blood-index charts for every subtype except "1". There is no empty-input check up front: the
     * pie path checks on its own, and the blood-index path runs dimGroupHandler on the rows as
     * given.
     */
    public static void compositionAnalysisPie(DiagramPrepare dto) {
        List<Map<String, Object>> indexDatas = dto.getIndexDatas();
        String indexId = dto.getIndexId();
        String askIndexName = dto.getAskIndexName();
        JSONObject statisticObj = dto.getStatisticObj();
        JSONObject statisticsParam = dto.getStatisticsParam();
        Map<String, JSONArray> cardMap = dto.getCardMap();
        Map<String, JSONObject> headMap = dto.getHeadMap();
        String number = dto.getNumber();
        JSONObject statistic = statisticObj.getJSONObject(indexId);

        String analysis_type = Optional.ofNullable(statistic.getString("analysis_type")).orElseGet(() -> "");
        String composition_analysis_subtype = Optional.ofNullable(statistic.getString("composition_analysis_subtype")).orElseGet(() -> "");
        // Pie charts are produced and saved entirely inside pieChartHandler, including their own
        // sorting and limit.
        if (!"0".equals(composition_analysis_subtype)) {
            pieChartHandler(dto);
        }
        JSONArray statistics_dimension = Optional.ofNullable(statistic.getJSONArray("statistics_dimension")).orElseGet(() -> new JSONArray());
        String dimension_composition = Optional.ofNullable(statistic.getString("dimension_composition")).orElseGet(() -> "");
        JSONObject indexInfo = statisticsParam.getJSONObject(indexId);
        String dimensionNameMapStr = indexInfo.getString("dimensionNameMapStr");
        String dimensionTypeMapStr = indexInfo.getString("dimensionTypeMap");
        Map<String, String> dimensionNameMap = JSON.parseObject(dimensionNameMapStr, Map.class);
        Map<String, String> dimensionTypeMap = JSON.parseObject(dimensionTypeMapStr, Map.class);

        // The blood-index part uses the rows unsorted, with no organization split.
        if (!"1".equals(composition_analysis_subtype)) {
            List<DynamicObject> drillingDyList = new ArrayList<>(1);
            List<DynamicObject> dyList = new ArrayList<>(1);
            DrillingInfo drillingInfo = new DrillingInfo();
            drillingInfo.setIndexId(indexId);
            drillingInfo.setIndexName(askIndexName);
            drillingInfo.setStatisticObj(statisticObj);
            drillingInfo.setStatisticsParam(statisticsParam);
            drillingInfo.setDyList(drillingDyList);

            DiagramSwitch diagramSwitch = new DiagramSwitch();
            diagramSwitch.setIndexId(indexId);
            diagramSwitch.setIndexName(askIndexName);
            diagramSwitch.setStatisticObj(statisticObj);
            diagramSwitch.setStatisticsParam(statisticsParam);
            diagramSwitch.setDyList(dyList);

            DiagramRender diagramRender = new DiagramRender();
            diagramRender.setAskIndexName(askIndexName);
            diagramRender.setAnalysisType(analysis_type);
            diagramRender.setStatisticDimension(statistics_dimension);
            diagramRender.setDimensionTypeMap(dimensionTypeMap);
            diagramRender.setDimensionNameMap(dimensionNameMap);
            // The dimension composition also keeps that dimension from being chosen as the chart
            // tab in dimGroupHandler.
            diagramRender.setDimensionComposition(dimension_composition);
            diagramRender.setSwitch(dto.getSwitch());

            DimGroupParam dimGroupParam = new DimGroupParam();
            dimGroupParam.setDimensionComposition(dimension_composition);
            dimGroupParam.setStatisticsDimension(statistics_dimension);
            dimGroupParam.setSwitch(dto.getSwitch());
            dimGroupParam.setIndexDatas(indexDatas);

            Map<Object, List<Map<String, Object>>> dimGroup = dimGroupHandler(dimGroupParam);
            diagramRender.setDimGroupSize(dimGroup.size());
            diagramRender.setChartTab(dimGroupParam.getChartTab());

            for (Entry<Object, List<Map<String, Object>>> dimEntry : dimGroup.entrySet()) {
                List<Map<String, Object>> value = dimEntry.getValue();
                String numberFlag = DiagramsHelper.generateNumber(number);
                diagramRender.setNumber(numberFlag);
                diagramRender.setIndexDatas(value);
                // Each blood-index chart records a switch row and a card entry; no drill-down rows
                // are built in this loop.
                JSONObject jsonObject = StatisticRenderUtil.bloodIndexChartDesigner(diagramRender);

                diagramSwitch.setNumber(numberFlag);
                diagramSwitch.setIndexDatas(value);
                DiagramsHelper.buildDiagramsDy(diagramSwitch);

                handleArrChartData(cardMap, headMap, jsonObject);

                DrillinginHelper.saveDrillinginData(drillingDyList);
                DiagramsHelper.saveDiagramsData(dyList);
            }
        }
    }


    /**
     * Line-chart counterpart of preAndPostAnalysis: same grouping by organization and by dimension
     * group, with the same switch, drill-down and card steps per chart, and no sorting.
     */
    public static void lineChartHandler(DiagramPrepare dto) {
        List<Map<String, Object>> indexDatas = dto.getIndexDatas();
        String indexId = dto.getIndexId();
        String askIndexName = dto.getAskIndexName();
        JSONObject statisticObj = dto.getStatisticObj();
        JSONObject statisticsParam = dto.getStatisticsParam();
        Map<String, JSONArray> cardMap = dto.getCardMap();
        Map<String, JSONObject> headMap = dto.getHeadMap();
        String number = dto.getNumber();

        if (indexDatas.isEmpty()) {
            return;
        }
        JSONObject statistic = statisticObj.getJSONObject(indexId);
        JSONObject indexInfo = statisticsParam.getJSONObject(indexId);
        String dimensionNameMapStr = indexInfo.getString("dimensionNameMapStr");
        String dimensionTypeMapStr = indexInfo.getString("dimensionTypeMap");
        Map<String, String> dimensionNameMap = JSON.parseObject(dimensionNameMapStr, Map.class);
        Map<String, String> dimensionTypeMap = JSON.parseObject(dimensionTypeMapStr, Map.class);
        String analysis_type = Optional.ofNullable(statistic.getString("analysis_type")).orElseGet(() -> "");
        JSONArray statistics_dimension = Optional.ofNullable(statistic.getJSONArray("statistics_dimension")).orElseGet(() -> new JSONArray());

        List<DynamicObject> drillingDyList = new ArrayList<>(1);
        List<DynamicObject> dyList = new ArrayList<>(1);
        DrillingInfo drillingInfo = new DrillingInfo();
        drillingInfo.setIndexId(indexId);
        drillingInfo.setIndexName(askIndexName);
        drillingInfo.setStatisticObj(statisticObj);
        drillingInfo.setStatisticsParam(statisticsParam);
        drillingInfo.setDyList(drillingDyList);

        DiagramSwitch diagramSwitch = new DiagramSwitch();
        diagramSwitch.setIndexId(indexId);
        diagramSwitch.setIndexName(askIndexName);
        diagramSwitch.setStatisticObj(statisticObj);
        diagramSwitch.setStatisticsParam(statisticsParam);
        diagramSwitch.setDyList(dyList);

        DiagramRender diagramRender = new DiagramRender();
        diagramRender.setAskIndexName(askIndexName);
        diagramRender.setAnalysisType(analysis_type);
        diagramRender.setDimensionNameMap(dimensionNameMap);
        diagramRender.setDimensionTypeMap(dimensionTypeMap);
        diagramRender.setStatisticDimension(statistics_dimension);
        diagramRender.setSwitch(dto.getSwitch());

        DimGroupParam dimGroupParam = new DimGroupParam();
        dimGroupParam.setDimensionComposition("");
        dimGroupParam.setStatisticsDimension(statistics_dimension);
        dimGroupParam.setSwitch(dto.getSwitch());
        dimGroupParam.setIndexDatas(indexDatas);

        boolean assertOtherDim = assertOtherDimFn(indexDatas);
        boolean groupByOrg = shouldGroupByOrg(statistics_dimension, dimensionTypeMap);
        if (!assertOtherDim && groupByOrg) {
            Map<Object, List<Map<String, Object>>> collect = indexDatas.stream()
                    .collect(Collectors.groupingBy(e -> e.get(IndexExcelEnum.orgnazition.getCode())));
            for (Entry<Object, List<Map<String, Object>>> entry : collect.entrySet()) {
                List<Map<String, Object>> groupData = entry.getValue();
                dimGroupParam.setIndexDatas(groupData);
                Map<Object, List<Map<String, Object>>> dimGroup = dimGroupHandler(dimGroupParam);
                diagramRender.setDimGroupSize(dimGroup.size());
                diagramRender.setChartTab(dimGroupParam.getChartTab());
                for (Entry<Object, List<Map<String, Object>>> dimEntry : dimGroup.entrySet()) {
                    List<Map<String, Object>> value = dimEntry.getValue();
                    String numberFlag = DiagramsHelper.generateNumber(number);
                    diagramRender.setNumber(numberFlag);
                    diagramRender.setIndexDatas(value);
                    // The payload goes into the card map before the switch and drill-down rows are
                    // built; the map entry and DrillingInfo hold the same JSONObject.
                    JSONObject jsonObject = StatisticRenderUtil.lineChartDesigner(diagramRender);

                    handleChartData(cardMap, headMap, jsonObject);

                    diagramSwitch.setNumber(numberFlag);
                    diagramSwitch.setIndexDatas(value);
                    DiagramsHelper.buildDiagramsDy(diagramSwitch);

                    drillingInfo.setNumber(numberFlag);
                    drillingInfo.setChartData(jsonObject);
                    drillingInfo.setIndexDatas(value);
                    DrillinginHelper.buildDrillinginData(drillingInfo);
                }
            }
        } else {
            Map<Object, List<Map<String, Object>>> dimGroup = dimGroupHandler(dimGroupParam);
            diagramRender.setDimGroupSize(dimGroup.size());
            diagramRender.setChartTab(dimGroupParam.getChartTab());

            for (Entry<Object, List<Map<String, Object>>> dimEntry : dimGroup.entrySet()) {
                List<Map<String, Object>> value = dimEntry.getValue();

                String numberFlag = DiagramsHelper.generateNumber(number);
                diagramRender.setNumber(numberFlag);
                diagramRender.setIndexDatas(value);

                JSONObject jsonObject = StatisticRenderUtil.lineChartDesigner(diagramRender);

                diagramSwitch.setNumber(numberFlag);
                diagramSwitch.setIndexDatas(value);
                DiagramsHelper.buildDiagramsDy(diagramSwitch);

                drillingInfo.setNumber(numberFlag);
                drillingInfo.setChartData(jsonObject);
                drillingInfo.setIndexDatas(value);
                DrillinginHelper.buildDrillinginData(drillingInfo);

                handleChartData(cardMap, headMap, jsonObject);
            }
        }
        // Both lists are saved together after all groups.
        DiagramsHelper.saveDiagramsData(dyList);
        DrillinginHelper.saveDrillinginData(drillingDyList);
    }


    /**
     * Bar-chart handler: sorts and limits the rows like compositionAnalysis, then renders one bar
     * chart per organization and dimension group.
     */
    public static void barChartHandler(DiagramPrepare dto) {
        List<Map<String, Object>> originalIndexDatas = dto.getIndexDatas();
        String indexId = dto.getIndexId();
        String askIndexName = dto.getAskIndexName();
        JSONObject statisticObj = dto.getStatisticObj();
        JSONObject statisticsParam = dto.getStatisticsParam();
        Map<String, JSONArray> cardMap = dto.getCardMap();
        Map<String, JSONObject> headMap = dto.getHeadMap();
        String number = dto.getNumber();

        if (originalIndexDatas.isEmpty()) {
            return;
        }

        JSONObject statistic = statisticObj.getJSONObject(indexId);
        JSONObject indexInfo = statisticsParam.getJSONObject(indexId);

        String analysis_type = Optional.ofNullable(statistic.getString("analysis_type")).orElseGet(() -> "");
        String sorting_method = Optional.ofNullable(statistic.getString("sorting_method")).orElseGet(() -> "");
        JSONArray statistics_dimension = Optional.ofNullable(statistic.getJSONArray("statistics_dimension")).orElseGet(() -> new JSONArray());

        String dimensionNameMapStr = indexInfo.getString("dimensionNameMapStr");
        String dimensionTypeMapStr = indexInfo.getString("dimensionTypeMap");

        Map<String, String> dimensionNameMap = JSON.parseObject(dimensionNameMapStr, Map.class);
        Map<String, String> dimensionTypeMap = JSON.parseObject(dimensionTypeMapStr, Map.class);

        List<DynamicObject> drillingDyList = new ArrayList<>(1);
        List<DynamicObject> dyList = new ArrayList<>(1);
        DrillingInfo drillingInfo = new DrillingInfo();
        drillingInfo.setIndexId(indexId);
        drillingInfo.setIndexName(askIndexName);
        drillingInfo.setStatisticObj(statisticObj);
        drillingInfo.setStatisticsParam(statisticsParam);
        drillingInfo.setDyList(drillingDyList);

        DiagramSwitch diagramSwitch = new DiagramSwitch();
        diagramSwitch.setIndexId(indexId);
        diagramSwitch.setIndexName(askIndexName);
        diagramSwitch.setStatisticObj(statisticObj);
        diagramSwitch.setStatisticsParam(statisticsParam);
        diagramSwitch.setDyList(dyList);

        DiagramRender diagramRender = new DiagramRender();
        diagramRender.setAskIndexName(askIndexName);
        diagramRender.setAnalysisType(analysis_type);
        diagramRender.setDimensionNameMap(dimensionNameMap);
        diagramRender.setDimensionTypeMap(dimensionTypeMap);
        diagramRender.setStatisticDimension(statistics_dimension);
        diagramRender.setSwitch(dto.getSwitch());

        // Sorting happens after the render object is set up but before grouping, so every group
        // keeps the sorted order.
        List<Map<String, Object>> indexDatas = sortIndexDatas(originalIndexDatas, sorting_method, askIndexName);
        if (StringUtils.isNotEmpty(sorting_method) && !"0".equals(sorting_method)) {
            String result_limit_number = Optional.ofNullable(statistic.getString("result_limit_number")).orElseGet(() -> "");
            // Same limit rule as compositionAnalysis: it applies only for a non-empty method other
            // than "0" and a positive number.
            if (StringUtils.isNotEmpty(result_limit_number) && Integer.parseInt(result_limit_number) > 0) {
                indexDatas = indexDatas.stream().limit(Integer.parseInt(result_limit_number)).collect(Collectors.toList());
            }
        }

        DimGroupParam dimGroupParam = new DimGroupParam();
        dimGroupParam.setDimensionComposition("");
        dimGroupParam.setStatisticsDimension(statistics_dimension);
        dimGroupParam.setSwitch(dto.getSwitch());
        dimGroupParam.setIndexDatas(indexDatas);
        boolean assertOtherDim = assertOtherDimFn(indexDatas);
        boolean groupByOrg = shouldGroupByOrg(statistics_dimension, dimensionTypeMap);
        if (!assertOtherDim && groupByOrg) {
            Map<Object, List<Map<String, Object>>> collect = indexDatas.stream()
                    .collect(Collectors.groupingBy(e -> e.get(IndexExcelEnum.orgnazition.getCode())));
            for (Entry<Object, List<Map<String, Object>>> entry : collect.entrySet()) {
                List<Map<String, Object>> groupData = entry.getValue();
                dimGroupParam.setIndexDatas(groupData);
                Map<Object, List<Map<String, Object>>> dimGroup = dimGroupHandler(dimGroupParam);
                diagramRender.setDimGroupSize(dimGroup.size());
                diagramRender.setChartTab(dimGroupParam.getChartTab());
                for (Entry<Object, List<Map<String, Object>>> dimEntry : dimGroup.entrySet()) {
                    List<Map<String, Object>> value = dimEntry.getValue();
                    String numberFlag = DiagramsHelper.generateNumber(number);
                    diagramRender.setNumber(numberFlag);
                    diagramRender.setIndexDatas(value);
                    // Each bar payload is a single-object card, filed by handleChartData below.
                    JSONObject jsonObject = StatisticRenderUtil.barChartDesigner(diagramRender);

                    diagramSwitch.setNumber(numberFlag);
                    diagramSwitch.setIndexDatas(value);
                    DiagramsHelper.buildDiagramsDy(diagramSwitch);

                    drillingInfo.setNumber(numberFlag);
                    drillingInfo.setChartData(jsonObject);
                    drillingInfo.setIndexDatas(value);
                    DrillinginHelper.buildDrillinginData(drillingInfo);

                    handleChartData(cardMap, headMap, jsonObject);
                }
            }
        } else {
            Map<Object, List<Map<String, Object>>> dimGroup = dimGroupHandler(dimGroupParam);
            diagramRender.setDimGroupSize(dimGroup.size());
            diagramRender.setChartTab(dimGroupParam.getChartTab());
            for (Entry<Object, List<Map<String, Object>>> dimEntry : dimGroup.entrySet()) {
                List<Map<String, Object>> value = dimEntry.getValue();

                String numberFlag = DiagramsHelper.generateNumber(number);
                diagramRender.setNumber(numberFlag);
                diagramRender.setIndexDatas(value);
                JSONObject jsonObject = StatisticRenderUtil.barChartDesigner(diagramRender);

                diagramSwitch.setNumber(numberFlag);
                diagramSwitch.setIndexDatas(value);
                DiagramsHelper.buildDiagramsDy(diagramSwitch);

                drillingInfo.setNumber(numberFlag);
                drillingInfo.setChartData(jsonObject);
                drillingInfo.setIndexDatas(value);
                DrillinginHelper.buildDrillinginData(drillingInfo);

                handleChartData(cardMap, headMap, jsonObject);
            }
        }
        DiagramsHelper.saveDiagramsData(dyList);
        DrillinginHelper.saveDrillinginData(drillingDyList);
    }

    /**
     * Pie entry point: all pie charts are produced by pieChartUtil with the same dto, including
     * its empty-input check, sorting, limit and saving.
     */
    public static void pieChartHandler(DiagramPrepare dto) {
        dto.getIndexDatas();
        String indexId = dto.getIndexId();
        dto.getAskIndexName();
        JSONObject statisticObj = dto.getStatisticObj();
        JSONObject statisticsParam = dto.getStatisticsParam();
        dto.getCardMap();
        dto.getHeadMap();
        dto.getNumber();
        statisticObj.getJSONObject(indexId);
        statisticsParam.getJSONObject(indexId);
        pieChartUtil(dto);
    }

    /**
     * Table handler: one table per organization when the split applies, otherwise one table for
     * all rows. It never calls dimGroupHandler, so tables are not split by other dimensions. Rows
     * are sorted and limited only when the switch flag is off.
     */
    public static void tableChartHandler(DiagramPrepare dto) {
        List<Map<String, Object>> originalIndexDatas = dto.getIndexDatas();
        String indexId = dto.getIndexId();
        String askIndexName = dto.getAskIndexName();
        JSONObject statisticObj = dto.getStatisticObj();
        JSONObject statisticsParam = dto.getStatisticsParam();
        Map<String, JSONArray> cardMap = dto.getCardMap();
        Map<String, JSONObject> headMap = dto.getHeadMap();
        String number = dto.getNumber();
        // Empty input returns before anything is built or saved.
        if (originalIndexDatas.isEmpty()) {
            return;
        }
        JSONObject statistic = statisticObj.getJSONObject(indexId);

        JSONObject indexInfo = statisticsParam.getJSONObject(indexId);

        String analysis_type = Optional.ofNullable(statistic.getString("analysis_type")).orElseGet(() -> "");
        String sorting_method = Optional.ofNullable(statistic.getString("sorting_method")).orElseGet(() -> "");
        JSONArray statistics_dimension = Optional.ofNullable(statistic.getJSONArray("statistics_dimension")).orElseGet(() -> new JSONArray());

        String dimensionNameMapStr = indexInfo.getString("dimensionNameMapStr");
        String dimensionTypeMapStr = indexInfo.getString("dimensionTypeMap");
        Map<String, String> dimensionNameMap = JSON.parseObject(dimensionNameMapStr, Map.class);
        Map<String, String> dimensionTypeMap = JSON.parseObject(dimensionTypeMapStr, Map.class);

        // With the switch flag on, rows keep the caller's order and count, since neither sorting
        // nor the limit runs.
        List<Map<String, Object>> indexDatas = originalIndexDatas;
        if (!dto.getSwitch()) {
            indexDatas = sortIndexDatas(originalIndexDatas, sorting_method, askIndexName);
            if (StringUtils.isNotEmpty(sorting_method) && !"0".equals(sorting_method)) {
                String result_limit_number = Optional.ofNullable(statistic.getString("result_limit_number")).orElseGet(() -> "");
                if (StringUtils.isNotEmpty(result_limit_number) && Integer.parseInt(result_limit_number) > 0) {
                    indexDatas = indexDatas.stream().limit(Integer.parseInt(result_limit_number)).collect(Collectors.toList());
                }
            }
        }
        List<DynamicObject> drillingDyList = new ArrayList<>(1);
        List<DynamicObject> dyList = new ArrayList<>(1);
        DrillingInfo drillingInfo = new DrillingInfo();
        drillingInfo.setIndexId(indexId);
        drillingInfo.setIndexName(askIndexName);
        drillingInfo.setStatisticObj(statisticObj);
        drillingInfo.setStatisticsParam(statisticsParam);
        drillingInfo.setDyList(drillingDyList);

        DiagramSwitch diagramSwitch = new DiagramSwitch();
        diagramSwitch.setIndexId(indexId);
        diagramSwitch.setIndexName(askIndexName);
        diagramSwitch.setStatisticObj(statisticObj);
        diagramSwitch.setStatisticsParam(statisticsParam);
        diagramSwitch.setDyList(dyList);

        DiagramRender diagramRender = new DiagramRender();
        diagramRender.setAskIndexName(askIndexName);
        diagramRender.setAnalysisType(analysis_type);
        diagramRender.setDimensionNameMap(dimensionNameMap);
        diagramRender.setDimensionTypeMap(dimensionTypeMap);
        diagramRender.setStatisticDimension(statistics_dimension);
        diagramRender.setSwitch(dto.getSwitch());
        // Only the table renderer receives the original rows alongside the displayed ones.
        diagramRender.setOriginDatas(dto.getOriginDatas());
        boolean assertOtherDim = assertOtherDimFn(indexDatas);
        boolean groupByOrg = shouldGroupByOrg(statistics_dimension, dimensionTypeMap);
        // assertOtherDimFn runs on the possibly trimmed list, as in the other handlers.
        if (!assertOtherDim && groupByOrg) {
            Map<Object, List<Map<String, Object>>> collect = indexDatas.stream()
                    .collect(Collectors.groupingBy(e -> e.get(IndexExcelEnum.orgnazition.getCode())));
            for (Entry<Object, List<Map<String, Object>>> entry : collect.entrySet()) {
                List<Map<String, Object>> groupData = entry.getValue();

                // One number per organization table ties its payload, switch row and drill-down
                // row together.
                String numberFlag = DiagramsHelper.generateNumber(number);
                diagramRender.setNumber(numberFlag);
                diagramRender.setIndexDatas(groupData);
                JSONObject jsonObject = StatisticRenderUtil.tableDesigner(diagramRender);

                diagramSwitch.setNumber(numberFlag);
                diagramSwitch.setIndexDatas(groupData);
                DiagramsHelper.buildDiagramsDy(diagramSwitch);

                drillingInfo.setNumber(numberFlag);
                drillingInfo.setChartData(jsonObject);
                drillingInfo.setIndexDatas(groupData);
                DrillinginHelper.buildDrillinginData(drillingInfo);

                handleChartData(cardMap, headMap, jsonObject);
            }
        } else {
            // Single table: one number, one payload, one switch row and one drill-down row for all
            // rows.
            String numberFlag = DiagramsHelper.generateNumber(number);
            diagramRender.setNumber(numberFlag);
            diagramRender.setIndexDatas(indexDatas);
            JSONObject jsonObject = StatisticRenderUtil.tableDesigner(diagramRender);

            drillingInfo.setNumber(numberFlag);
            drillingInfo.setChartData(jsonObject);
            drillingInfo.setIndexDatas(indexDatas);
            DrillinginHelper.buildDrillinginData(drillingInfo);

            diagramSwitch.setNumber(numberFlag);
            diagramSwitch.setIndexDatas(indexDatas);
            DiagramsHelper.buildDiagramsDy(diagramSwitch);

            handleChartData(cardMap, headMap, jsonObject);
        }
        DiagramsHelper.saveDiagramsData(dyList);
        DrillinginHelper.saveDrillinginData(drillingDyList);
    }

    /**
     * Renders one indicator card per row and records only drill-down rows, no switch rows, then
     * saves them.
     */
    public static void numberCardHandler(DiagramPrepare dto) {
        List<Map<String, Object>> indexDatas = dto.getIndexDatas();
        String indexId = dto.getIndexId();
        String askIndexName = dto.getAskIndexName();
        JSONObject statisticObj = dto.getStatisticObj();
        JSONObject statisticsParam = dto.getStatisticsParam();
        Map<String, JSONArray> cardMap = dto.getCardMap();
        Map<String, JSONObject> headMap = dto.getHeadMap();
        String number = dto.getNumber();
        if (indexDatas.isEmpty()) {
            return;
        }
        JSONObject statistic = statisticObj.getJSONObject(indexId);
        statisticsParam.getJSONObject(indexId);

        String analysis_type = Optional.ofNullable(statistic.getString("analysis_type")).orElseGet(() -> "");

        // Only the drill-down list exists here because cards are not recorded as switchable
        // diagrams.
        List<DynamicObject> drillingDyList = new ArrayList<>(1);
        DrillingInfo drillingInfo = new DrillingInfo();
        drillingInfo.setIndexId(indexId);
        drillingInfo.setIndexName(askIndexName);
        drillingInfo.setStatisticObj(statisticObj);
        drillingInfo.setStatisticsParam(statisticsParam);
        drillingInfo.setDyList(drillingDyList);

        DiagramRender diagramRender = new DiagramRender();
        diagramRender.setAskIndexName(askIndexName);
        diagramRender.setAnalysisType(analysis_type);
        diagramRender.setSwitch(dto.getSwitch());
        JSONArray statistics_dimension = Optional.ofNullable(statistic.getJSONArray("statistics_dimension")).orElseGet(() -> new JSONArray());
        diagramRender.setStatisticDimension(statistics_dimension);
        // Each row gets its own number and a one-row list, as in the card loop of
        // comprehensiveAnalysis.
        for (Map<String, Object> data : indexDatas) {
            String numberFlag = DiagramsHelper.generateNumber(number);
            diagramRender.setNumber(numberFlag);
            diagramRender.setIndexDatas(Collections.singletonList(data));
            JSONObject jsonObject = StatisticRenderUtil.indicatorCardDesigner(diagramRender);

            drillingInfo.setNumber(numberFlag);
            drillingInfo.setChartData(jsonObject);
            drillingInfo.setIndexDatas(Collections.singletonList(data));
            DrillinginHelper.buildDrillinginData(drillingInfo);

            handleArrChartData(cardMap, headMap, jsonObject);
        }
        // Drill-down rows are saved after every card has been built.
        DrillinginHelper.saveDrillinginData(drillingDyList);
    }


    /**
     * Files one payload whose "data" may be an array of cards or a single card into cardMap and
     * headerMap. When the header says show, cards are grouped under "org_period_masterIndex";
     * otherwise they go into a shared "show:false" bucket unless their index repeats that bucket's
     * first card. Both maps are mutated in place and belong to the caller.
     */
    private static void handleArrChartData(Map<String, JSONArray> cardMap, Map<String, JSONObject> headerMap, JSONObject chartData) {
        JSONObject header = chartData.getJSONObject("header");
        JSONArray cards = new JSONArray();
        // When "data" holds a single object, reading it as an array fails and the catch wraps that
        // object in a one-element array, so the code below always walks a list of cards.
        try {
            cards = chartData.getJSONArray("data");
        } catch (Exception e) {
            JSONObject data = chartData.getJSONObject("data");
            cards.add(data);
        }
        // A header counts as shown only when it exists and its "show" flag is true.
        if (!Objects.isNull(header) && header.getBoolean("show")) {
            String org = header.getString("org");
            String period = header.getString("period");
            // The group key uses the master index of the first card; with no cards the index part
            // is empty.
            String index = !CollectionUtils.isEmpty(cards) ? cards.getJSONObject(0).getString("masterIndex") : "";
            // Example: org "O1", period "P1", masterIndex "I1" give key "O1_P1_I1"; a later
            // payload with the same three values joins that entry.
            String key = org + "_" + period + "_" + index;
            // Cards append to an existing entry, so repeated calls with the same key build one
            // combined list.
            cardMap.computeIfAbsent(key, k -> new JSONArray()).addAll(cards);
            // The last header written for a key wins.
            headerMap.put(key, header);
        } else {
            String key = "show:false";
            // existCard is read once before the loop, so cards added during this call are not
            // compared against each other.
            JSONArray existCard = cardMap.get(key);
            for (int i = 0; i < cards.size(); i++) {
                JSONObject card = cards.getJSONObject(i);
                if (!CollectionUtils.isEmpty(existCard)) {
                    String oldIndex = existCard.getJSONObject(0).getString("index");
                    String nowIndex = card.getString("index");
                    if (Objects.equals(nowIndex, oldIndex)) {
                        // A card whose index equals that of the bucket's first card moves to a
                        // fresh random key. The key is not reset afterward, so following cards of
                        // this payload join that new key unless they also match, which starts
                        // another one.
                        key = UUID.randomUUID().toString();
                    }
                }
                cardMap.computeIfAbsent(key, k -> new JSONArray()).add(card);
                // Under the show:false path the header stored is whatever the payload had,
                // possibly null.
                headerMap.put(key, header);
            }
        }
    }

    /**
     * Pie-chart worker for pieChartHandler. It sorts and limits the rows, splits them by
     * organization when that applies, and renders one pie per dimension group. Each pie gets a
     * switch row, a drill-down row and an array-style card entry, and both lists are saved at the
     * end.
     */
    private static void pieChartUtil(DiagramPrepare dto) {
        List<Map<String, Object>> originalIndexDatas = dto.getIndexDatas();
        String indexId = dto.getIndexId();
        String askIndexName = dto.getAskIndexName();
        JSONObject statisticObj = dto.getStatisticObj();
        JSONObject statisticsParam = dto.getStatisticsParam();
        Map<String, JSONArray> cardMap = dto.getCardMap();
        Map<String, JSONObject> headMap = dto.getHeadMap();
        String number = dto.getNumber();

        JSONObject indexInfo = statisticsParam.getJSONObject(indexId);
        JSONObject statistic = statisticObj.getJSONObject(indexId);
        // The settings are fetched before this check, but nothing is built or saved for empty
        // input.
        if (originalIndexDatas.isEmpty()) {
            return;
        }
        String dimensionNameMapStr = indexInfo.getString("dimensionNameMapStr");
        String dimensionTypeMapStr = indexInfo.getString("dimensionTypeMap");

        Map<String, String> dimensionNameMap = JSON.parseObject(dimensionNameMapStr, Map.class);
        Map<String, String> dimensionTypeMap = JSON.parseObject(dimensionTypeMapStr, Map.class);

        String analysis_type = Optional.ofNullable(statistic.getString("analysis_type")).orElseGet(() -> "");

        JSONArray statistics_dimension = Optional.ofNullable(statistic.getJSONArray("statistics_dimension")).orElseGet(() -> new JSONArray());
        // Unlike the other sorted handlers, the dimension composition is passed on to the pies and
        // to the tab choice.
        String dimension_composition = Optional.ofNullable(statistic.getString("dimension_composition")).orElseGet(() -> "");
        String sorting_method = Optional.ofNullable(statistic.getString("sorting_method")).orElseGet(() -> "");

        // Same sort-and-limit rule as barChartHandler; rows get a "value" entry and are copies.
        List<Map<String, Object>> indexDatas = sortIndexDatas(originalIndexDatas, sorting_method, askIndexName);
        if (StringUtils.isNotEmpty(sorting_method) && !"0".equals(sorting_method)) {
            String result_limit_number = Optional.ofNullable(statistic.getString("result_limit_number")).orElseGet(() -> "");
            if (StringUtils.isNotEmpty(result_limit_number) && Integer.parseInt(result_limit_number) > 0) {
                indexDatas = indexDatas.stream().limit(Integer.parseInt(result_limit_number)).collect(Collectors.toList());
            }
        }


        List<DynamicObject> dyList = new ArrayList<>(1);
        List<DynamicObject> drillingDyList = new ArrayList<>(1);
        DrillingInfo drillingInfo = new DrillingInfo();
        drillingInfo.setIndexId(indexId);
        drillingInfo.setIndexName(askIndexName);
        drillingInfo.setStatisticObj(statisticObj);
        drillingInfo.setStatisticsParam(statisticsParam);
        drillingInfo.setDyList(drillingDyList);

        DiagramSwitch diagramSwitch = new DiagramSwitch();
        diagramSwitch.setIndexId(indexId);
        diagramSwitch.setIndexName(askIndexName);
        diagramSwitch.setStatisticObj(statisticObj);
        diagramSwitch.setStatisticsParam(statisticsParam);
        diagramSwitch.setDyList(dyList);

        DiagramRender diagramRender = new DiagramRender();
        diagramRender.setAskIndexName(askIndexName);
        diagramRender.setAnalysisType(analysis_type);
        diagramRender.setDimensionNameMap(dimensionNameMap);
        diagramRender.setDimensionComposition(dimension_composition);
        diagramRender.setDimensionTypeMap(dimensionTypeMap);
        diagramRender.setStatisticDimension(statistics_dimension);
        diagramRender.setSwitch(dto.getSwitch());
        DimGroupParam dimGroupParam = new DimGroupParam();
        dimGroupParam.setDimensionComposition(dimension_composition);
        dimGroupParam.setStatisticsDimension(statistics_dimension);
        dimGroupParam.setSwitch(dto.getSwitch());
        dimGroupParam.setIndexDatas(indexDatas);

        boolean assertOtherDim = assertOtherDimFn(indexDatas);
        boolean groupByOrg = shouldGroupByOrg(statistics_dimension, dimensionTypeMap);
        if (!assertOtherDim && groupByOrg) {
            Map<Object, List<Map<String, Object>>> orgCollect = indexDatas.stream()
                    .collect(Collectors.groupingBy(e -> e.get(IndexExcelEnum.orgnazition.getCode())));
            for (Entry<Object, List<Map<String, Object>>> orgentry : orgCollect.entrySet()) {
                List<Map<String, Object>> groupData = orgentry.getValue();
                dimGroupParam.setIndexDatas(groupData);
                Map<Object, List<Map<String, Object>>> dimGroup = dimGroupHandler(dimGroupParam);
                diagramRender.setDimGroupSize(dimGroup.size());
                diagramRender.setChartTab(dimGroupParam.getChartTab());
                for (Entry<Object, List<Map<String, Object>>> dimEntry : dimGroup.entrySet()) {
                    List<Map<String, Object>> value = dimEntry.getValue();
                    String numberFlag = DiagramsHelper.generateNumber(number);
                    diagramRender.setNumber(numberFlag);
                    diagramRender.setIndexDatas(value);
                    // Pie payloads can carry several cards under "data", hence handleArrChartData
                    // below.
                    JSONObject jsonObject = StatisticRenderUtil.pieDimensionChartDesigner(diagramRender);

                    diagramSwitch.setNumber(numberFlag);
                    diagramSwitch.setIndexDatas(value);
                    DiagramsHelper.buildDiagramsDy(diagramSwitch);

                    drillingInfo.setNumber(numberFlag);
                    drillingInfo.setChartData(jsonObject);
                    drillingInfo.setIndexDatas(value);
                    DrillinginHelper.buildDrillinginData(drillingInfo);

                    handleArrChartData(cardMap, headMap, jsonObject);
                }
            }
        } else {
            Map<Object, List<Map<String, Object>>> dimGroup = dimGroupHandler(dimGroupParam);
            diagramRender.setDimGroupSize(dimGroup.size());
            diagramRender.setChartTab(dimGroupParam.getChartTab());
            for (Entry<Object, List<Map<String, Object>>> dimEntry : dimGroup.entrySet()) {
                List<Map<String, Object>> value = dimEntry.getValue();
                String numberFlag = DiagramsHelper.generateNumber(number);
                diagramRender.setNumber(numberFlag);
                diagramRender.setIndexDatas(value);
                JSONObject jsonObject = StatisticRenderUtil.pieDimensionChartDesigner(diagramRender);

                diagramSwitch.setNumber(numberFlag);
                diagramSwitch.setIndexDatas(value);
                DiagramsHelper.buildDiagramsDy(diagramSwitch);

                drillingInfo.setNumber(numberFlag);
                drillingInfo.setChartData(jsonObject);
                drillingInfo.setIndexDatas(value);
                DrillinginHelper.buildDrillinginData(drillingInfo);

                handleArrChartData(cardMap, headMap, jsonObject);
            }
        }
        // Both lists are saved once, after all organizations and groups.
        DiagramsHelper.saveDiagramsData(dyList);
        DrillinginHelper.saveDrillinginData(drillingDyList);
    }


    /**
     * Files a payload with one object under "data" into the card and header maps. Shown headers
     * give the key "org_period_masterIndex". Otherwise the card goes to "show:false", or to a
     * fresh random key when its index equals that of the bucket's first card.
     */
    private static void handleChartData(Map<String, JSONArray> cardMap, Map<String, JSONObject> headerMap, JSONObject chartData) {
        JSONObject header = chartData.getJSONObject("header");
        JSONObject data = chartData.getJSONObject("data");
        // A missing header, or one whose show flag is false, goes to the hidden bucket.
        if (!Objects.isNull(header) && header.getBoolean("show")) {
            String org = header.getString("org");
            String period = header.getString("period");
            // The key uses this payload's own master index; payloads agreeing on org, period and
            // master index share one card list.
            String index = data.getString("masterIndex");
            String key = org + "_" + period + "_" + index;
            cardMap.computeIfAbsent(key, k -> new JSONArray()).add(data);
            headerMap.put(key, header);
        } else {
            String key = "show:false";
            // Hidden cards always get a fresh header holding only show=false, replacing whatever
            // the payload carried.
            header = new JSONObject();
            header.put("show", false);
            JSONArray existCard = cardMap.get(key);
            if (!CollectionUtils.isEmpty(existCard)) {
                String oldIndex = existCard.getJSONObject(0).getString("index");
                String nowIndex = data.getString("index");
                // Example: the bucket's first card has index "I1"; a new card with index "I1" gets
                // its own UUID entry, while one with "I2" joins "show:false".
                if (Objects.equals(nowIndex, oldIndex)) {
                    key = UUID.randomUUID().toString();
                }
            }
            cardMap.computeIfAbsent(key, k -> new JSONArray()).add(data);
            headerMap.put(key, header);
        }
    }

    /**
     * Returns copies of the rows, each with a "value" entry, sorted when sortMethod is "1"
     * (ascending) or "2" (descending). Rows with an empty value always go last. For the asked
     * index the value is the row's actual value; otherwise it is the value of the derived
     * indicator named after the asked index. Null or empty input is returned as it is.
     */
    private static List<Map<String, Object>> sortIndexDatas(List<Map<String, Object>> indexDatas, String sortMethod, String askIndexName) {
        if (CollectionUtils.isEmpty(indexDatas)) {
            return indexDatas;
        }
        // Only the first row decides where values come from: if it belongs to the asked index,
        // every row uses its actual value.
        boolean masterIndexEq = indexDatas.get(0).get(IndexExcelEnum.index.getCode()).equals(askIndexName);
        // The JSON round trip deep-copies the rows so that adding "value" leaves the caller's maps
        // untouched.
        String str = JSON.toJSONString(indexDatas);
        List<Map<String, Object>> indexDataCopy = (List) JSONArray.parseArray(str, Map.class);
        for (Map<String, Object> index : indexDataCopy) {
            Object val = index.get(IndexExcelEnum.actualValue.getCode());
            // Rows of another index take the value of their first derived indicator whose name
            // equals the asked index name, or "" when there is none, and so sort last.
            if (!masterIndexEq) {
                JSONArray deriveIndex = Optional.ofNullable((JSONArray) index.get(IndexExcelEnum.deriveIndex.getCode())).orElseGet(() -> new JSONArray());
                List<JSONObject> askIndex = deriveIndex.stream().map(a -> (JSONObject) a).filter(v -> askIndexName.equals(v.getString("name"))).collect(Collectors.toList());
                if (!askIndex.isEmpty()) {
                    val = askIndex.get(0).getString("value");
                } else {
                    val = "";
                }
            }
            index.put("value", val);
        }
        // Any other method, including "0" or empty, returns the copies in their original order.
        if (!"1".equals(sortMethod) && !"2".equals(sortMethod)) {
            return indexDataCopy;
        }
        // Null values and values that print as empty are split off so that they never take part in
        // comparisons.
        List<Map<String, Object>> nullDatas = indexDataCopy.stream().filter(e -> Objects.isNull(e.get("value")) || StringUtils.isEmpty(e.get("value") + "")).collect(Collectors.toList());
        List<Map<String, Object>> canSortDatas = indexDataCopy.stream().filter(e -> Objects.nonNull(e.get("value")) && !StringUtils.isEmpty(e.get("value") + "")).collect(Collectors.toList());
        // When nothing is sortable, nullDatas already holds every row, in original order.
        if (CollectionUtils.isEmpty(canSortDatas)) {
            return nullDatas;
        }

        // Values are compared as numbers after stripping "%", so "10%" ranks above "9". If either
        // side does not parse, the two strings are compared as text instead.
        Comparator<Map<String, Object>> comparator = (map1, map2) -> {
            String str1 = String.valueOf(map1.get("value")).replace("%", "");
            String str2 = String.valueOf(map2.get("value")).replace("%", "");
            try {
                BigDecimal bd1 = new BigDecimal(str1);
                BigDecimal bd2 = new BigDecimal(str2);
                return bd1.compareTo(bd2);
            } catch (NumberFormatException e) {
                return str1.compareTo(str2);
            }
        };

        // Example: values "10%", "2%", "5" and "" give 2%, 5, 10% with "1", and 10%, 5, 2% with
        // "2", with the empty row last in both cases.
        if ("1".equals(sortMethod)) {
            canSortDatas.sort(comparator);
        } else if ("2".equals(sortMethod)) {
            canSortDatas.sort(comparator.reversed());
        }

        // Empty-valued rows keep their original relative order behind the sorted ones.
        canSortDatas.addAll(nullDatas);

        return canSortDatas;
    }

    /**
     * Returns true when the organization split must be skipped: one row or none, or rows whose
     * other-dimension sets all equal the first row's set of at most one entry. Returns false as
     * soon as the first row has more than one other dimension, without checking the rest.
     */
    private static boolean assertOtherDimFn(List<Map<String, Object>> indexDatas) {
        // A single row or an empty list never needs splitting.
        if (indexDatas.size() <= 1) {
            return true;
        }
        JSONObject otherDimension = Optional.ofNullable((JSONObject) indexDatas.get(0).get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject());
        // Example: a first row with {region, product} returns false here at once.
        if (otherDimension.size() > 1) {
            return false;
        }
        // Example: rows {region=East} and {region=West} differ, so the method returns false and
        // the split can happen; two rows both {region=East} return true.
        return indexDatas.stream().allMatch(map -> {
            JSONObject preOtherDimension = Optional.ofNullable((JSONObject) map.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject());
            return Objects.equals(preOtherDimension, otherDimension);
        });
    }

    // Splits the data into chart tabs by one of the other dimensions; everything stays in one group when switching or when there are too many dimensions.
    private static Map<Object, List<Map<String, Object>>> dimGroupHandler(DimGroupParam param) {
        // The rows given in param are split; the chart tab chosen for them is written back to
        // param for the caller to copy.
        List<Map<String, Object>> indexDatas = param.getIndexDatas();
        boolean isSwitch = param.getSwitch();
        Map<Object, List<Map<String, Object>>> maps = new HashMap<>(1);
        // When switching, all rows form one group and the chart tab is not written, so param keeps
        // the tab from any earlier call.
        if (isSwitch) {
            maps.put("one", indexDatas);
            return maps;
        }
        String dimensionComposition = param.getDimensionComposition();
        JSONArray statisticsDimension = param.getStatisticsDimension();
        // Statistics dimensions plus the dimension composition, when present, are the dimensions
        // to avoid as tab keys.
        JSONArray allDimension = new JSONArray();
        allDimension.addAll(statisticsDimension);
        if (!StringUtils.isEmpty(dimensionComposition)) {
            allDimension.add(dimensionComposition);
        }
        Map<String, Set<Object>> dimensionMap = new HashMap<>(1);
        // size is the minimum number of other dimensions the first row needs before a tab is
        // chosen; transferSize is the count at which grouping is abandoned. Each of period and
        // organization that varies across the rows lowers both by one.
        int transferSize = 4;
        int size = 3;
        Set<Object> periodSet = indexDatas.stream().map(e -> e.get(IndexExcelEnum.period.getCode())).collect(Collectors.toSet());
        Set<Object> orgSet = indexDatas.stream().map(e -> e.get(IndexExcelEnum.orgnazition.getCode())).collect(Collectors.toSet());
        // Example: two distinct periods and one organization give size 2 and transferSize 3.
        if (periodSet.size() > 1) {
            size--;
            transferSize--;
        }
        if (orgSet.size() > 1) {
            size--;
            transferSize--;
        }
        List<JSONObject> dimList = indexDatas.stream().map(index -> Optional.ofNullable((JSONObject) index.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject())).collect(Collectors.toList());
        // If the first row already has transferSize or more other dimensions, all rows stay in one
        // group and the tab is left as before. Example: transferSize 3 with 3 other dimensions
        // gives one group.
        if (dimList.size() > 0) {
            int dimSize = dimList.get(0).size();
            if (dimSize >= transferSize) {
                maps.put("one", indexDatas);
                return maps;
            }
        }
        // Collects, per prefixed dimension key, the set of distinct values seen across all rows.
        for (JSONObject dim : dimList) {
            for (Entry<String, Object> entry : dim.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                dimensionMap.computeIfAbsent(StatisticRenderUtil.prefixOtherDimension + key, k -> new HashSet<>(1)).add(value);
            }
        }
        // The keys are sorted by distinct-value count and then reversed, so the list runs from
        // most to fewest distinct values.
        List<String> dimensionKeys = dimensionMap.entrySet().stream().sorted(Comparator.comparingInt((Entry<String, Set<Object>> e) -> e.getValue().size())).map(Entry::getKey).collect(Collectors.toList());
        Collections.reverse(dimensionKeys);
        // The tab label comes from the first row's values.
        JSONObject groupDimension = indexDatas.isEmpty() ? new JSONObject() : Optional.ofNullable((JSONObject) indexDatas.get(0).get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject());
        Tuple<String, String> chartTab = getChartTab(groupDimension, dimensionKeys, allDimension, size);
        param.setChartTab(chartTab);
        String tabKey = chartTab.item2;
        // No usable tab key means one group holding all rows.
        if (StringUtils.isEmpty(tabKey)) {
            maps.put("one", indexDatas);
            return maps;
        }
        // Rows are grouped by their value for the tab key, so each distinct value becomes one
        // chart.
        for (Map<String, Object> map : indexDatas) {
            JSONObject originalOtherDimension = Optional.ofNullable((JSONObject) map.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject());
            JSONObject otherDimension = JSONObject.parseObject(JSON.toJSONString(originalOtherDimension));
            String key = "";
            if (otherDimension.containsKey(tabKey)) {
                key = otherDimension.getString(tabKey);
            } else {
                // When the key is not among a row's other dimensions, a top-level field of that
                // name is read, and rows with neither share the "" group.
                key = Optional.ofNullable((String) map.get(tabKey)).orElseGet(() -> "");
            }
            maps.computeIfAbsent(key, k -> new ArrayList<>()).add(map);
        }
        return maps;
    }

    /**
     * Chooses the grouping key and its label from the first row's other dimensions, and only when
     * the row has at least size of them. The key chosen is the one with the fewest distinct values
     * that is not in statisticDimension; if that gives no label, the key with the fewest values is
     * used anyway. Returns ("-" + label, key), or ("", "") when no tab applies.
     */
    private static Tuple<String, String> getChartTab(JSONObject otherDimension, List<String> dimensionKeys, JSONArray statisticDimension, int size) {
        String tab = "";
        String tabKey = "";
        // Below the threshold, tab and key stay empty and the caller keeps all rows together.
        if (otherDimension.size() >= size) {
            // The scan starts at the end of the list, so keys with fewer distinct values are tried
            // first.
            for (int i = dimensionKeys.size() - 1; i >= 0; i--) {
                String key = dimensionKeys.get(i).replace(StatisticRenderUtil.prefixOtherDimension, "");
                // The prefix is removed before the check because statisticDimension holds plain
                // dimension keys.
                if (!statisticDimension.contains(key)) {
                    // Example: keys ordered dept(5), product(3), channel(2) with channel in
                    // statisticDimension: the scan skips channel and picks product, giving ("-" +
                    // first row's product value, "product").
                    tab = otherDimension.getString(key);
                    tabKey = key;
                    break;
                }
            }
            // A missing or empty label, including a key absent from the first row, falls back to
            // the key with the fewest distinct values, even when that is a statistics dimension.
            if (kd.bos.orm.util.StringUtils.isEmpty(tab)) {
                String key = dimensionKeys.get(dimensionKeys.size() - 1).replace(StatisticRenderUtil.prefixOtherDimension, "");
                tab = otherDimension.getString(key);
                tabKey = key;
            }
        }
        // The leading "-" is added only to a non-empty label; an empty label stays "".
        if (!StringUtils.isEmpty(tab)) {
            tab = "-" + tab;
        }
        return new Tuple<>(tab, tabKey);
    }

    /**
     * Returns true when rows may be split by organization, meaning the dimension of type "0" is
     * not already a statistics dimension.
     */
    private static boolean shouldGroupByOrg(JSONArray statistics_dimension, Map<String, String> dimensionTypeMap) {
        // dimensionTypeMap must hold a dimension of type "0"; without one, get() throws
        // NoSuchElementException. With several, the first found in map iteration order is used.
        String orgDimensionKey = dimensionTypeMap.entrySet().stream().filter(e -> e.getValue().equals("0")).findFirst().get().getKey();
        // Example: statistics_dimension ["org1"] with org1 of type "0" returns false, so callers
        // render the organizations together in one chart.
        if (statistics_dimension.contains(orgDimensionKey)) {
            return false;
        }
        return true;
    }
}
