/*
 * Builds rows of index data from a request map. Each row is an IndexExcel for one index,
 * organization, period and change type. assemblyIndex drives the flow: it parses the request and
 * loads enabled index definitions. It then fills two string-keyed maps: budget targets and
 * supervisory values. Next it fetches actual and derived values from the financial analysis base
 * service through queryFAFIndex and queryDeriveFAFIndex. Finally processExcelData merges both maps
 * into the rows and rescales them by chart unit. Budget keys are period + change type + index
 * number + org number; supervisory keys are index number + period. A row's index field holds the
 * index number until processExcelData replaces it with the name.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.assistant.business.helper.FasIndexHelper;
import kd.fi.psa.assistant.common.enums.AgentIndexEnum;
import kd.fi.psa.assistant.common.enums.ChartUnitEnum;
import kd.fi.psa.assistant.common.enums.EvaluationTypeEnum;
import kd.fi.psa.assistant.common.enums.FasIndexComparisonEnum;
import kd.fi.psa.assistant.common.enums.GoalTypeEnum;
import kd.fi.psa.assistant.common.enums.IndexErrorEnum;
import kd.fi.psa.assistant.common.enums.SceneTypeEnum;
import kd.fi.psa.assistant.common.enums.UnitCategoryEnum;
import kd.fi.psa.assistant.common.enums.VariationTypeEnum;
import kd.fi.psa.assistant.common.pojo.IndexExcel;
import kd.fi.psa.assistant.common.pojo.QueryFasIndexParam;
import kd.fi.psa.assistant.common.pojo.SupervisedNumResponse;
import kd.fi.psa.assistant.common.utils.NumberUtils;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Stateless static helpers. The only shared state is the logger and two label maps that are filled
 * once at class initialization and never written afterwards.
 */
public class IndexQueryUtil {
    private static final Log logger = LogFactory.getLog(IndexQueryUtil.class);
    /**
     * Maps an evaluation type code to its label. Collectors.toMap throws IllegalStateException if
     * two constants share a code, and that would fail class initialization. processExcelData uses
     * it to turn an index's commenttype into a label.
     */
    private static final Map<String, String> evaluationTypeMap = Arrays.stream(EvaluationTypeEnum.values()).collect(Collectors.toMap(EvaluationTypeEnum::getCode, EvaluationTypeEnum::getLabel));
    /**
     * Maps a goal type code to its label, built the same way as evaluationTypeMap.
     * processExcelData uses it for the index's goalattainment.
     */
    private static final Map<String, String> goalTypeMap = Arrays.stream(GoalTypeEnum.values()).collect(Collectors.toMap(GoalTypeEnum::getCode, GoalTypeEnum::getLabel));

    /**
     * Returns the rows for one request. It returns an empty list when no organization dimension
     * value was chosen, and a single error row when the base service throws KDException.
     */
    public static List<IndexExcel> assemblyIndex(Map<String, Object> params) {
        logger.info("<cwzdfx>--组装来自澄清的指标数据：{}", JSON.toJSONString(params));
        // Absent period lists become empty lists, so the unions and loops below never see null.
        List<String> auxiliaryChartIds = Optional.ofNullable((List<String>) params.get("auxiliaryChartIds")).orElseGet(() -> Collections.emptyList());
        List<String> combineIds = Optional.ofNullable((List<String>) params.get("combineIds")).orElseGet(() -> Collections.emptyList());
        List<String> priorPeriodIds = Optional.ofNullable((List<String>) params.get("priorPeriodIds")).orElseGet(() -> Collections.emptyList());
        List<String> priorYearPeriodIds = Optional.ofNullable((List<String>) params.get("priorYearPeriodIds")).orElseGet(() -> Collections.emptyList());
        // Copying detaches these lists from the caller's map. combineIds is stored as a value in
        // cpMap, so when lastChangeType equals changeType, addAll appends the prior periods to
        // this copy and not to the caller's list.
        auxiliaryChartIds = auxiliaryChartIds.stream().collect(Collectors.toList());
        combineIds = combineIds.stream().collect(Collectors.toList());
        priorPeriodIds = priorPeriodIds.stream().collect(Collectors.toList());
        priorYearPeriodIds = priorYearPeriodIds.stream().collect(Collectors.toList());

        // Absent values default to "" rather than the text "null" that String.valueOf(null) would
        // produce.
        String changeType = String.valueOf(Optional.ofNullable(params.get("changeType")).orElseGet(() -> ""));
        String lastYearChangeType = String.valueOf(Optional.ofNullable(params.get("lastYearChangeType")).orElseGet(() -> ""));
        String lastChangeType = String.valueOf(Optional.ofNullable(params.get("lastChangeType")).orElseGet(() -> ""));
        String chartChangeType = String.valueOf(Optional.ofNullable(params.get("chartChangeType")).orElseGet(() -> ""));
        // Falls back to "1" only when the key is absent; a key present with a null value gives the
        // string "null".
        String sceneType = String.valueOf(params.getOrDefault("sceneType", "1"));
        String orgnumber = String.valueOf(Optional.ofNullable(params.get("orgNumber")).orElseGet(() -> ""));
        //判断是否是分析期间
        boolean isAnaPeriod = "psa_analysisperiod".equals(String.valueOf(Optional.ofNullable(params.get("periodSource")).orElseGet(() -> "")));
        //所有期间
        Set<String> allPeriod = new HashSet<>(4);
        allPeriod.addAll(auxiliaryChartIds);
        allPeriod.addAll(combineIds);
        allPeriod.addAll(priorPeriodIds);
        allPeriod.addAll(priorYearPeriodIds);
        //变动类型-期间
        Map<String, List<String>> cpMap = new HashMap<>(4);
        cpMap.put(changeType, combineIds);

        if (!StringUtils.isEmpty(lastChangeType)) {
            // computeIfAbsent merges the prior periods into an existing entry instead of replacing
            // it.
            cpMap.computeIfAbsent(lastChangeType, key -> new ArrayList<>(1)).addAll(priorPeriodIds);
        }
        if (!StringUtils.isEmpty(lastYearChangeType)) {
            cpMap.computeIfAbsent(lastYearChangeType, key -> new ArrayList<>(1)).addAll(priorYearPeriodIds);
        }

        // fgptasIndexId must be present as a numeric String. A missing key throws
        // NumberFormatException and a non-String value throws ClassCastException, before any query
        // runs.
        Long fgptasIndexId = Long.parseLong((String) params.get("fgptasIndexId"));
        String indexName = String.valueOf(Optional.ofNullable(params.get("indexName")).orElseGet(() -> ""));
        List<Map<String, Object>> dimensionList = (List<Map<String, Object>>) params.getOrDefault("dimensionList", Collections.emptyList());
        // Groups the dimension entries by dimension number so the selected values can be looked up
        // per number. Only the first entry of each group is read later.
        Map<String, List<Map<String, Object>>> dimensionMap = dimensionList.stream().collect(Collectors.groupingBy(item -> String.valueOf(item.get("dimension_number"))));
        Map<String, String> otherDimensionMap = new HashMap<>(1);
        Map<String, String> otherDimensionNameMap = new HashMap<>(1);
        // Maps a dimension number to its type code. Type "0" marks the organization dimension, the
        // same code queryFAFIndex matches in dimnesstype.
        JSONObject dimensionTypeMap = (JSONObject) params.getOrDefault("dimensionTypeMap", new JSONObject());
        String orgKey = "";
        // Keeps only the first selected value of each dimension and skips entries whose value list
        // is empty or whose first id is empty. The organization dimension goes into orgKey and
        // stays out of the other-dimension maps. If several dimensions have type "0", the last one
        // wins.
        for (Map<String, Object> map : dimensionList) {
            String key = String.valueOf(map.get("dimension_number"));
            List<Map<String, Object>> value = (List<Map<String, Object>>) map.get("value");
            if (CollectionUtils.isEmpty(value)||StringUtils.isEmpty(value.get(0).get("id"))){
                continue;
            }
            if ("0".equals(dimensionTypeMap.getString(key))) {
                orgKey = key;
                continue;
            }
            otherDimensionMap.put(key, String.valueOf(value.get(0).get("id")));
            otherDimensionNameMap.put(key, String.valueOf(value.get(0).get("name")));
        }
        logger.info("<cwzdfx>--其余维度：{}", JSON.toJSONString(otherDimensionMap));
        // With no organization dimension chosen, orgKey stays "" and the method returns before
        // querying anything.
        List<Map<String, Object>> orgList = dimensionMap.get(orgKey);
        if (orgList == null || orgList.size() == 0) {
            return Collections.emptyList();
        }
        String orgId = "";
        String orgName = "";
        // orgId and orgName come from the first value of the first entry for the org dimension.
        // orgId is parsed as a long below, so it must be numeric from here on.
        List<Map<String, Object>> orgTempList = (List<Map<String, Object>>) orgList.get(0).get("value");
        if (orgTempList != null && orgTempList.size() > 0) {
            orgId = String.valueOf(orgTempList.get(0).get("id"));
            orgName = String.valueOf(orgTempList.get(0).get("name"));
        }
        String industryNumber = "";
        String industryName = "";
        Boolean isOrgCompany = Boolean.TRUE;
        // isOrgCompany is true only when a bos_org row with this id exists. It gates the budget
        // query and the budget placeholder rows.
        DynamicObject targetCompany = QueryServiceHelper.queryOne("bos_org", "number", new QFilter("id", "=", Long.parseLong(orgId)).toArray());
        if (Objects.isNull(targetCompany)) {
            isOrgCompany = Boolean.FALSE;
        }
        //组装指标能力项数据，
        Map<String, Map<String, Object>> indexMap = new HashMap<>(1);
        // The diagnosis scene loads every enabled index, while the analysis and query scenes load
        // only the asked index. Any other scene leaves indexMap empty, so queryFAFIndex has
        // nothing to iterate and no rows are produced.
        if (SceneTypeEnum.DIAGNOSIS.getValue().equals(sceneType)) {
            indexMap = queryBaseIndexByCapacity(null);
        } else if (SceneTypeEnum.INDEX_ANALYZE.getValue().equals(sceneType) || SceneTypeEnum.INDEX_QUERY.getValue().equals(sceneType)) {
            //指标分析根据代办指标
            indexMap = queryBaseIndexByCapacity(fgptasIndexId);
        }
        logger.info("<cwzdfx>--指标清单数据：{}", indexMap);
        //根据指标、期间、维度组织，查询预算、监管、实际数
        //预算数map 期间+变动类型+指标编码+组织编码 预算值
        Map<String, String> budgetTargetMap = new HashMap<>(1);
        //监管数map 指标编码+期间 监管值
        Map<String, String> spervisedMap = new HashMap<>(1);
        // The watch is reset and restarted around each phase, so each log line reports the time of
        // one phase.
        StopWatch stopWatch = new StopWatch(ResManager.loadKDString("耗时统计","IndexQueryUtil_0","fi-psa-assistant",new Object[0]));
        stopWatch.start();
        // Index ids in indexMap are strings; a missing id becomes 0.
        List<Long> indexIds = indexMap.values().stream().map(indexInfo -> Long.parseLong(String.valueOf(Optional.ofNullable(indexInfo.get("id")).orElseGet(() -> "0")))).collect(Collectors.toList());
        //行业代码、监管数
        DynamicObject orgMapConfig = BusinessDataServiceHelper.loadSingleFromCache("psa_org_mapconfig", "id,industry.id,industry.number,industry.name,enterprisescale", new QFilter("org", "=", Long.valueOf(orgId)).toArray());
        // "A" is the default scale and also the final fallback of the supervisory lookup below.
        String enterpriseScale = "A";
        List<SupervisedNumResponse> supervisedNums = new ArrayList<>(10);
        // Years are resolved only for analysis periods. Otherwise periodYear is empty and every
        // period's year lookup returns null.
        Map<String, Integer> periodYear = isAnaPeriod ? getPeriodYear("psa_analysisperiod", allPeriod) : new HashMap<>(1);
        // Supervisory values are fetched only for analysis periods of a mapped org, once per
        // distinct year, for every index in indexMap; each index later takes the rows of its own
        // number.
        if (isAnaPeriod && !ObjectUtils.isEmpty(orgMapConfig)) {
            List<Integer> years = periodYear.values().stream().distinct().collect(Collectors.toList());
            industryNumber = orgMapConfig.getString("industry.number");
            industryName = orgMapConfig.getString("industry.name");
            enterpriseScale = orgMapConfig.getString("enterprisescale");
            for (Integer year : years) {
                supervisedNums.addAll(SupervisedNumQueryHelper.queryAllSupervisedNum(year, indexIds, orgMapConfig.getLong("industry.id"), enterpriseScale));
            }
        }
        logger.info("<cwzdfx>--监管数：{}", stopWatch);
        stopWatch.reset();
        stopWatch.start();
        Map<Long, String> bosOrgMap = new HashMap<>(1);
        List<Long> bosOrgIds = new ArrayList<>(1);
        List<String> bosOrgNumbers = new ArrayList<>(1);
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        //判断组织是不是公司
        if (isOrgCompany) {
            // bosOrgMap holds the single selected org: its id maps to orgnumber taken from the
            // request, not from bos_org. This number ends every budget key. For a non-company org
            // the map stays empty, so the org loops below do nothing.
            bosOrgMap.put(Long.parseLong(orgId), orgnumber);
            //组织ID
            bosOrgIds = bosOrgMap.keySet().stream().collect(Collectors.toList());
            //组织编码
            bosOrgNumbers = bosOrgMap.values().stream().collect(Collectors.toList());
            //指标Id、组织ID查询预算指标
            dynamicObjects = AgentIndexBudgetHelper.queryBudgetTargetByIndexIds(indexIds, bosOrgIds);
        }
        logger.info("<cwzdfx>--预算数：{}", stopWatch);
        stopWatch.reset();
        stopWatch.start();
        //指标除了组织,期间、维度外的参数
        //预算专用，和预算基础服务兼容写法
        Map<String, Map<String, Object>> indexDimensionMap = new HashMap<>(1);
        //指标的非组织、期间维度ID映射
        indexMap.values().stream().forEach(v -> {
            List<DynamicObject> dimension = Optional.ofNullable((List<DynamicObject>) v.get("dimension")).orElseGet(() -> Collections.emptyList());
            List<String> otherDimensionNumbers = new ArrayList<>(1);
            dimension.forEach(it -> {
                String dimnesstype = it.getString("dimnesstype");
                // Types "1" and "0" are the period and org dimensions, which are matched through
                // the period and org arguments instead.
                if ("1".equals(dimnesstype) || "0".equals(dimnesstype)) {
                    //期间，组织
                    return;
                }
                otherDimensionNumbers.add(it.getString("dimension.number"));
            });
            Map<String, Object> dmap = new HashMap<>(otherDimensionNumbers.size());
            for (int dimIndex = 0; dimIndex < otherDimensionNumbers.size(); dimIndex++) {
                String onumber = otherDimensionNumbers.get(dimIndex);
                List<Map<String, Object>> valueList = dimensionMap.get(onumber);
                if (CollectionUtils.isEmpty(valueList)){
                    continue;
                }
                List<Map<String, Object>>  value = (List<Map<String, Object>>) valueList.get(0).get("value");
                if (CollectionUtils.isEmpty(value)||StringUtils.isEmpty(value.get(0).get("id"))){
                    continue;
                }
                dmap.put(onumber, value.get(0).get("id"));
            }
            indexDimensionMap.put(String.valueOf(v.get("id")), dmap);
        });
        // Groups the loaded budget targets by index id, so each index scans only its own rows. An
        // index without budgets gets an empty list below.
        Map<Long, List<DynamicObject>> indexBudgetTargetMap = dynamicObjects.stream()
                .collect(Collectors.groupingBy(budgetTarget -> budgetTarget.getLong("index.id")));
        logger.info("<cwzdfx>--指标各维度数据组装：{}", stopWatch);
        logger.info("<cwzdfx>--预算需要参数：{}", indexDimensionMap);
        stopWatch.reset();
        stopWatch.start();
        List<Map<String, Object>> baseIndexList = new ArrayList<>(indexIds.size());
        Set<Map.Entry<String, Map<String, Object>>> entrySet = indexMap.entrySet();

        // For each index, fills budgetTargetMap for every org, change type and period, and
        // spervisedMap for every period in allPeriod.
        for (Map.Entry<String, Map<String, Object>> entry : entrySet) {
            String number = entry.getKey();
            Map<String, Object> map = entry.getValue();
            baseIndexList.add(map);
            long id = Long.parseLong(String.valueOf(Optional.ofNullable(map.get("id")).orElseGet(() -> "0")));
            List<DynamicObject> collect = indexBudgetTargetMap.get(id);
            collect = Optional.ofNullable(collect).orElseGet(() -> new ArrayList<>(1));
            //循环单个组织
            for (int orgIndex = 0; orgIndex < bosOrgIds.size(); orgIndex++) {
                long bosOrgId = bosOrgIds.get(orgIndex);
                // budgetTargetMap.get(period+change+index+orgNumber)
                Set<Map.Entry<String, List<String>>> entries = cpMap.entrySet();
                for (Map.Entry<String, List<String>> listEntry : entries) {
                    List<String> entryValue = listEntry.getValue();
                    String change = listEntry.getKey();
                    for (int i = 0; i < entryValue.size(); i++) {
                        String period = entryValue.get(i);
                        // Example key: period "11", change "C", index number "N" and org number
                        // "O" give "11CNO". processExcelData rebuilds the same concatenation from
                        // a row's fields, so the order of the parts must match on both sides.
                        String indexBudgetTarget = AgentIndexBudgetHelper.getIndexBudgetTarget(collect, bosOrgId, Long.parseLong(period), change, indexDimensionMap.get(id + ""));
                        budgetTargetMap.put(period + change + number + bosOrgMap.get(bosOrgId), indexBudgetTarget);
                    }
                }
            }

            // 计算监管值
            Map<String, List<SupervisedNumResponse>> groupedByYear = supervisedNums.stream().filter(response -> number.equals(response.getIndexNumber()))
                    .collect(Collectors.groupingBy(response -> response.getYear() + "_" + response.getEnterpriseScale()));

            // Lookup order for a period with year Y and scale S: "Y_S", then "(Y-1)_S", then
            // "Y_A", then "(Y-1)_A". The previous-year steps run only when Y > 1. A null year
            // gives keys such as "null_S" and skips the previous-year steps.
            for (String period : allPeriod) {
                Integer year = periodYear.get(period);
                SupervisedNumResponse supervisedNumResponse = null;
                List<SupervisedNumResponse> supCollect = groupedByYear.getOrDefault(year + "_" + enterpriseScale, Collections.emptyList());
                if (supCollect.size() > 0) {
                    supervisedNumResponse = supCollect.get(0);
                } else {
                    if (Optional.ofNullable(year).orElse(0) > 1) {
                        supCollect = groupedByYear.getOrDefault((year - 1) + "_" + enterpriseScale, Collections.emptyList());
                        if (supCollect.size() > 0) {
                            supervisedNumResponse = supCollect.get(0);
                        }
                    }
                    if (supervisedNumResponse == null) {
                        supCollect = groupedByYear.getOrDefault(year + "_A", Collections.emptyList());
                        if (supCollect.size() > 0) {
                            supervisedNumResponse = supCollect.get(0);
                        } else {
                            if (Optional.ofNullable(year).orElse(0) > 1) {
                                supCollect = groupedByYear.getOrDefault((year - 1) + "_A", Collections.emptyList());
                                if (supCollect.size() > 0) {
                                    supervisedNumResponse = supCollect.get(0);
                                }
                            }
                        }
                    }
                }
                // The worse value, as plain text, becomes the supervisory target. When nothing
                // matched or that value is null, "" is stored so the key still exists.
                if (supervisedNumResponse != null && supervisedNumResponse.getWorseValue() != null) {
                    spervisedMap.put(number + period, supervisedNumResponse.getWorseValue().toPlainString());
                } else {
                    spervisedMap.put(number + period, "");
                }

            }
        }

        logger.info("<cwzdfx>--预算数据：{}", JSON.toJSONString(budgetTargetMap));
        logger.info("<cwzdfx>--监管数据：{}", JSON.toJSONString(spervisedMap));
        logger.info("<cwzdfx>--指标清单查询监管数+预算数耗时统计：{}", stopWatch);
        stopWatch.reset();
        String indexLabel = "";
        String indexType = "";
        // indexLabel names the derived index asked about and defaults to indexName when its key is
        // absent. It stays "" in the diagnosis scene, where queryFAFIndex then matches only
        // derived entries named "".
        if (SceneTypeEnum.INDEX_QUERY.getValue().equals(sceneType) || SceneTypeEnum.INDEX_ANALYZE.getValue().equals(sceneType) || SceneTypeEnum.INDEX_SYNTHESIS_ANALYZE.getValue().equals(sceneType)) {
            indexLabel = String.valueOf(params.getOrDefault("indexLabel", indexName));
            indexType = String.valueOf(params.getOrDefault("indexType", ""));
        }
        List<IndexExcel> excelDTOS = new ArrayList<>(10);
        List<IndexExcel> warnExcelDTOS = new ArrayList<>(10);
        // Loaded once and shared by queryFAFIndex and handleUnit, which both resolve scene ids to
        // scene numbers through it.
        Map<Object, DynamicObject> analysissceneMap = getAllEntryIndex(indexMap);
        stopWatch.start();
        // 单组织查询基础服务
        String orgNumber = bosOrgMap.get(Long.parseLong(orgId));
        bosOrgNumbers = bosOrgNumbers.stream().filter(bosNumber -> bosNumber.equals(orgNumber)).collect(Collectors.toList());
        try {
            excelDTOS = queryFAFIndex(indexMap, cpMap, bosOrgMap, otherDimensionMap, otherDimensionNameMap, analysissceneMap, indexLabel, fgptasIndexId, changeType);
        } catch (KDException e) {
            IndexExcel dto = new IndexExcel();
            dto.setErrorCode(IndexErrorEnum.NEED_MSG.getValue());
            dto.setErrorDesc(e.getMessage());
            excelDTOS.add(dto);
            logger.info("<cwzdfx>--财务分析基础服务报错：", e);
            return excelDTOS;
        }

        logger.info("<cwzdfx>--财务分析基础服务取实际值{}条数据", excelDTOS.size());
        logger.info("<cwzdfx>--查询财务分析基础服务耗时统计：{}", stopWatch);
        stopWatch.reset();
        // In the query scene, rows are added so a budget or supervisory value can be shown for a
        // period even when the base service returned no actual row for it.
        if (SceneTypeEnum.INDEX_QUERY.getValue().equals(sceneType)) {
            //指标查询多期 指标、公司、期间 多期取一个维度
            List<Object> askIndex = baseIndexList.stream().filter(info -> String.valueOf(fgptasIndexId).equals(info.get("id") + "")).map(info -> info.get("number")).collect(Collectors.toList());
            String finalOrgName = orgName;
            if (askIndex.size() == 0) {
                excelDTOS.clear();
                excelDTOS.addAll(warnExcelDTOS);
                logger.warn("<cwzdfx>--指标查询没找到指标：{}", excelDTOS);
                return excelDTOS;
            }
            if (isOrgCompany && AgentIndexEnum.BUDGET.getValue().equals(indexType)) {
                // Error rows are removed before placeholders are added.
                excelDTOS = excelDTOS.stream().filter(excel -> StringUtils.isEmpty(excel.getErrorCode())).collect(Collectors.toList());

                for (int i = 0; i < combineIds.size(); i++) {
                    // Holds one element here: isOrgCompany put the selected org into bosOrgMap,
                    // and the filter above kept its number.
                    String org = bosOrgNumbers.get(0);
                    String period = combineIds.get(i);
                    //单个指标
                    Object o = askIndex.get(0);
                    // budgetTargetMap.get(period+change+index+orgNumber)
                    String budgetValue = budgetTargetMap.get(period + changeType + o + org);
                    if (StringUtils.isEmpty(budgetValue)){
                        continue;
                    }
                    List<IndexExcel> collect = excelDTOS.stream().filter(excel -> period.equals(excel.getPeriod()) && org.equals(excel.getOrgnazition()) && o.equals(excel.getIndex()) && changeType.equals(excel.getChangeType())).collect(Collectors.toList());
                    if (collect.size() <= 0) {
                        IndexExcel dto = new IndexExcel();
                        dto.setIndex(o.toString());
                        dto.setOrgnazition(org);
                        dto.setOrgnazitionName(finalOrgName);
                        dto.setChangeType(changeType);
                        dto.setPeriod(period);
                        excelDTOS.add(dto);
                    }
                }
            }
            // The supervise type works the same way with spervisedMap, keyed by index number +
            // period. It uses orgnumber from the request as the organization and does not require
            // the org to be a company.
            if (AgentIndexEnum.SUPERVISE.getValue().equals(indexType)) {
                excelDTOS = excelDTOS.stream().filter(excel -> StringUtils.isEmpty(excel.getErrorCode())).collect(Collectors.toList());
                for (int i = 0; i < combineIds.size(); i++) {
                    Object o = askIndex.get(0);
                    String period = combineIds.get(i);
                    //单个指标
                    String spe = spervisedMap.get(o + period);
                    if (StringUtils.isEmpty(spe)){
                        continue;
                    }
                    List<IndexExcel> collect = excelDTOS.stream().filter(excel -> period.equals(excel.getPeriod()) && orgnumber.equals(excel.getOrgnazition()) && o.equals(excel.getIndex()) && changeType.equals(excel.getChangeType())).collect(Collectors.toList());
                    if (collect.size() <= 0) {
                        IndexExcel dto = new IndexExcel();
                        dto.setIndex(o.toString());
                        dto.setOrgnazition(orgnumber);
                        dto.setOrgnazitionName(finalOrgName);
                        dto.setChangeType(changeType);
                        dto.setPeriod(period);
                        excelDTOS.add(dto);
                    }
                }
            }
        }
        stopWatch.start();
        // Runs after the placeholders were added, so they also receive budget, supervisory, unit
        // and derived data.
        processExcelData(excelDTOS, budgetTargetMap, spervisedMap, indexMap, analysissceneMap, industryNumber, industryName);
        logger.info("<cwzdfx>--指标单位处理等耗时统计：{}", stopWatch);
        excelDTOS.addAll(warnExcelDTOS);
        stopWatch.reset();
        return excelDTOS;

    }

    //---------------拼接预算数、界面实际值、监管数------------------
    public static void processExcelData(List<IndexExcel> excelDTOS, Map<String, String> budgetTargetMap, Map<String, String> spervisedMap, Map<String, Map<String, Object>> indexMap, Map<Object, DynamicObject> analysissceneMap, String industryNumber, String industryName) {
        // For each row, rebuilds the keys assemblyIndex used and fills in industry, budget and
        // supervisory values. It then rescales by unit and copies labels from the index
        // definition. The row's index field must still hold the index number here, because
        // handleUnit and indexMap.get use it as the key. It is replaced by the index name only
        // afterwards. Rows whose number is unknown keep their values and their derived list as
        // received.
        excelDTOS.stream().forEach(dto -> {
            dto.setIndustry(industryNumber);
            dto.setIndustryName(industryName);
            dto.setIndEvalProportionWeight("");
            dto.setBudExecEvalPropWeight("");
            dto.setRegTgtDeductPoint("");
            String periodKey = dto.getPeriod() + dto.getChangeType() + dto.getIndex() + dto.getOrgnazition();
            String supervisedKey = dto.getIndex() + dto.getPeriod();
            // Map.get returns null for a missing key, so rows without a budget or supervisory
            // entry get null rather than "".
            dto.setBudgetTargetValue(budgetTargetMap.get(periodKey));
            dto.setRegulatoryObjectives(spervisedMap.get(supervisedKey));
            // Must run before setIndex(name) below, because the lookup inside uses the index
            // number.
            handleUnit(indexMap, dto, analysissceneMap);
            //两个取数都传指标编号
            Map<String, Object> index = indexMap.get(dto.getIndex());
            if (index != null) {
                String name = String.valueOf(index.getOrDefault("name", ""));
                String number = String.valueOf(index.getOrDefault("number", ""));
                String indexEvaluationType = String.valueOf(index.getOrDefault("indexEvaluationType", ""));
                String targetAchievementType = String.valueOf(index.getOrDefault("targetAchievementType", ""));
                // Codes that the enums do not know become "".
                dto.setIndexEvaluationType(evaluationTypeMap.getOrDefault(indexEvaluationType, ""));
                dto.setTargetAchievementType(goalTypeMap.getOrDefault(targetAchievementType, ""));
                dto.setDimension("");
                dto.setIndEvaluationWeight(String.valueOf(index.getOrDefault("indEvaluationWeight", "")));
                dto.setIndex(name);
                dto.setIndexNumber(number);
                List<DynamicObject> deriveEntity = (List<DynamicObject>) index.getOrDefault("entryentity", Collections.emptyList());
                // Rebuilds the derived list in configured order; see buildDriveAllObj.
                buildDriveAllObj(deriveEntity, dto);
            }
        });
    }

    /**
     * 单图形实际数据根据图形单位重新计算实际数
     */
    private static String divideValue(String value, ChartUnitEnum chartUnitEnum) {
        // NOTHING returns the value unchanged, including any percent sign. Otherwise "%" is
        // stripped and the number is divided by the unit's divisor, half-up to 10 decimals. With a
        // divisor of 10000, "25000" gives "2.5000000000". A non-numeric value throws
        // NumberFormatException.
        if (ChartUnitEnum.NOTHING == chartUnitEnum) {
            return value;
        }
        return new BigDecimal(value.replace("%", "")).divide(chartUnitEnum.getDivide(), 10, RoundingMode.HALF_UP).toPlainString();
    }

    private static void processNumericalValues(IndexExcel dto, ChartUnitEnum chartUnitEnum, String actualValue, String budgetTargetValue, String regulatoryObjectives) {
        // Values that StringUtils reports as empty are left as they are, so a missing actual,
        // budget or supervisory value is never parsed.
        if (!StringUtils.isEmpty(actualValue)){
            dto.setActualValue(divideValue(actualValue, chartUnitEnum));
        }
        if (!StringUtils.isEmpty(budgetTargetValue)){
            dto.setBudgetTargetValue(divideValue(budgetTargetValue, chartUnitEnum));
        }
        if (!StringUtils.isEmpty(regulatoryObjectives)){
            dto.setRegulatoryObjectives(divideValue(regulatoryObjectives, chartUnitEnum));
        }
    }

    /**
     * Chooses the conversion for one row. Percent chart units send all three values through
     * processPercentageValue. Numerical units are only rescaled. Amounts and quantities are
     * rescaled and get a suffix: the localized yuan text for CNY amounts, otherwise the unit name.
     * Any other category leaves the values alone with an empty suffix.
     */
    private static void handleDtoUnit(String chartunit, String unitcategory, DynamicObject fasindexD, IndexExcel dto) {
        // All three values are read before any setter runs, so each conversion works on the
        // original text.
        String actualValue = dto.getActualValue();
        String budgetTargetValue = dto.getBudgetTargetValue();
        String regulatoryObjectives = dto.getRegulatoryObjectives();
        dto.setSuffixUnit("");
        // Looked up before branching but used only by the numerical branches.
        ChartUnitEnum chartUnitEnum = ChartUnitEnum.getChartUnitEnum(chartunit);
        if (ChartUnitEnum.PERCENT.getValue().equals(chartunit)) {
            dto.setActualValue(NumberUtils.processPercentageValue(actualValue));
            dto.setBudgetTargetValue(NumberUtils.processPercentageValue(budgetTargetValue));
            dto.setRegulatoryObjectives(NumberUtils.processPercentageValue(regulatoryObjectives));
        } else if (UnitCategoryEnum.NUMERICAL.getCode().equals(unitcategory)) {
            processNumericalValues(dto, chartUnitEnum, actualValue, budgetTargetValue, regulatoryObjectives);
        } else if (UnitCategoryEnum.AMOUNT.getCode().equals(unitcategory) || UnitCategoryEnum.QTY.getCode().equals(unitcategory)) {
            processNumericalValues(dto, chartUnitEnum, actualValue, budgetTargetValue, regulatoryObjectives);
            if (UnitCategoryEnum.AMOUNT.getCode().equals(unitcategory)) {
                String number = fasindexD.getString("unit.number");
                dto.setSuffixUnit("CNY".equals(number) ? ResManager.loadKDString("元","IndexQueryUtil_1","fi-psa-assistant",new Object[0]) : fasindexD.getString("unit.name"));
            } else {
                dto.setSuffixUnit(fasindexD.getString("unit.name"));
            }
        }
    }

    /**
     * 单位处理
     *
     * @param baseIndexMap
     * @param dto
     */
    private static void handleUnit(Map<String, Map<String, Object>> baseIndexMap, IndexExcel dto, Map<Object, DynamicObject> analysissceneMap) {
        // Rows whose change type maps to no variation type keep their raw values and get no chart
        // unit. For multi-aspect indexes, the variation type's scene code decides which entry's
        // unit applies.
        VariationTypeEnum variationTypeValue = VariationTypeEnum.getVariationTypeValue(dto.getChangeType());
        if (variationTypeValue == null) {
            return;
        }
        // An unknown index gives an empty map: mulaspect reads false, and empty chart unit and
        // category strings leave the values unconverted.
        Map<String, Object> indexMap = baseIndexMap.getOrDefault(dto.getIndex(), new HashMap<>(1));
        Boolean mulaspect = (Boolean) indexMap.getOrDefault("mulaspect", false);
        // Single-aspect indexes use the index-level chart unit and the unit category of the
        // index's fasindex.
        if (!mulaspect) {
            //单实体
            //基础指标实体：非实际不要
            DynamicObject baseIndex = (DynamicObject) indexMap.getOrDefault("anaIndex", new DynamicObject());
            String unitcategoryD = (String) indexMap.getOrDefault("unitcategory", "");
            String chartunitD = (String) indexMap.getOrDefault("chartunit", "");
            dto.setChartunit(chartunitD);
            handleDtoUnit(chartunitD, unitcategoryD, baseIndex, dto);
        } else {
            //多实体
            List<DynamicObject> indexentry = (List<DynamicObject>) indexMap.getOrDefault("indexentry", Collections.emptyList());
            // Multi-aspect indexes use the first entry that has a scene numbered with the
            // variation type's scene code, and its fasindex and chart unit decide. With no match,
            // the row keeps its raw values. analysissceneMap must contain every referenced scene
            // id, which getAllEntryIndex loads.
            for (DynamicObject indexs : indexentry) {
                List<DynamicObject> realIndex = indexs.getDynamicObjectCollection("index_analysisscene").stream()
                        .filter(scene -> variationTypeValue.getSceneCode().equals(analysissceneMap.get(scene.getLong("fbasedataid_id")).getString("number"))).collect(Collectors.toList());
                //不用匹配父节点ID、指标编码也不用，
                if (realIndex.isEmpty()) {
                    continue;
                }
                DynamicObject fasindexD = indexs.getDynamicObject("index_fasindex");
                String unitcategoryD = fasindexD.getString("unitcategory");
                String chartunitD = indexs.getString("index_chartunit");
                dto.setChartunit(chartunitD);
                handleDtoUnit(chartunitD, unitcategoryD, fasindexD, dto);
                break;
            }

        }

    }

    /**
     * Unit handling for one derived-index JSON object. A percent chart unit clears chartunit and
     * converts the value with processPercentageValue. Any other known chart unit rescales a
     * non-empty value to 10 decimals. An unknown chart unit leaves the value untouched.
     */
    private static void handleDeriveUnit(String chartunit, String unitcategory, String unitnumber, String unitname, JSONObject obj) {
        if (ChartUnitEnum.PERCENT.getValue().equals(chartunit)) {
            obj.put("chartunit","");
            String value = obj.getString("value");
            obj.put("value", NumberUtils.processPercentageValue(value));
        } else {
            ChartUnitEnum chartUnitEnum = ChartUnitEnum.getChartUnitEnum(chartunit);
            if (Objects.nonNull(chartUnitEnum)) {
                String value = obj.getString("value");
                //为空不修改
                if (!StringUtils.isEmpty(value)){
                    String s = new BigDecimal(value.replace("%", "")).divide(chartUnitEnum.getDivide(), 10, RoundingMode.HALF_UP).toPlainString();
                    obj.put("value", s);
                }
            }
        }
        // Always overwrites the suffix that buildDriveObj set: the unit name, or the localized
        // yuan text for CNY amounts.
        obj.put("suffixunit", unitname);
        if (UnitCategoryEnum.AMOUNT.getCode().equals(unitcategory) && "CNY".equals(unitnumber)) {
            String s1 = ResManager.loadKDString("元","IndexQueryUtil_1","fi-psa-assistant",new Object[0]);
            obj.put("suffixunit", s1);
        }
    }

    //处理实体
    private static Map<Object, DynamicObject> getAllEntryIndex(Map<String, Map<String, Object>> baseIndexMap) {
        //取实体多口径场景指标、派生指标场景
        //用指标场景判断用哪个基础指标 - - 判现实体多口径场景指标
        //所有场景
        Set<Long> analysissceneIds = new HashSet<>(1);
        //该值取自基础指标\场景实体
        baseIndexMap.values().forEach(indexInfo -> {
            // Collects every scene id referenced by any index's indexentry. handleIndexBack always
            // supplies a list, possibly empty, and the set removes duplicates so each scene is
            // loaded once.
            List<DynamicObject> indexentry = (List<DynamicObject>) indexInfo.get("indexentry");
            for (DynamicObject v : indexentry) {
                //分析场景
                List<Long> collect = v.getDynamicObjectCollection("index_analysisscene").stream().map(scene -> scene.getLong("fbasedataid_id")).collect(Collectors.toList());
                analysissceneIds.addAll(collect);
            }
        });
        // 避免重复查询场景
        Map<Object, DynamicObject> analysissceneMap = BusinessDataServiceHelper.loadFromCache("psa_index_analysisscene", new QFilter("id", "in", analysissceneIds).toArray());
        return analysissceneMap;
    }

    //查询财务分析基础服务实际值
    private static List<IndexExcel> queryFAFIndex(Map<String, Map<String, Object>> baseIndexMap, Map<String, List<String>> cpMap,
                                                  Map<Long, String> bosOrgMap, Map<String, String> otherDimensionMap, Map<String, String> otherDimensionNameMap,
                                                  Map<Object, DynamicObject> analysissceneMap, String indexLabel, Long fgptasIndexId, String changeType) {
        //变动类型-期间
        logger.info("<cwzdfx>--查询财务分析基础服务，变动类型期间{}",cpMap);
        // For each change type in cpMap and each index in baseIndexMap, this resolves which
        // base-service index to query and builds the dimension filters. It fetches derived values
        // through queryDeriveFAFIndex and actual values through FasIndexHelper, and emits one row
        // per result row. Each change type's rows are collected separately and appended once that
        // change type is done.
        Set<Long> bosOrgIds = bosOrgMap.keySet();
        List<String> bosOrgNumbers = bosOrgMap.values().stream().collect(Collectors.toList());
        // Org number to org name for the selected org, used for row org names and in error text.
        Map<String, String> bosOrgNumberMap = queryBosOrgNumberName(bosOrgNumbers);
        List<IndexExcel> excelDTOS = new ArrayList<>(10);
        //其他维度编码 -> 维度值名称
        JSONObject otherDimension = new JSONObject();
        for (Map.Entry<String, String> otherd : otherDimensionMap.entrySet()) {
            String key = otherd.getKey();
            //维度值名称
            String otherName = otherDimensionNameMap.get(key);
            otherDimension.put(key, otherName);
        }
        Set<Map.Entry<String, List<String>>> entries = cpMap.entrySet();
        for (Map.Entry<String, List<String>> c : entries) {
            String change = c.getKey();
            List<String> periods = c.getValue();
            //根据变动类型转场景
            VariationTypeEnum variationTypeValue = VariationTypeEnum.getVariationTypeValue(change);
            // Change types without a variation type are skipped entirely, including "" when
            // changeType was absent.
            if (variationTypeValue == null) {
                continue;
            }
            String fafSceneCode = variationTypeValue.getSceneCode();
            Set<Map.Entry<String, Map<String, Object>>> indexEntries = baseIndexMap.entrySet();
            List<IndexExcel> subEexcelDTOS = new ArrayList<>(10);
            for (Map.Entry<String, Map<String, Object>> b : indexEntries) {
                String indexNumber = b.getKey();
                Map<String, Object> indexMap = b.getValue();
                Long agentIndexId = Long.parseLong(indexMap.get("id") + "");
                Long fasIndexId = 0L;
                String fasindexNumber = "";
                Boolean mulaspect = (Boolean) indexMap.getOrDefault("mulaspect", false);
                // For multi-aspect indexes, the first indexentry with a scene numbered
                // fafSceneCode supplies the id and number. With no match they stay 0 and "", which
                // sends the index down the derived-only path below.
                if (mulaspect) {
                    //多口径场景
                    List<DynamicObject> indexentry = Optional.ofNullable((List<DynamicObject>) indexMap.get("indexentry")).orElseGet(() -> Collections.emptyList());
                    for (DynamicObject indexs : indexentry) {
                        List<DynamicObject> realIndex = indexs.getDynamicObjectCollection("index_analysisscene").stream().filter(scene -> fafSceneCode.equals(analysissceneMap.get(scene.getLong("fbasedataid_id")).getString("number"))).collect(Collectors.toList());
                        if (realIndex.isEmpty()) {
                            //不用匹配父节点ID、指标编码也不用，
                            continue;
                        }
                        fasIndexId = indexs.getLong("index_fasindex.id");
                        fasindexNumber = indexs.getString("index_fasindex.number");
                        logger.info("<cwzdfx>--查询财务分析基础服务，多口径查询{}", fasIndexId);
                        break;
                    }
                } else {
                    // Single-aspect indexes use the fasindex id and number that handleIndexBack
                    // stored.
                    fasIndexId = Long.valueOf(Optional.ofNullable(indexMap.get("fasindex")).filter(v -> !StringUtils.isEmpty(v)).orElse("0") + "");
                    fasindexNumber = (Optional.ofNullable(indexMap.get("fasindexNumber")).orElse("") + "");
                }

                //根据指标ID，查询配置的维度
                List<DynamicObject> dimension = Optional.ofNullable((List<DynamicObject>) indexMap.get("dimension")).orElseGet(() -> Collections.emptyList());
                // Every index must configure one dimension of type "0" (org) and one of type "1"
                // (period); otherwise findFirst().get() throws NoSuchElementException.
                DynamicObject orgDy = dimension.stream().filter(v -> "0".equals(v.getString("dimnesstype"))).findFirst().get();
                DynamicObject periodDy = dimension.stream().filter(v -> "1".equals(v.getString("dimnesstype"))).findFirst().get();
                List<DynamicObject> otherDimensionList = dimension.stream().filter(v -> !"0".equals(v.getString("dimnesstype")) && !"1".equals(v.getString("dimnesstype"))).collect(Collectors.toList());
                // Filters map the org dimension id to the selected org ids and the period
                // dimension id to this change type's periods as Long values. Each other dimension
                // that the index uses and the user selected maps to its single value id. Example:
                // periods ["11","12"] give periodDimId -> [11L, 12L].
                Map<Long, Object[]> dimFilters = new HashMap<>();
                if (orgDy != null) {
                    dimFilters.put(orgDy.getLong("dimension.id"), bosOrgIds.toArray());
                }
                if (periodDy != null) {
                    dimFilters.put(periodDy.getLong("dimension.id"), periods.stream().map(v -> Long.valueOf(v)).collect(Collectors.toList()).toArray());
                }
                //除此之外是其他需要的参数
                //根据指标配置，获取其他需要的参数
                for (int i = 0; i < otherDimensionList.size(); i++) {
                    DynamicObject dy = otherDimensionList.get(i);
                    String number = dy.getString("dimension.number");
                    if (otherDimensionMap.containsKey(number)) {
                        String value = otherDimensionMap.get(number);
                        dimFilters.put(dy.getLong("dimension.id"), new Object[]{value});
                    }
                }
                List<DynamicObject> deriveEntity = Optional.ofNullable((List<DynamicObject>) indexMap.get("entryentity")).orElseGet(() -> Collections.emptyList());
                //标准值
                if (StringUtils.isEmpty(fasindexNumber)) {
                    List<DynamicObject> askIndex = deriveEntity.stream().filter(derive -> derive.getString("deriveindexname").equals(indexLabel)).collect(Collectors.toList());
                    if (askIndex.isEmpty()) {
                        //关联指标或指标项为空，待提供有效指标
                        logger.info("<cwzdfx>--查询财务分析基础服务，未获取到指标值: {}，{}",indexLabel,change);
                        if (!change.equals(changeType)){
                            continue;
                        }
                        IndexExcel dto = new IndexExcel();
                        // Joins the org names of bosOrgNumberMap; with one selected org this is
                        // just its name.
                        String orgname = bosOrgNumberMap.values().stream().collect(Collectors.joining());
                        dto.setErrorCode(IndexErrorEnum.NOT_FIND.getValue());
                        String otherName = otherDimension.values().stream().map(String::valueOf).collect(Collectors.joining());
                        String format  = ResManager.loadKDString("抱歉，未查询到%1$s，无法为您提供%2$s的相关数据。您可以检查配置或咨询管理员。","IndexQueryUtil_2","fi-psa-assistant",new Object[0]);
                        String desc = indexLabel + variationTypeValue.getSceneName();
                        // The first placeholder gets label + scene name. The second gets org
                        // names, other dimension names and the label, joined without separators.
                        dto.setErrorDesc(String.format(format,desc,orgname+otherName+indexLabel));
                        subEexcelDTOS.add(dto);
                        continue;
                    }
                }
                // Derived values come back as one JSON object per derived entry and period. They
                // are fetched for both paths so they can be attached to each row.
                JSONArray deriveList = queryDeriveFAFIndex(agentIndexId, deriveEntity, mulaspect, fafSceneCode, dimFilters, periodDy, periods);
                // Derived-only path: one row per period, with an empty actual value and all
                // derived objects for that period. A period lacking the object named indexLabel
                // gets a NOT_FIND row for the primary change type, or nothing otherwise.
                if (StringUtils.isEmpty(fasindexNumber)) {
                    //标准值的取（标准值只取当前期间的）
                    for (String periodId : periods) {
                        List<JSONObject> collect = deriveList.stream().map(v -> (JSONObject) v).
                                filter(v -> v.getString("name").equals(indexLabel) && v.getString("period").equals(periodId)).collect(Collectors.toList());
                        if (collect.isEmpty()) {
                            //关联指标或指标项为空，待提供有效指标
                            logger.info("<cwzdfx>--查询财务分析基础服务，未获取到指标值: {}，{}",indexLabel,change);
                            if (!change.equals(changeType)){
                                continue;
                            }
                            IndexExcel dto = new IndexExcel();
                            String orgname = bosOrgNumberMap.values().stream().collect(Collectors.joining());
                            dto.setErrorCode(IndexErrorEnum.NOT_FIND.getValue());
                            String otherName = otherDimension.values().stream().map(String::valueOf).collect(Collectors.joining());
                            String format  = ResManager.loadKDString("抱歉，未查询到%1$s，无法为您提供%2$s的相关数据。您可以检查配置或咨询管理员。","IndexQueryUtil_2","fi-psa-assistant",new Object[0]);
                            String desc = indexLabel + variationTypeValue.getSceneName();
                            dto.setErrorDesc(String.format(format,desc,orgname+otherName+indexLabel));
                            subEexcelDTOS.add(dto);
                            continue;
                        }

                        List<JSONObject> deriveIndex = deriveList.stream().map(v -> (JSONObject) v).filter(v -> v.getString("period").equals(periodId)).collect(Collectors.toList());
                        IndexExcel index = new IndexExcel();
                        index.setIndex(indexNumber);
                        //这里需要用选中的orgName
                        String bosOrgNum = bosOrgMap.get(bosOrgIds.stream().findFirst().orElse(null));
                        index.setOrgnazition(bosOrgNum);
                        index.setOrgnazitionName(bosOrgNumberMap.get(bosOrgNum));
                        index.setPeriod(periodId);
                        index.setChangeType(change);
                        index.setActualValue("");
                        //其他维度名称
                        index.setOtherDimension(otherDimension);
                        index.setDeriveIndex(JSONArray.parseArray(JSON.toJSONString(deriveIndex)));
                        subEexcelDTOS.add(index);
                    }
                    continue;
                }
                //指标实际值的查询
                DataSet fasIndexDataSet = null;
                try {
                    QueryFasIndexParam queryFasIndexParam = new QueryFasIndexParam(fasIndexId, FasIndexComparisonEnum.C_00.getCode(), dimFilters);
                    fasIndexDataSet = FasIndexHelper.queryFasIndexData(agentIndexId, queryFasIndexParam);
                } catch (Exception e) {
                    IndexExcel dto = new IndexExcel();
                    String str = e.getMessage();
                    dto.setIndex(indexNumber);
                    dto.setChangeType(change);
                    dto.setOrgnazition(bosOrgNumberMap.values().stream().collect(Collectors.joining()));
                    dto.setPeriod(periodDy.getString("dimension.name"));
                    dto.setErrorCode(IndexErrorEnum.NOT_FIND.getValue());
                    dto.setErrorDesc(str);
                    subEexcelDTOS.add(dto);
                    logger.info("<cwzdfx>--财务分析基础服务查询指标{}报错：{}", indexMap.get("name"), str);
                    continue;
                }
                // The index value sits in the column "_index_" + fasindex number; a null value
                // becomes "".
                String fasindexField = "_index_" + fasindexNumber;
                try {
                    // Each dataset row is one org and period combination. Both are read from
                    // columns named by the dimension numbers, and the org id is turned back into
                    // the request's org number through bosOrgMap. The row gets the derived objects
                    // whose period matches.
                    for (Row row : fasIndexDataSet) {
                        String orgNumber = orgDy.getString("dimension.number");
                        Long orgId = row.getLong(orgNumber);
                        Long periodId = row.getLong(periodDy.getString("dimension.number"));
                        String actualValue = "";
                        BigDecimal rate = row.getBigDecimal(fasindexField);
                        if (!Objects.isNull(rate)) {
                            actualValue = rate.toPlainString();
                        }
                        List<JSONObject> collect = deriveList.stream().map(v -> (JSONObject) v).filter(v -> v.getString("period").equals(periodId + "")).collect(Collectors.toList());

                        IndexExcel index = new IndexExcel();
                        index.setIndex(indexNumber);
                        String bosOrgNum = bosOrgMap.get(orgId);
                        index.setOrgnazition(bosOrgNum);
                        index.setOrgnazitionName(bosOrgNumberMap.get(bosOrgNum));
                        index.setPeriod(periodId + "");
                        index.setChangeType(change);
                        index.setActualValue(actualValue);
                        //其他维度名称
                        index.setOtherDimension(otherDimension);
                        index.setDeriveIndex(JSONArray.parseArray(JSON.toJSONString(collect)));
                        subEexcelDTOS.add(index);
                    }
                } finally {
                    // Closed in finally, so the dataset is released even if reading a row throws.
                    fasIndexDataSet.close();
                }
                // When indexLabel names a derived entry, periods without an actual row for this
                // index get a row with an empty actual value, so the derived values still appear.
                // The check scans only this change type's rows.
                List<JSONObject> collect = deriveList.stream().map(v -> (JSONObject) v).filter(v -> v.getString("name").equals(indexLabel)).collect(Collectors.toList());

                if (!collect.isEmpty()) {
                    for (String periodId : periods) {
                        if (subEexcelDTOS.stream().anyMatch(v -> v.getPeriod().equals(periodId)&&v.getIndex().equals(indexNumber))) {
                            continue;
                        }
                        List<JSONObject> deriveIndex = deriveList.stream().map(v -> (JSONObject) v).filter(v -> v.getString("period").equals(periodId)).collect(Collectors.toList());
                        IndexExcel index = new IndexExcel();
                        index.setIndex(indexNumber);
                        String bosOrgNum = bosOrgMap.get(bosOrgIds.stream().findFirst().orElse(null));
                        index.setOrgnazition(bosOrgNum);
                        index.setOrgnazitionName(bosOrgNumberMap.get(bosOrgNum));
                        index.setPeriod(periodId);
                        index.setChangeType(change);
                        index.setActualValue("");
                        //其他维度名称
                        index.setOtherDimension(otherDimension);
                        index.setDeriveIndex(JSONArray.parseArray(JSON.toJSONString(deriveIndex)));
                        subEexcelDTOS.add(index);
                    }
                }
            }
            excelDTOS.addAll(subEexcelDTOS);
        }

        return excelDTOS;
    }

    /**
     * Entries with derive_fetchtype "1" are fetched from the base service with the same dimension
     * filters as the main index. Entries with "0" get empty-valued placeholders that carry their
     * derive_indextype. Returns a flat array of buildDriveObj objects, one per entry, period and
     * result row. Failures never propagate: a missing number or a query exception yields one
     * object per period with error "error".
     */
    public static JSONArray queryDeriveFAFIndex(Long agentIndexId, List<DynamicObject> deriveEntity, boolean mulaspect, String fafSceneCode, Map<Long, Object[]> dimFilters, DynamicObject periodDy, List<String> periods) {
        List<DynamicObject> fetchIndexs = deriveEntity.stream().filter(fetch -> "1".equals(fetch.getString("derive_fetchtype"))).collect(Collectors.toList());
        JSONArray deriveIndex = new JSONArray();
        //所有场景
        Map<Object, DynamicObject> deriveAnalysissceneMap;
        // For multi-aspect indexes, the scene ids of all sub-entries are loaded once, so each
        // derived entry can pick the sub-entry for fafSceneCode. Single-aspect indexes need no
        // scenes.
        if (mulaspect) {
            Set<Long> analysissceneIds = new HashSet<>(1);
            for (DynamicObject v : fetchIndexs) {
                DynamicObjectCollection deriveindexsubentry = v.getDynamicObjectCollection("deriveindexsubentry");
                for (DynamicObject dv : deriveindexsubentry) {
                    List<Long> collect = dv.getDynamicObjectCollection("subderive_analysisscene").stream().map(d -> d.getLong("fbasedataid_id")).collect(Collectors.toList());
                    analysissceneIds.addAll(collect);
                }
            }
            deriveAnalysissceneMap = BusinessDataServiceHelper.loadFromCache("psa_index_analysisscene", new QFilter("id", "in", analysissceneIds).toArray());
        } else {
            deriveAnalysissceneMap = new HashMap<>(1);
        }

        for (DynamicObject derive : fetchIndexs) {
            Long deriveIndexId = 0L;
            String deriveIndexNumber = "";
            String deriveIndexName = derive.getString("deriveindexname");
            String deriveChartunit = "";
            String deriveUnitcategory = "";
            String deriveUnitNum = "";
            String deriveUnitName = "";
            if (mulaspect) {
                //多实体
                DynamicObjectCollection deriveindexsubentry = derive.getDynamicObjectCollection("deriveindexsubentry");
                // The first sub-entry with a scene numbered fafSceneCode supplies the id, number
                // and unit data. With none, the number stays "" and the entry is reported as an
                // error.
                for (DynamicObject indexs : deriveindexsubentry) {
                    List<DynamicObject> realIndex = indexs.getDynamicObjectCollection("subderive_analysisscene").stream().filter(scene -> fafSceneCode.equals(deriveAnalysissceneMap.get(scene.getLong("fbasedataid_id")).getString("number"))).collect(Collectors.toList());
                    //不用匹配父节点ID、指标编码也不用，
                    if (realIndex.isEmpty()) {
                        continue;
                    }
                    deriveIndexId = indexs.getLong("subderive_fasindex.id");
                    deriveIndexNumber = indexs.getString("subderive_fasindex.number");
                    deriveChartunit = indexs.getString("subderive_chartunit");
                    deriveUnitcategory = indexs.getString("subderive_fasindex.unitcategory");
                    deriveUnitNum = indexs.getString("subderive_fasindex.unit.number");
                    deriveUnitName = indexs.getString("subderive_fasindex.unit.name");
                    logger.info("<cwzdfx>--查询财务分析基础服务，多口径查询{} {}", deriveIndexId, deriveIndexNumber);
                    break;
                }
            } else {
                deriveIndexId = derive.getLong("derive_fasindex.id");
                deriveIndexNumber = derive.getString("derive_fasindex.number");
                deriveChartunit = derive.getString("derive_chartunit");
                deriveUnitcategory = derive.getString("derive_fasindex.unitcategory");
                deriveUnitNum = derive.getString("derive_fasindex.unit.number");
                deriveUnitName = derive.getString("derive_fasindex.unit.name");
            }
            logger.info("<cwzdfx>--衍生指标参数{},{},{},{},{},{},{}", deriveIndexId, deriveIndexName, deriveIndexNumber, deriveChartunit, deriveUnitcategory, deriveUnitNum, deriveUnitName);
            if (StringUtils.isEmpty(deriveIndexNumber)) {
                logger.info("<cwzdfx>--查询财务分析基础服务，没获取到衍生指标{}", deriveIndexId, deriveIndexNumber);

                for (String period : periods) {
                    // One error object per requested period, so every period still shows the
                    // entry.
                    JSONObject deriveObj = buildDriveObj(deriveIndexName, "", "", period, "", "", "error", "1");
                    deriveIndex.add(deriveObj);
                }
                continue;
            }
            try {
                QueryFasIndexParam queryFasIndexParam = new QueryFasIndexParam(deriveIndexId, FasIndexComparisonEnum.C_00.getCode(), dimFilters);
                DataSet fasIndexDataSet = FasIndexHelper.queryFasIndexData(agentIndexId, queryFasIndexParam);
                try {
                    String fasindexField = "_index_" + deriveIndexNumber;
                    // Each dataset row yields one object whose period is read from the period
                    // dimension's column; periodDy must therefore be non-null. handleDeriveUnit
                    // then rescales the value and sets the suffix.
                    for (Row row : fasIndexDataSet) {
                        String actualValue = "";
                        BigDecimal rate = row.getBigDecimal(fasindexField);
                        if (!Objects.isNull(rate)) {
                            actualValue = rate.toPlainString();
                        }
                        //期间ID
                        Long periodId = row.getLong(periodDy.getString("dimension.number"));
                        JSONObject deriveObj = buildDriveObj(deriveIndexName, actualValue, "", periodId + "", deriveUnitName, deriveChartunit, "", "1");
                        handleDeriveUnit(deriveChartunit, deriveUnitcategory, deriveUnitNum, deriveUnitName, deriveObj);
                        deriveIndex.add(deriveObj);
                    }
                } finally {
                    fasIndexDataSet.close();
                }
            } catch (Exception e) {
                for (String period : periods) {
                    JSONObject deriveObj = buildDriveObj(deriveIndexName, "", "", period, "", "", "error", "1");
                    deriveIndex.add(deriveObj);
                }
                logger.info("<cwzdfx>--衍生指标计算出错了");
            }
        }
        // Computed entries (fetchtype "0") get one empty-valued object per period, keeping their
        // derive_indextype and fetch type.
        List<DynamicObject> mathIndex = deriveEntity.stream().filter(fetch -> "0".equals(fetch.getString("derive_fetchtype"))).collect(Collectors.toList());
        for (DynamicObject derive : mathIndex) {
            String deriveIndextype = derive.getString("derive_indextype");
            String fetchtype = derive.getString("derive_fetchtype");
            String name = derive.getString("deriveindexname");
            for (String period : periods) {
                JSONObject deriveObj = buildDriveObj(name, "", deriveIndextype, period, "", "", "", fetchtype);
                deriveIndex.add(deriveObj);
            }
        }
        return deriveIndex;
    }

    /**
     * Builds the derived-index JSON shape used by queryDeriveFAFIndex, handleDeriveUnit and
     * buildDriveAllObj. Its keys are name, value, deriveIndextype, period, suffixunit, chartunit,
     * fetchtype and error; error is "" on success and "error" on failure.
     */
    public static JSONObject buildDriveObj(String name, String value, String deriveIndextype
            , String period, String suffixunit, String chartunit, String error, String fetchtype) {
        JSONObject deriveObj = new JSONObject();
        deriveObj.put("name", name);
        deriveObj.put("value", value);
        deriveObj.put("deriveIndextype", deriveIndextype);
        deriveObj.put("period", period);
        deriveObj.put("suffixunit", suffixunit);
        deriveObj.put("chartunit", chartunit);
        deriveObj.put("fetchtype", fetchtype);
        deriveObj.put("error", error);
        return deriveObj;
    }

    /**
     * {deriveIndextype:0或1，fetchtype:1或0，value:,period:,name:}
     * name：衍生指标名称，value：值，deriveIndextype：运算规则，period：期间,suffixunit：'万元',chartunit:'亿'
     *
     * @param deriveEntity 衍生指标缓存
     * @param dto          excel对象
     */
    private static void buildDriveAllObj(List<DynamicObject> deriveEntity, IndexExcel dto) {
        // Groups the row's derived objects by name, skipping nulls and nameless ones. It then
        // emits exactly one object per configured derived entry, in configured order. Example:
        // config [A, B] with objects [B, A] gives [A, B]. When several objects share a name only
        // the first is kept. Entries without an object get an empty placeholder with the row's
        // period and the entry's type and fetch type.
        JSONArray deriveIndex = Optional.ofNullable(dto.getDeriveIndex()).orElseGet(() -> new JSONArray());
        Map<String, List<JSONObject>> group = deriveIndex.stream()
                .filter(v -> Objects.nonNull(v)).map(v -> (JSONObject) v)
                .filter(v -> Objects.nonNull(v.getString("name"))).collect(Collectors.groupingBy(v -> v.getString("name")));
        JSONArray array = new JSONArray(deriveEntity.size());
        for (DynamicObject dy : deriveEntity) {
            String deriveindexname = dy.getString("deriveindexname");
            String deriveIndextype = dy.getString("derive_indextype");
            String fetchtype = dy.getString("derive_fetchtype");
            List<JSONObject> derive = group.get(deriveindexname);
            JSONObject jsonObject = new JSONObject();
            if (CollectionUtils.isEmpty(derive)) {
                jsonObject = buildDriveObj(deriveindexname, "", deriveIndextype, dto.getPeriod(), "", "", "", fetchtype);
            } else {
                jsonObject = derive.get(0);
            }
            array.add(jsonObject);
        }
        dto.setDeriveIndex(array);
    }

    /**
     * Org number to org name from bos_org. A duplicated number keeps the last name read.
     */
    private static Map<String, String> queryBosOrgNumberName(List<String> bosOrgNumbers) {
        DynamicObjectCollection bosOrg = QueryServiceHelper.query("bos_org",
                "number,name",
                new QFilter("number", "in", bosOrgNumbers).toArray());
        Map<String, String> map = new HashMap<>(bosOrg.size());
        for (int i = 0; i < bosOrg.size(); i++) {
            DynamicObject dynamicObject = bosOrg.get(i);
            map.put(dynamicObject.getString("number"), dynamicObject.getString("name"));
        }
        return map;
    }

    //查询启用的指标，传入指标ID时只查该指标
    private static Map<String, Map<String, Object>> queryBaseIndexByCapacity(Long fgptasIndexId) {
        // The always-true "1"=1 filter gives the following and() calls a base to attach to. Only
        // enabled indexes are loaded, and with an id only that one, from cache.
        QFilter qFilter = new QFilter("1", "=", 1);
        qFilter.and("enable", "=", "1");
        if (null != fgptasIndexId) {
            qFilter.and(new QFilter("id", "=", fgptasIndexId));
        }
        Map<Object, DynamicObject> indexs = BusinessDataServiceHelper.loadFromCache("psa_agentindex", qFilter.toArray());
        return handleIndexBack(indexs);
    }

    /**
     * Flattens each index definition into a map keyed by index number. numbers and indexs share
     * the same order, so numbers.get(i) is the key for indexs.get(i). A missing number becomes key
     * "", and indexes sharing a number overwrite each other, the later one winning.
     */
    private static Map<String, Map<String, Object>> handleIndexBack(Map<Object, DynamicObject> indexMap) {
        List<DynamicObject> indexs = indexMap.values().stream().collect(Collectors.toList());
        Map<String, Map<String, Object>> map = new HashMap<>(60);
        List<String> numbers = indexs.stream()
                .map(index -> Optional.ofNullable(index.getString("number"))
                        .orElseGet(() -> "")).collect(Collectors.toList());
        for (int i = 0; i < numbers.size(); i++) {
            Map<String, Object> baseMap = new HashMap<>(3);
            DynamicObject baseIndex = indexs.get(i);
            String commenttype = Optional.ofNullable(baseIndex.getString("commenttype")).orElseGet(() -> "");
            String goalattainment = Optional.ofNullable(baseIndex.getString("goalattainment")).orElseGet(() -> "");
            String id = Optional.ofNullable(baseIndex.getString("id")).orElseGet(() -> "");
            String pname = Optional.ofNullable(baseIndex.getString("name")).orElseGet(() -> "");
            String number = Optional.ofNullable(baseIndex.getString("number")).orElseGet(() -> "");
            //单实体基础指标
            DynamicObject anaIndex = baseIndex.getDynamicObject("fasindex");
            //单实体直接可查值
            String fasindex = Optional.ofNullable(baseIndex.getString("fasindex.id")).orElseGet(() -> "");
            String fasindexNumber = Optional.ofNullable(baseIndex.getString("fasindex.number")).orElseGet(() -> "");
            boolean mulaspect = Optional.ofNullable(baseIndex.getBoolean("mulaspect")).orElseGet(() -> false);
            // Entry collections are copied into lists so that readers can treat them as
            // List<DynamicObject>, never null.
            List<DynamicObject> indexentry = baseIndex.getDynamicObjectCollection("indexentry").stream().collect(Collectors.toList());
            String chartunit = Optional.ofNullable(baseIndex.getString("chartunit")).orElseGet(() -> "");
            String unitcategory = Optional.ofNullable(baseIndex.getString("fasindex.unitcategory")).orElseGet(() -> "");
            //维度实体
            List<DynamicObject> dimension = baseIndex.getDynamicObjectCollection("dimentry").stream().collect(Collectors.toList());
            //衍生
            List<DynamicObject> entryentity = baseIndex.getDynamicObjectCollection("entryentity").stream().collect(Collectors.toList());
            // These keys are the contract read by assemblyIndex, processExcelData, handleUnit and
            // queryFAFIndex.
            baseMap.put("id", id);
            baseMap.put("name", pname);
            baseMap.put("number", number);
            baseMap.put("indexEvaluationType", commenttype);
            baseMap.put("targetAchievementType", goalattainment);
            baseMap.put("capacity", "");
            baseMap.put("dimension", dimension);
            baseMap.put("datatype", "");
            baseMap.put("chartunit", chartunit);
            baseMap.put("unitcategory", unitcategory);
            baseMap.put("mulaspect", mulaspect);
            baseMap.put("indexentry", indexentry);
            baseMap.put("fasindex", fasindex);
            baseMap.put("fasindexNumber", fasindexNumber);
            baseMap.put("anaIndex", anaIndex);
            baseMap.put("entryentity", entryentity);
            String key = numbers.get(i);
            map.put(key, baseMap);
        }
        return map;
    }

    /**
     * 期间有年份查对应年的
     */
    public static Map<String, Integer> getPeriodYear(String periodSource, Set<String> periodIds) {
        // Maps each period id, as a string, to its year in the given entity. Every id must parse
        // as a long. Ids not found are absent from the result, so their year lookups return null.
        List<Long> collect = periodIds.stream().map(e -> Long.parseLong(e)).collect(Collectors.toList());
        DynamicObjectCollection periods = QueryServiceHelper.query(periodSource,
                "id,year",
                new QFilter("id", "in", collect).toArray());
        Map<String, Integer> map = new HashMap<>(8);
        for (DynamicObject period : periods) {
            map.put(period.getString("id"), period.getInt("year"));
        }
        return map;
    }

}
