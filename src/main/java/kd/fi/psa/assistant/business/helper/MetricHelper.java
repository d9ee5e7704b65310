/*
 * Builds the metric data that an analysis run needs, then uses it to fill in IndexExcel rows.
 * getMetric loads the requested psa_agentindex records and their analysis scenes. For each metric
 * and each change type it works out which parent index applies, and returns that mapping along
 * with the loaded records and scenes. buildFinalMetric expects that whole result under the
 * "metric" key of queryParam, so getMetric must run first. It then fills each row with config
 * defaults, organisation name, metric labels and derived values. Through handleUnit and
 * handleDtoUnit it sets units and rescales the row's values.
 */
package kd.fi.psa.assistant.business.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.assistant.common.enums.AgentIndexEnum;
import kd.fi.psa.assistant.common.enums.ChartUnitEnum;
import kd.fi.psa.assistant.common.enums.EvaluationTypeEnum;
import kd.fi.psa.assistant.common.enums.GoalTypeEnum;
import kd.fi.psa.assistant.common.enums.UnitCategoryEnum;
import kd.fi.psa.assistant.common.enums.VariationTypeEnum;
import kd.fi.psa.assistant.common.pojo.IndexExcel;
import kd.fi.psa.assistant.common.utils.NumberUtils;

/**
 * 根据 number 路由到具体的指标，返回各种公式和指标的关系。
 */
public class MetricHelper {

    /**
     * Maps an evaluation type code to its label. Collectors.toMap throws IllegalStateException if
     * two enum constants share a code, so codes must stay unique.
     */
    private static final Map<String, String> evaluationTypeMap;

    static {
        evaluationTypeMap = Arrays.stream(EvaluationTypeEnum.values()).collect(Collectors.toMap(EvaluationTypeEnum::getCode, EvaluationTypeEnum::getLabel));
    }

    /**
     * Maps a goal type code to its label, built the same way, with the same rule that codes must
     * be unique.
     */
    private static final Map<String, String> goalTypeMap;

    static {
        goalTypeMap = Arrays.stream(GoalTypeEnum.values()).collect(Collectors.toMap(GoalTypeEnum::getCode, GoalTypeEnum::getLabel));
    }


    /**
     * Each metric id maps to a JSON object from change type to parent index id. A metric without
     * mulaspect uses its single fasindex for every change type. A mulaspect metric uses the first
     * indexentry row that has a scene whose number equals the change type's scene code.
     * metricIdNumber maps parent id to parent number, and metricFasNumber maps metric number to
     * parent number.
     */
    public static JSONObject getMetric(Set<Long> indexIds, Set<String> changeTypeSet) {

        JSONObject returnObj = new JSONObject();
        JSONObject metricObj = new JSONObject();
        JSONObject metricIdNumber = new JSONObject();
        JSONObject metricFasNumber = new JSONObject();

        // Returns the loaded records keyed by id. Both loops below walk these same values.
        Map<Object, DynamicObject> metrics = BusinessDataServiceHelper.loadFromCache(indexIds.toArray(), "psa_agentindex");

        // A set, so a scene shared by several metrics or entries is collected and loaded only
        // once.
        Set<Long> analysissceneIds = new HashSet<>(1);
        for (DynamicObject metric : metrics.values()) {
            List<DynamicObject> indexentry = metric.getDynamicObjectCollection("indexentry").stream().collect(Collectors.toList());

            for (DynamicObject entry : indexentry) {
                List<Long> collect = entry.getDynamicObjectCollection("index_analysisscene").stream()
                        .map(c -> c.getLong("fbasedataid_id"))
                        .collect(Collectors.toList());

                analysissceneIds.addAll(collect);
            }
        }
        // All scenes are loaded in one query. The matching filters below look each scene up by its
        // fbasedataid_id.
        Map<Object, DynamicObject> analysissceneMap = BusinessDataServiceHelper.loadFromCache("psa_index_analysisscene"
                , new QFilter("id", "in", analysissceneIds).toArray());

        for (DynamicObject metric : metrics.values()) {
            JSONObject obj = new JSONObject();

            String id = metric.getString("id");
            //多分录标识
            boolean mulaspect = metric.getBoolean("mulaspect");
            //父指标id
            long fasindexId = metric.getLong("fasindex.id");
            //父指标编码
            String number = metric.getString("fasindex.number");
            // When changeTypeSet is empty, this path stores an empty object for the metric and adds
            // nothing to the two number maps.
            if (!mulaspect) {
                changeTypeSet.forEach(changeType -> {
                    obj.put(changeType, fasindexId);
                    metricIdNumber.put(String.valueOf(fasindexId), number);
                    metricFasNumber.put(metric.getString("number"),number);
                });
                metricObj.put(id, obj);
                continue;
            }

            List<DynamicObject> indexentry = metric.getDynamicObjectCollection("indexentry").stream().collect(Collectors.toList());

            // For a mulaspect metric, each change type scans the entries in collection order; an
            // unknown change type matches none.
            for (String changeType : changeTypeSet) {
                VariationTypeEnum variationTypeValue = VariationTypeEnum.getVariationTypeValue(changeType);

                for (DynamicObject indexs : indexentry) {
                    List<DynamicObject> realIndex = indexs.getDynamicObjectCollection("index_analysisscene").stream()
                            .filter(e -> variationTypeValue != null && variationTypeValue.getSceneCode().equals(analysissceneMap.get(e.getLong("fbasedataid_id")).getString("number")))
                            .collect(Collectors.toList());

                    if (realIndex.isEmpty()) {
                        continue;
                    }
                    DynamicObject fasindexD = indexs.getDynamicObject("index_fasindex");
                    obj.put(changeType, fasindexD.getLong("id"));
                    metricIdNumber.put(fasindexD.getString("id"),fasindexD.getString("number"));
                    metricFasNumber.put(metric.getString("number"),fasindexD.getString("number"));
                    // The first matching entry wins. Later entries with the same scene are never
                    // used.
                    break;
                }
                // An explicit null is written only while obj is still empty. Once an earlier
                // change type has filled obj, an unmatched later type gets no key at all.
                if (obj.isEmpty()) {
                    obj.put(changeType, null);
                }
            }
            metricObj.put(id, obj);
        }
        // The raw metric and scene maps are returned so that buildFinalMetric can reuse them
        // without loading again.
        returnObj.put("metricsMap", metrics);
        returnObj.put("metricIdNumber", metricIdNumber);
        returnObj.put("metricFasNumber",metricFasNumber);
        returnObj.put("metricRelation", metricObj);
        returnObj.put("metricAnalysissceneMap", analysissceneMap);

        return returnObj;
    }

    /**
     * Changes every row in place. For each row, dto.getIndex() must hold a metric number on entry;
     * it is replaced by the metric name.
     */
    public static void buildFinalMetric(List<IndexExcel> indexExcels, JSONObject configParams, JSONObject queryParam, JSONObject otherDimension) {
        // Must be the object getMetric returned. The unchecked casts below fail if either map is
        // missing or has another type.
        JSONObject metricResult = queryParam.getJSONObject("metric");
        Map<Object, DynamicObject> analysissceneMap = (Map<Object, DynamicObject>) metricResult.get("metricAnalysissceneMap");
        Map<Object, DynamicObject> metricsMap = (Map<Object, DynamicObject>) metricResult.get("metricsMap");
        // Keyed by metric number. Collectors.toMap throws if two loaded metrics share a number.
        Map<String, DynamicObject> metricsNumberMap = metricsMap.values().stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e));

        // A missing config value becomes an empty string, and it is written to every row below.
        String professioneva = Optional.ofNullable(configParams.getString("professioneva")).orElse("");
        String budgeteva = Optional.ofNullable(configParams.getString("budgeteva")).orElse("");
        String deductionrule = Optional.ofNullable(configParams.getString("deductionrule")).orElse("");
        String industryId = queryParam.getString("industryId");
        // The returned value is discarded.
        queryParam.getString("industryNumber");
        String industryName = queryParam.getString("industryName");

        // Organisation ids are parsed from the rows' strings, with duplicates removed, and loaded
        // in one call. A non-numeric id throws NumberFormatException.
        Map<Object, DynamicObject> bosOrg = BusinessDataServiceHelper.loadFromCache(indexExcels.stream()
                .filter(dto -> !StringUtils.isEmpty(dto.getOrgnazition()))
                .map(e -> Long.parseLong(e.getOrgnazition())).distinct().toArray(), "bos_org");

        indexExcels.forEach(dto -> {
            // Only rows without their own industry take the query's industry id and name.
            if (StringUtils.isEmpty(dto.getIndustry())) {
                dto.setIndustry(industryId);
                dto.setIndustryName(industryName);
            }
            dto.setIndEvalProportionWeight(professioneva);
            dto.setBudExecEvalPropWeight(budgeteva);
            dto.setRegTgtDeductPoint(deductionrule);
            JSONObject currentOtherDimension = dto.getOtherDimension();
            // A row without other dimensions gets a clone of the shared object, so it does not
            // hold the caller's instance.
            if (CollectionUtils.isEmpty(currentOtherDimension)) {
                dto.setOtherDimension(otherDimension.clone());
            }
            // The organisation name is filled only when the row has an id but no name, and only if
            // that id was found.
            if (!StringUtils.isEmpty(dto.getOrgnazition()) && StringUtils.isEmpty(dto.getOrgnazitionName())) {
                DynamicObject dynamicObject = bosOrg.get(Long.parseLong(dto.getOrgnazition()));
                if (Objects.nonNull(dynamicObject)) {
                    dto.setOrgnazitionName(dynamicObject.getString("name"));
                }
            }

            // No match leaves the row's index, units, labels and derived values as they are.
            DynamicObject index = metricsNumberMap.get(dto.getIndex());
            if (index != null) {
                //处理单位，基准值
                handleUnit(index, dto, analysissceneMap);

                String name = index.getString("name");
                String number = index.getString("number");
                String indexEvaluationType = index.getString("commenttype");
                String targetAchievementType = index.getString("goalattainment");
                // An unknown code gives an empty label rather than null.
                dto.setIndexEvaluationType(evaluationTypeMap.getOrDefault(indexEvaluationType, ""));
                dto.setTargetAchievementType(goalTypeMap.getOrDefault(targetAchievementType, ""));
                dto.setIndex(name);
                dto.setIndexNumber(number);

                JSONArray deriveIndex = dto.getDeriveIndex();
                // A null list is replaced by an empty array that is stored on the row.
                if (deriveIndex == null) {
                    deriveIndex = new JSONArray();
                    dto.setDeriveIndex(deriveIndex);
                }
                for (Object it : deriveIndex) {
                    JSONObject item = (JSONObject) it;
                    String fetchtype = item.getString("fetchtype");
                    // Only items with fetchtype "1" are copied. If two items share a type, the
                    // later one overwrites the earlier value.
                    if (!"1".equals(fetchtype)) {
                        continue;
                    }
                    String deriveIndextype = item.getString("deriveIndextype");
                    AgentIndexEnum agentIndexEnum = AgentIndexEnum.getAgentIndexEnum(deriveIndextype);

                    if (AgentIndexEnum.BUDGET == agentIndexEnum) {
                        String value = item.getString("value");
                        dto.setBudgetTargetValue(value);
                    }
                    if (AgentIndexEnum.SUPERVISE == agentIndexEnum) {
                        String value = item.getString("value");
                        dto.setRegulatoryObjectives(value);
                    }

                    if (AgentIndexEnum.YEARONYEAR == agentIndexEnum) {
                        String value = item.getString("value");
                        dto.setYearGrowValue(value);
                    }

                    if (AgentIndexEnum.CHAINRATIO == agentIndexEnum) {
                        String value = item.getString("value");
                        dto.setMonthGrowValue(value);
                    }
                    if (AgentIndexEnum.IMPLEMENTATIONRATE == agentIndexEnum) {
                        String value = item.getString("value");
                        dto.setIndexBudgetExcuteRate(value);
                    }

                    if (AgentIndexEnum.INDUSTRYRANKING == agentIndexEnum) {
                        String value = item.getString("value");
                        dto.setIndexIndustryRank(value);
                    }
                }
            }
        });
    }

    /**
     * 处理单位、基准值
     */
    private static void handleUnit(DynamicObject metric, IndexExcel dto, Map<Object, DynamicObject> analysissceneMap) {
        // An unknown change type leaves chart unit, label, value category and values untouched.
        VariationTypeEnum variationTypeValue = VariationTypeEnum.getVariationTypeValue(dto.getChangeType());
        if (variationTypeValue == null) {
            return;
        }

        Boolean mulaspect = metric.getBoolean("mulaspect");

        // Without mulaspect, the metric's own chartunit is paired with the unit category and value
        // category of its fasindex.
        if (!mulaspect) {
            String unitcategoryD = metric.getString("fasindex.unitcategory");
            String chartunitD = metric.getString("chartunit");
            dto.setChartunit(chartunitD);
            dto.setValueLabel(UnitCategoryEnum.getName(unitcategoryD));
            //基准值类别 value_category
            String valuecategory = metric.getString("fasindex.valuecategory");
            dto.setValueCategory(valuecategory);
            handleDtoUnit(chartunitD, unitcategoryD, metric.getDynamicObject("fasindex"), dto);
            return;
        }

        DynamicObjectCollection indexentry = metric.getDynamicObjectCollection("indexentry");

        // Uses the same scene match as getMetric. The first entry whose scene number equals the
        // change type's scene code supplies the entry chart unit and the parent index. No match
        // sets nothing.
        for (DynamicObject indexs : indexentry) {
            List<DynamicObject> realIndex = indexs.getDynamicObjectCollection("index_analysisscene").stream()
                    .filter(e -> variationTypeValue.getSceneCode().equals(analysissceneMap.get(e.getLong("fbasedataid_id")).getString("number")))
                    .collect(Collectors.toList());

            if (realIndex.isEmpty()) {
                continue;
            }

            DynamicObject fasindexD = indexs.getDynamicObject("index_fasindex");
            String unitcategoryD = fasindexD.getString("unitcategory");
            String chartunitD = indexs.getString("index_chartunit");
            dto.setChartunit(chartunitD);
            dto.setValueLabel(UnitCategoryEnum.getName(unitcategoryD));
            handleDtoUnit(chartunitD, unitcategoryD, fasindexD, dto);

            String valuecategory = fasindexD.getString("valuecategory");
            dto.setValueCategory(valuecategory);
            break;
        }
    }

    /**
     * 处理dto 单位，基准值
     *
     * @param chartunit      图表单位
     * @param unitcategory   指标类别
     * @param fasindexD      父级指标
     * @param dto            dto
     */
    private static void handleDtoUnit(String chartunit, String unitcategory, DynamicObject fasindexD, IndexExcel dto) {
        // The original values are read before any setter runs, so every branch converts from the
        // unconverted inputs.
        String actualValue = dto.getActualValue();
        String budgetTargetValue = dto.getBudgetTargetValue();
        String regulatoryObjectives = dto.getRegulatoryObjectives();
        // The suffix is cleared first. Only the amount and quantity branch sets a new one.
        dto.setSuffixUnit("");
        ChartUnitEnum chartUnitEnum = ChartUnitEnum.getChartUnitEnum(chartunit);
        // A percent chart unit is checked before the category, so it takes precedence over every
        // unit category.
        if (ChartUnitEnum.PERCENT.getValue().equals(chartunit)) {
            dto.setActualValue(NumberUtils.processPercentageValue(actualValue));
            dto.setBudgetTargetValue(NumberUtils.processPercentageValue(budgetTargetValue));
            dto.setRegulatoryObjectives(NumberUtils.processPercentageValue(regulatoryObjectives));
        } else if (UnitCategoryEnum.NUMERICAL.getCode().equals(unitcategory)) {
            processNumericalValues(dto, chartUnitEnum, actualValue, budgetTargetValue, regulatoryObjectives);
        } else if (UnitCategoryEnum.AMOUNT.getCode().equals(unitcategory) || UnitCategoryEnum.QTY.getCode().equals(unitcategory)) {
            // For amounts and quantities, values are divided only when the chart unit maps to a
            // known ChartUnitEnum. The suffix is set either way.
            if (chartUnitEnum != null) {
                processNumericalValues(dto, chartUnitEnum, actualValue, budgetTargetValue, regulatoryObjectives);
            }
            if (UnitCategoryEnum.AMOUNT.getCode().equals(unitcategory)) {
                // When the unit number is CNY, the localized label from resource key
                // MetricHelper_0 is shown in place of the unit name.
                String number = fasindexD.getString("unit.number");
                dto.setSuffixUnit("CNY".equals(number) ? ResManager.loadKDString("元", "MetricHelper_0", "fi-psa-assistant", new Object[0]) : fasindexD.getString("unit.name"));
            } else {
                dto.setSuffixUnit(fasindexD.getString("unit.name"));
            }
        }
    }


    /**
     * 除
     *
     * @param value          数值
     * @param chartUnitEnum  图表单位
     */
    private static String divideValue(String value, ChartUnitEnum chartUnitEnum) {
        // The NOTHING unit returns the string unchanged, even when it contains a percent sign.
        if (ChartUnitEnum.NOTHING == chartUnitEnum) {
            return value;
        }
        // Any "%" is stripped, and the value is divided by the unit's divisor to 10 decimal
        // places, rounding HALF_UP. With a divisor of 10000, "123456" becomes "12.3456000000". A
        // non-numeric string throws NumberFormatException.
        BigDecimal divide = new BigDecimal(value.replace("%", "")).divide(chartUnitEnum.getDivide(), 10, RoundingMode.HALF_UP);
        return divide.toPlainString();
    }

    /**
     * 处理数值类别的实际值、目标值和监管目标
     *
     * @param dto                 DTO对象
     * @param chartUnitEnum       图表单位枚举
     * @param actualValue         实际值
     * @param budgetTargetValue   预算目标值
     * @param regulatoryObjectives 监管目标
     */
    private static void processNumericalValues(IndexExcel dto, ChartUnitEnum chartUnitEnum, String actualValue, String budgetTargetValue, String regulatoryObjectives) {
        // Null or empty values are skipped and keep their current value on the row.
        if (!StringUtils.isEmpty(actualValue)) {
            dto.setActualValue(divideValue(actualValue, chartUnitEnum));
        }
        if (!StringUtils.isEmpty(budgetTargetValue)) {
            dto.setBudgetTargetValue(divideValue(budgetTargetValue, chartUnitEnum));
        }
        if (!StringUtils.isEmpty(regulatoryObjectives)) {
            dto.setRegulatoryObjectives(divideValue(regulatoryObjectives, chartUnitEnum));
        }
    }
}
