/*
 * Builds the rows of metric values (IndexExcel) for one assistant query and enriches them before
 * the final formatting step. metricQuery splits the requested periods by change type: one map for
 * the main scene and one for the auxiliary, prior and same-period scenes. It passes each map to
 * queryFAFMetricInfo, which builds dimension filters per metric, reads main and derived indicator
 * values through FasIndexHelper data sets and attaches trace trees from IndexTraceHelper.
 * buildFAFdDto turns the resulting JSON into rows. Industry, budget targets, supervised values and
 * full dimension descriptions are then added, and MetricHelper.buildFinalMetric finishes the rows.
 * The request JSONObject is shared mutable state: metricQuery writes keys such as realnum,
 * industryId and allOrgIds into it, and later steps read them back, so the order of calls matters.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.psa.assistant.business.helper.FasIndexHelper;
import kd.fi.psa.assistant.business.helper.MetricHelper;
import kd.fi.psa.assistant.business.workflow.actions.trace.IndexTraceHelper;
import kd.fi.psa.assistant.common.enums.AnalysisTypeEnum;
import kd.fi.psa.assistant.common.enums.ChartUnitEnum;
import kd.fi.psa.assistant.common.enums.EvaluationTypeEnum;
import kd.fi.psa.assistant.common.enums.FasIndexComparisonEnum;
import kd.fi.psa.assistant.common.enums.IndexErrorEnum;
import kd.fi.psa.assistant.common.enums.SearchMode;
import kd.fi.psa.assistant.common.enums.UnitCategoryEnum;
import kd.fi.psa.assistant.common.enums.VariationTypeEnum;
import kd.fi.psa.assistant.common.pojo.IndexExcel;
import kd.fi.psa.assistant.common.pojo.QueryFasIndexParam;
import kd.fi.psa.assistant.common.pojo.QueryIndexBaseParam;
import kd.fi.psa.assistant.common.pojo.SupervisedNumResponse;
import kd.fi.psa.assistant.common.utils.NumberUtils;

public class MetricQueryUtil {

    private static final Log logger = LogFactory.getLog(MetricQueryUtil.class);

    /**
     * Prefix put in front of the dimension columns that queryFAFDeriveMetricInfo copies onto
     * derived-value objects. queryFAFMetricInfo builds its grouping keys for derived values with
     * this same prefix and reads master rows by the bare dimension numbers, so the two sides only
     * match while both use this one static value.
     */
    private static String DIMENSION_PREFIX = "dimension_";

    /**
     * 查询组合数值
     *
     * @return 返回组合的数据
     */
    public static List<IndexExcel> metricQuery(JSONObject queryParam) {
        JSONArray indexIds = queryParam.getJSONArray("indexIds");
        JSONObject statistic = queryParam.getJSONObject("statisticDimensions");
        // Main period ids. They are streamed without a null check whenever changeType is
        // non-empty, so the request must carry this array in that case.
        JSONArray combineIds = queryParam.getJSONArray("combineIds");
        JSONArray combineNames = queryParam.getJSONArray("combineNames");
        String changeType = queryParam.getString("changeType");
        // Missing prior, same-period and auxiliary arrays default to empty arrays, so the stream
        // filters below never see null.
        JSONArray priorPeriodIds = Optional.ofNullable(queryParam.getJSONArray("priorPeriodIds")).orElseGet(() -> new JSONArray());
        JSONArray priorPeriodNames = Optional.ofNullable(queryParam.getJSONArray("priorPeriodNames")).orElseGet(() -> new JSONArray());
        String priorChangeType = queryParam.getString("priorChangeType");

        JSONArray samePeriodIds = Optional.ofNullable(queryParam.getJSONArray("samePeriodIds")).orElseGet(() -> new JSONArray());
        JSONArray samePeriodNames = Optional.ofNullable(queryParam.getJSONArray("samePeriodNames")).orElseGet(() -> new JSONArray());
        String sameChangeType = queryParam.getString("sameChangeType");

        // Collects every period id across all scenes without duplicates. Each later group drops
        // ids already present, so a period named both as a main and as a prior period is queried
        // only under the main change type. For example, combineIds [101,102] and priorPeriodIds
        // [102,103] add only 103 for the prior scene.
        List<String> allPeriod = new ArrayList<>();
        // Holds only the main change type and its periods. It drives the master query, whose rows
        // are flagged master=true.
        Map<String, Set<String>> changePeriodMap = new HashMap<>(1);
        if (!StringUtils.isEmpty(changeType)) {
            Set<String> collect = combineIds.stream().map(e -> String.valueOf(e)).collect(Collectors.toSet());
            changePeriodMap.computeIfAbsent(changeType, k -> new HashSet<>(1)).addAll(collect);
            allPeriod.addAll(collect);
        }
        Map<String, List<String>> cpMap = changePeriodMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> new ArrayList<>(entry.getValue())));
        //展示摘要
        JSONArray auxiliaryChartIds = Optional.ofNullable(queryParam.getJSONArray("auxiliaryChartIds")).orElseGet(() -> new JSONArray());
        JSONArray auxiliaryChartNames = Optional.ofNullable(queryParam.getJSONArray("auxiliaryChartNames")).orElseGet(() -> new JSONArray());
        String auxiliaryChangeType = queryParam.getString("auxiliaryChangeType");

        // Gathers the auxiliary, prior and same-period change types, each mapped to the periods
        // not yet claimed. If two of these groups use the same change type, computeIfAbsent merges
        // their period sets under one key, and they are queried together as a single scene.
        Map<String, Set<String>> auxiliaryChangePeriodMap = new HashMap<>(1);
        if (!StringUtils.isEmpty(auxiliaryChangeType)) {
            Set<String> collect = auxiliaryChartIds.stream().map(e -> String.valueOf(e))
                    .filter(e -> !allPeriod.contains(e))
                    .collect(Collectors.toSet());
            auxiliaryChangePeriodMap.computeIfAbsent(auxiliaryChangeType, k -> new HashSet<>(1)).addAll(collect);
            cpMap.computeIfAbsent(auxiliaryChangeType, k -> new ArrayList<>(1)).addAll(collect);
            allPeriod.addAll(collect);
        }

        // Runs after the auxiliary block, so auxiliary periods take precedence over prior periods
        // when both lists name the same id.
        if (!StringUtils.isEmpty(priorChangeType)) {
            Set<String> collect = priorPeriodIds.stream().map(e -> String.valueOf(e))
                    .filter(e -> !allPeriod.contains(e))
                    .collect(Collectors.toSet());
            auxiliaryChangePeriodMap.computeIfAbsent(priorChangeType, k -> new HashSet<>(1)).addAll(collect);
            cpMap.computeIfAbsent(priorChangeType, k -> new ArrayList<>(1)).addAll(collect);
            allPeriod.addAll(collect);
        }

        if (!StringUtils.isEmpty(sameChangeType)) {
            Set<String> collect = samePeriodIds.stream().map(e -> String.valueOf(e))
                    .filter(e -> !allPeriod.contains(e))
                    .collect(Collectors.toSet());
            auxiliaryChangePeriodMap.computeIfAbsent(sameChangeType, k -> new HashSet<>(1)).addAll(collect);
            cpMap.computeIfAbsent(sameChangeType, k -> new ArrayList<>(1)).addAll(collect);
            allPeriod.addAll(collect);
        }
        // A scene left without periods of its own (none found, or all claimed above) is not
        // queried: an empty period filter would bring back the rows of every period.
        auxiliaryChangePeriodMap.values().removeIf(Set::isEmpty);


        // orgInfo is passed down as the organisation of derived-only entries and as the fixed
        // organisation filter. The id may be null when the request has no orgId.
        Long orgId = queryParam.getLong("orgId");
        String orgName = queryParam.getString("orgName");
        JSONObject orgInfo = new JSONObject();
        orgInfo.put("id", orgId);
        orgInfo.put("name", orgName);

        JSONObject otherDimensionValueMap = queryParam.getJSONObject("otherDimensionValueMap");

        JSONObject otherDimensionNameMap = queryParam.getJSONObject("otherDimensionNameMap");

        String periodSource = queryParam.getString("periodSource");
        JSONObject metricResult = queryParam.getJSONObject("metric");
        JSONObject metricIdNumber = metricResult.getJSONObject("metricIdNumber");
        JSONObject metricFasNumber = metricResult.getJSONObject("metricFasNumber");

        String indexName = queryParam.getString("indexName");

        JSONObject dimensionTypeMap = queryParam.getJSONObject("dimensionTypeMap");

        JSONObject dimensionMap = queryParam.getJSONObject("dimensionMap");

        // Read from the same statistic object that the query methods receive. It is used again at
        // the end to prune otherDimensionValueMap.
        JSONArray statistics_dimension = statistic.getJSONArray("statistics_dimension");

        boolean isAnaPeriod = "psa_analysisperiod".equals(String.valueOf(Optional.ofNullable(periodSource).orElseGet(() -> "")));
        List<IndexExcel> indexExcels = new ArrayList<>(50);
        // Preset to "2". In the organisation branch below it is set again and then overwritten
        // with "1" when the system parameters do not report "2".
        queryParam.put("realnum", "2");
        // Looks up the organisation in bos_org and its industry mapping. realnum comes back as "2"
        // only when the organisation exists, and "1" otherwise.
        JSONObject queryParamInfo = getQueryParamInfo(orgId);
        logger.info("<cwzdfx>--系统参数:{}", queryParamInfo);
        // The computed hasIndustry: true without an organisation (each row then takes its own
        // company's industry below); the organisation branch writes the mapping's value back.
        queryParam.put("hasIndustry", queryParamInfo.getBooleanValue("hasIndustry"));
        // No organisation (null or zero) still queries values. The org filter then receives the
        // null or zero id as its only member, unless the org dimension is a statistics dimension.
        if (orgId == null || orgId == 0) {
            JSONArray metricJson = queryFAFMetricInfo(combineIds, statistic, metricResult, false, changePeriodMap, indexName, orgInfo, otherDimensionNameMap, otherDimensionValueMap, changeType);
            // Main-scene entries are flagged master=true and auxiliary-scene entries master=false.
            // buildFAFdDto copies the flag onto each row, so downstream code can tell them apart.
            metricJson.forEach(e -> ((JSONObject) e).put("master", true));
            if (!auxiliaryChangePeriodMap.isEmpty()) {
                // isChart=true narrows derived indicators to the one named indexName. The main
                // changeType is passed as combineChange, so a derived value missing in an
                // auxiliary scene is skipped rather than reported as an error.
                JSONArray charts = queryFAFMetricInfo(auxiliaryChartIds, statistic, metricResult, true, auxiliaryChangePeriodMap, indexName, orgInfo, otherDimensionNameMap, otherDimensionValueMap, changeType);
                charts.forEach(e -> ((JSONObject) e).put("master", false));
                metricJson.addAll(charts);
            }
            indexExcels = buildFAFdDto(metricJson);
        } else {
            String realnum = queryParamInfo.getString("realnum");
            boolean isOrgCompany = queryParamInfo.getBooleanValue("isOrgCompany");
            String industryName = queryParamInfo.getString("industryName");
            String industryId = queryParamInfo.getString("industryId");
            String industryNumber = queryParamInfo.getString("industryNumber");
            String orgStatistic = queryParamInfo.getString("orgStatistic");
            boolean hasIndustry = queryParamInfo.getBooleanValue("hasIndustry");
            String companyId = queryParamInfo.getString("companyId");
            // Copies the organisation's industry data into the request. getSupervisedNum,
            // getBudgetTarget and MetricHelper.buildFinalMetric read these keys from there.
            queryParam.put("isOrgCompany", isOrgCompany);
            queryParam.put("industryId", industryId);
            queryParam.put("industryName",industryName);
            queryParam.put("industryNumber", industryNumber);
            queryParam.put("hasIndustry", hasIndustry);
            queryParam.put("enterprisescale", queryParamInfo.getString("enterprisescale"));
            queryParam.put("realnum", "2");
            // Values are queried only for an organisation found in bos_org. Otherwise indexExcels
            // stays empty and realnum "1" is left in the request for the later steps.
            if ("2".equals(realnum)) {
                JSONArray metricJson = queryFAFMetricInfo(combineIds, statistic, metricResult, false, changePeriodMap, indexName, orgInfo, otherDimensionNameMap, otherDimensionValueMap, changeType);
                metricJson.forEach(e -> ((JSONObject) e).put("master", true));
                if (!auxiliaryChangePeriodMap.isEmpty()) {
                    JSONArray charts = queryFAFMetricInfo(auxiliaryChartIds, statistic, metricResult, true, auxiliaryChangePeriodMap, indexName, orgInfo, otherDimensionNameMap, otherDimensionValueMap, changeType);
                    charts.forEach(e -> ((JSONObject) e).put("master", false));
                    metricJson.addAll(charts);
                }
                indexExcels = buildFAFdDto(metricJson);
            } else {
                queryParam.put("realnum", "1");
            }

        }
        // An industry from the request organisation's mapping applies to every row, including rows
        // whose own organisation differs.
        String industryId = queryParam.getString("industryId");
        String industryName = queryParam.getString("industryName");
        if (!StringUtils.isEmpty(industryId)) {
            indexExcels.forEach(e -> {
                e.setIndustry(industryId);
                e.setIndustryName(industryName);
            });

        }
        // Organisation ids of the rows, skipping empty values and "0". Error rows have no
        // organisation and drop out here. Every other value must parse as a long.
        Set<Long> orgCollectionIds = indexExcels.stream().filter(e -> StringUtils.isNotEmpty(e.getOrgnazition()) && !"0".equals(e.getOrgnazition())).
                map(e -> Long.parseLong(e.getOrgnazition())).collect(Collectors.toSet());

        // Runs only when no industry came from the request organisation. Each row's organisation
        // is looked up in psa_org_mapconfig, and rows whose organisation has no mapping keep an
        // empty industry. If one organisation has several mappings, the last one loaded wins.
        if (StringUtils.isEmpty(industryId) && orgCollectionIds.size() > 0) {
            Map<Object, DynamicObject> orgMapConfigs = BusinessDataServiceHelper.loadFromCache("psa_org_mapconfig", "id,org.id,industry.id,industry.name",
                    new QFilter("org", "in", orgCollectionIds).toArray());
            Map<String, String[]> map = new HashMap<>(orgCollectionIds.size());
            for (DynamicObject orgMapConfig : orgMapConfigs.values()) {
                String orgIdStr = orgMapConfig.getString("org.id");
                if (orgIdStr != null) {
                    map.put(orgIdStr, new String[]{orgMapConfig.getString("industry.id"), orgMapConfig.getString("industry.name")});
                }
            }
            for (IndexExcel indexExcel : indexExcels) {
                String orgnazition = indexExcel.getOrgnazition();
                if (orgnazition != null) {
                    String[] industryS = map.get(orgnazition);
                    if (industryS != null) {
                        indexExcel.setIndustry(industryS[0]);
                        indexExcel.setIndustryName(industryS[1]);
                    }
                }
            }
        }

        // Must be set before getBudgetTarget, which reads this key back as the list of
        // organisations to load budgets for.
        queryParam.put("allOrgIds", orgCollectionIds);

        // Runs after the industry assignment above, because getSupervisedNum matches rows by their
        // industry field.
        getBudgetTarget(queryParam, indexExcels);

        getSupervisedNum(queryParam, allPeriod, indexExcels);

        // Removes the org-type and period-type statistics dimensions from otherDimensionValueMap,
        // using the dimension numbers as keys. This happens after all queries have run, so only
        // buildFinalMetric sees the pruned map.
        statistics_dimension.forEach(e -> {
            Object dimensionType = dimensionTypeMap.get(e + "");
            if ("0".equals(dimensionType) || "1".equals(dimensionType)) {
                otherDimensionValueMap.remove(e);
            }
        });
        // Adds the readable names of each row's dimensions. The empty industry and budget fields
        // of error rows stay untouched.
        getAllDimension(indexExcels, queryParam);

        MetricHelper.buildFinalMetric(indexExcels, queryParamInfo, queryParam, otherDimensionValueMap);

        return indexExcels;
    }

    /**
     * Returns the display name of a dimension member. Entity names starting with "assistantsource"
     * are read from bos_assistantdata_detail, and any other entity is queried by its own name. An
     * empty entity name or empty value gives "", and so does an id that matches no record. A
     * non-empty value must parse as a long id.
     */
    private static String geDimensionName(String entityName, Object value) {
        if (StringUtils.isEmpty(entityName) || StringUtils.isEmpty(value + "")) {
            return "";
        }
        DynamicObject dynamicObject = null;
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter("id", "=", Long.parseLong(value + "")));
        if (entityName.startsWith("assistantsource")) {
            dynamicObject = QueryServiceHelper.queryOne("bos_assistantdata_detail", "name", qFilters.toArray(new QFilter[0]));
        }else {
            dynamicObject = QueryServiceHelper.queryOne(entityName, "name", qFilters.toArray(new QFilter[0]));
        }
        if (dynamicObject == null) {
            return "";
        }
        return dynamicObject.getString("name");
    }


    /**
     * 补全每条数据的全部维度信息
     *
     * @param indexExcels
     * @param queryParam
     */
    private static void getAllDimension(List<IndexExcel> indexExcels, JSONObject queryParam) {
        // metricsMap is a raw Java map stored inside the metric JSON by the caller, so it is cast
        // without a check.
        JSONObject metricResult = queryParam.getJSONObject("metric");
        Map<Object, DynamicObject> metricsMap = (Map<Object, DynamicObject>) metricResult.get("metricsMap");
        // Re-keys the metrics by number so rows can find their metric by their index field. Two
        // metrics with the same number make Collectors.toMap throw IllegalStateException.
        Map<String, DynamicObject> metricsNumMap = metricsMap.values().stream().collect(Collectors.toMap((e) -> e.getString("number"), (e) -> e));
        JSONObject dimensionMap = queryParam.getJSONObject("dimensionMap");
        for (IndexExcel dto : indexExcels) {
            JSONArray allDimensions = new JSONArray();
            DynamicObject dynamicObject = metricsNumMap.get(dto.getIndex());
            // Rows without a known metric, such as error rows whose index is null, get an empty
            // dimension list and keep their other fields.
            if(Objects.isNull(dynamicObject)){
                dto.setAllDimension(allDimensions);
                continue;
            }
            DynamicObjectCollection dimension = dynamicObject
                    .getDynamicObjectCollection("dimentry");
            //组织维度（必须有）
            DynamicObject orgDy = dimension.stream().filter(e -> "0".equals(e.getString("dimnesstype"))).findFirst().get();
            // The metric must have an entry of dimnesstype "0"; otherwise the findFirst().get()
            // above throws NoSuchElementException. The same applies to type "1" below.
            String orgDNumber = orgDy.getString("dimension.number");
            String orgDName = orgDy.getString("dimension.name");
            String orgDId = orgDy.getString("dimension.id");
            JSONObject orgObj = new JSONObject();
            orgObj.put("dimensionNumber", orgDNumber);
            orgObj.put("dimensionName", orgDName);
            orgObj.put("dimensionId", orgDId);
            orgObj.put("dimensionType", orgDy.getString("dimnesstype"));
            orgObj.put("value", dto.getOrgnazition());
            // dimensionMap maps a dimension number to the entity that holds its members. Each row
            // and each dimension costs one name query.
            String orgName = geDimensionName(dimensionMap.getString(orgDNumber), dto.getOrgnazition());
            orgObj.put("name", orgName);
            allDimensions.add(orgObj);

            //期间维度（必须有）
            DynamicObject periodDy = dimension.stream().filter(v -> "1".equals(v.getString("dimnesstype"))).findFirst().get();
            String periodDNumber = periodDy.getString("dimension.number");
            String periodDName = periodDy.getString("dimension.name");
            String periodDId = periodDy.getString("dimension.id");
            JSONObject periodObj = new JSONObject();
            periodObj.put("dimensionNumber", periodDNumber);
            periodObj.put("dimensionName", periodDName);
            periodObj.put("dimensionId", periodDId);
            periodObj.put("dimensionType", periodDy.getString("dimnesstype"));
            periodObj.put("value", dto.getPeriod());
            String periodName = geDimensionName(dimensionMap.getString(periodDNumber), dto.getPeriod());
            periodObj.put("name", periodName);
            allDimensions.add(periodObj);

            //其他维度
            Map<String, DynamicObject> otherDimensions = dimension.stream()
                    .filter(v -> !"0".equals(v.getString("dimnesstype")) && !"1".equals(v.getString("dimnesstype")))
                    .collect(Collectors.toMap(e -> e.getString("dimension.number"), e -> e));
            // For every extra dimension of the row, adds a full description to allDimension. The
            // value in otherDimension is then replaced with the display name, so otherDimension
            // maps number to name while allDimension keeps both the id and the name.
            JSONObject realOtherDimension = Optional.ofNullable(dto.getOtherDimension()).orElseGet(() -> new JSONObject());
            for (Map.Entry<String, Object> entries : realOtherDimension.entrySet()) {
                // Every key of the row's otherDimension must be one of the metric's non-org,
                // non-period dimensions. Otherwise dimensionEntry is null on the next line.
                DynamicObject dimensionEntry = otherDimensions.get(entries.getKey());
                JSONObject obj = new JSONObject();
                obj.put("dimensionNumber", dimensionEntry.getString("dimension.number"));
                obj.put("dimensionName", dimensionEntry.getString("dimension.name"));
                obj.put("dimensionId", dimensionEntry.getString("dimension.id"));
                obj.put("dimensionType", dimensionEntry.getString("dimnesstype"));
                obj.put("value", entries.getValue());
                String name = geDimensionName(dimensionMap.getString(dimensionEntry.getString("dimension.number")), entries.getValue());
                obj.put("name", name);
                // Only the value of a key that already exists is replaced, so the map's structure
                // does not change while the loop walks its entries.
                realOtherDimension.put(entries.getKey(), name);
                allDimensions.add(obj);
            }
            dto.setOtherDimension(realOtherDimension);
            dto.setAllDimension(allDimensions);
        }
    }

    /**
     * Maps each period id to the year field of the given period entity. Ids with no record are
     * absent from the result, and every id must parse as a long.
     */
    private static Map<String, Integer> getPeriodYear(String periodSource, List<String> periodIds) {
        List<Long> collect = periodIds.stream().map(e -> Long.parseLong(e)).collect(Collectors.toList());
        DynamicObjectCollection periods = QueryServiceHelper.query(periodSource, "id,year", new QFilter("id", "in", collect).toArray());
        Map<String, Integer> map = new HashMap<>(8);
        for (DynamicObject period : periods) {
            map.put(period.getString("id"), period.getInt("year"));
        }
        return map;
    }

    /**
     * Sets regulatoryObjectives on each row from supervised values, only when the period source is
     * psa_analysisperiod. The industry-to-scale map comes from the request's industry, defaulting
     * to scale "A", or from the request organisation's mappings. The method returns early, leaving
     * rows unchanged, when there is no industry, no indexIds or no supervised data at all.
     */
    public static void getSupervisedNum(JSONObject queryParam, List<String> allPeriod, List<IndexExcel> indexExcels) {
        boolean isAnaPeriod = "psa_analysisperiod".equals(String.valueOf(Optional.ofNullable(queryParam.get("periodSource")).orElseGet(() -> "")));
        if (!isAnaPeriod) {
            return;
        }
        JSONObject metricResult = queryParam.getJSONObject("metric");
        HashMap<Long, String> industryMap = new HashMap<>(2);
        String industryId = queryParam.getString("industryId");
        if (!StringUtils.isEmpty(industryId)) {
            // Only the request's own industry is used here. Rows that got a different industry
            // from the organisation mapping fallback find no scale in this map.
            industryMap.put(Long.parseLong(industryId), String.valueOf(Optional.ofNullable(queryParam.get("enterprisescale")).orElseGet(() -> "A")));
        } else {
            Long orgId = queryParam.getLong("orgId");
            Map<Object, DynamicObject> orgMapConfigs = BusinessDataServiceHelper.loadFromCache("psa_org_mapconfig", "id,industry.id,enterprisescale",
                    new QFilter("org", "=", orgId).toArray());
            for (DynamicObject orgMapConfig : orgMapConfigs.values()) {
                industryMap.put(orgMapConfig.getLong("industry.id"), orgMapConfig.getString("enterprisescale"));
            }
        }
        if (industryMap.isEmpty()) {
            return;
        }
        // 指标ID
        JSONArray indexIds = queryParam.getJSONArray("indexIds");
        // Index ids must be numeric, because they are parsed into longs for the supervised-value
        // query.
        if (indexIds == null || indexIds.isEmpty()) {
            return;
        }
        List<Long> ids = indexIds.stream().map(e -> Long.parseLong(e + "")).collect(Collectors.toList());

        Map<Object, DynamicObject> metricsMap = (Map<Object, DynamicObject>) metricResult.get("metricsMap");

        // Uses allPeriod, which covers the main, auxiliary, prior and same-period ids, so every
        // row's period can be turned into a year.
        Map<String, Integer> periodYear = getPeriodYear("psa_analysisperiod", allPeriod);

        List<Integer> years = periodYear.values().stream().distinct().collect(Collectors.toList());
        Map<String, List<SupervisedNumResponse>> supervisedNumMap = new HashMap<>(industryMap.size());
        // Runs one query per industry and distinct year. The results are grouped under keys of the
        // form industry_indexNumber_year_scale; for example, industry 5, index ROE, year Y and
        // scale A give "5_ROE_Y_A".
        for (Map.Entry<Long, String> entry : industryMap.entrySet()) {
            Long industry = entry.getKey();
            for (Integer lastYear : years) {
                List<SupervisedNumResponse> supervisedNums =
                        SupervisedNumQueryHelper.queryAllSupervisedNum(lastYear,
                                ids, industry, entry.getValue());
                // Each key contains the year reported by the response, so putAll from different
                // years does not overwrite entries unless two responses share all four parts.
                supervisedNumMap.putAll(supervisedNums.stream().collect(Collectors.groupingBy(e -> industry + "_" + e.getIndexNumber() + "_" + e.getYear() + "_" + e.getEnterpriseScale())));
            }
        }
        logger.info("<cwzdfx>--监管:{}, 监管期间:{}", supervisedNumMap, periodYear);
        if (supervisedNumMap.isEmpty()) {
            return;
        }
        for (IndexExcel indexExcel : indexExcels) {
            String industry = indexExcel.getIndustry();
            String index = indexExcel.getIndex();
            String period = indexExcel.getPeriod();
            // Null when the row's period was not found among the analysis periods. The key then
            // contains "null", and the previous-year lookups are skipped by the >1 check.
            Integer year = periodYear.get(period);
            if (StringUtils.isEmpty(industry)) {
                continue;
            }
            // Null when the row's industry is not in industryMap. The exact-scale keys then
            // contain "null", and the lookups fall through to scale "A".
            String enterpriseScale = industryMap.get(Long.parseLong(industry));
            logger.info("<cwzdfx>--监管指标index: {}, period: {}, year: {}, enterpriseScale: {}", index, period, year, enterpriseScale);
            SupervisedNumResponse supervisedNumResponse = null;
            // Lookup order: this year with the row's scale, the previous year with the row's
            // scale, this year with scale "A", and the previous year with scale "A". For each key
            // only the first response is used.
            List<SupervisedNumResponse> supCollect = supervisedNumMap.getOrDefault(industry + "_" + index + "_" + year + "_" + enterpriseScale, Collections.emptyList());
            if (supCollect.size() > 0) {
                supervisedNumResponse = supCollect.get(0);
            } else {
                if (Optional.ofNullable(year).orElse(0) > 1) {
                    supCollect = supervisedNumMap.getOrDefault(industry + "_" + index + "_" + (year - 1) + "_" + enterpriseScale, Collections.emptyList());
                    if (supCollect.size() > 0) {
                        supervisedNumResponse = supCollect.get(0);
                    }
                }

                if (supervisedNumResponse == null) {
                    supCollect = supervisedNumMap.getOrDefault(industry + "_" + index + "_" + year + "_" + "A", Collections.emptyList());
                    if (supCollect.size() > 0) {
                        supervisedNumResponse = supCollect.get(0);
                    } else {
                        if (Optional.ofNullable(year).orElse(0) > 1) {
                            supCollect = supervisedNumMap.getOrDefault(industry + "_" + index + "_" + (year - 1) + "_" + "A", Collections.emptyList());
                            if (supCollect.size() > 0) {
                                supervisedNumResponse = supCollect.get(0);
                            }
                        }
                    }
                }
            }

            // A missing response, or one without a worse value, leaves an empty string rather than
            // null in the row.
            if (supervisedNumResponse == null || supervisedNumResponse.getWorseValue() == null) {
                logger.info("<cwzdfx>--监管无数据:{}, 监管：{}", indexExcel, supervisedNumResponse);
                indexExcel.setRegulatoryObjectives("");
                continue;
            }
            // toPlainString keeps large or small BigDecimal values out of exponent notation.
            indexExcel.setRegulatoryObjectives(supervisedNumResponse.getWorseValue().toPlainString());
        }

        logger.info("<cwzdfx>--监管处理后数据:{}", indexExcels);
    }

    /**
     * Sets budgetTargetValue on each row, only for the psa_analysisperiod source. indexIds and
     * allOrgIds must both be present in the request, because they are streamed without null checks
     * once that source is set.
     */
    public static void getBudgetTarget(JSONObject queryParam, List<IndexExcel> indexExcels) {
        String realnum = queryParam.getString("realnum");
        JSONArray indexIds = queryParam.getJSONArray("indexIds");
        JSONArray allOrgIds = queryParam.getJSONArray("allOrgIds");
        boolean isAnaPeriod = "psa_analysisperiod".equals(String.valueOf(Optional.ofNullable(queryParam.get("periodSource")).orElseGet(() -> "")));
        if (!isAnaPeriod) {
            return;
        }

        List<Long> ids = indexIds.stream().map(e -> Long.parseLong(e + "")).collect(Collectors.toList());

        // Loads all budget targets for the requested indexes and the rows' organisations in one
        // query, then groups them by index number.
        DynamicObjectCollection dynamicObjects = AgentIndexBudgetHelper.queryBudgetTargetByIndexIds(ids, allOrgIds.stream().map(e -> Long.parseLong(e + "")).collect(Collectors.toList()));
        if (dynamicObjects == null) {
            return;
        }

        Map<String, List<DynamicObject>> indexBudgetTargetMap = dynamicObjects.stream().collect(Collectors.groupingBy(e -> e.getString("index.number")));

        for (IndexExcel indexExcel : indexExcels) {
            JSONObject otherDimension = indexExcel.getOtherDimension();
            // Gives the helper a plain map of the row's extra dimensions; it is empty when the row
            // has none.
            Map<String, Object> dmap = new HashMap<>(1);
            if (Objects.nonNull(otherDimension)) {
                dmap = (Map<String, Object>) otherDimension.toJavaObject(Map.class);
            }
            String number = indexExcel.getIndex();
            List<DynamicObject> collect = indexBudgetTargetMap.get(number);
            // An index without budget rows still calls the helper, with an empty list.
            if (CollectionUtils.isEmpty(collect)) {
                collect = new ArrayList<>(1);
            }
            String bosOrgId = indexExcel.getOrgnazition();
            // Rows without an organisation, such as error rows, are skipped and keep a null budget
            // value.
            if (StringUtils.isEmpty(bosOrgId)) {
                continue;
            }
            String period = indexExcel.getPeriod();

            String changeType = indexExcel.getChangeType();
            // The row's period must parse as a long. The row's own change type is passed, so main
            // and auxiliary rows are matched separately.
            String indexBudgetTarget = AgentIndexBudgetHelper.getIndexBudgetTarget(collect, Long.parseLong(bosOrgId + ""), Long.parseLong(period), changeType, dmap);
            indexExcel.setBudgetTargetValue(indexBudgetTarget);
        }
    }

    /**
     * 包装dto
     *
     * @param metricJson
     * @return
     */
    public static List<IndexExcel> buildFAFdDto(JSONArray metricJson) {
        // Turns each JSON entry into one row, keeping the order of the entries.
        List<IndexExcel> list = new ArrayList<>(metricJson.size());
        for (int i = 0; i < metricJson.size(); i++) {
            JSONObject metric = metricJson.getJSONObject(i);
            IndexExcel dto = new IndexExcel();
            // Error entries become rows that carry only the message and NEED_MSG code. Their
            // index, period and organisation stay null, which is why the later enrichment steps
            // skip null organisations and unknown indexes.
            if (metric.containsKey("error")) {
                dto.setErrorDesc(metric.getString("error"));
                dto.setErrorCode(IndexErrorEnum.NEED_MSG.getValue());
                list.add(dto);
                continue;
            }
            dto.setManageId(metric.getString("manageId"));
            dto.setMaster(metric.getBooleanValue("master"));
            dto.setIndexNumber(metric.getString("indexNumber"));
            // Both index and indexNumber receive the metric number. getAllDimension and
            // getSupervisedNum match on index.
            dto.setIndex(metric.getString("indexNumber"));
            dto.setPeriod(metric.getString("period"));
            dto.setChangeType(metric.getString("changeType"));
            dto.setOrgnazition(metric.getString("orgnazition"));
            dto.setOrgnazitionName(metric.getString("orgnazitionName"));
            //指标值
            dto.setActualValue(metric.getString("actualValue"));
            // For derived-only entries this is the request's otherDimensionValueMap instance
            // itself, because buildMasterObj stores the object it is given.
            dto.setOtherDimension(metric.getJSONObject("otherDimension"));
            dto.setDeriveIndex(metric.getJSONArray("deriveIndex"));
            dto.setIndexTraceResults(metric.getJSONObject("indexTraceResults"));
            list.add(dto);
        }
        return list;
    }

    /**
     * For every metric and every change type in changePeriodMap, adds JSON entries to one result
     * array. The entries are master rows per returned dimension combination, derived-only rows per
     * period, or error entries. isChart narrows derived indicators to the one named indexName.
     * combineIds is used only for trace lookups. A derived value missing in the derived-only path
     * becomes an error entry only when the scene equals combineChange.
     */
    public static JSONArray queryFAFMetricInfo(JSONArray combineIds, JSONObject statistic, JSONObject metricResult,
                                               Boolean isChart, Map<String, Set<String>> changePeriodMap,
                                               String indexName, JSONObject orgInfo, JSONObject otherDimensionNameMap,
                                               JSONObject otherDimensionValueMap, String combineChange) {
        // A missing statistics-dimension list is treated as empty.
        JSONArray statisticsDimension = statistic.getJSONArray("statistics_dimension");
        if (statisticsDimension == null) {
            statisticsDimension = new JSONArray();
        }

        JSONArray finalStatisticsDimension = statisticsDimension;
        String analysis_type = statistic.getString("analysis_type");
        //没有统计维度时 取构成维度
        String dimension_composition = "";
        // The composition dimension is added as a grouping column only when there is no statistics
        // dimension.
        if (statisticsDimension.size() == 0) {
            dimension_composition = statistic.getString("dimension_composition");
        }
        Map<Object, DynamicObject> metricsMap = (Map<Object, DynamicObject>) metricResult.get("metricsMap");
        JSONObject metricRelation = metricResult.getJSONObject("metricRelation");
        JSONObject metricIdNumber = metricResult.getJSONObject("metricIdNumber");
        JSONArray jsonArray = new JSONArray();
        for (DynamicObject metric : metricsMap.values()) {
            String agentIndexIdStr = metric.getString("id");
            Long agentIndexId = Long.parseLong(agentIndexIdStr);
            String number = metric.getString("number");
            boolean mulaspect = metric.getBoolean("mulaspect");

            // metricRelation maps a metric id to an object of change type and manage metric id.
            // Every metric in metricsMap needs an entry here, because getLong is called on the
            // result.
            JSONObject changeSceneObj = metricRelation.getJSONObject(agentIndexIdStr);
            DynamicObjectCollection entryentity = metric.getDynamicObjectCollection("entryentity");

            // Only derived entries with derive_enable set take part in any query or placeholder
            // below.
            List<DynamicObject> deriveEntity = entryentity.stream()
                    .filter(e -> e.getBoolean("derive_enable")).collect(Collectors.toList());
            Set<Map.Entry<String, Set<String>>> entries = changePeriodMap.entrySet();
            for (Map.Entry<String, Set<String>> entry : entries) {
                JSONObject metricInfo = new JSONObject();
                String changeType = entry.getKey();

                //不同场景下的期间
                Set<String> periods = entry.getValue();
                // An unknown change type gives null. The scene code then becomes "" and the scene
                // name is left out of error messages.
                VariationTypeEnum variationTypeValue = VariationTypeEnum.getVariationTypeValue(changeType);
                Long manageMetricId = changeSceneObj.getLong(changeType);
                // A scene with no manage metric can still answer through a derived indicator named
                // indexName. Without one, an error entry is added: the first placeholder gets
                // indexName plus the scene name, and the second gets the organisation name, the
                // joined other-dimension names and indexName.
                if ((manageMetricId == null || manageMetricId == 0)) {
                    List<DynamicObject> askIndex = deriveEntity.stream().filter(e -> e.getString("deriveindexname").equals(indexName))
                            .collect(Collectors.toList());
                    if (askIndex.isEmpty()) {
                        final String notFoundFormat = ResManager.loadKDString("抱歉，未查询到%1$s，无法为您提供%2$s的相关数据。您可以检查配置或咨询管理员。", "MetricQueryUtil_0", "fi-psa-assistant", new Object[0]);
                        String desc = indexName + (variationTypeValue != null ? variationTypeValue.getSceneName() : "");
                        String otherName = otherDimensionNameMap.values().stream().map(String::valueOf).collect(Collectors.joining());
                        metricInfo.put("error", String.format(notFoundFormat, desc, orgInfo.getString("name") + otherName + indexName));
                        jsonArray.add(metricInfo);
                        continue;
                    }
                }
                //构成分析部分增加统计维度和构成维度取值
                //其他维度和统计维度和构成维度的Key
                Set<String> dimensionNumber = new HashSet<>(1);
                JSONObject dimensionType = new JSONObject();
                Long orgInfoId = orgInfo.getLong("id");
                Map<Long, Object[]> dimFilters = buildFAFDimensionParam(metric, orgInfoId, periods, finalStatisticsDimension, otherDimensionValueMap,
                        dimensionNumber, dimensionType, dimension_composition);
                logger.info("<cwzdfx>--faf试计算接口维度 {}", JSON.toJSONString(dimFilters));
                //多口径场景编码
                String fafSceneCode = Objects.isNull(variationTypeValue) ? "" : variationTypeValue.getSceneCode();
                //关联查询衍生指标
                JSONArray deriveList = new JSONArray();
                List<JSONObject> computeDerives = new ArrayList<>(1);
                List<DynamicObject> computeDeriveList = new ArrayList<>(1);

                //衍生指标显示
                if (!isChart) {
                    //返回不支持排序
                    deriveList = queryFAFDeriveMetricInfo(mulaspect, fafSceneCode, deriveEntity, dimFilters, dimensionNumber, dimensionType, agentIndexId);
                    //取数方式为计算的衍生指标
                    computeDeriveList = deriveEntity.stream().filter(e -> "0".equals(e.getString("derive_fetchtype"))).collect(Collectors.toList());

                } else {
                    //图形需要特定衍生指标的表头

                    //查询指定衍生指标ID和数值
                    List<DynamicObject> derives = deriveEntity.stream().filter(e -> e.getString("deriveindexname").equals(indexName)).collect(Collectors.toList());
                    //查询取数方式为取数的衍生指标值
                    deriveList = queryFAFDeriveMetricInfo(mulaspect, fafSceneCode, derives, dimFilters, dimensionNumber, dimensionType, agentIndexId);

                    //取数方式为计算的衍生指标
                    computeDeriveList = derives.stream().filter(e -> e.getString("deriveindexname").equals(indexName) &&
                            "0".equals(e.getString("derive_fetchtype"))).collect(Collectors.toList());
                }

                // Placeholders carry only name, type and fetchtype, with empty value, period and
                // organisation. They are appended to every master row's derived list.
                for (DynamicObject derive : computeDeriveList) {
                    String deriveIndextype = derive.getString("derive_indextype");
                    String fetchtype = derive.getString("derive_fetchtype");
                    String deriveindexname = derive.getString("deriveindexname");
                    JSONObject deriveObj = buildDriveObj(deriveindexname, "",
                            deriveIndextype, "", "", "", "",
                            "", fetchtype, "","");
                    computeDerives.add(deriveObj);
                }

                // 获取指标溯源值
                JSONObject indexTraceResults = getIndexTraceValues(combineIds, fafSceneCode,
                        mulaspect, indexName, manageMetricId, metric, orgInfoId, statistic, otherDimensionValueMap);

                //主指标
                if (manageMetricId != null && manageMetricId != 0) {
                    // metricIdNumber is keyed by the id as a string. Its value names the data set
                    // column _index_<number> that holds the master value.
                    String masterNumber = metricIdNumber.getString(String.valueOf(manageMetricId));
                    //取出多个期间的值
                    QueryFasIndexParam queryFasIndexParam = new QueryFasIndexParam(manageMetricId, FasIndexComparisonEnum.C_00.getCode(), dimFilters);
                    //针对每个场景返回多个期间
                    JSONArray masterMetrics = queryFAFMetricInfo(agentIndexId, masterNumber, dimensionNumber, queryFasIndexParam);
                    // If the query failed, one error entry is added per error object and per
                    // period of the scene, and the scene moves on without master rows.
                    boolean hasError = masterMetrics.stream().anyMatch(e -> ((JSONObject) e).containsKey("error"));
                    if (hasError) {
                        //主查询报错时 按期间带出报错信息
                        for (Object obj : masterMetrics) {
                            JSONObject metricObj = (JSONObject) obj;
                            for (String periodId : periods) {
                                JSONObject masterMetric = buildMasterObj(manageMetricId + "", number, periodId, changeType, orgInfo, "", otherDimensionValueMap,
                                        deriveList, metricObj.getString("error"));
                                jsonArray.add(masterMetric);
                            }
                        }
                        continue;
                    }

                    //按维度值分组
                    Map<String, List<JSONObject>> deriveGroup = deriveList.stream().map(v -> (JSONObject) v)
                            .collect(Collectors.groupingBy(e -> {
                                StringBuilder sb1 = new StringBuilder();
                                dimensionNumber.forEach(v -> sb1.append(e.getString(DIMENSION_PREFIX + v)));
                                return sb1.toString();
                            }));
                    logger.info("<cwzdfx>--faf试计算接口主指标返回 {}，分组指标{}，计算指标{}", deriveList, deriveGroup, computeDerives);
                    logger.info("<cwzdfx>--faf试计算主指标返回 {}", masterMetrics);
                    //遍历输出结果
                    int sceneStart = jsonArray.size();
                    for (Object masterMetricObj : masterMetrics) {
                        JSONObject masterMetric = (JSONObject) masterMetricObj;
                        String orgKey = dimensionType.getString("0");
                        String periodKey = dimensionType.getString("1");
                        // The value column is removed next, so only dimension columns remain on
                        // masterMetric.
                        String valueKey = "_index_" + masterNumber;
                        String actualValue = masterMetric.getString(valueKey);
                        String orgId = masterMetric.getString(orgKey);
                        String period = masterMetric.getString(periodKey);
                        masterMetric.remove(valueKey);
                        StringBuilder sb = new StringBuilder();
                        dimensionNumber.forEach(v -> sb.append(masterMetric.getString(v)));
                        // The derived values of the row's dimension combination, plus the computed
                        // placeholders, are then reordered by the configuration.
                        List<JSONObject> collect = Optional.ofNullable(deriveGroup.get(sb.toString())).orElseGet(() -> new ArrayList<>(1));
                        collect.addAll(computeDerives);
                        List<JSONObject> sortCollect = orderByEntity(collect,deriveEntity);
                        // After the org and period columns are removed, the remaining columns
                        // (statistics, composition and fixed extra dimensions) become the row's
                        // otherDimension.
                        masterMetric.remove(orgKey);
                        masterMetric.remove(periodKey);

                        JSONObject org = new JSONObject();
                        org.put("id", orgId);
                        org.put("name", "");
                        JSONObject otherDimensions = new JSONObject();
                        Set<Map.Entry<String, Object>> otherEntries = masterMetric.entrySet();
                        for (Map.Entry<String, Object> otherEntrie : otherEntries) {
                            String otherEntrieKey = otherEntrie.getKey();
                            Object otherEntrieValue = otherEntrie.getValue();
                            otherDimensions.put(otherEntrieKey, otherEntrieValue);
                        }
                        // The JSON round trip gives each entry a new JSONArray holding new
                        // objects, separate from the lists in deriveGroup.
                        JSONArray derives = JSONArray.parseArray(JSON.toJSONString(sortCollect));
                        JSONObject cs = buildMasterObj(manageMetricId + "", number, period, changeType, org, actualValue, otherDimensions, derives, "");
                        // Trace results are keyed by period id string. A period without a trace
                        // gets null here, and no trace at all gives an empty object.
                        cs.put("indexTraceResults", Objects.isNull(indexTraceResults) ? new JSONObject() : indexTraceResults.getJSONObject(period));
                        jsonArray.add(cs);
                    }

                    //返回的结果没有主 但是 衍生指标有含有询问的指标
                    if (jsonArray.size() == sceneStart) {
                        List<JSONObject> collect = deriveList.stream().map(v -> (JSONObject) v)
                                .filter(v -> v.getString("name").equals(indexName))
                                .collect(Collectors.toList());
                        if (collect.isEmpty()) {
                            // No derived value carries the asked name, so this scene adds nothing
                            // and the loop moves to the next change type.
                            continue;
                        }
                        // 存在值时，将主指标添加到结果中
                        for (Map.Entry<String, List<JSONObject>> dentry : deriveGroup.entrySet()) {
                            List<JSONObject> deriveIndex = dentry.getValue();
                            if (deriveIndex.isEmpty()) {
                                continue;
                            }
                            // 判断是否存在值
                            boolean b = deriveIndex.stream().anyMatch(e -> indexName.equals(e.getString("name"))
                                    && StringUtils.isNotEmpty(e.getString("value")));
                            if (!b) {
                                continue;
                            }
                            // The period, organisation and extra dimensions of the entry are taken
                            // from the first derived value in the group.
                            String period = deriveIndex.get(0).getString("period");
                            String orgId = deriveIndex.get(0).getString("orgId");
                            JSONObject otherDimension = deriveIndex.get(0).getJSONObject("otherDimension");
                            JSONObject org = new JSONObject();
                            org.put("id", orgId);
                            org.put("name", "");
                            JSONArray ja = new JSONArray();
                            ja.addAll(deriveIndex);
                            JSONObject cs = buildMasterObj(manageMetricId + "", number, period, changeType, org, "", otherDimension, ja, "");
                            jsonArray.add(cs);
                        }
                    }
                } else {
                    //衍生使用
                    for (String periodId : periods) {
                        JSONObject masterMetric = new JSONObject();
                        List<JSONObject> collect = deriveList.stream().map(v -> (JSONObject) v)
                                .filter(v -> Objects.equals(v.getString("name"), indexName) && Objects.equals(v.getString("period"), periodId))
                                .collect(Collectors.toList());
                        if (CollectionUtils.isEmpty(collect)) {
                            logger.info("<cwzdfx>--查询财务分析基础服务，未获取到指标值: {}，{}", indexName, combineChange);
                            // A missing value is reported only for the main scene. A null
                            // combineChange means no main scene, so nothing is reported.
                            if (!Objects.equals(combineChange, changeType)) {
                                continue;
                            }
                            final String notFoundFormat = ResManager.loadKDString("抱歉，未查询到%1$s，无法为您提供%2$s的相关数据。您可以检查配置或咨询管理员。", "MetricQueryUtil_0", "fi-psa-assistant", new Object[0]);
                            String desc = indexName + (variationTypeValue != null ? variationTypeValue.getSceneName() : "");
                            String otherName = otherDimensionNameMap.values().stream().map(String::valueOf).collect(Collectors.joining());
                            masterMetric.put("error", String.format(notFoundFormat, desc, orgInfo.getString("name") + otherName + indexName));
                            jsonArray.add(masterMetric);
                            continue;

                        }
                        JSONArray derives = JSONArray.parseArray(JSON.toJSONString(collect));
                        // Every derived-only entry of this call receives the same orgInfo and
                        // otherDimensionValueMap objects.
                        masterMetric = buildMasterObj("", number, periodId, changeType, orgInfo, "", otherDimensionValueMap, derives, "");
                        jsonArray.add(masterMetric);
                    }
                }
            }
        }
        return jsonArray;
    }

    /**
     * Reorders values by the configured order of the derived entries. Names that appear in no
     * entry are dropped, and of several values with the same name only the first is kept. For
     * example, configuration [B, A] and values [A, C, B] give [B, A].
     */
    private static List<JSONObject> orderByEntity(List<JSONObject> collect, List<DynamicObject> deriveEntity) {
        List<JSONObject> sortCollect = new ArrayList<>(collect.size());
        Map<String, JSONObject> collectMap = collect.stream()
                .collect(Collectors.toMap((e) -> e.getString("name"), (e) -> e, (v1, v2) -> v1));
        for (DynamicObject dynamicObject : deriveEntity) {
            String deriveindexname = dynamicObject.getString("deriveindexname");
            JSONObject jsonObject = collectMap.get(deriveindexname);
            if (Objects.nonNull(jsonObject)) {
                sortCollect.add(jsonObject);
            }
        }
        return sortCollect;
    }

    /**
     * 查询衍生指标值 结果需要根据维度进行分组
     *
     * @param mulaspect
     * @param fafSceneCode
     * @param deriveEntity
     * @param dimFilters
     * @param dimensionNumber
     * @param dimensionType
     * @param agentIndexId
     * @return
     */
    public static JSONArray queryFAFDeriveMetricInfo(boolean mulaspect, String fafSceneCode, List<DynamicObject> deriveEntity, Map<Long, Object[]> dimFilters, Set<String> dimensionNumber, JSONObject dimensionType, Long agentIndexId) {
        //衍生指标值 组织+维度+值
        JSONArray deriveIndex = new JSONArray();
        //取数方式为取数的衍生指标
        List<DynamicObject> fetchIndexs = deriveEntity.stream().filter(e1 -> "1".equals(e1.getString("derive_fetchtype"))).collect(Collectors.toList());
        // Scene records are loaded only for multi-aspect metrics. handleDeriveInfo needs them to
        // match sub-entries to the scene code.
        Map<Object, DynamicObject> deriveAnalysissceneMap = getAnalysisScene(mulaspect, fetchIndexs);
        //遍历衍生指标
        for (DynamicObject derive : fetchIndexs) {
            String deriveIndexName = derive.getString("deriveindexname");
            String deriveIndextype = derive.getString("derive_indextype");
            //多口径设置取数方式为取数时 需要根据场景配置查询不同的指标 否则按照流程口径配置取值

            //第一步先查询衍生指标ID
            JSONObject jsonObject = handleDeriveInfo(mulaspect, derive, fafSceneCode, deriveAnalysissceneMap);
            Long deriveIndexId = jsonObject.getLong("deriveIndexId");
            String deriveIndexNumber = jsonObject.getString("deriveIndexNumber");
            String deriveChartunit = jsonObject.getString("deriveChartunit");
            String deriveUnitcategory = jsonObject.getString("deriveUnitcategory");
            String deriveUnitNum = jsonObject.getString("deriveUnitNum");
            String deriveUnitName = jsonObject.getString("deriveUnitName");
            String deriveValuecategory = jsonObject.getString("deriveValuecategory");
            String comparisontype = jsonObject.getString("comparisonType");
            // Converts the configured comparison type into the enum whose code goes into the query
            // parameter.
            FasIndexComparisonEnum comparisonTypeEnum = FasIndexComparisonEnum.getByCode(comparisontype);

            QueryFasIndexParam queryFasIndexParam = new QueryFasIndexParam(deriveIndexId, comparisonTypeEnum.getCode(), dimFilters);
            // Whatever the comparison type, the reader stores the value under _index_<number>, so
            // valueKey below finds it.
            JSONArray fafMetricInfo = queryFAFMetricInfo(agentIndexId, deriveIndexNumber, dimensionNumber, queryFasIndexParam);
            for (Object e : fafMetricInfo) {
                JSONObject metric = (JSONObject) e;
                //衍生指标值字段
                String valueKey = "_index_" + deriveIndexNumber;
                String value = metric.getString(valueKey);
                String periodKey = dimensionType.getString("1");
                String orgKey = dimensionType.getString("0");
                String period = metric.getString(periodKey);
                String orgId = metric.getString(orgKey);
                //组装衍生指标值
                JSONObject deriveObj = buildDriveObj(deriveIndexName, value, deriveIndextype,
                        period, orgId, deriveUnitName, deriveChartunit,
                        "", "1", deriveValuecategory,deriveIndexId + "");

                // After the value column is removed, every remaining column, org and period
                // included, is copied onto the derived object with the prefix. This is what the
                // grouping in queryFAFMetricInfo matches on.
                metric.remove(valueKey);
                Set<Map.Entry<String, Object>> otherEntries = metric.entrySet();
                for (Map.Entry<String, Object> otherEntrie : otherEntries) {
                    String otherEntrieKey = otherEntrie.getKey();
                    Object otherEntrieValue = otherEntrie.getValue();
                    deriveObj.put(DIMENSION_PREFIX + otherEntrieKey, otherEntrieValue);
                }
                // The org and period columns are removed only after the copy, so the object stored
                // as otherDimension holds only the extra dimension columns.
                metric.remove(periodKey);
                metric.remove(orgKey);
                deriveObj.put("otherDimension", metric);
                // Runs after the value is set, because it rescales the value in place and sets the
                // unit labels.
                handleDeriveUnit(deriveChartunit, deriveUnitcategory, deriveUnitNum, deriveUnitName, deriveObj);
                deriveIndex.add(deriveObj);
            }

        }
        return deriveIndex;
    }

    /**
     * 获取场景分析场景
     *
     * @param mulaspect
     * @param fetchIndexs
     * @return
     */
    private static Map<Object, DynamicObject> getAnalysisScene(boolean mulaspect, List<DynamicObject> fetchIndexs) {
        // Stays empty for single-aspect metrics, which read their FAS index straight from the
        // derived entry.
        Map<Object, DynamicObject> deriveAnalysissceneMap = new HashMap<>(1);
        if (mulaspect) {
            Set<Long> analysissceneIds = new HashSet<>(1);
            for (DynamicObject v : fetchIndexs) {
                DynamicObjectCollection deriveindexsubentry = v.getDynamicObjectCollection("deriveindexsubentry");
                for (DynamicObject dv : deriveindexsubentry) {
                    List<Long> collect = dv.getDynamicObjectCollection("subderive_analysisscene").stream()
                            .map(d -> d.getLong("fbasedataid_id")).collect(Collectors.toList());
                    analysissceneIds.addAll(collect);
                }
            }
            // Loads every scene referenced by any sub-entry, keyed by id, so handleDeriveInfo can
            // compare each scene's number with the scene code.
            deriveAnalysissceneMap = BusinessDataServiceHelper.loadFromCache("psa_index_analysisscene", new QFilter("id", "in", analysissceneIds).toArray());
        }
        return deriveAnalysissceneMap;
    }


    /**
     * 说明 根据财务分析场景查询指标
     *
     * @param mulaspect
     * @param derive
     * @param fafSceneCode
     * @param deriveAnalysissceneMap
     * @return
     */
    private static JSONObject handleDeriveInfo(boolean mulaspect, DynamicObject derive, String fafSceneCode, Map<Object, DynamicObject> deriveAnalysissceneMap) {
        // These defaults are returned when a multi-aspect entry has no sub-entry for the scene: id
        // 0 and empty strings.
        long deriveIndexId = 0;
        String deriveIndexNumber = "";
        String deriveIndexName = derive.getString("deriveindexname");
        String deriveIndextype = derive.getString("derive_indextype");
        String deriveChartunit = "";
        String deriveUnitcategory = "";
        String deriveUnitNum = "";
        String deriveUnitName = "";
        String deriveValuecategory = "";
        String comparisonType = "";

        if (mulaspect) {
            DynamicObjectCollection deriveindexsubentry = derive.getDynamicObjectCollection("deriveindexsubentry");
            // The first sub-entry whose scene list contains a scene whose number equals
            // fafSceneCode supplies the index and units, and later sub-entries are ignored.
            for (DynamicObject indexs : deriveindexsubentry) {
                List<DynamicObject> realIndex = indexs.getDynamicObjectCollection("subderive_analysisscene")
                        .stream().filter(e -> fafSceneCode.equals(deriveAnalysissceneMap.get(e.getLong("fbasedataid_id")).getString("number")))
                        .collect(Collectors.toList());
                if (realIndex.isEmpty()) {
                    continue;
                }
                deriveIndexId = indexs.getLong("subderive_fasindex.id");
                deriveIndexNumber = indexs.getString("subderive_fasindex.number");
                deriveChartunit = indexs.getString("subderive_chartunit");
                deriveUnitcategory = indexs.getString("subderive_fasindex.unitcategory");
                deriveUnitNum = indexs.getString("subderive_fasindex.unit.number");
                deriveUnitName = indexs.getString("subderive_fasindex.unit.name");
                deriveValuecategory = indexs.getString("subderive_fasindex.valuecategory");
                comparisonType = indexs.getString("sub_comparisontype");
                logger.info("<cwzdfx>--查询财务分析基础服务，多口径查询{} {}", deriveIndexId, deriveIndexNumber);
                break;
            }
        } else {
            // Single-aspect metrics take the index and units from the derived entry's own fields.
            deriveIndexId = derive.getLong("derive_fasindex.id");
            deriveIndexNumber = derive.getString("derive_fasindex.number");
            deriveChartunit = derive.getString("derive_chartunit");
            deriveUnitcategory = derive.getString("derive_fasindex.unitcategory");
            deriveUnitNum = derive.getString("derive_fasindex.unit.number");
            deriveUnitName = derive.getString("derive_fasindex.unit.name");
            deriveValuecategory = derive.getString("derive_fasindex.valuecategory");
            comparisonType = derive.getString("comparisontype");
        }

        JSONObject result = new JSONObject();
        result.put("deriveIndexId", deriveIndexId);
        result.put("deriveIndexNumber", deriveIndexNumber);
        result.put("deriveIndexName", deriveIndexName);
        result.put("deriveIndextype", deriveIndextype);
        result.put("deriveChartunit", deriveChartunit);
        result.put("deriveUnitcategory", deriveUnitcategory);
        result.put("deriveUnitNum", deriveUnitNum);
        result.put("deriveUnitName", deriveUnitName);
        result.put("deriveValuecategory", deriveValuecategory);
        result.put("comparisonType", comparisonType);

        return result;

    }

    /**
     * 说明 组装衍生指标
     *
     * @param name
     * @param value
     * @param deriveIndextype
     * @param period
     * @param orgId
     * @param suffixunit
     * @param chartunit
     * @param error
     * @param fetchtype
     * @param valueCategory
     * @param deriveIndexId
     * @return
     */
    private static JSONObject buildDriveObj(String name, String value, String deriveIndextype,
                                            String period, String orgId, String suffixunit, String chartunit,
                                            String error, String fetchtype, String valueCategory, String deriveIndexId) {
        // Always carries the error key, even when it is empty. buildMasterObj adds that key only
        // when an error message is given.
        JSONObject deriveObj = new JSONObject();
        deriveObj.put("name", name);
        deriveObj.put("value", value);
        deriveObj.put("deriveIndextype", deriveIndextype);
        deriveObj.put("period", period);
        deriveObj.put("orgId", orgId);
        deriveObj.put("suffixunit", suffixunit);
        deriveObj.put("chartunit", chartunit);
        deriveObj.put("fetchtype", fetchtype);
        deriveObj.put("valueCategory", valueCategory);
        deriveObj.put("error", error);
        // manageId holds the derived FAS index id as a string. Placeholders pass an empty string.
        deriveObj.put("manageId", deriveIndexId);
        return deriveObj;
    }


    /**
     * 根据指标计算值
     *
     * @return
     */
    public static JSONArray queryFAFMetricInfo(Long agentIndexId, String fasIndexNumber, Set<String> dimensionNumber, QueryFasIndexParam param) {
        // Each data set row becomes one object holding the value under _index_<number> plus one
        // entry per dimension column.
        JSONArray jsonArray = new JSONArray();
        // The data set is closed by try-with-resources, whether reading succeeds or fails.
        try (
                DataSet dataSet = FasIndexHelper.queryFasIndexData(agentIndexId, param);) {

            FasIndexComparisonEnum fasIndexComparisonEnum = FasIndexComparisonEnum.getByCode(param.getComparisonType());
            String fasindexField = "_index_" + fasIndexNumber;
            String field = "_index_" + fasIndexNumber;
            // Any comparison type other than C_00 reads the enum's own field, but the result is
            // still stored under _index_<number>, so callers always read the same key.
            if (!Objects.equals(FasIndexComparisonEnum.C_00, fasIndexComparisonEnum)) {
                field = fasIndexComparisonEnum.getFieldName();
            }
            for (Row row : dataSet) {
                String actualValue = "";
                BigDecimal rate = row.getBigDecimal(field);
                // A null cell gives an empty actual value rather than "null".
                if (!Objects.isNull(rate)) {
                    actualValue = rate.toPlainString();
                }

                JSONObject obj = new JSONObject();
                obj.put(fasindexField, actualValue);
                // Reads each dimension column by its dimension number. All names in
                // dimensionNumber must exist as columns in the data set.
                dimensionNumber.forEach(dimension -> obj.put(dimension, row.getString(dimension)));
                jsonArray.add(obj);
            }

        } catch (Exception e) {
            String str = e.getMessage();
            JSONObject obj = new JSONObject();
            obj.put("error", str);
            jsonArray.add(obj);
            return jsonArray;
        }
        return jsonArray;
    }

    /**
     * 说明 构建指标需要的维度参数
     *
     * @param metric          指标
     * @param orgId           组织ID
     * @param periods         期间数字
     * @param otherDimensions K:value维度编码:维度成员值
     * @return 返回的 Map
     */
    public static Map<Long, Object[]> buildFAFDimensionParam(DynamicObject metric, Long orgId, Set<String> periods,
                                                             JSONArray statisticsDimension, JSONObject otherDimensions, Set<String> dimensionNumber,
                                                             JSONObject metricDimensionType, String dimension_composition) {
        // Builds the filter map keyed by dimension id and, as side effects, fills dimensionNumber
        // with the columns to read and metricDimensionType with the org and period column names.
        // An empty Object[] is used for dimensions the result is split by (statistics and
        // composition), and a value array fixes a dimension to those members.
        DynamicObjectCollection dimension = metric
                .getDynamicObjectCollection("dimentry");
        //组织维度（必须有）
        DynamicObject orgDy = dimension.stream().filter(v -> "0".equals(v.getString("dimnesstype"))).findFirst().get();
        //期间维度（必须有）
        DynamicObject periodDy = dimension.stream().filter(v -> "1".equals(v.getString("dimnesstype"))).findFirst().get();
        //其他维度
        List<DynamicObject> otherDimensionList = dimension.stream()
                .filter(v -> !"0".equals(v.getString("dimnesstype")) && !"1".equals(v.getString("dimnesstype")))
                .collect(Collectors.toList());
        Map<Long, Object[]> dimFilter = new HashMap<>();
        //组织维度判断统计维度中有没有当前维度 没有的话就下钻到组织范围
        if (orgDy != null) {
            String number = orgDy.getString("dimension.number");
            dimensionNumber.add(number);
            metricDimensionType.put("0", number);
            // Org as a statistics dimension leaves it open, so the result has a row per
            // organisation. Otherwise it is fixed to orgId. For example, statistics [O] with
            // periods {101,102} give {id(O):[], id(P):[101,102]}, and metricDimensionType becomes
            // {"0":O,"1":P}.
            if (statisticsDimension.contains(number)) {
                dimFilter.put(orgDy.getLong("dimension.id"), new Object[0]);
            } else{
                dimFilter.put(orgDy.getLong("dimension.id"), new Object[]{orgId});
            }

        }
        if (periodDy != null) {
            String number = periodDy.getString("dimension.number");
            dimensionNumber.add(number);
            metricDimensionType.put("1", number);
            // The period filter holds exactly the periods of this scene, in the Set's iteration
            // order.
            dimFilter.put(periodDy.getLong("dimension.id"), periods.toArray());
        }

        for (int i = 0; i < otherDimensionList.size(); i++) {
            DynamicObject dy = otherDimensionList.get(i);
            String number = dy.getString("dimension.number");
            // An extra dimension is used only when the request names it. Its column is read even
            // when the value is empty, but only a non-empty value becomes a filter.
            if (!otherDimensions.containsKey(number)) {
                continue;
            }
            dimensionNumber.add(number);
            String value = otherDimensions.getString(number);
            if (StringUtils.isNotEmpty(value)) {
                dimFilter.put(dy.getLong("dimension.id"), new Object[]{value});
            }
        }
        //统计维度添加到list中
        List<DynamicObject> collect = otherDimensionList.stream().filter(e -> statisticsDimension.contains(e.getString("dimension.number"))).collect(Collectors.toList());
        collect.forEach(e -> {
            long did = e.getLong("dimension.id");
            if (!dimFilter.containsKey(did)) {
                dimensionNumber.add(e.getString("dimension.number"));
                dimFilter.put(did, new Object[0]);
            }
        });
        //构成维度添加到list中
        List<DynamicObject> compositionData = otherDimensionList.stream().filter(e -> e.getString("dimension.number").equals(dimension_composition)).collect(Collectors.toList());
        if (compositionData.size() > 0) {
            DynamicObject composition = compositionData.get(0);
            long did = composition.getLong("dimension.id");
            if (!dimFilter.containsKey(did)) {
                dimensionNumber.add(composition.getString("dimension.number"));
                dimFilter.put(did, new Object[0]);
            }
        }
        return dimFilter;
    }

    /**
     * Builds trace trees for each period in combineIds, always with the organisation fixed to
     * orgId and the named extra dimensions as long values. It returns an object keyed by period
     * id, with one tree and one blood chart per analysis type. Analysis types whose call fails are
     * logged and left out.
     */
    private static JSONObject buildIndexTraceParams(List<DynamicObject> otherDimensionList, DynamicObject periodDy,
                                                    DynamicObject orgDy, List<String> analyzeTypes, JSONArray combineIds,
                                                    Long manageMetricId, Long agentIndexId, Long orgId, JSONObject otherDimensions) {
        JSONObject jsonObject = new JSONObject();
        for (Object period : combineIds) {
            // 组织维度、期间维度、自定义维度
            Map<String, Object[]> dimFilter = new HashMap<>();
            String orgDimensionNumber = orgDy.getString("dimension.number");
            dimFilter.put(orgDimensionNumber, new Object[]{orgId});
            String periodDimensionNumber = periodDy.getString("dimension.number");
            // Period ids must parse as longs, and so must the extra dimension values below.
            dimFilter.put(periodDimensionNumber, new Object[]{Long.parseLong(period.toString())});
            for (DynamicObject dy : otherDimensionList) {
                String number = dy.getString("dimension.number");
                if (!otherDimensions.containsKey(number)) {
                    continue;
                }
                String value = otherDimensions.getString(number);
                if (StringUtils.isNotEmpty(value)) {
                    dimFilter.put(dy.getString("dimension.number"), new Object[]{Long.parseLong(value)});
                }
            }
            QueryIndexBaseParam queryIndexBaseParam =
                    new QueryIndexBaseParam(agentIndexId, manageMetricId, orgDimensionNumber, periodDimensionNumber, dimFilter);
            logger.info("wf_cwzdfx buildIndexTraceParams getIndexBlood param：{}", queryIndexBaseParam.toString());
            JSONObject resultObj = new JSONObject();
            // Calls getIndexBlood once per analysis type, so a failure for one type does not drop
            // the others.
            for (String analyzeType : analyzeTypes) {
                JSONObject indexBlood;
                try {
                    indexBlood = IndexTraceHelper.getIndexBlood(queryIndexBaseParam, Collections.singletonList(analyzeType), SearchMode.ACCURATE);
                } catch (Exception e) {
                    logger.error("wf_cwzdfx buildIndexTraceParams getIndexBlood error：{}", e.getMessage());
                    continue;
                }

                logger.info("wf_cwzdfx buildIndexTraceParams getIndexBlood result：{}", indexBlood);
                //获取到结果封装
                JSONArray tree = indexBlood.getJSONArray("tree");
                JSONArray indexes = indexBlood.getJSONArray("indexes");
                JSONObject treeData = indexBlood.getJSONObject("treeData");
                // Writes the index values into the tree nodes before the tree is stored, so the
                // stored tree is already filled.
                setValueToTree(tree, indexes);

                resultObj.put(analyzeType, tree);
                // The chart data is stored next to the tree under the analysis type plus
                // "bloodChart".
                resultObj.put(analyzeType+"bloodChart", treeData);
            }
            jsonObject.put(period.toString(), resultObj);
        }
        logger.info("wf_cwzdfx buildIndexTraceParams result：{}", jsonObject);
        return jsonObject;
    }

    /**
     * Copies each index's values onto the tree nodes with the same id, walking children
     * recursively through setChildValue. From each index, value and unit come from "original", the
     * first "other" entry is stored as yoy and the second as qoq. Nodes without a matching index
     * keep their fields and get an empty commentType.
     */
    public static void setValueToTree(JSONArray tree, JSONArray indexes) {
        Map<String, Map<String, String>> map = new HashMap<>(1);
        Map<String, String> commentMap = new HashMap<>(1);
        // 重组数据
        for (int i = 0; i < indexes.size(); i++) {
            JSONObject jsonObject = indexes.getJSONObject(i);
            if (Objects.isNull(jsonObject)) {
                continue;
            }
            String indexId = jsonObject.getString("id");

            // Each non-null index entry must carry an "original" object.
            JSONObject original = jsonObject.getJSONObject("original");
            JSONArray other = Optional.ofNullable(jsonObject.getJSONArray("other")).orElseGet(() -> new JSONArray());
            String value = original.getString("value");
            String unit = original.getString("unit");
            String yoy = "";
            String qoq = "";
            String yoyUnit = "";
            String qoqUnit = "";
            for (int j = 0; j < other.size(); j++) {
                JSONObject obj = other.getJSONObject(j);
                String name = obj.getString("name");
                String val = obj.getString("value");
                // yoy and qoq are taken by position only. Entries after the second are ignored,
                // and their names are not checked.
                if (j == 0) {
                    yoy = val;
                    yoyUnit = obj.getString("unit");
                }
                if ( j == 1) {
                    qoq = val;
                    qoqUnit = obj.getString("unit");
                }

            }
            Map<String, String> values = new HashMap<>(1);
            // Every flattened field is a string, with null turned into "", so nodes always receive
            // all six keys.
            values.put("value", value == null ? "" : value);
            values.put("yoy", yoy == null ? "" : yoy);
            values.put("qoq", qoq == null ? "" : qoq);
            values.put("unit", unit == null ? "" : unit);
            values.put("yoyUnit", yoyUnit == null ? "" : yoyUnit);
            values.put("qoqUnit", qoqUnit == null ? "" : qoqUnit);

            map.put(indexId, values);
            // An index without its own commentType gets the NODEFINE code; a tree node whose id
            // matches no index gets "".
            String commentType = Optional.ofNullable(jsonObject.getString("commentType")).orElseGet(() -> EvaluationTypeEnum.NODEFINE.getCode());
            commentMap.put(indexId, commentType);

        }
        for (int i = 0; i < tree.size(); i++) {
            JSONObject jsonObject = tree.getJSONObject(i);
            String indexId = jsonObject.getString("id");
            Map<String, String> flatValue = map.get(indexId);
            if (Objects.nonNull(flatValue) && flatValue.size() > 0) {
                jsonObject.putAll(flatValue);
            }
            String commentType = commentMap.get(indexId);
            if (Objects.isNull(commentType)) {
                commentType = "";
            }
            jsonObject.put("commentType", commentType);
            JSONArray children = jsonObject.getJSONArray("children");
            setChildValue(children, map, commentMap);
        }

    }

    /**
     * Applies the same value and comment copy to one level of children, then recurses into each
     * child's children. Null or empty lists stop the recursion.
     */
    private static void setChildValue(JSONArray children, Map<String, Map<String, String>> map, Map<String, String> commentMap) {
        if (children == null || children.size() == 0) {
            return;
        }
        for (int k = 0; k < children.size(); k++) {
            JSONObject jsonObject = children.getJSONObject(k);
            String indexId = jsonObject.getString("id");
            Map<String, String> flatValue = map.get(indexId);
            if (Objects.nonNull(flatValue) && flatValue.size() > 0) {
                jsonObject.putAll(flatValue);
            }
            String commentType = commentMap.get(indexId);
            if (Objects.isNull(commentType)) {
                commentType = "";
            }
            jsonObject.put("commentType", commentType);
            JSONArray grandChildren = jsonObject.getJSONArray("children");
            if (grandChildren == null || grandChildren.size() == 0) {
                continue;
            }
            setChildValue(grandChildren, map, commentMap);
        }
    }

    /**
     * 获取指标溯源结果
     *
     * @param fafSceneCode    场景多口径
     * @param mulaspect       是否多口径配置
     * @param indexName       指标名称
     * @param manageMetricId  指标查询账表的指标ID
     * @param metric          指标
     * @param orgId           组织ID
     * @param otherDimensions K:value维度编码:维度成员值
     * @return 返回的 JSONObject
     */
    private static JSONObject getIndexTraceValues(JSONArray combineIds, String fafSceneCode, boolean mulaspect,
                                                  String indexName, Long manageMetricId, DynamicObject metric,
                                                  Long orgId, JSONObject statistic, JSONObject otherDimensions) {
        // Tracing is supported only for composition and comprehensive analysis. Every other type
        // returns null, and the caller then attaches an empty object.
        String analysis_type = statistic.getString("analysis_type");
        if (StringUtils.isEmpty(analysis_type) || !(AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysis_type)
                || AnalysisTypeEnum.COMPREHENSIVE_ANALYSIS.getValue().equals(analysis_type))) {
            logger.info("wf_cwzdfx getIndexTraceValues 不支持该分析类型：{}", analysis_type);
            return null;
        }
        if (AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysis_type)) {
            String composition_subtype = statistic.getString("composition_analysis_subtype");
            // For composition analysis, only subtypes "0" and "2" are traced.
            if (StringUtils.isEmpty(composition_subtype) || !("0".equals(composition_subtype) || "2".equals(composition_subtype))) {
                logger.info("wf_cwzdfx getIndexTraceValues 不支持该构成分析子类型：{}", composition_subtype);
                return null;
            }
        }
        QFilter qFilter = new QFilter("number", "=", analysis_type);
        // The analysis type record must exist in psa_agent_anatype and have asso_anatype "1".
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("psa_agent_anatype", qFilter.toArray());
        if (dynamicObject == null || !"1".equals(dynamicObject.getString("asso_anatype"))) {
            logger.info("wf_cwzdfx getIndexTraceValues 不支持该分析类型：{}", analysis_type);
            return null;
        }
        List<String> analyzeTypes = new ArrayList<>(2);
        analyzeTypes.add(analysis_type);
        // Comprehensive analysis requests composition trees too, so each period holds two trees.
        if (AnalysisTypeEnum.COMPREHENSIVE_ANALYSIS.getValue().equals(analysis_type)) {
            analyzeTypes.add(AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue());
        }

        DynamicObjectCollection dimension = metric
                .getDynamicObjectCollection("dimentry");
        // 组织维度（必须有）
        DynamicObject orgDy = dimension.stream().filter(v -> "0".equals(v.getString("dimnesstype"))).findFirst().get();
        // 期间维度（必须有）
        DynamicObject periodDy = dimension.stream().filter(v -> "1".equals(v.getString("dimnesstype"))).findFirst().get();
        String periodNumber = periodDy.getString("dimension.number");
        // 其他维度
        List<DynamicObject> otherDimensionList = dimension.stream()
                .filter(v -> !"0".equals(v.getString("dimnesstype")) && !"1".equals(v.getString("dimnesstype")))
                .collect(Collectors.toList());
        JSONArray statisticsDimension = statistic.getJSONArray("statistics_dimension");
        if (statisticsDimension == null) {
            statisticsDimension = new JSONArray();
        }
        // Tracing allows at most one statistics dimension, and that one must be the period
        // dimension.
        if (statisticsDimension.size() > 1) {
            logger.info("wf_cwzdfx getIndexTraceValues 不支持多个统计维度：{}", statisticsDimension);
            return null;
        }
        if (statisticsDimension.size() == 1) {
            String dimensionNumber = statisticsDimension.getString(0);
            if (!periodNumber.equals(dimensionNumber)) {
                logger.info("wf_cwzdfx getIndexTraceValues 不支持非期间的统计维度：{}", statisticsDimension);
                return null;
            }
        }

        String name = metric.getString("name");
        // When the question names a derived indicator, the traced id becomes that indicator's FAS
        // index, taken from the first fetched derived entry with that name. Without such an entry,
        // the given manage metric id is kept, and it may be null.
        boolean isMaster = StringUtils.isEmpty(indexName) || name.equals(indexName);
        if (!isMaster) {
            DynamicObjectCollection deriveEntity = metric.getDynamicObjectCollection("entryentity");
            List<DynamicObject> fetchIndexs = deriveEntity.stream().filter(e -> "1".equals(e.getString("derive_fetchtype"))).collect(Collectors.toList());
            //获取场景选项卡
            Map<Object, DynamicObject> deriveAnalysissceneMap = getAnalysisScene(mulaspect, fetchIndexs);
            //遍历衍生指标
            for (DynamicObject derive : fetchIndexs) {
                String deriveIndexName = derive.getString("deriveindexname");
                if (!deriveIndexName.equals(indexName)) {
                    continue;
                }
                JSONObject jsonObject = handleDeriveInfo(mulaspect, derive, fafSceneCode, deriveAnalysissceneMap);
                manageMetricId = jsonObject.getLong("deriveIndexId");
                break;
            }
        }


        return buildIndexTraceParams(otherDimensionList, periodDy, orgDy, analyzeTypes, combineIds, manageMetricId, metric.getLong("id"), orgId, otherDimensions);
    }

    /**
     * 组装主指标
     *
     * @param number   指标number
     * @param periodId 期间ID
     * @param orgInfo  组织信息
     * @param error    异常信息
     * @return 返回的 JSONObject
     */
    private static JSONObject buildMasterObj(String manageId, String number, String periodId, String changeType, JSONObject orgInfo, String value, JSONObject otherDimensionValueMap, JSONArray deriveList, String error) {
        JSONObject masterMetric = new JSONObject();
        masterMetric.put("manageId", manageId);
        masterMetric.put("indexNumber", number);
        masterMetric.put("period", periodId);
        masterMetric.put("changeType", changeType);
        // getLong turns the id into a long, whether it is given as a number or as a numeric string
        // read from a data set.
        masterMetric.put("orgnazition", orgInfo.getLong("id"));
        masterMetric.put("orgnazitionName", orgInfo.getString("name"));
        masterMetric.put("actualValue", value);
        masterMetric.put("otherDimension", otherDimensionValueMap);
        masterMetric.put("deriveIndex", deriveList); //衍生指标
        // The error key is added only for a non-empty message. buildFAFdDto treats any entry that
        // has this key as an error row.
        if (StringUtils.isNotEmpty(error)) {
            masterMetric.put("error", error);
        }
        return masterMetric;
    }

    /**
     * 对含有百分比的单位数值处理
     *
     * @param chartunit
     * @param unitcategory
     * @param unitnumber
     * @param unitname
     * @param obj
     */
    private static void handleDeriveUnit(String chartunit, String unitcategory, String unitnumber, String unitname, JSONObject obj) {
        // Percent units clear chartunit and rewrite the value through
        // NumberUtils.processPercentageValue.
        if (ChartUnitEnum.PERCENT.getValue().equals(chartunit)) {
            obj.put("chartunit", "");
            String value = obj.getString("value");
            obj.put("value", NumberUtils.processPercentageValue(value));
        } else {
            // Other units, except NOTHING, strip any "%" and divide the value by the unit's
            // divisor at ten decimal places, rounding HALF_UP. With a divisor of 1000, "12500"
            // becomes "12.5000000000". An empty value is left as it is.
            ChartUnitEnum chartUnitEnum = ChartUnitEnum.getChartUnitEnum(chartunit);
            if (ChartUnitEnum.NOTHING != chartUnitEnum) {
                String value = obj.getString("value");
                if(!kd.bos.orm.util.StringUtils.isEmpty(value)){
                    String s = new BigDecimal(value.replace("%", "")).divide(chartUnitEnum.getDivide(), 10,
                            RoundingMode.HALF_UP).toPlainString();
                    obj.put("value", s);
                }
            }
        }
        // The suffix is the FAS index's unit name. For the amount category with unit number CNY it
        // is replaced with the localized "元" label.
        obj.put("suffixunit", unitname);
        obj.put("valueLabel", UnitCategoryEnum.getName(unitcategory));
        if (UnitCategoryEnum.AMOUNT.getCode().equals(unitcategory) && "CNY".equals(unitnumber)) {
            String s1 = ResManager.loadKDString("元", "MetricQueryUtil_1", "fi-psa-assistant", new Object[0]);
            obj.put("suffixunit", s1);
        }


    }

    /**
     * 查询系统参数，指标
     *
     * @return
     */
    public static JSONObject getQueryParamInfo(Long orgId) {
        // These defaults are what an organisation missing from bos_org gets: realnum "1", empty
        // industry fields and orgStatistic "0".
        String realnum = "1";
        Boolean isOrgCompany = Boolean.TRUE;
        String industryId = "";
        String industryNumber = "";
        String industryName = "";
        String companyId = "";
        Boolean hasIndustry = Boolean.TRUE;

        // Only the existence of the organisation in bos_org is checked, not any of its fields.
        DynamicObject targetCompany = QueryServiceHelper.queryOne("bos_org", "number", new QFilter("id", "=", orgId).toArray());
        if (Objects.isNull(targetCompany)) {
            isOrgCompany = Boolean.FALSE;
            return buildQueryParam(false, industryId, industryNumber, industryName, realnum, hasIndustry, companyId,"0");
        }
        // From here on the organisation exists, so realnum is "2" and orgStatistic is "1".
        realnum = "2";
        // 可选组织映射配置
        DynamicObject orgMapConfig = BusinessDataServiceHelper.loadSingleFromCache("psa_org_mapconfig",
                "id,industry.id,industry.number,industry.name,enterprisescale", new QFilter("org", "=", orgId).toArray());
        // A mapping supplies industry id, number and name plus enterprisescale, and hasIndustry
        // stays true.
        if (!ObjectUtils.isEmpty(orgMapConfig)) {
            industryId = orgMapConfig.getString("industry.id");
            industryNumber = orgMapConfig.getString("industry.number");
            industryName = orgMapConfig.getString("industry.name");
            JSONObject queryParam = buildQueryParam(isOrgCompany, industryId, industryNumber, industryName, realnum, hasIndustry, companyId,"1");
            queryParam.put("enterprisescale", orgMapConfig.getString("enterprisescale"));
            return queryParam;
        }

        // This point is reached only without a mapping, so industryId is always empty here and
        // hasIndustry becomes false.
        if (StringUtils.isEmpty(industryId)) {
            hasIndustry = Boolean.FALSE;
        }
        return buildQueryParam(isOrgCompany, industryId, industryNumber, industryName, realnum, hasIndustry, companyId,"1");
    }

    /**
     * 构建参数
     *
     * @return
     */
    public static JSONObject buildQueryParam(Boolean isOrgCompany,
                                             String industryId, String industryNumber, String industryName, String realnum, Boolean hasIndustry, String companyId, String orgStatistic) {
        // Packs the parameters under fixed keys that metricQuery reads back. enterprisescale is
        // added afterwards by the caller, only when a mapping exists.
        JSONObject queryParam = new JSONObject();
        queryParam.put("isOrgCompany", isOrgCompany);
        queryParam.put("industryId", industryId);
        queryParam.put("industryNumber", industryNumber);
        queryParam.put("industryName", industryName);
        queryParam.put("realnum", realnum);
        queryParam.put("hasIndustry", hasIndustry);
        queryParam.put("companyId", companyId);
        queryParam.put("orgStatistic", orgStatistic);
        return queryParam;
    }

}
