/*
 * Answers one fetch request of every scene but index analysis (index query, diagnosis and the
 * others DataFetchUtil hands over). The request map of DataFetchUtil (index, sceneType, dimension,
 * dimensionTypeMap, periodSource and the combine, priorPeriod, samePeriod and auxiliaryChart
 * period maps) is mapped onto the keys IndexQueryUtil.assemblyIndex reads, and assemblyIndex is
 * run for the asked company and for every company mapped to the same industry, because industry
 * ranks, medians and the company's rank among its peers need their rows. Auxiliary chart periods
 * that the main request does not cover under their change type are fetched by a second request.
 * The rows are then computed like MetricDynamicCalculation's: industry rank and median per group
 * of companies, and per row the comparison figures against the prior and same-period rows found
 * by position (IndexAnalysisDimensionCalculation). Each index row's budget and rank scores are
 * averaged by EnterpriseDimensionCalculation into ability scores ("abilities", one per index
 * dimension) and a company score ("overall"), ranked within the industry and compared with the
 * prior and same periods. The result has the shape of MetricDynamicCalculation.query ("index",
 * "chart", "periods", "askIndexName", "indexId", "otherDimension", "otherDimensionValue") plus
 * what BaseRenderHandler reads ("abilities", "overall", "isMonth", "drawOrNot", "indexLabel" and
 * the prior and same period names), and is an error map when no row of the asked company falls in
 * an asked period.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.assistant.common.enums.AgentIndexEnum;
import kd.fi.psa.assistant.common.enums.IndexErrorEnum;
import kd.fi.psa.assistant.common.enums.VariationTypeEnum;
import kd.fi.psa.assistant.common.pojo.EnterpriseDimension;
import kd.fi.psa.assistant.common.pojo.EnterpriseSum;
import kd.fi.psa.assistant.common.pojo.IndexExcel;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state between calls: each query builds its own lists and maps, so concurrent requests
 * share only the services they call.
 */
public class IndexDynamicCalculation {

    private static final Log logger = LogFactory.getLog(IndexDynamicCalculation.class);

    /**
     * The order of the steps matters. Rows are fetched first. Industry rank and median are then
     * set per group, because calculate reads them on the row itself and on its prior and
     * same-period rows. Rounding runs only after every row is calculated, so each comparison reads
     * unrounded values. The enterprise scores come last, because they read the rounded budget and
     * rank scores.
     */
    public static Map<String, Object> query(Map<String, Object> params) {
        logger.info("<cwzdfx>--IndexDynamicCalculation查询参数入 {}", JSON.toJSONString(params));
        // A request without "index" gives an empty map, so the id and name become "". A present
        // key whose value is null becomes the text "null" through String.valueOf.
        Map<String, Object> index = (Map<String, Object>) Optional.ofNullable(params.get("index")).orElseGet(HashMap::new);
        String indexId = String.valueOf(index.getOrDefault("id", ""));
        String indexName = String.valueOf(index.getOrDefault("name", ""));
        PeriodList combine = new PeriodList(params.get("combine"));
        PeriodList prior = new PeriodList(params.get("priorPeriod"));
        PeriodList same = new PeriodList(params.get("samePeriod"));
        PeriodList chart = new PeriodList(params.get("auxiliaryChart"));
        List<Map<String, Object>> dimensionList = (List<Map<String, Object>>) Optional.ofNullable(params.get("dimension")).orElseGet(ArrayList::new);
        JSONObject dimensionTypeMap = (JSONObject) Optional.ofNullable(params.get("dimensionTypeMap")).orElseGet(JSONObject::new);
        // A non-numeric id leaves agentIndex null. indexType then falls back to the actual-value
        // type, and drillable returns every row unchanged.
        DynamicObject agentIndex = StringUtils.isNumeric(indexId) ? BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(indexId), "psa_agentindex") : null;
        String indexType = indexType(agentIndex, indexName);

        // assemblyIndex的入参：问询、上期、同期期间及变动类型，指标、维度、组织
        Map<String, Object> request = new HashMap<>(20);
        // Each period list goes in as an id list paired with its own change type key, which
        // assemblyIndex reads side by side.
        request.put("fgptasIndexId", indexId);
        request.put("indexName", indexName);
        request.put("indexLabel", indexName);
        request.put("indexType", indexType);
        request.put("sceneType", params.get("sceneType"));
        request.put("periodSource", params.get("periodSource"));
        request.put("dimensionTypeMap", dimensionTypeMap);
        request.put("dimensionList", dimensionList);
        request.put("combineIds", combine.ids);
        request.put("changeType", combine.changeType);
        request.put("priorPeriodIds", prior.ids);
        request.put("lastChangeType", prior.changeType);
        request.put("priorYearPeriodIds", same.ids);
        request.put("lastYearChangeType", same.changeType);
        request.put("auxiliaryChartIds", chart.ids);
        request.put("chartChangeType", chart.changeType);
        // 辅助图表期间不在上述期间（同变动类型）内的，单独取数
        List<String> chartOnlyIds = chart.ids.stream()
                .filter(id -> !combine.covers(chart.changeType, id) && !prior.covers(chart.changeType, id) && !same.covers(chart.changeType, id))
                .collect(Collectors.toList());
        // The chart request copies the main request and swaps only the period keys, so the
        // chart-only ids are fetched as the main period with no prior or same period. Example:
        // chart ids [a, b, c] of the combine's change type, with combine [b, c], leaves [a]. A
        // chart of another change type refetches all its ids, because covers requires an equal
        // change type.
        Map<String, Object> chartRequest = new HashMap<>(request);
        chartRequest.put("combineIds", chartOnlyIds);
        chartRequest.put("changeType", chart.changeType);
        chartRequest.put("priorPeriodIds", Collections.emptyList());
        chartRequest.put("lastChangeType", "");
        chartRequest.put("priorYearPeriodIds", Collections.emptyList());
        chartRequest.put("lastYearChangeType", "");

        // 组织维度（类型0）与其余维度
        String orgKey = "";
        String orgId = "";
        String orgName = "";
        JSONObject otherDimension = new JSONObject();
        JSONObject otherDimensionValue = new JSONObject();
        for (Map<String, Object> dimension : dimensionList) {
            String dimensionNumber = String.valueOf(dimension.get("dimension_number"));
            List<Map<String, Object>> values = (List<Map<String, Object>>) dimension.get("value");
            // Only the first value of a dimension is used. A dimension whose first value has no id
            // is skipped altogether.
            if (values == null || values.isEmpty() || values.get(0).get("id") == null) {
                continue;
            }
            // dimensionTypeMap maps a dimension number to its type. If several dimensions are of
            // type "0", the last one in the list wins.
            if ("0".equals(dimensionTypeMap.getString(dimensionNumber))) {
                orgKey = dimensionNumber;
                orgId = String.valueOf(values.get(0).get("id"));
                orgName = String.valueOf(values.get(0).get("name"));
            } else {
                otherDimension.put(dimensionNumber, values.get(0).get("name"));
                otherDimensionValue.put(dimensionNumber, values.get(0).get("id"));
            }
        }
        // The number of decimal places is the organization's system parameter, looked up with 0
        // when no organization was asked.
        int decimalpoint = MetricDynamicCalculation.getSysParamDecimalPoint(StringUtils.isEmpty(orgId) ? 0L : Long.parseLong(orgId));

        // 取数：问询公司在前，同行业公司在后；错误行只取问询公司主请求的
        List<IndexExcel> allRows = new ArrayList<>(32);
        List<IndexExcel> askedRows = new ArrayList<>(16);
        List<IndexExcel> errorRows = new ArrayList<>(1);
        // With no organization the map is empty and the loop fetches nothing, so askedRows stays
        // empty and query returns errorMap with NOT_FIND.
        Map<String, String[]> orgs = StringUtils.isEmpty(orgId) ? Collections.emptyMap() : industryOrgs(orgId, orgName);
        for (Map.Entry<String, String[]> org : orgs.entrySet()) {
            // The asked company is recognised by its id string. industryOrgs puts it first, so its
            // rows come first in allRows and win any duplicate key in rowMap.
            boolean asked = orgId.equals(org.getKey());
            // Peer companies' rows go only into allRows, for ranks and medians. Error rows are
            // kept only from the asked company's main request; chart-request errors are dropped
            // for every company.
            collect(IndexQueryUtil.assemblyIndex(withOrg(request, orgKey, org)), allRows, asked ? askedRows : null, asked ? errorRows : null);
            if (!chartOnlyIds.isEmpty()) {
                collect(IndexQueryUtil.assemblyIndex(withOrg(chartRequest, orgKey, org)), allRows, asked ? askedRows : null, null);
            }
        }
        logger.info("<cwzdfx>--指标取数 公司{}家 共{}条 问询公司{}条 错误{}条", orgs.size(), allRows.size(), askedRows.size(), errorRows.size());

        // 行业排名、中位数：同行业、变动类型、指标、期间的各公司
        allRows.stream().filter(e -> StringUtils.isNotEmpty(e.getIndustry()))
                .collect(Collectors.groupingBy(e -> e.getIndustry() + "|" + e.getChangeType() + "|" + e.getIndex() + "|" + e.getPeriod()))
                .values().forEach(sameList -> {
                    // Rows without an industry are in no group, so they get neither rank nor
                    // median. calculate then sets their rank score, median comparison and median
                    // changes to "".
                    IndexAnalysisDimensionCalculation.indexIndustryRankSimFn(sameList);
                    // The median pass also sets each row's comparison with the median. calculate
                    // repeats that comparison with the same inputs.
                    IndexAnalysisDimensionCalculation.indexIndustryMedianSimTrendFn(sameList, decimalpoint);
                });
        // 各行按位置取上期、同期行计算，全部计算完再保留小数
        Map<String, IndexExcel> rowMap = allRows.stream().collect(Collectors.toMap(
                e -> rowKey(e.getOrgnazition(), e.getIndex(), e.getPeriod(), e.getChangeType()), e -> e, (e1, e2) -> e1));
        // This all-null placeholder stands in for a missing prior or same-period row, so every
        // comparison figure that needs it becomes "".
        IndexExcel emptyDto = new IndexExcel();
        for (IndexExcel dto : allRows) {
            // Comparison rows are matched by position: the row of the i-th combine period is
            // compared with the i-th prior and i-th same period. Example: combine [P3, P4] and
            // prior [P2, P3] pair P4 with P3. Rows of another change type, or outside combine, get
            // -1 and only the placeholder.
            int i = combine.changeType.equals(dto.getChangeType()) ? combine.ids.indexOf(dto.getPeriod()) : -1;
            // A prior list shorter than the combine list leaves the later combine periods without
            // a prior row.
            IndexExcel lastDto = i < 0 || i >= prior.ids.size() ? emptyDto
                    : rowMap.getOrDefault(rowKey(dto.getOrgnazition(), dto.getIndex(), prior.ids.get(i), prior.changeType), emptyDto);
            IndexExcel lastYearDto = i < 0 || i >= same.ids.size() ? emptyDto
                    : rowMap.getOrDefault(rowKey(dto.getOrgnazition(), dto.getIndex(), same.ids.get(i), same.changeType), emptyDto);
            // Peer rows are calculated too, because their rank and median figures feed the
            // industry ranking of the enterprise scores.
            calculate(dto, lastDto, lastYearDto, decimalpoint);
        }
        // Rounding before this point would change values that later rows still read through
        // rowMap.
        allRows.forEach(dto -> IndexAnalysisDimensionCalculation.decimalDto(dto, decimalpoint));

        // askedOrg is the organization value the rows carry, which may differ in form from the
        // requested id. It is null when the asked company returned no rows.
        String askedOrg = askedRows.isEmpty() ? null : askedRows.get(0).getOrgnazition();
        List<Map<String, Object>> abilities = new ArrayList<>(8);
        List<Map<String, Object>> overall = new ArrayList<>(1);
        enterprise(allRows, askedOrg, combine, prior, same, decimalpoint, abilities, overall);

        Map<String, Object> finalMap = new HashMap<>(16);
        List<Map<String, Object>> indexList = new ArrayList<>(8);
        List<Map<String, Object>> chartList = new ArrayList<>(8);
        for (IndexExcel dto : askedRows) {
            String period = dto.getPeriod();
            if (combine.changeType.equals(dto.getChangeType()) && combine.ids.contains(period)) {
                // A row can land in both lists when its period is in combine and in the chart with
                // the same change type. Each list gets the period name of its own period list.
                indexList.add(MetricDynamicCalculation.handleIndexMapBack(drillable(dto, agentIndex, orgId, orgName, combine.nameOf(period)), combine.nameOf(period), decimalpoint));
            }
            if (chart.changeType.equals(dto.getChangeType()) && chart.ids.contains(period)) {
                chartList.add(MetricDynamicCalculation.handleIndexMapBack(drillable(dto, agentIndex, orgId, orgName, chart.nameOf(period)), chart.nameOf(period), decimalpoint));
            }
        }
        // When no asked row falls in a combine period, the whole result is replaced by the error
        // map. Only the dimension and index id keys below are added to it.
        if (indexList.isEmpty()) {
            logger.warn(String.format("<cwzdfx>--查不到指标【%1$s】期间【%2$s】变动类型【%3$s】公司【%4$s】", indexName, combine.ids, combine.changeType, orgName));
            finalMap = errorMap(errorRows, indexName, orgName, combine, otherDimension);
        } else {
            // When there is data, error rows of the asked company are appended to the index list
            // as entries carrying only error and errorMsg.
            for (IndexExcel error : errorRows) {
                Map<String, Object> errorMap = new HashMap<>(2);
                errorMap.put("error", error.getErrorCode());
                errorMap.put("errorMsg", error.getErrorDesc());
                indexList.add(errorMap);
            }
            finalMap.put("index", indexList);
            finalMap.put("chart", chartList);
            finalMap.put("abilities", abilities);
            finalMap.put("overall", overall);
            finalMap.put("askIndexName", indexName);
            finalMap.put("indexLabel", indexType);
            // isMonth is true only when the combine change type is the month variation type.
            finalMap.put("isMonth", VariationTypeEnum.THIS_MONTH.getValue().equals(combine.changeType));
            finalMap.put("drawOrNot", params.get("drawOrNot"));
            Map<String, Object> periods = new HashMap<>(12);
            periods.put("combineId", combine.ids);
            periods.put("combineName", combine.names);
            periods.put("changeType", combine.changeType);
            periods.put("priorPeriodId", prior.ids);
            periods.put("priorPeriodName", prior.names);
            periods.put("priorChangeType", prior.changeType);
            periods.put("samePeriodId", same.ids);
            periods.put("samePeriodName", same.names);
            periods.put("sameChangeType", same.changeType);
            periods.put("auxiliaryChartId", chart.ids);
            periods.put("auxiliaryChartName", chart.names);
            periods.put("auxiliaryChangeType", chart.changeType);
            finalMap.put("periods", periods);
        }
        // These keys are set in both branches, so the error map carries them as well.
        finalMap.put("otherDimension", otherDimension);
        finalMap.put("otherDimensionValue", otherDimensionValue);
        finalMap.put("indexId", indexId);
        return finalMap;
    }

    /**
     * 指标各项计算，顺序同MetricDynamicCalculation：对比值取自上期、同期行（无则为空）
     */
    private static void calculate(IndexExcel dto, IndexExcel lastDto, IndexExcel lastYearDto, int decimalpoint) {
        // The prior row's actual value becomes the month-growth base and the same-period row's the
        // year-growth base. Objects.toString turns the placeholder's null into "", which the
        // growth functions treat as missing.
        dto.setMonthGrowValue(Objects.toString(lastDto.getActualValue(), ""));
        dto.setYearGrowValue(Objects.toString(lastYearDto.getActualValue(), ""));
        // The execution rate must come before its status and score. Both of them read it, and the
        // status falls back to the rate when the actual or budget value is missing.
        IndexAnalysisDimensionCalculation.indexBudgetExcuteRateFn(dto, decimalpoint);
        // This reads lastDto's rank, which the grouping pass has already set, since prior rows are
        // in allRows too.
        IndexAnalysisDimensionCalculation.industryRankChangeFn(dto, lastDto);
        // This only rounds the score that indexIndustryRankSimFn set; a row without a rank gets
        // "".
        IndexAnalysisDimensionCalculation.indexIndustryRankScoreFn(dto, decimalpoint);
        IndexAnalysisDimensionCalculation.indexYearGrowRateFn(dto, decimalpoint);
        IndexAnalysisDimensionCalculation.indexMonthGrowRateFn(dto, decimalpoint);
        IndexAnalysisDimensionCalculation.budgetExcuteDeviationFn(dto, decimalpoint);
        IndexAnalysisDimensionCalculation.indexBudgetExcuteRateTrendFn(dto);
        IndexAnalysisDimensionCalculation.budgetExcuteRateScoreFn(dto, decimalpoint);
        IndexAnalysisDimensionCalculation.regulatoryObjectivesAchievementFn(dto, decimalpoint);
        IndexAnalysisDimensionCalculation.indexIndustryMedianTrendFn(dto);
        // Both median changes read the same-period row's median from the grouping pass. The
        // placeholder yields "".
        IndexAnalysisDimensionCalculation.indIndusMedYearChangeRateFn(dto, lastYearDto, decimalpoint);
        IndexAnalysisDimensionCalculation.industryMedianYearRateFn(dto, lastYearDto, decimalpoint);
    }

    /**
     * 企业能力（按指标维度）与整体得分、行业排名及与上期、同期的变化
     * An index row's score is the mean of its budget execution score and industry rank score, or
     * the one it has (isOnePointCalculation 0, 1 or 2); its industry-only score is the rank score.
     * Scores are averaged per company, period and dimension into abilities, and the abilities per
     * company and period into the overall score. Only the asked company's rows of the asked
     * periods are returned, with the period given by its name.
     */
    private static void enterprise(List<IndexExcel> rows, String askedOrg, PeriodList combine, PeriodList prior, PeriodList same,
                                   int decimalpoint, List<Map<String, Object>> abilities, List<Map<String, Object>> overall) {
        // The grouping map keeps first-seen order, so abilities come out in the order of the rows.
        // Groups are per company, period, change type and dimension.
        Map<String, List<EnterpriseDimension>> indexScores = rows.stream().map(dto -> indexScore(dto, decimalpoint))
                .collect(Collectors.groupingBy(e -> e.getOrgnazition() + "|" + e.getPeriod() + "|" + e.getChangeType() + "|" + e.getDimension(), LinkedHashMap::new, Collectors.toList()));
        List<EnterpriseDimension> dimensions = new ArrayList<>(indexScores.size());
        // The averaged EnterpriseSum carries the group's company, period and scores. The dimension
        // is taken from the group's first index score.
        indexScores.values().forEach(list -> dimensions.add(toDimension(EnterpriseDimensionCalculation.singleComWeightedScoreFn(list, decimalpoint), list.get(0).getDimension())));
        List<EnterpriseSum> sums = new ArrayList<>(4);
        // The dimension scores of one company, period and change type are averaged again into that
        // company's overall score.
        dimensions.stream().collect(Collectors.groupingBy(e -> e.getOrgnazition() + "|" + e.getPeriod() + "|" + e.getChangeType(), LinkedHashMap::new, Collectors.toList()))
                .values().forEach(list -> sums.add(EnterpriseDimensionCalculation.singleComWeightedScoreFn(list, decimalpoint)));
        // The industry rank groups hold only entries with an industry and an industry-only score.
        // The lookups below fall back to a one-element list for any other entry.
        Map<String, List<EnterpriseDimension>> dimensionKinds = industryRank(dimensions, e -> e.getIndustry() + "|" + e.getPeriod() + "|" + e.getChangeType() + "|" + e.getDimension(), decimalpoint);
        Map<String, List<EnterpriseSum>> sumKinds = industryRank(sums, e -> e.getIndustry() + "|" + e.getPeriod() + "|" + e.getChangeType(), decimalpoint);

        Map<String, EnterpriseDimension> dimensionMap = dimensions.stream().collect(Collectors.toMap(
                e -> rowKey(e.getOrgnazition(), e.getDimension(), e.getPeriod(), e.getChangeType()), e -> e, (e1, e2) -> e1));
        for (EnterpriseDimension dto : dimensions) {
            // The index is -1 for other companies, other change types and periods outside combine,
            // so only the asked periods are compared and returned.
            int i = askedIndex(dto, askedOrg, combine);
            if (i >= 0) {
                // The prior entry is the same dimension of the asked company at the i-th prior
                // period, as for the index rows. comparable may drop it.
                EnterpriseDimension last = comparable(dto, i < prior.ids.size() ? dimensionMap.get(rowKey(askedOrg, dto.getDimension(), prior.ids.get(i), prior.changeType)) : null);
                EnterpriseDimension lastYear = comparable(dto, i < same.ids.size() ? dimensionMap.get(rowKey(askedOrg, dto.getDimension(), same.ids.get(i), same.changeType)) : null);
                List<EnterpriseDimension> sameIndustry = dimensionKinds.getOrDefault(dto.getIndustry() + "|" + dto.getPeriod() + "|" + dto.getChangeType() + "|" + dto.getDimension(), Collections.singletonList(dto));
                EnterpriseDimensionCalculation.dimensionCalculation(dto, last, lastYear, sameIndustry, decimalpoint);
                abilities.add(enterpriseMap(dto, combine.nameOf(dto.getPeriod())));
            }
        }
        // Sums have no dimension, so the key uses "" in its place.
        Map<String, EnterpriseSum> sumMap = sums.stream().collect(Collectors.toMap(
                e -> rowKey(e.getOrgnazition(), "", e.getPeriod(), e.getChangeType()), e -> e, (e1, e2) -> e1));
        for (EnterpriseSum dto : sums) {
            int i = askedIndex(dto, askedOrg, combine);
            if (i >= 0) {
                EnterpriseSum last = comparable(dto, i < prior.ids.size() ? sumMap.get(rowKey(askedOrg, "", prior.ids.get(i), prior.changeType)) : null);
                EnterpriseSum lastYear = comparable(dto, i < same.ids.size() ? sumMap.get(rowKey(askedOrg, "", same.ids.get(i), same.changeType)) : null);
                List<EnterpriseSum> sameIndustry = sumKinds.getOrDefault(dto.getIndustry() + "|" + dto.getPeriod() + "|" + dto.getChangeType(), Collections.singletonList(dto));
                EnterpriseDimensionCalculation.enterpriseCalculation(dto, last, lastYear, sameIndustry, decimalpoint);
                overall.add(enterpriseMap(dto, combine.nameOf(dto.getPeriod())));
            }
        }
    }

    /**
     * 单指标得分，同时写回指标行的加权得分与单一得分计算标识
     */
    private static EnterpriseDimension indexScore(IndexExcel dto, int decimalpoint) {
        // These scores are read after rounding, so each is a plain number or "". new BigDecimal
        // below never sees a "%".
        String budgetScore = dto.getBudgetExcuteRateScore();
        String rankScore = dto.getIndexIndustryRankScore();
        boolean hasBudget = StringUtils.isNotEmpty(budgetScore);
        boolean hasRank = StringUtils.isNotEmpty(rankScore);
        // Example: a budget score of 4.00 and a rank score of 3.75 give 7.75 / 2 = 3.875, which
        // rounds half up to 3.88 at two places.
        String score = hasBudget && hasRank
                ? new BigDecimal(budgetScore).add(new BigDecimal(rankScore)).divide(new BigDecimal(2), decimalpoint, RoundingMode.HALF_UP).toPlainString()
                : hasBudget ? budgetScore : hasRank ? rankScore : "";
        // The flag is "0" for both scores, "1" for budget only, "2" for rank only, and "" for
        // neither. In the last case the score is "" as well.
        String onePoint = hasBudget && hasRank ? "0" : hasBudget ? "1" : hasRank ? "2" : "";
        dto.setSingDimWtdScoreInd(score);
        dto.setIsOnePointCalculation(onePoint);
        EnterpriseDimension indexScore = new EnterpriseDimension();
        indexScore.setPeriod(dto.getPeriod());
        indexScore.setOrgnazition(dto.getOrgnazition());
        indexScore.setOrgnazitionName(dto.getOrgnazitionName());
        indexScore.setIndustry(dto.getIndustry());
        indexScore.setIndustryName(dto.getIndustryName());
        indexScore.setChangeType(dto.getChangeType());
        indexScore.setDimension(Objects.toString(dto.getDimension(), ""));
        indexScore.setComWeightedScore(score);
        // The industry-only score leaves out the budget score, so companies are ranked on the same
        // basis whatever their budgets.
        indexScore.setIndustryComWeightedScore(hasRank ? rankScore : "");
        indexScore.setIsOnePointCalculation(onePoint);
        return indexScore;
    }

    /**
     * This copies every field of the sum onto a new dimension entry. The dimension is passed in
     * separately.
     */
    private static EnterpriseDimension toDimension(EnterpriseSum sum, String dimension) {
        EnterpriseDimension dto = new EnterpriseDimension();
        dto.setPeriod(sum.getPeriod());
        dto.setOrgnazition(sum.getOrgnazition());
        dto.setOrgnazitionName(sum.getOrgnazitionName());
        dto.setIndustry(sum.getIndustry());
        dto.setIndustryName(sum.getIndustryName());
        dto.setChangeType(sum.getChangeType());
        dto.setComWeightedScore(sum.getComWeightedScore());
        dto.setIndustryComWeightedScore(sum.getIndustryComWeightedScore());
        dto.setIsOnePointCalculation(sum.getIsOnePointCalculation());
        dto.setDimension(dimension);
        return dto;
    }

    /**
     * Ranks the scored entries of each industry group by their industry-only score, highest
     * first, and returns the groups.
     */
    private static <T extends EnterpriseSum> Map<String, List<T>> industryRank(List<T> list, Function<T, String> kind, int decimalpoint) {
        // Entries without an industry or industry-only score are filtered out first, so the parse
        // in the sort cannot fail on "".
        Map<String, List<T>> kinds = list.stream()
                .filter(e -> StringUtils.isNotEmpty(e.getIndustry()) && StringUtils.isNotEmpty(e.getIndustryComWeightedScore()))
                .collect(Collectors.groupingBy(kind));
        kinds.values().forEach(sameKind -> {
            // The rank function receives each group already ordered by industry-only score,
            // highest first.
            sameKind.sort(Comparator.comparing((T e) -> new BigDecimal(e.getIndustryComWeightedScore())).reversed());
            EnterpriseDimensionCalculation.comDimensionWeightedScoreIndustryRankSimFn(sameKind, decimalpoint);
        });
        return kinds;
    }

    /**
     * The earlier-period entry, or null when it has a rank and dto has none: industryRankTrendFn
     * splits the current rank whenever the earlier one is set.
     */
    private static <T extends EnterpriseSum> T comparable(T dto, T other) {
        boolean unranked = StringUtils.isEmpty(dto.getComWeightedScoreIndustryRank());
        // Example: a current entry without a rank and a prior entry with one give null. A ranked
        // current entry keeps its prior entry, and a missing prior stays null.
        return other != null && unranked && StringUtils.isNotEmpty(other.getComWeightedScoreIndustryRank()) ? null : other;
    }

    private static int askedIndex(EnterpriseSum dto, String askedOrg, PeriodList combine) {
        if (!Objects.equals(askedOrg, dto.getOrgnazition()) || !combine.changeType.equals(dto.getChangeType())) {
            return -1;
        }
        // The position in combine is the one used to pick the prior and same-period entries.
        return combine.ids.indexOf(dto.getPeriod());
    }

    /**
     * EnterpriseEnum keys; company, industry and change type by their names.
     */
    private static Map<String, Object> enterpriseMap(EnterpriseSum dto, String periodName) {
        // JSON.toJSON turns the bean into a JSONObject. Its code fields are then overwritten with
        // names, and the separate name keys are removed.
        JSONObject map = (JSONObject) JSON.toJSON(dto);
        map.put("period", periodName);
        map.put("orgnazition", dto.getOrgnazitionName());
        map.put("industry", dto.getIndustryName());
        VariationTypeEnum variationType = VariationTypeEnum.getVariationTypeValue(dto.getChangeType());
        // An unknown change type gives "" rather than a null name.
        map.put("changeType", variationType == null ? "" : variationType.getName());
        map.remove("orgnazitionName");
        map.remove("industryName");
        return map;
    }

    /**
     * 问询期间无数据：有报错行时NEED_MSG（报错说明去重换行拼接），否则NOT_FIND
     */
    private static Map<String, Object> errorMap(List<IndexExcel> errorRows, String indexName, String orgName, PeriodList combine, JSONObject otherDimension) {
        Map<String, Object> data = new HashMap<>(6);
        VariationTypeEnum variationType = VariationTypeEnum.getVariationTypeValue(combine.changeType);
        // otherDimension is copied, so the error map does not share the object placed in the
        // result under the same key.
        data.put("otherDimension", new JSONObject(new LinkedHashMap<>(otherDimension)));
        data.put("index", indexName);
        data.put("changeType", variationType == null ? "" : variationType.getName());
        data.put("orgnazition", orgName);
        data.put("industry", "");
        data.put("period", JSON.toJSONString(combine.names));
        Map<String, Object> backMap = new HashMap<>(6);
        // An empty errorRows means nothing came back for the asked period, so the code is
        // NOT_FIND. Otherwise it is NEED_MSG.
        backMap.put("error", errorRows.isEmpty() ? IndexErrorEnum.NOT_FIND.getValue() : IndexErrorEnum.NEED_MSG.getValue());
        // Equal descriptions appear once. Example: two error rows with the same description give a
        // single line, and no error rows give an empty message.
        backMap.put("errorMsg", errorRows.stream().map(IndexExcel::getErrorDesc).distinct().collect(Collectors.joining("\n")));
        backMap.put("data", data);
        return backMap;
    }

    private static void collect(List<IndexExcel> rows, List<IndexExcel> allRows, List<IndexExcel> askedRows, List<IndexExcel> errorRows) {
        for (IndexExcel dto : rows) {
            // A row with an error code never reaches allRows, so it takes no part in ranks,
            // medians or scores. With errorRows null it is dropped.
            if (StringUtils.isNotEmpty(dto.getErrorCode())) {
                if (errorRows != null) {
                    errorRows.add(dto);
                }
                continue;
            }
            // assemblyIndex gives all rows one otherDimension object; each row gets its own copy
            // so that the serialized result holds no "$ref" between rows.
            if (dto.getOtherDimension() != null) {
                // Each row gets its own copy of this object.
                dto.setOtherDimension(new JSONObject(new LinkedHashMap<>(dto.getOtherDimension())));
            }
            allRows.add(dto);
            if (askedRows != null) {
                askedRows.add(dto);
            }
        }
    }

    /**
     * 问询公司及同行业（组织映射配置）公司：组织id -> {编码, 名称}，问询公司在前
     */
    private static Map<String, String[]> industryOrgs(String orgId, String orgName) {
        // The insertion order keeps the asked company first, which the fetch loop relies on for
        // the order of allRows.
        Map<String, String[]> orgs = new LinkedHashMap<>(8);
        DynamicObject bosOrg = QueryServiceHelper.queryOne("bos_org", "number", new QFilter("id", "=", Long.parseLong(orgId)).toArray());
        // The asked company keeps the name from the request. Its number comes from bos_org, and is
        // "" when no organization row is found.
        orgs.put(orgId, new String[]{bosOrg == null ? "" : bosOrg.getString("number"), orgName});
        // The asked company's mapping config gives its industry. Without a config or an industry,
        // only the asked company is fetched.
        DynamicObject orgMapConfig = QueryServiceHelper.queryOne("psa_org_mapconfig", "industry.id", new QFilter("org", "=", Long.parseLong(orgId)).toArray());
        if (orgMapConfig != null && StringUtils.isNotEmpty(orgMapConfig.getString("industry.id"))) {
            for (DynamicObject peer : QueryServiceHelper.query("psa_org_mapconfig", "org.id, org.number, org.name",
                    new QFilter("industry", "=", orgMapConfig.getLong("industry.id")).toArray())) {
                // putIfAbsent keeps the asked company's entry when the peer query returns it
                // again.
                orgs.putIfAbsent(peer.getString("org.id"), new String[]{peer.getString("org.number"), peer.getString("org.name")});
            }
        }
        return orgs;
    }

    /**
     * The request with the organization dimension's value and orgNumber set to one company.
     */
    private static Map<String, Object> withOrg(Map<String, Object> request, String orgKey, Map.Entry<String, String[]> org) {
        // A new list is built, so the shared request and its dimension list are left unchanged for
        // the next company.
        List<Map<String, Object>> dimensionList = new ArrayList<>(8);
        for (Map<String, Object> dimension : (List<Map<String, Object>>) request.get("dimensionList")) {
            if (orgKey.equals(String.valueOf(dimension.get("dimension_number")))) {
                Map<String, Object> value = new HashMap<>(2);
                value.put("id", org.getKey());
                value.put("name", org.getValue()[1]);
                // The matched dimension map is copied before its value is replaced. The original
                // entry in params stays as it was for every later call.
                dimension = new HashMap<>(dimension);
                dimension.put("value", Collections.singletonList(value));
            }
            dimensionList.add(dimension);
        }
        Map<String, Object> orgRequest = new HashMap<>(request);
        orgRequest.put("dimensionList", dimensionList);
        // orgNumber is the company's number from industryOrgs.
        orgRequest.put("orgNumber", org.getValue()[0]);
        return orgRequest;
    }

    /**
     * The asked company's row of the asked agent index with what the render saves for the card's
     * drill, as the analysis rows have them (MetricQueryUtil.getAllDimension): the agent index's
     * fasindex as manageId and the org and period entries of its dimensions (org by id, period by
     * id, each with its name). Rows of other indexes (diagnosis) are left as they are.
     */
    private static IndexExcel drillable(IndexExcel dto, DynamicObject agentIndex, String orgId, String orgName, String periodName) {
        // Only rows whose index number equals the agent index's number are changed. The drill
        // fields are set on the row itself.
        if (agentIndex == null || !Objects.equals(agentIndex.getString("number"), dto.getIndexNumber())) {
            return dto;
        }
        JSONArray allDimension = new JSONArray();
        dto.setManageId(agentIndex.getString("fasindex.id"));
        for (DynamicObject dimension : agentIndex.getDynamicObjectCollection("dimentry")) {
            String type = dimension.getString("dimnesstype");
            // Only the organization (type "0") and period (type "1") dimensions are written; all
            // other types are skipped.
            if ("0".equals(type) || "1".equals(type)) {
                JSONObject entry = new JSONObject();
                entry.put("dimensionNumber", dimension.getString("dimension.number"));
                entry.put("dimensionName", dimension.getString("dimension.name"));
                entry.put("dimensionId", dimension.getString("dimension.id"));
                entry.put("dimensionType", type);
                // The organization entry always carries the asked company's id and name, and the
                // period entry carries the row's own period.
                entry.put("value", "0".equals(type) ? orgId : dto.getPeriod());
                entry.put("name", "0".equals(type) ? orgName : periodName);
                allDimension.add(entry);
            }
        }
        dto.setAllDimension(allDimension);
        return dto;
    }

    /**
     * 所问指标为衍生指标时取其类型（AgentIndexEnum值），否则为实际数
     */
    private static String indexType(DynamicObject agentIndex, String indexName) {
        if (agentIndex != null) {
            for (DynamicObject derive : agentIndex.getDynamicObjectCollection("entryentity")) {
                // The first derive entry whose name equals the asked index name and which has a
                // type gives the index type.
                if (indexName.equals(derive.getString("deriveindexname")) && StringUtils.isNotEmpty(derive.getString("derive_indextype"))) {
                    return derive.getString("derive_indextype");
                }
            }
        }
        return AgentIndexEnum.ACTUAL.getValue();
    }

    /**
     * enterprise reuses this key with the dimension in the index slot, and with "" there for sums.
     */
    private static String rowKey(String org, String index, String period, String changeType) {
        return org + "|" + index + "|" + period + "|" + changeType;
    }

    /**
     * Ids (as strings), names and change type of one period map of PeriodTransform
     * ({periods: [{id, name, number}], variationType}); an absent map gives empty lists and "".
     */
    private static class PeriodList {
        /**
         * The ids and names lists run in parallel: the name at position i belongs to the id at
         * position i.
         */
        private final List<String> ids = new ArrayList<>(4);
        private final List<String> names = new ArrayList<>(4);
        private final String changeType;

        PeriodList(Object periodMap) {
            Map<String, Object> map = (Map<String, Object>) Optional.ofNullable(periodMap).orElseGet(HashMap::new);
            for (Map<String, Object> period : (List<Map<String, Object>>) map.getOrDefault("periods", Collections.emptyList())) {
                // Ids are turned into strings so they compare equal to the period strings on the
                // rows.
                ids.add(String.valueOf(period.get("id")));
                names.add(String.valueOf(period.getOrDefault("name", "")));
            }
            // An absent variationType gives "". Periods of such a list then match only rows whose
            // change type is also "".
            changeType = String.valueOf(Optional.ofNullable(map.get("variationType")).orElse(""));
        }

        private boolean covers(String type, String id) {
            // covers needs both the change type and the id to match.
            return changeType.equals(type) && ids.contains(id);
        }

        private String nameOf(String id) {
            // Precondition: the id must be in ids, or indexOf gives -1 and get throws. Every
            // caller checks for it first. With duplicate ids, the first name is returned.
            return names.get(ids.indexOf(id));
        }
    }
}
