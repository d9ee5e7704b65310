/*
 * Turns a list of index data rows (maps keyed by IndexExcelEnum codes) into the JSON card payloads
 * for indicator cards and for line, bar, combined, pie, value-tree and table charts. Each public
 * designer reads a DiagramRender and calls chartBaseDesigner for the shared header, unit and
 * period list. It then calls flatDimension, which collects the dimension values and also writes
 * "value", "valueLabel" and prefixed otherDimension keys back into every row; the later steps read
 * those keys. Unless the DiagramRender switch is on, a chart designer hands over to tableDesigner
 * when there are too many dimensions, too many series or a missing cell. In that case it passes a
 * JSON copy of the rows taken before flatDimension changed them. The result is the header object
 * from chartBaseDesigner, with the finished card placed under "data".
 */
package kd.fi.psa.assistant.business.workflow.actions.render.statistic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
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
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;
import kd.bos.util.CollectionUtils;
import kd.fi.psa.assistant.common.enums.AgentIndexEnum;
import kd.fi.psa.assistant.common.enums.AnalysisTypeEnum;
import kd.fi.psa.assistant.common.enums.ChartTypeEnum;
import kd.fi.psa.assistant.common.enums.ChartUnitEnum;
import kd.fi.psa.assistant.common.enums.EvaluationTypeEnum;
import kd.fi.psa.assistant.common.enums.IndexExcelEnum;
import kd.fi.psa.assistant.common.enums.VariationTypeEnum;
import kd.fi.psa.assistant.common.helper.AppParamHelper;
import kd.fi.psa.assistant.common.helper.LocalCacheHelper;
import kd.fi.psa.assistant.common.pojo.DiagramRender;
import kd.fi.psa.assistant.common.pojo.DimFilter;
import kd.fi.psa.assistant.common.pojo.DimParam;

/**
 * Holds only static methods; the two prefix strings are the only state shared between calls, and
 * rows passed in are changed in place by several helpers.
 */
public class StatisticRenderUtil {


    private static final Log logger = LogFactory.getLog(StatisticRenderUtil.class);
    /**
     * Put in front of every otherDimension key when flatDimension copies those values onto a row
     * and builds dimension map keys; the code strips it again to look names up in dimensionNameMap
     * or to find the key inside otherDimension.
     */
    static String prefixOtherDimension = "otherDimension.";
    /**
     * Public prefix for table column keys that are not dimensions (value, budget target,
     * achievement rate, share), so they cannot collide with dimension keys inside the same row
     * object.
     */
    public static String prefixExpand = "expand!@#.";


    /**
     * Always returns a header with show=true; the caller decides later whether to hide it. For a
     * year-to-date change type the localized cumulative suffix is appended to the period, so a
     * period P is shown as P followed by that suffix.
     */
    public  static JSONObject headerDesigner(String period, String org, String industry, String changeType) {
        JSONObject headerData = new JSONObject();
        headerData.put("show", true);
        headerData.put("org", org);
        String periodStr = period;
        if(VariationTypeEnum.THIS_YEAR.getName().equals(changeType)) {
            // Only the THIS_YEAR variation type gets the suffix; every other change type,
            // including an empty one, keeps the period text unchanged.
            periodStr = periodStr + ResManager.loadKDString("年累计", "StatisticRenderUtil_0",
                    "fi-psa-assistant", new Object[0]);
        }

        // The period text is passed as the format argument of the localized template, so the
        // resource string supplies the surrounding label.
        headerData.put("period", ResManager.loadKDString("期间：%s", "StatisticRenderUtil_21", "fi-psa-assistant",
                new Object[]{periodStr}));
        // The industry template is loaded without arguments and then filled with String.format in
        // the next step.
        String desc = ResManager.loadKDString("所属行业：%s", "StatisticRenderUtil_1", "fi-psa-assistant",
                new Object[0]);
        headerData.put("other",  String.format(desc, industry));
        return headerData;
    }

    /**
     * Stores the header built by headerDesigner on cardData under "header"; all header data used
     * by callers goes through this key.
     */
    private static void chartTopContentDesigner(String period, String org, String industry, String changeType,
                                                JSONObject cardData) {
        JSONObject headerData = headerDesigner(period, org, industry, changeType);
        cardData.put("header", headerData);
    }

    /**
     * Precondition: indexDatas is not empty, because the first row supplies the index name, unit
     * and value. Returns an object with otherUnit, value (with "%" removed), periodSet,
     * masterIndexEq and cardData; cardData carries only the header, and every chart designer
     * reuses it as the object it returns.
     */
    private static JSONObject chartBaseDesigner( List<Map<String, Object>> indexDatas,
                                                 String askIndexName, boolean headerShow) {
        JSONObject cardData = new JSONObject();

        // Distinct values keep the order in which they first appear in the rows; a row without a
        // period adds a null entry.
        List<Object> periodSet = indexDatas.stream().map(e -> e.get(IndexExcelEnum.period.getCode())).distinct().collect(Collectors.toList());
        List<Object> orgSet = indexDatas.stream().map(e -> e.get(IndexExcelEnum.orgnazition.getCode())).distinct().collect(Collectors.toList());
        //优化顶部内容
        Map<String, Object> data = indexDatas.get(0);
        //只有一个组织可以加表头
        if (orgSet.size() == 1) {

            // The period range comes from the first and last rows as they are given. For example,
            // rows ordered A, B, C give "A-C", and a single period gives just "A".
            String period = (String) Optional.ofNullable(indexDatas.get(0).get(IndexExcelEnum.period.getCode())).orElse("");
            String lastPeriod = (String) Optional.ofNullable(indexDatas.get(indexDatas.size() - 1).get(IndexExcelEnum.period.getCode())).orElse("");
            String org = Optional.ofNullable((String) indexDatas.get(0).get(IndexExcelEnum.orgnazition.getCode())).orElse("");
            String industry = Optional.ofNullable((String) indexDatas.get(0).get(IndexExcelEnum.industry.getCode())).orElse("");
            String changeType = Optional.ofNullable((String) indexDatas.get(0).get(IndexExcelEnum.changeType.getCode())).orElse("");
            String periodStr = period.equals(lastPeriod) ? period : period + "-" + lastPeriod;
            chartTopContentDesigner(periodStr, org, industry, changeType, cardData);
        }
        // Concatenation turns a missing index name into the text "null", which never matches a
        // real asked name.
        String indexName = data.get(IndexExcelEnum.index.getCode()) + "";
        JSONArray deriveIndexs = (JSONArray) Optional.ofNullable(data.get(IndexExcelEnum.deriveIndex.getCode())).orElseGet(JSONArray::new);
        String actualValue = (String) Optional.ofNullable(data.get(IndexExcelEnum.actualValue.getCode())).orElse("");
        boolean masterIndexEq = false;
        String otherUnit = "";
        // When the asked name is the master index, its unit is taken from the row's chart unit and
        // suffix; otherwise it comes from the matching derived index.
        masterIndexEq = indexName.equals(askIndexName);
        if (masterIndexEq) {
            // A percent sign in the value decides the unit by itself, so the chart unit and suffix
            // are ignored for percent values.
            if (actualValue.contains("%")) {
                otherUnit = "%";
            } else {
                String suffixunit = (String) Optional.ofNullable(data.get(IndexExcelEnum.suffixUnit.getCode())).orElse("");
                String chartunit = (String) Optional.ofNullable(data.get(IndexExcelEnum.chartunit.getCode())).orElse("");
                // The unit is the ChartUnitEnum name followed by the suffix unit, for example the
                // enum name plus the suffix text with no separator.
                ChartUnitEnum unit = ChartUnitEnum.getChartUnitEnum(chartunit);
                otherUnit += unit.getName();
                otherUnit += suffixunit;
            }

        } else {
            // Only the first derived entry whose "name" equals the asked name is used; null
            // entries are skipped before the cast.
            List<JSONObject> askDeriveIndex = deriveIndexs.stream().filter(Objects::nonNull)
                    .map(v -> (JSONObject) v).filter(v -> askIndexName.equals(v.getString("name"))).collect(Collectors.toList());
            if (!askDeriveIndex.isEmpty()) {
                JSONObject derive = askDeriveIndex.get(0);
                //所有的显示逻辑从衍生指标中来
                String dsuffixUnit = Optional.ofNullable(derive.getString(IndexExcelEnum.suffixUnit.getCode())).orElse("");
                String dchartunit = Optional.ofNullable(derive.getString(IndexExcelEnum.chartunit.getCode())).orElse("");
                ChartUnitEnum dunit = ChartUnitEnum.getChartUnitEnum(dchartunit);
                otherUnit += dunit.getName();
                otherUnit += dsuffixUnit;
                // The derived entry's own value replaces the master value, so later percent
                // handling is based on the derived value.
                actualValue = Optional.ofNullable(derive.getString("value")).orElse("");

            } else {
                // When no derived entry matches, the value is empty and otherUnit stays "", so
                // callers get an empty value and an empty unit.
                actualValue = "";
            }
        }
        // A percent sign found in either the master or the derived value overrides any unit built
        // above.
        if (actualValue.contains("%")) {
            otherUnit = "%";
        }

        // Every "%" is stripped, so "12.5%" becomes "12.5" with otherUnit "%".
        actualValue = actualValue.replace("%", "");

        JSONObject returnData = new JSONObject();
        returnData.put("otherUnit", otherUnit);
        returnData.put("value", actualValue);
        returnData.put("periodSet", periodSet);
        returnData.put("masterIndexEq", masterIndexEq);
        // Callers pass headerShow as "the statistic dimensions do not include the org dimension".
        // A hidden header is kept as {show:false} and is never dropped, because the table and pie
        // code reads "show" to decide whether org and period must appear in row labels.
        if(!headerShow) {
            JSONObject header = cardData.getJSONObject("header");
            if(Objects.nonNull(header)) {
                header.clear();
                header.put("show", false);
            }else{
                header = new JSONObject();
                header.put("show", false);
                cardData.put("header",header);
            }
        }
        returnData.put("cardData",cardData);
        return returnData;
    }

    /**
     * 设计指示器卡片
     * @param dto
     * @return
     */
    public static JSONObject indicatorCardDesigner(DiagramRender dto) {
        // Builds one indicator card from the first row only. The main figure shows the asked
        // index; the derived list holds the other derived values, or, when a derived index is
        // asked for, the actual value followed by the remaining derived values. Returns an empty
        // object for no rows or for an asked name that is neither the master nor a derived index.
        String number = dto.getNumber();
        List<Map<String, Object>> indexDatas =  dto.getIndexDatas();
        String askIndexName = dto.getAskIndexName();
        String analysisType = dto.getAnalysisType();
        // Unlike the chart designers, which return null, this designer returns an empty object
        // when there are no rows.
        if(indexDatas.isEmpty()) {
            return new JSONObject();
        }
        Map<String, Object> data = indexDatas.get(0);
        JSONObject cardData = new JSONObject();

        //优化顶部内容
        String period = (String) Optional.ofNullable(data.get(IndexExcelEnum.period.getCode())).orElse("");
        String org = Optional.ofNullable((String) data.get(IndexExcelEnum.orgnazition.getCode())).orElse("");
        String industry = Optional.ofNullable((String) data.get(IndexExcelEnum.industry.getCode())).orElse("");
        String changeType = Optional.ofNullable((String) data.get(IndexExcelEnum.changeType.getCode())).orElse("");
        // The indicator card always builds a header, using only the first row's period rather than
        // a range.
        chartTopContentDesigner(period, org, industry, changeType, cardData);


        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", number);
        // Drill dimension info is computed for the single row shown on the card.
        JSONArray indexDimension = DrillinginHelper.getIndexDimension(Collections.singletonList(data));
        jsonObject.put("dimension", indexDimension);

        jsonObject.put("types", new JSONArray());
        jsonObject.put("type", ChartTypeEnum.INDICATORCARD.getType());
        JSONObject chartData = new JSONObject();
        JSONArray derivedList = new JSONArray();
        Object indexName = data.get(IndexExcelEnum.index.getCode());
        JSONObject otherDimension = (JSONObject) Optional.ofNullable(data.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(JSONObject::new);
        // The otherDimension values are joined with "-", and each blank value becomes one space so
        // that positions stay visible. For example {region:"East", channel:""} gives "East- ", and
        // the title becomes askIndexName + "_East- ".
        String otherDName = otherDimension.values().stream().map(e -> {
            return !StringUtils.isEmpty(e + "") ? (e + "") : " ";
        }).collect(Collectors.joining("-"));
        // Title and index share the same text; an empty otherDimension leaves just the asked name.
        jsonObject.put("title",  askIndexName + (StringUtils.isEmpty(otherDName) ? "" : ("_" + otherDName)));
        jsonObject.put("index", askIndexName + (StringUtils.isEmpty(otherDName) ? "" : ("_" + otherDName)));
        JSONArray allDimension = (JSONArray) Optional.ofNullable(data.get(IndexExcelEnum.allDimension.getCode())).orElseGet(JSONArray::new);
        // The identity is the asked name followed directly by every allDimension member value with
        // no separator, so it changes whenever any dimension member changes.
        StringBuilder sb = new StringBuilder();
        sb.append(askIndexName);
        for (int i = 0; i < allDimension.size(); i++) {
            JSONObject dim = allDimension.getJSONObject(i);
            String value = dim.getString("value");
            sb.append(value);
        }
        jsonObject.put("identity", sb.toString());

        // masterIndex keeps the row's master name even when a derived index is displayed.
        jsonObject.put("masterIndex", data.get(IndexExcelEnum.index.getCode()));
        //derivedList
        JSONArray deriveIndexs = (JSONArray) Optional.ofNullable(data.get(IndexExcelEnum.deriveIndex.getCode())).orElseGet(JSONArray::new);
        // The evaluation rule label drives the warning or safe coloring below; the index label
        // picks which icon logic applies.
        String indexEvaluationType = (String) Optional.ofNullable(data.get("indexEvaluationType")).orElse("");//评价规则
        String indexLabel = (String) Optional.ofNullable(data.get("indexLabel")).orElse("");
        String actualValue = (String) Optional.ofNullable(data.get(IndexExcelEnum.actualValue.getCode())).orElse("");
        String suffixunit = (String) Optional.ofNullable(data.get(IndexExcelEnum.suffixUnit.getCode())).orElse("");
        String chartunit = (String) Optional.ofNullable(data.get(IndexExcelEnum.chartunit.getCode())).orElse("");
        ChartUnitEnum unit = ChartUnitEnum.getChartUnitEnum(chartunit);
        boolean masterIndexEq = false;
        String otherUnit ;
        masterIndexEq = askIndexName.equals(indexName);
        // The JSON round trip makes an independent copy, so clearing and refilling the derived
        // list never touches the row's own deriveIndex array.
        JSONArray fixDerivedData = JSONArray.parseArray(deriveIndexs.toJSONString());
        // This precision is used for every number on the card, both the main value and the derived
        // values.
        int precision = AppParamHelper.getIndexDisplayPrecision();
        otherUnit = "";
        // For pre and post analysis, a progress bar is added only when an achievement rate is
        // present, with "%" removed so the bar gets a plain number.
        if(AnalysisTypeEnum.PRE_AND_POST_ANALYSIS.getValue().equals(analysisType)){
            String indexBudgetExcuteRate = (String) Optional.ofNullable(data.get("indexBudgetExcuteRate")).orElse("");//达成率
            if (!StringUtils.isEmpty(indexBudgetExcuteRate)) {
                indexBudgetExcuteRate = indexBudgetExcuteRate.replace("%", "");
                JSONObject progressData = new JSONObject();
                progressData.put("value", indexBudgetExcuteRate);
                chartData.put("progress",progressData);
            }
        }
        // A master request keeps the row's own derived list and takes its unit from the master's
        // chart unit and suffix.
        if (masterIndexEq) {
            //构建单位
            otherUnit += unit.getName();
            otherUnit += suffixunit;

        } else {
            // A derived request swaps roles: the derived value becomes the main figure and the
            // derived list is rebuilt as the actual value first, then every other derived entry.
            List<JSONObject> askDeriveIndex = deriveIndexs.stream().filter(Objects::nonNull)
                    .map(v -> (JSONObject) v).filter(v -> askIndexName.equals(v.getString("name"))).collect(Collectors.toList());
            if (!askDeriveIndex.isEmpty()) {
                JSONObject derive = askDeriveIndex.get(0);
                //所有的显示逻辑从衍生指标中来
                String dsuffixUnit = Optional.ofNullable(derive.getString(IndexExcelEnum.suffixUnit.getCode())).orElse("");
                String dchartunit = Optional.ofNullable(derive.getString(IndexExcelEnum.chartunit.getCode())).orElse("");
                ChartUnitEnum dunit = ChartUnitEnum.getChartUnitEnum(dchartunit);
                otherUnit += dunit.getName();
                otherUnit += dsuffixUnit;
                // The copied list is emptied before being refilled, so the asked derived entry
                // never appears twice.
                fixDerivedData.clear();
                List<JSONObject> otherDeriveIndex = deriveIndexs.stream().filter(Objects::nonNull)
                        .map(v -> (JSONObject) v).filter(v -> !askIndexName.equals(v.getString("name"))).collect(Collectors.toList());
                // This synthetic ACTUAL entry carries the master's value and unit fields, so the
                // loop below formats it like any other derived entry.
                JSONObject deriveObj = new JSONObject();
                deriveObj.put("name",indexName);
                deriveObj.put("value",actualValue);
                deriveObj.put("deriveIndextype",AgentIndexEnum.ACTUAL.getValue());
                deriveObj.put("suffixunit",suffixunit);
                deriveObj.put("chartunit",chartunit);
                deriveObj.put("error","");
                fixDerivedData.add(deriveObj);//固定加入实际值指标
                fixDerivedData.addAll(otherDeriveIndex);//所有其他的衍生指标
                // An empty or missing derived value becomes "", which later shows as "-".
                actualValue = StringUtils.isEmpty(derive.getString("value")) ? "" : derive.getString("value");
                // The label switches to the derived type, so the up/down icon logic applies only
                // when the asked derived index is a year-on-year or chain-ratio type.
                indexLabel = derive.getString("deriveIndextype");

            } else {
                // An asked name with no matching derived entry ends the card early with an empty
                // object.
                return new JSONObject();
            }
        }
        // The percent sign overrides the unit built from chart unit and suffix, and it is stripped
        // so the value can be parsed and formatted.
        if (actualValue.contains("%")) {
            otherUnit = "%";
            actualValue = actualValue.replace("%", "");
        }
        jsonObject.put("unit", "");
        chartData.put("type", ChartTypeEnum.INDICATORCARD.getChildType());
        //处理主数据
        JSONObject mainData = new JSONObject();
        // An empty value shows as "-"; any other value is formatted with grouping and the
        // configured precision.
        mainData.put("value", StringUtils.isEmpty(actualValue) ? "-" : formatValueWithThousands(actualValue, precision));
        mainData.put("unit", otherUnit);
        mainData.put("color", "");
        mainData.put("icon", "");
        //根据评价规则设置颜色 并添加上下标icon
        AgentIndexEnum agentIndexEnum = AgentIndexEnum.getAgentIndexEnum(indexLabel);
        // Only year-on-year and chain-ratio values get an arrow and a color; a value of exactly
        // zero gets neither. A value that BigDecimal cannot parse throws here, because this block
        // has no catch.
        if ((AgentIndexEnum.YEARONYEAR == agentIndexEnum || AgentIndexEnum.CHAINRATIO == agentIndexEnum)) {
            if (!StringUtils.isEmpty(actualValue)) {
                // Example: with HIGHERBETTER and a value of -3.5 the icon is "down" and the color
                // "warning"; with LOWERBETTER and 2 the icon is "up" and the color "warning"; with
                // HIGHERBETTER and 2 the color is "safe".
                BigDecimal numericValue = new BigDecimal(actualValue);
                if (numericValue.compareTo(BigDecimal.ZERO) != 0) {
                    boolean lgeZero = numericValue.compareTo(BigDecimal.ZERO) > 0;
                    if (lgeZero) {
                        mainData.put("icon", "up");
                    } else {
                        mainData.put("icon", "down");
                    }
                    // A NODEFINE rule leaves the color empty, while the arrow is still set.
                    if (!EvaluationTypeEnum.NODEFINE.getLabel().equals(indexEvaluationType)) {
                        if (EvaluationTypeEnum.LOWERBETTER.getLabel().equals(indexEvaluationType) && lgeZero
                                || (EvaluationTypeEnum.HIGHERBETTER.getLabel().equals(indexEvaluationType) && !lgeZero)) {
                            mainData.put("color", "warning");
                        } else {
                            mainData.put("color", "safe");
                        }
                    }
                }
            }

        }
        chartData.put("main", mainData);

        // Each entry becomes a display item with a fresh random id, a label, the formatted value,
        // a unit and a color. For pre and post analysis only BUDGET entries are kept.
        for (Object a : fixDerivedData) {
            JSONObject derive = (JSONObject) a;
            String name = derive.getString("name");
            String deriveIndextype = derive.getString("deriveIndextype");
            AgentIndexEnum dIndexEnum = AgentIndexEnum.getAgentIndexEnum(deriveIndextype);
            if(AnalysisTypeEnum.PRE_AND_POST_ANALYSIS.getValue().equals(analysisType)){
                if(AgentIndexEnum.BUDGET != dIndexEnum){
                    continue;//只保留预算相关的指标
                }
            }
            JSONObject deriveObj = new JSONObject();
            deriveObj.put("id", UUID.randomUUID().toString());
           // The ACTUAL entry keeps its full name; the others have the master name removed, so a
           // derived name "Revenue YoY" under master "Revenue" is labelled " YoY".
           deriveObj.put("label", AgentIndexEnum.ACTUAL == dIndexEnum ? name : name.replace(indexName + "", ""));
            String value = Optional.ofNullable(derive.getString("value")).orElse("");
            // A percent value gets the unit "%"; otherwise the unit comes from the entry's chart
            // unit and suffix, but only when the value is not empty, so an empty value has no
            // unit.
            boolean hasPercent = value.contains("%");
            String dotherUnit = "";
            if (hasPercent) {
                dotherUnit = "%";
                value = value.replace("%", "");
            } else {
                if (!StringUtils.isEmpty(value)) {//为null不处理
                    String dsuffixUnit = Optional.ofNullable(derive.getString(IndexExcelEnum.suffixUnit.getCode())).orElse("");
                    String dchartunit = Optional.ofNullable(derive.getString(IndexExcelEnum.chartunit.getCode())).orElse("");
                    ChartUnitEnum dunit = ChartUnitEnum.getChartUnitEnum(dchartunit);
                    dotherUnit += dunit.getName();
                    dotherUnit += dsuffixUnit;
                }
            }
            // Formatting happens after the "%" is removed; text that is not a number comes back
            // unchanged.
            String plainValue = value;
            value = formatValueWithThousands(value, precision);
            deriveObj.put("unit", dotherUnit);
            deriveObj.put("value", value);
            deriveObj.put("color", "");
            // The color is computed on the unformatted value; any parse failure is caught and
            // leaves the color "".
            if ((AgentIndexEnum.YEARONYEAR == dIndexEnum || AgentIndexEnum.CHAINRATIO == dIndexEnum)
                    && !StringUtils.isEmpty(value)) {
                try {
                    BigDecimal numericValue = new BigDecimal(plainValue);
                    int czero = numericValue.compareTo(BigDecimal.ZERO);
                    if (!EvaluationTypeEnum.NODEFINE.getLabel().equals(indexEvaluationType)) {
                        if ((czero > 0 && EvaluationTypeEnum.LOWERBETTER.getLabel().equals(indexEvaluationType)) ||
                                (czero < 0 && EvaluationTypeEnum.HIGHERBETTER.getLabel().equals(indexEvaluationType))) {
                            deriveObj.put("color", "warning");
                        } else {
                            deriveObj.put("color", "safe");
                        }
                    }

                } catch (Exception e) {
                }
            }
            //加入可视化逻辑
            if ("00".equals(deriveIndextype)) {
                // Derived entries of type code "00" carry text values, so the arrow comes from
                // whether the text contains the localized word for decline or for rise, not from a
                // numeric sign.
                String xj = ResManager.loadKDString("下降", "StatisticRenderUtil_2",
                        "fi-psa-assistant", new Object[0]);
                String ss = ResManager.loadKDString("上升", "StatisticRenderUtil_3", "fi-psa-assistant",
                        new Object[0]);
                if (value.contains(xj)) {
                    deriveObj.put("icon", "down");
                } else if (value.contains(ss)) {
                    deriveObj.put("icon", "up");
                }
                //附加科目根据全局评估规则判断是否需要给key加色
                if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(indexEvaluationType)) {
                    // Higher-better with a decline, or lower-better with a rise, is colored
                    // "warning"; every other defined rule gets "safe".
                    if (!EvaluationTypeEnum.NODEFINE.getLabel().equals(indexEvaluationType)) {
                        //如果为高优
                        if ((EvaluationTypeEnum.HIGHERBETTER.getLabel().equals(indexEvaluationType) && value.contains(xj))
                                || (EvaluationTypeEnum.LOWERBETTER.getLabel().equals(indexEvaluationType) && value.contains(ss))) {
                            deriveObj.put("color", "warning");
                        } else {
                            deriveObj.put("color", "safe");
                        }
                    }
                }

            }

            derivedList.add(deriveObj);
        }
        // Pre and post analysis ends the list with a localized difference entry taken from
        // budgetExcuteDeviation, using the master's chart unit and suffix unless the value carries
        // "%".
        if(AnalysisTypeEnum.PRE_AND_POST_ANALYSIS.getValue().equals(analysisType)){
            JSONObject deriveObj = new JSONObject();
            deriveObj.put("id", UUID.randomUUID().toString());
            deriveObj.put("label", ResManager.loadKDString("差额", "StatisticRenderUtil_4", "fi-psa-assistant",
                    new Object[0]));
            String ceUnit = "";
            // This null check guards against the enum lookup returning nothing; the suffix is
            // appended either way.
            if(Objects.nonNull(unit)){
                ceUnit += unit.getName();
            }
            ceUnit += suffixunit;
            deriveObj.put("unit", ceUnit);
            String value = (String) Optional.ofNullable(data.get(IndexExcelEnum.budgetExcuteDeviation.getCode())).orElse("");
            //千分位处理
            value = formatValueWithThousands(value, precision);
            // A percent difference replaces the unit with "%" and drops the sign from the
            // displayed value.
            if(value.contains("%")){
                deriveObj.put("unit", "%");
                value =  value.replace("%", "");
            }
            deriveObj.put("value", value);
            deriveObj.put("color", "");
            // An empty difference also clears the unit, so the front end does not show a unit with
            // no number.
            if(StringUtils.isEmpty(value)){
                deriveObj.put("unit", "");
            }

            derivedList.add(deriveObj);
        }
        // The card is wrapped in a one-element array under "data", next to the header that was
        // already on cardData.
        chartData.put("derivedList", derivedList);
        jsonObject.put("chart", chartData);
        jsonArray.add(jsonObject);
        cardData.put("data", jsonArray);

        return cardData;

    }


    /**
     * 设计趋势图
     * @param dto
     * @return
     */
    public static JSONObject lineChartDesigner(DiagramRender dto) {
        // Builds a line chart. The x axis is the period list for fluctuation and trend analysis,
        // and the dimension with the most values for other analysis types. There is one series per
        // legend built by getChartDimension. Returns null for no rows, and hands over to
        // tableDesigner for wide or crowded data unless the switch is on.
        String number = dto.getNumber();
        List<Map<String, Object>> indexDatas =  dto.getIndexDatas();
        String askIndexName = dto.getAskIndexName();
        String analysisType = dto.getAnalysisType();
        Map<String, String> dimensionNameMap = dto.getDimensionNameMap();
        Map<String, String> dimensionTypeMap = dto.getDimensionTypeMap();
        JSONArray statisticDimension = dto.getStatisticDimension();
        Integer dimGroupSize = dto.getDimGroupSize();
        // Empty input returns null, not an empty object, so callers need to handle null.
        if(indexDatas.isEmpty()) {
            return null;
        }
        // This copy is taken before flatDimension writes value and prefixed keys into the rows;
        // the table fallback receives this untouched copy.
        String str = JSON.toJSONString(indexDatas);
        List<Map<String, Object>> indexDataCopy = (List) JSONArray.parseArray(str, Map.class);
        String orgDimensionKey = "";
        // The org dimension key is the entry typed "0"; if several entries are typed "0", the last
        // one iterated wins.
        for (Map.Entry<String, String> entry : dimensionTypeMap.entrySet()) {
            if("0".equals(entry.getValue())) {
                orgDimensionKey = entry.getKey();
            }
        }
        // The header is shown only when org is not among the statistic dimensions, because a
        // statistic org dimension varies across the chart.
        JSONObject handleData = chartBaseDesigner(indexDatas, askIndexName, !statisticDimension.contains(orgDimensionKey));
        String otherUnit = handleData.getString("otherUnit");
        JSONArray periodSet = handleData.getJSONArray("periodSet");
        boolean masterIndexEq = handleData.getBoolean("masterIndexEq");
        JSONObject returnData = handleData.getJSONObject("cardData");
        JSONObject cardData = new JSONObject();

        cardData.put("id", number);
        // Drill dimension info, filters and the filter handler use all rows, so the front end can
        // refilter this chart.
        JSONArray indexDimension = DrillinginHelper.getIndexDimension(indexDatas);
        cardData.put("dimension", indexDimension);
        //获取当前的指标所在的维度过滤条件
        JSONArray dimFilter = buildFilters(indexDatas, statisticDimension);
        // buildFilters marks statistic dimensions as unselected and preselects all members of the
        // other dimensions.
        cardData.put("filters", dimFilter);
        JSONObject filterEvent = buildFilterEvent();
        cardData.put("invoke", filterEvent);


        cardData.put("index", askIndexName);
        cardData.put("masterIndex", indexDatas.get(0).get(IndexExcelEnum.index.getCode()));
        cardData.put("type", ChartTypeEnum.LINE.getType());
        // getAnalysisTypeEnum is dereferenced directly, so an analysis type it cannot resolve
        // fails here.
        cardData.put("title", askIndexName + AnalysisTypeEnum.getAnalysisTypeEnum(analysisType).getName());
        cardData.put("unit", otherUnit);
        JSONArray types = getTypes();
        cardData.put("types", types);
        //组装数据


        List<Object> orgSet = indexDatas.stream().map(e -> e.get(IndexExcelEnum.orgnazition.getCode())).distinct().collect(Collectors.toList());
        List<JSONObject> allOtherDimension = indexDatas.stream().map(e -> (JSONObject) Optional.ofNullable(e.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(JSONObject::new)).collect(Collectors.toList());
        // Besides building the value lists, flatDimension adds "value", "valueLabel" and prefixed
        // dimension keys to every row in indexDatas.
        Map<String, List<String>> dimensionMap = flatDimension(orgSet, periodSet, allOtherDimension, indexDatas, masterIndexEq, askIndexName);
        // Keys are sorted ascending by value count and then reversed, so the first key has the
        // most distinct values; keys with equal counts keep the map's iteration order.
        List<String> dimensionKeys = dimensionMap.entrySet().stream().sorted(Comparator.comparingInt(e -> e.getValue().size())).map(Map.Entry::getKey).collect(Collectors.toList());
        //反转数组
        Collections.reverse(dimensionKeys);
        // The limit is 4, minus one for several periods and minus one for several orgs. Example:
        // two periods and one org give a limit of 3, so a first row with three otherDimension
        // entries goes to the table. Only the first row's otherDimension is counted.
        int size = 4;
        if (periodSet.size() > 1) {
            size -= 1;
        }
        if (orgSet.size() > 1) {
            size -= 1;
        }
        //其他维度数量过多时改用表格展示
        if (allOtherDimension.get(0).size() >= size && !dto.getSwitch()) {
            //表格渲染的数据应该是原始数据
            dto.setIndexDatas(indexDataCopy);
            // The switch flag disables every table fallback, so a chart is always produced when
            // the user switched to it.
            return StatisticRenderUtil.tableDesigner(dto);
        }
        // extractTab sets the card's index label and returns the tab key only when there is more
        // than one dimension group; otherwise "" means no tab dimension is removed from the
        // legends.
        String tabKey = extractTab(cardData, allOtherDimension, indexDatas, askIndexName, dto);

        JSONObject lineData = new JSONObject();

        lineData.put("type", ChartTypeEnum.LINE.getType());
        JSONObject xAxis = new JSONObject();
        xAxis.put("type", "category");
        //计算X轴
        List<String> xAxisData = new ArrayList<String>(1);
        String needFilterDimension = "";
        // Fluctuation and trend analysis always plot against the period list, regardless of how
        // many values other dimensions have.
        if (AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue().equals(analysisType) || AnalysisTypeEnum.TREND_ANALYSIS.getValue().equals(analysisType)) {
            //只可以依照期间看
            xAxisData = periodSet.toJavaList(String.class);
            needFilterDimension = IndexExcelEnum.period.getCode();
        } else {
            //选择包含维度最多的那个维度
            needFilterDimension = dimensionKeys.get(0);
            // Other analysis types use the key with the most distinct values; its list becomes the
            // category labels.
            xAxisData = dimensionMap.get(needFilterDimension);
            modifyChartXAxis(statisticDimension, dimensionMap, needFilterDimension, xAxisData);
        }
        xAxis.put("data", xAxisData);
        lineData.put("xAxis", xAxis);

        // The tuple holds the values keyed "x_legend", the set of legend names, and a map from
        // legend name to display name; the null checks below replace missing parts with empty
        // collections.
        ThreeTuple<Map<String, String>, Set<String>, Map<String, String>> chartDimension = getChartDimension(indexDatas, tabKey, needFilterDimension, periodSet, orgSet, masterIndexEq, askIndexName, returnData);
        Map<String, String> dimensionNumber = Optional.ofNullable(chartDimension.item1).orElseGet(() -> new HashMap<>(1));
        Set<String> allDimension = Optional.ofNullable(chartDimension.item2).orElseGet(() -> new HashSet<>(1));
        Map<String, String> legendShip = Optional.ofNullable(chartDimension.item3).orElseGet(() -> new HashMap<>(1));

        // More than ten legends are considered too many lines, and the rows are shown as a table
        // instead.
        if (allDimension.size() > 10 && !dto.getSwitch()) {
            //表格渲染的数据应该是原始数据
            dto.setIndexDatas(indexDataCopy);
            return StatisticRenderUtil.tableDesigner(dto);
        }
        JSONArray series = new JSONArray();
        //计算X轴数据
        Map<String, Integer> dimensionNumberInc = new HashMap<String, Integer>(xAxisData.size());
        // hasAddDim and the counters are shared across all series. When a base key "x_legend" has
        // already been looked up, the next lookup uses "x_legend_1", then "_2", matching the
        // suffixes getChartDimension gave to repeated keys.
        Set<String> hasAddDim = new HashSet<String>(xAxisData.size());
        // allDimension is a HashSet, so the series order follows hash order, not row order.
        for (String dimensionName : allDimension) {
            JSONObject seriesObj = new JSONObject();
            seriesObj.put("name", legendShip.get(dimensionName));
            seriesObj.put("type", ChartTypeEnum.LINE.getChildType());
            JSONArray seriesData = new JSONArray();
            for (Object xStr : xAxisData) {
                String baseKey =  xStr + "_" + dimensionName;
                StringBuilder modifyKey = new StringBuilder();
                modifyKey.append(xStr);
                modifyKey.append("_");
                modifyKey.append(dimensionName);
                if(hasAddDim.contains(baseKey)) {
                     Integer i = Optional.ofNullable(dimensionNumberInc.get(baseKey)).orElse(1);
                    //再加一个序号
                     modifyKey.append("_");
                     modifyKey.append(i);
                     dimensionNumberInc.put(baseKey, i + 1);
                }
                hasAddDim.add(modifyKey.toString());
                // A missing key adds a null point, which leaves a gap in the line; unlike the bar
                // chart, this does not trigger a table fallback.
                seriesData.add(dimensionNumber.get(modifyKey.toString()));
            }
            seriesObj.put("data", seriesData);
            series.add(seriesObj);
        }
        lineData.put("series", series);
        cardData.put("chart", lineData);
        // The finished card goes under "data" of the object that already carries the header.
        returnData.put("data", cardData);

        return returnData;
    }


    /**
     * 设计柱状图，构成分析和综合分析使用组合图，预实分析使用预算组合图
     * @param dto
     * @return
     */
    public static JSONObject barChartDesigner(DiagramRender dto) {
        // Composition and comprehensive analysis go to the bar-and-share chart, and pre and post
        // analysis to the budget chart. All other types get one bar series per legend against the
        // dimension with the most values, with a table fallback for wide data or any missing cell.
        String number = dto.getNumber();
        List<Map<String, Object>> indexDatas =  dto.getIndexDatas();
        String askIndexName = dto.getAskIndexName();
        String analysisType = dto.getAnalysisType();
        Map<String, String> dimensionNameMap = dto.getDimensionNameMap();
        Map<String, String> dimensionTypeMap = dto.getDimensionTypeMap();
        JSONArray statisticDimension = dto.getStatisticDimension();
        Integer dimGroupSize = dto.getDimGroupSize();
        if(indexDatas.isEmpty()) {
            return null;
        }
        // 对于构成和综合分析 使用组合图
        AnalysisTypeEnum analysisTypeEnum = AnalysisTypeEnum.getAnalysisTypeEnum(analysisType);
        // These early returns happen before any row is changed, so the delegated designer sees the
        // rows as passed in.
        if(AnalysisTypeEnum.COMPOSITION_ANALYSIS == analysisTypeEnum || AnalysisTypeEnum.COMPREHENSIVE_ANALYSIS == analysisTypeEnum ){
            return composeComplexChartDesigner(dto);
        }
        if(AnalysisTypeEnum.PRE_AND_POST_ANALYSIS == analysisTypeEnum){
            return complexChartDesigner(dto);
        }
        // Copy taken before flatDimension changes the rows; it is what tableDesigner receives on
        // every fallback below.
        String str = JSON.toJSONString(indexDatas);
        List<Map<String, Object>> indexDataCopy = (List) JSONArray.parseArray(str, Map.class);
        String orgDimensionKey = "";
        for (Map.Entry<String, String> entry : dimensionTypeMap.entrySet()) {
            if("0".equals(entry.getValue())) {
                orgDimensionKey = entry.getKey();
            }
        }
        // Header visibility follows the same rule as the line chart: shown only when org is not a
        // statistic dimension.
        JSONObject handleData = chartBaseDesigner(indexDatas, askIndexName, !statisticDimension.contains(orgDimensionKey));
        String otherUnit = handleData.getString("otherUnit");
        JSONArray periodSet = handleData.getJSONArray("periodSet");
        boolean masterIndexEq = handleData.getBoolean("masterIndexEq");
        JSONObject returnData = handleData.getJSONObject("cardData");
        JSONObject cardData = new JSONObject();

        //组装数据
        List<Object> orgSet = indexDatas.stream().map(e -> e.get(IndexExcelEnum.orgnazition.getCode())).distinct().collect(Collectors.toList());
        List<JSONObject> allOtherDimension = indexDatas.stream().map(e -> (JSONObject) Optional.ofNullable(e.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(JSONObject::new)).collect(Collectors.toList());
        Map<String, List<String>> dimensionMap = flatDimension(orgSet, periodSet, allOtherDimension, indexDatas, masterIndexEq, askIndexName);
        // Ascending by value count, then reversed, so the bar categories come from the dimension
        // with the most distinct values.
        List<String> dimensionKeys = dimensionMap.entrySet().stream().sorted(Comparator.comparingInt(e -> e.getValue().size())).map(Map.Entry::getKey).collect(Collectors.toList());
        //反转数组
        Collections.reverse(dimensionKeys);
        //计算X轴
        String needFilterDimension = dimensionKeys.get(0);
        // The category labels are the value list of that dimension, in the order flatDimension
        // first met them.
        List<String> xAxisData = dimensionMap.get(needFilterDimension);
        modifyChartXAxis(statisticDimension, dimensionMap, needFilterDimension, xAxisData);
        // Same limit as the line chart: 4 minus one each for several periods and several orgs,
        // compared with the first row's number of other dimensions.
        int size = 4;
        if (periodSet.size() > 1) {
            size -= 1;
        }
        if (orgSet.size() > 1) {
            size -= 1;
        }
        if (allOtherDimension.get(0).size() >= size && !dto.getSwitch()) {
            //表格渲染的数据应该是原始数据
            dto.setIndexDatas(indexDataCopy);
            return tableDesigner(dto);
        }

        cardData.put("id", number);
        JSONArray indexDimension = DrillinginHelper.getIndexDimension(indexDatas);
        cardData.put("dimension", indexDimension);
        JSONArray dimFilter = buildFilters(indexDatas, statisticDimension);
        cardData.put("filters", dimFilter);
        JSONObject filterEvent = buildFilterEvent();
        cardData.put("invoke", filterEvent);
        cardData.put("masterIndex", indexDatas.get(0).get(IndexExcelEnum.index.getCode()));
        cardData.put("type", ChartTypeEnum.BAR.getType());
        cardData.put("index", askIndexName);
        cardData.put("title", askIndexName + analysisTypeEnum.getName());
        cardData.put("unit", otherUnit);

        JSONArray types = getTypes();
        if(AnalysisTypeEnum.COMPOSITION_ANALYSIS == analysisTypeEnum || AnalysisTypeEnum.PRE_AND_POST_ANALYSIS == analysisTypeEnum){
            types.clear();
            types.add(ChartTypeEnum.TABLE.getType());
            types.add(ChartTypeEnum.COMPLEX.getType());
        }
        cardData.put("types", types);
        // The tab key returned here is removed from every legend name, so legends do not repeat
        // the tab value.
        String tabKey = extractTab(cardData, allOtherDimension, indexDatas, askIndexName, dto);
        JSONObject barData = new JSONObject();
        barData.put("type", ChartTypeEnum.BAR.getType());
        JSONObject xAxis = new JSONObject();
        xAxis.put("type", "category");
        xAxis.put("data", xAxisData);
        barData.put("xAxis", xAxis);
        // Values are keyed "x_legend"; a key that repeats gets a numeric suffix, and the extra
        // legend with the same suffix maps back to the plain legend name.
        ThreeTuple<Map<String, String>, Set<String>, Map<String, String>> chartDimension = getChartDimension(indexDatas, tabKey,
                needFilterDimension, periodSet, orgSet, masterIndexEq, askIndexName, returnData);
        Map<String, String> dimensionNumber = Optional.ofNullable(chartDimension.item1).orElseGet(() -> new HashMap<>(1));
        Set<String> allDimension = Optional.ofNullable(chartDimension.item2).orElseGet(() -> new HashSet<>(1));
        Map<String, String> legendShip = Optional.ofNullable(chartDimension.item3).orElseGet(() -> new HashMap<>(1));
        // Once set, this flag stops both loops, because one missing cell means the bar data cannot
        // be laid out as a grid.
        boolean dimensionNotExist = false;
        JSONArray series = new JSONArray();
        Map<String, Integer> dimensionNumberInc = new HashMap<String, Integer>(xAxisData.size());
        Set<String> hasAddDim = new HashSet<String>(xAxisData.size());
        for (String dimensionName : allDimension) {
            JSONObject seriesObj = new JSONObject();
            seriesObj.put("name", legendShip.get(dimensionName));
            seriesObj.put("type", ChartTypeEnum.BAR.getChildType());
            JSONArray seriesData = new JSONArray();
            for (String xStr : xAxisData) {
                String baseKey =  xStr + "_" + dimensionName;
                StringBuilder modifyKey = new StringBuilder();
                modifyKey.append(xStr);
                modifyKey.append("_");
                modifyKey.append(dimensionName);
                if(hasAddDim.contains(baseKey)) {
                    Integer i = Optional.ofNullable(dimensionNumberInc.get(baseKey)).orElse(1);
                    //再加一个序号
                    modifyKey.append("_");
                    modifyKey.append(i);
                    dimensionNumberInc.put(baseKey, i + 1);
                }

                // Any category with no value for a legend triggers the table fallback, unless the
                // switch is on; in that case a null bar is added instead.
                if (!dimensionNumber.containsKey(modifyKey.toString()) && !dto.getSwitch()) {
                    dimensionNotExist = true;
                    break;
                }
                hasAddDim.add(modifyKey.toString());
                seriesData.add(dimensionNumber.get(modifyKey.toString()));
            }
            if (dimensionNotExist) {
                break;
            }
            seriesObj.put("data", seriesData);
            series.add(seriesObj);
        }
        // The same fallback as the line chart's wide-data case: the untouched copy replaces the
        // rows before the table is built.
        if (dimensionNotExist && !dto.getSwitch()) {
            //表格渲染的数据应该是原始数据
            dto.setIndexDatas(indexDataCopy);
            return tableDesigner(dto);
        }
        barData.put("series", series);
        cardData.put("chart", barData);

        // As in the other chart designers, the card sits under "data" beside the header.
        returnData.put("data", cardData);

        return returnData;
    }


    /**
     * 纯表格展示
     * @param dto
     * @return
     */
    public static JSONObject tableDesigner(DiagramRender dto) {
        // Renders the rows as a table: dimension columns, a value column, extra budget columns for
        // pre and post analysis and a share column for composition analysis. At most 100 rows are
        // emitted, while "total" reports the full count. It also serves as the fallback target of
        // every chart designer.
        String number = dto.getNumber();
        List<Map<String, Object>> indexDatas = dto.getIndexDatas();
        String askIndexName = dto.getAskIndexName();
        String analysisType = dto.getAnalysisType();
        Map<String, String> dimensionNameMap = dto.getDimensionNameMap();
        Map<String, String> dimensionTypeMap = dto.getDimensionTypeMap();
        JSONArray statisticDimension = dto.getStatisticDimension();
        // originDatas, when set, supplies the header, unit and period list, while the rows
        // themselves come from indexDatas.
        List<Map<String, Object>> originDatas = dto.getOriginDatas();
        if(indexDatas.isEmpty()) {
            return null;
        }
        // Without origin data, a JSON copy of the current rows takes its place, so
        // chartBaseDesigner and flatDimension never share row objects with the table body.
        if(Objects.isNull(originDatas) || originDatas.isEmpty()) {
            String str = JSON.toJSONString(indexDatas);
            originDatas = (List) JSONArray.parseArray(str, Map.class);
        }
        String orgDimensionKey = "";
        String periodDimensionKey = "";
        // The entry typed "0" is the org dimension and the one typed "1" is the period dimension;
        // they are used to look up the names of the org and period columns.
        for (Map.Entry<String, String> entry : dimensionTypeMap.entrySet()) {
            if("0".equals(entry.getValue())) {
                orgDimensionKey = entry.getKey();
            }
            if("1".equals(entry.getValue())) {
                periodDimensionKey = entry.getKey();
            }
        }
        // chartBaseDesigner runs on the origin rows, so the header and unit reflect the original
        // query even when indexDatas is a filtered subset.
        JSONObject handleData = chartBaseDesigner(originDatas, askIndexName, !statisticDimension.contains(orgDimensionKey));
        String otherUnit = handleData.getString("otherUnit");
        String value = handleData.getString("value");
        JSONArray periodSet = handleData.getJSONArray("periodSet");
        boolean masterIndexEq = handleData.getBoolean("masterIndexEq");
        JSONObject returnData = handleData.getJSONObject("cardData");
        JSONObject cardData = new JSONObject();

        //组装数据
        List<Object> orgSet = indexDatas.stream().map(e -> e.get(IndexExcelEnum.orgnazition.getCode())).distinct().collect(Collectors.toList());
        // flatDimension runs on indexDatas here, so the rows get the "value" and prefixed keys
        // that the row loop reads.
        List<JSONObject> allOtherDimension = indexDatas.stream().map(e -> (JSONObject) Optional.ofNullable(e.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(JSONObject::new)).collect(Collectors.toList());
        Map<String, List<String>> dimensionMap = flatDimension(orgSet, periodSet, allOtherDimension, indexDatas, masterIndexEq, askIndexName);
        // A missing header is treated as hidden, which forces org and period columns in the next
        // step.
        JSONObject header = returnData.getJSONObject("header");
        if(Objects.isNull(header)) {
            header = new JSONObject();
            header.put("show", false);
        }
        //不让顶部做成一个头
        if (!header.getBoolean("show")) {
            // With no visible header, the org and period columns are added even when each has a
            // single value, because nothing else on the card would show them.
            dimensionMap.put(IndexExcelEnum.orgnazition.getCode(), orgSet.stream().distinct().map(e -> e + "").collect(Collectors.toList()));
            dimensionMap.put(IndexExcelEnum.period.getCode(), periodSet.stream().distinct().map(e -> e + "").collect(Collectors.toList()));
        }
        // Columns are ordered ascending by distinct count, so dimensions with fewer values come
        // first.
        List<String> dimensionKeys = dimensionMap.entrySet().stream().sorted(Comparator.comparingInt(e -> e.getValue().size())).map(Map.Entry::getKey).collect(Collectors.toList());

        //判断是否需要使用原始的维度
        if (dto.getSwitch()) {
            // When the switch is on, the column keys come from the origin rows instead, so a table
            // switched from a chart keeps the full set of original dimensions.
            List<Object> originPeriodSet = originDatas.stream().map(e -> e.get(IndexExcelEnum.period.getCode())).distinct().collect(Collectors.toList());
            List<Object> originOrgSet = originDatas.stream().map(e -> e.get(IndexExcelEnum.orgnazition.getCode())).distinct().collect(Collectors.toList());
            List<JSONObject> originAllOtherDimension = originDatas.stream().map(e -> (JSONObject) Optional.ofNullable(e.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(JSONObject::new)).collect(Collectors.toList());
            // This call also writes value and prefixed keys into the origin rows.
            Map<String, List<String>> originDimensionMap = flatDimension(originOrgSet, JSONArray.parseArray(JSON.toJSONString(originPeriodSet)), originAllOtherDimension, originDatas, masterIndexEq, askIndexName);
            //按维度值数量升序排列
            dimensionKeys = originDimensionMap.entrySet().stream().sorted(Comparator.comparingInt(e -> e.getValue().size())).map(Map.Entry::getKey).collect(Collectors.toList());
        }



        JSONArray columns = new JSONArray();
        String finalPeriodDimensionKey = periodDimensionKey;
        String finalOrgDimensionKey = orgDimensionKey;
        // Period and org columns take their names from the dimension keys found by type; other
        // keys are looked up with the prefix removed. A name that is not found is left null.
        for (String key : dimensionKeys) {
            JSONObject column = new JSONObject();
            String name = IndexExcelEnum.period.getCode().equals(key) ?
                    dimensionNameMap.get(finalPeriodDimensionKey.replace(prefixOtherDimension,""))
                  : IndexExcelEnum.orgnazition.getCode().equals(key) ?
                            dimensionNameMap.get(finalOrgDimensionKey.replace(prefixOtherDimension,""))
                    : dimensionNameMap.get(key.replace(prefixOtherDimension,""));
            column.put("name", name);
            column.put("key", key);
            columns.add(column);
        }
        //分析值的单位
        String valueLabel =  ResManager.loadKDString("数值", "StatisticRenderUtil_5",
                "fi-psa-assistant", new Object[0]);
        String label = (String) Optional.ofNullable(indexDatas.get(0).get(IndexExcelEnum.valueLabel.getCode())).orElseGet(()-> valueLabel);
        // The unit is appended in parentheses unless it is empty or "%". For example, label
        // "Amount" with unit "U" becomes "Amount(U)"; a percent unit stays in the cells instead.
        if (!StringUtils.isEmpty(otherUnit) && !"%".equals(otherUnit)) {
            label = label + "(" + otherUnit + ")";
        }
        JSONObject valueColumn = new JSONObject();
        valueColumn.put("name", label);
        // The value column is the only one marked sortable; the front end calls the sort event
        // configured below.
        valueColumn.put("key", prefixExpand + "value");
        valueColumn.put("sortable", true);
        columns.add(valueColumn);

        // Pre and post analysis adds budget target and achievement rate columns, filled per row
        // below with two decimals.
        if(AnalysisTypeEnum.PRE_AND_POST_ANALYSIS.getValue().equals(analysisType)){
            JSONObject budgetColumn = new JSONObject();
            budgetColumn.put("name", ResManager.loadKDString("预算目标值", "StatisticRenderUtil_6",
                    "fi-psa-assistant", new Object[0]));
            budgetColumn.put("key", prefixExpand +  IndexExcelEnum.budgetTargetValue.getCode());
            columns.add(budgetColumn);
            JSONObject rateColumn = new JSONObject();
            rateColumn.put("name", ResManager.loadKDString("达成率", "StatisticRenderUtil_7",
                    "fi-psa-assistant", new Object[0]));
            rateColumn.put("key", prefixExpand +  IndexExcelEnum.indexBudgetExcuteRate.getCode());
            columns.add(rateColumn);
        }

        // total starts at one and is replaced by the sum of values; if summing throws on a value
        // that cannot be parsed, it becomes zero, which leaves the share cells empty.
        BigDecimal total = BigDecimal.ONE;
        Object valueCategory = indexDatas.get(0).get(IndexExcelEnum.valueCategory.getCode());
        boolean isPercent = indexDatas.stream().filter(e -> !StringUtils.isEmpty(e.get("value"))).anyMatch(e ->
                e.get("value").toString().contains("%")
                );
        // A share column makes sense only for amounts: the value category is not "1" and no row
        // value contains "%".
        boolean percentFlag = !"1".equals(valueCategory) && !isPercent;
        if (AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysisType)) {
            //判断是否需要增加列
            if (percentFlag) {
                JSONObject rateColumn = new JSONObject();
                rateColumn.put("name", ResManager.loadKDString("占比", "StatisticRenderUtil_8", "fi-psa-assistant",
                        new Object[0]));
                rateColumn.put("key", prefixExpand + "rate");
                columns.add(rateColumn);
                try {
                    // The sum covers all rows with a non-empty value, including rows after the
                    // 100-row cap, with "%" removed before parsing.
                    total = indexDatas.stream().filter(e -> !StringUtils.isEmpty(e.get("value"))).map(e -> new BigDecimal((e.get("value") + "").replace("%", "")))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                } catch (Exception e) {
                    total = BigDecimal.ZERO;
                }
            }
        }

        //存储行数据
        JSONArray rows = new JSONArray();
        // endRate keeps what remains of 100, so the last row takes the rounding remainder.
        // Example: three rows of 1 with total 3 give 33.33, 33.33 and then 100 - 66.66 = 33.34.
        BigDecimal endRate = BigDecimal.valueOf(100);
        for (int k = 0; k < indexDatas.size(); k ++) {
            Map<String, Object> item = indexDatas.get(k);
            //条目限制100条
            if (rows.size() >= 100) {
                break;
            }
            JSONObject row = new JSONObject();
            // Dimension cells are read straight from the row by key; prefixed otherDimension keys
            // work because flatDimension copied them onto the row.
            for (int i = 0; i < dimensionKeys.size(); i++) {
                String key = dimensionKeys.get(i);
                Object keyValue = item.get(key);
                row.put(key, keyValue);
            }
            //放金额
            Object valueStr = item.get("value");
            // Budget target and rate are always formatted to two decimals; a missing value stays
            // "".
            if(AnalysisTypeEnum.PRE_AND_POST_ANALYSIS.getValue().equals(analysisType)){
                String budgetKey =  prefixExpand + IndexExcelEnum.budgetTargetValue.getCode();
                Object budget = Optional.ofNullable(item.get(IndexExcelEnum.budgetTargetValue.getCode())).orElse("");
                budget = formatValueWithThousands(budget + "", 2);
                row.put(budgetKey, budget);
                String rateKey = prefixExpand + IndexExcelEnum.indexBudgetExcuteRate.getCode();
                Object rate = Optional.ofNullable(item.get(IndexExcelEnum.indexBudgetExcuteRate.getCode())).orElse("");
                rate = formatValueWithThousands(rate + "", 2);
                row.put(rateKey, rate);
            }
            // The share cell starts empty and stays empty when the value is null, the total is
            // zero or parsing fails.
            if (AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysisType) && percentFlag) {
                String rateKey = prefixExpand + "rate";
                row.put(rateKey, "");
                try {
                    if (Objects.nonNull(valueStr) && total.compareTo(BigDecimal.ZERO) != 0) {
                        String valStr = (valueStr + "").replace("%", "");
                        // The value is divided by the total to four places (half up), multiplied
                        // by 100 and rounded to two places. Example: 250 of 1000 gives 0.2500 and
                        // then 25.00.
                        BigDecimal rate = new BigDecimal(valStr).divide(total, 4, RoundingMode.HALF_UP).multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP);
                        // The last row overall, not the last row with a value, receives the
                        // remaining share.
                        if (k == indexDatas.size() -1) {
                            rate = endRate;
                        }else{
                            endRate = endRate.subtract(rate);
                        }
                        String rateStr = formatValueWithThousands(rate.toPlainString(), 2);
                        row.put(rateKey, rateStr + "%");
                    }
                } catch (Exception e) {

                }
            }
             // The number of decimals comes from the cached "sysParamDecimalpoint" parameter and
             // defaults to 2; text that is not an integer makes parseInt throw.
             Object decimalpointParam =  LocalCacheHelper.getObject("sysParamDecimalpoint");
                int decimalpoint = 2;
                if (!Objects.isNull(decimalpointParam) && decimalpointParam != null) {
                    decimalpoint = Integer.parseInt(decimalpointParam.toString());
                }
            // The value is turned into text before formatting; a null value becomes empty text.
            valueStr = formatValueWithThousands(Objects.isNull(valueStr) ? "" : valueStr + "", decimalpoint);
            row.put(prefixExpand + "value", valueStr);
            rows.add(row);
        }
        cardData.put("id", number);
        JSONArray indexDimension = DrillinginHelper.getIndexDimension(indexDatas);
        cardData.put("dimension", indexDimension);
        JSONArray dimFilter = buildFilters(indexDatas, statisticDimension);
        cardData.put("filters", dimFilter);
        JSONObject filterEvent = buildFilterEvent();
        cardData.put("invoke", filterEvent);

        // Card fields are set after the rows are built, because extractTab and the filters need
        // the rows that flatDimension has changed.
        cardData.put("masterIndex", indexDatas.get(0).get(IndexExcelEnum.index.getCode()));
        cardData.put("type", ChartTypeEnum.TABLE.getType());
        // Only the index label set by extractTab matters here; the returned tab key is not used
        // because the table keeps every dimension.
        extractTab(cardData, allOtherDimension, indexDatas, askIndexName, dto);
        cardData.put("title", askIndexName + AnalysisTypeEnum.getAnalysisTypeEnum(analysisType).getName());
        cardData.put("unit", "");
        // The count of all rows is reported, which can exceed the 100 rows actually sent.
        cardData.put("total", indexDatas.size());
        JSONArray types = getTypes();
        cardData.put("types", types);
        //维度过多时禁止切换为其他图表，因为图表只能选择一个维度展示
        int size = 4;
        // The same limit of 4 minus periods and orgs as the chart designers: above it the types
        // list is emptied so the user cannot switch to a chart that could not be drawn.
        if (periodSet.size() > 1) {
            size -= 1;
        }
        if (orgSet.size() > 1) {
            size -= 1;
        }
        if (allOtherDimension.get(0).size() >= size && !dto.getSwitch()) {
            //置空图表
            cardData.put("types",new JSONArray());
        }
        //TableV2
        JSONObject tableData = new JSONObject();
        // The table's own payload repeats the total and enables the download button.
        tableData.put("type", ChartTypeEnum.TABLEV2.getChildType());
        tableData.put("columns", columns);
        tableData.put("data", rows);
        tableData.put("total", indexDatas.size());
        tableData.put("hideDownload", false);
        //配置下载、排序、过滤事件

        JSONObject invokeObj = new JSONObject();
        // This replaces the filter-only handler set above with download, sort and filter handlers
        // for the table.
        invokeObj.put("download", "render.diagram.download");
        invokeObj.put("sort", "render.diagram.sort");
        invokeObj.put("filter", "dimension.diagram.filter");
        cardData.put("invoke", invokeObj);
        cardData.put("chart", tableData);
        returnData.put("data", cardData);

        return returnData;
    }

    /**
     * 设计饼图，维度构成 分析
     * @param dto
     * @return
     */
    public static JSONObject pieDimensionChartDesigner(DiagramRender dto) {
        // Builds a pie of the asked index over one dimension, chosen in this order: the explicit
        // composition dimension; with no statistic dimensions, the smallest dimension that has at
        // least two values (period or org when the switch is on); otherwise the first statistic
        // dimension. Ratio, percent, negative or all-zero data return an error card instead of a
        // pie.
        String number = dto.getNumber();
        List<Map<String, Object>> indexDatas = dto.getIndexDatas();
        String askIndexName = dto.getAskIndexName();
        String analysisType = dto.getAnalysisType();
        JSONArray statisticDimension = dto.getStatisticDimension();
        String dimension_composition = dto.getDimensionComposition();
        Map<String, String> dimensionNameMap = dto.getDimensionNameMap();
        Map<String, String> dimensionTypeMap = dto.getDimensionTypeMap();
        Integer dimGroupSize = dto.getDimGroupSize();
        // Returns null for no rows, like the other chart designers.
        if(indexDatas.isEmpty()) {
            return null;
        }
        // Untouched copy kept for the table fallback below.
        String str = JSON.toJSONString(indexDatas);
        List<Map<String, Object>> indexDataCopy = (List) JSONArray.parseArray(str, Map.class);
        String orgDimensionKey = "";
        String periodDimensionKey = "";
        for (Map.Entry<String, String> entry : dimensionTypeMap.entrySet()) {
            if("0".equals(entry.getValue())) {
                orgDimensionKey = entry.getKey();
            }
            if("1".equals(entry.getValue())) {
                periodDimensionKey = entry.getKey();
            }
        }

        // The header rule is the same as for the other charts; pieHandle reads it to decide
        // whether org and period go into slice names.
        JSONObject handleData = chartBaseDesigner(indexDatas, askIndexName, !statisticDimension.contains(orgDimensionKey));
        String otherUnit = handleData.getString("otherUnit");
        String value = handleData.getString("value");
        JSONArray periodSet = handleData.getJSONArray("periodSet");
        boolean masterIndexEq = handleData.getBoolean("masterIndexEq");
        JSONObject returnData = handleData.getJSONObject("cardData");
        JSONObject cardData = new JSONObject();

        //组装数据
        cardData.put("id", number);
        JSONArray indexDimension = DrillinginHelper.getIndexDimension(indexDatas);
        cardData.put("dimension", indexDimension);
        // Filters cover the statistic dimensions plus the composition dimension, so the pie's own
        // slicing dimension is unselected in the filter bar.
        JSONArray statisticDimConbine = new JSONArray();
        statisticDimConbine.addAll(statisticDimension);
        if (!StringUtils.isEmpty(dimension_composition)) {
            statisticDimConbine.add(dimension_composition);
        }
        JSONArray dimFilter = buildFilters(indexDatas, statisticDimConbine);
        cardData.put("filters", dimFilter);
        JSONObject filterEvent = buildFilterEvent();
        cardData.put("invoke", filterEvent);
        cardData.put("masterIndex", indexDatas.get(0).get(IndexExcelEnum.index.getCode()));
        cardData.put("index", askIndexName);
        cardData.put("type", ChartTypeEnum.PIE.getType());
        // getAnalysisTypeEnum is dereferenced directly, so an analysis type it cannot resolve
        // fails here.
        AnalysisTypeEnum analysisTypeEnum = AnalysisTypeEnum.getAnalysisTypeEnum(analysisType);
        cardData.put("title", askIndexName + analysisTypeEnum.getName());
        cardData.put("unit", otherUnit);
        cardData.put("group", ResManager.loadKDString("维度构成", "StatisticRenderUtil_9", "fi-psa-assistant",
                new Object[0]));

        JSONArray types = getTypes();
        // For composition and comprehensive analysis, the second switch target (bar) is replaced
        // with the complex chart's child type.
        if(AnalysisTypeEnum.COMPOSITION_ANALYSIS == analysisTypeEnum || AnalysisTypeEnum.COMPREHENSIVE_ANALYSIS == analysisTypeEnum) {
            types.set(1, ChartTypeEnum.COMPLEX.getChildType());
        }
        cardData.put("types", types);

        String finalPeriodDimensionKey = periodDimensionKey;
        // The candidate slicing dimensions are the statistic dimensions without the period key.
        List<String> dimensionSet = statisticDimension.stream().map(String::valueOf).filter(e -> !e.equals(finalPeriodDimensionKey)).collect(Collectors.toList());
        //替换一个key
        if (dimensionSet.remove(orgDimensionKey)) {
            // The org statistic key is swapped for the row field name, and its display name is
            // copied in dimensionNameMap under that name; this writes into the map owned by the
            // DiagramRender.
            dimensionSet.add(IndexExcelEnum.orgnazition.getCode());
            dimensionNameMap.put(IndexExcelEnum.orgnazition.getCode(), dimensionNameMap.get(orgDimensionKey));
        }

        //校验基础内容所有维度

        List<JSONObject> allOtherDimension = indexDatas.stream().map(e -> (JSONObject) Optional.ofNullable(e.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(JSONObject::new)).collect(Collectors.toList());
        List<Object> orgSet = indexDatas.stream().map(e -> e.get(IndexExcelEnum.orgnazition.getCode())).distinct().collect(Collectors.toList());
        // As elsewhere, flatDimension adds value and prefixed keys to the rows; pieHandle reads
        // both.
        Map<String, List<String>> dimensionMap = flatDimension(orgSet, periodSet, allOtherDimension, indexDatas, masterIndexEq, askIndexName);
        // Ascending order here, unlike the bar and line charts, so the fallback choice below
        // starts from the dimension with the fewest values.
        List<String> dimensionKeys = dimensionMap.entrySet().stream().sorted(Comparator.comparingInt(e -> e.getValue().size())).map(Map.Entry::getKey).collect(Collectors.toList());
        //维度过多时改用表格展示，因为饼图只能选择一个维度展示
        int size = 4;
        // Same limit as the other charts; a pie can show only one dimension, so wide data goes to
        // the table.
        if (periodSet.size() > 1) {
            size -= 1;
        }
        if (orgSet.size() > 1) {
            size -= 1;
        }
        if (allOtherDimension.get(0).size() >= size && !dto.getSwitch()) {
            //表格渲染的数据应该是原始数据
            dto.setIndexDatas(indexDataCopy);
            return  tableDesigner(dto);
        }
        //合并维度
        JSONArray statisticDimensionCopy = new JSONArray();
        statisticDimensionCopy.addAll(statisticDimension);
        if (!StringUtils.isEmpty(dimension_composition)) {
            statisticDimensionCopy.add(dimension_composition);
        }
        List<String> dimensionKeysCopy = new ArrayList<String>(1);
        dimensionKeysCopy.addAll(dimensionKeys);
        Collections.reverse(dimensionKeysCopy);
        // The tab key is removed from slice names by pieHandle, so slices do not repeat the tab
        // value.
        String tabKey = extractTab(cardData, allOtherDimension, indexDatas, askIndexName, dto);
        // Each check returns an error card wrapped in a one-element array; the first three also
        // remove filters and the invoke handler. A parse failure inside any check is caught, and
        // the pie is then drawn anyway.
        try {
            // Category "1" marks a ratio index, which cannot be split into pie slices.
            Object valueCategory = indexDatas.get(0).get(IndexExcelEnum.valueCategory.getCode());
            if ("1".equals(valueCategory)) {
                cardData.put("msg", ResManager.loadKDString("比率型指标无法展示。", "StatisticRenderUtil_10", "fi-psa-assistant",
                        new Object[0]));
                cardData.put("msgType", "Error");
                cardData.remove("filters");
                cardData.remove("invoke");
                JSONArray ja = new JSONArray();
                ja.add(cardData);
                returnData.put("data", ja);
                return returnData;
            }
            // Any row value with "%" is treated as a ratio and rejected with the same message.
            boolean isPercent = indexDatas.stream().filter(e -> !StringUtils.isEmpty(e.get("value"))).anyMatch(e ->
                    e.get("value").toString().contains("%")
            );
            if (isPercent) {
                cardData.put("msg", ResManager.loadKDString("比率型指标无法展示。", "StatisticRenderUtil_10", "fi-psa-assistant",
                        new Object[0]));
                cardData.put("msgType", "Error");
                cardData.remove("filters");
                cardData.remove("invoke");
                JSONArray ja = new JSONArray();
                ja.add(cardData);
                returnData.put("data", ja);
                return returnData;
            }
            // A single negative value rejects the whole pie; empty values are skipped.
            boolean isNegative = indexDatas.stream().filter(e -> !StringUtils.isEmpty(e.get("value"))).anyMatch(e ->
                    Double.parseDouble(e.get("value").toString()) < 0
            );
            if (isNegative) {
                cardData.put("msg", ResManager.loadKDString("存在负值时无法展示。", "StatisticRenderUtil_11", "fi-psa-assistant",
                        new Object[0]));
                cardData.put("msgType", "Error");
                cardData.remove("filters");
                cardData.remove("invoke");
                JSONArray ja = new JSONArray();
                ja.add(cardData);
                returnData.put("data", ja);
                return returnData;
            }
            // allMatch is true on an empty stream, so rows whose values are all empty also get the
            // all-zero message; this error keeps filters and invoke.
            boolean isZero = indexDatas.stream().filter(e -> !StringUtils.isEmpty(e.get("value"))).allMatch(e ->
                    Double.parseDouble(e.get("value").toString()) == 0

            );
            if(isZero){
                cardData.put("msg", ResManager.loadKDString("数据全部为0无法展示。", "StatisticRenderUtil_12", "fi-psa-assistant",
                        new Object[0]));
                cardData.put("msgType", "Error");
                JSONArray ja = new JSONArray();
                ja.add(cardData);
                returnData.put("data", ja);
                return returnData;
            }
        } catch (Exception e) {

        }

        //维度构成 作为饼图 如果存在更小的维度，那么声明下饼图规则 展示内容

        JSONObject otherDimension = (JSONObject) Optional.ofNullable(indexDatas.get(0).get(IndexExcelEnum.otherDimension.getCode())).orElseGet(JSONObject::new);
        // An explicit composition dimension always wins; otherDimension keys get the prefix that
        // matches the fields flatDimension put on the rows.
        if (!StringUtils.isEmpty(dimension_composition)) {
            String dkey = otherDimension.containsKey(dimension_composition) ?
                     prefixOtherDimension + dimension_composition : dimension_composition;
            JSONArray data = pieHandle(indexDatas,dkey,dimensionNameMap,orgSet,cardData, tabKey, periodSet, returnData);
            returnData.put("data", data);
            return returnData;
        }
        //当维度组合没有的时候
        if(dimensionSet.size() == 0) {
            // When switched, the pie uses period or org, whichever has more distinct values; on a
            // tie it uses period.
            if(dto.getSwitch()){
                String dkey = IndexExcelEnum.period.getCode();
                // Example: two periods and three orgs slice by org; three periods and three orgs
                // slice by period.
                if(periodSet.size() < orgSet.size()){
                    dkey = IndexExcelEnum.orgnazition.getCode();
                }
                JSONArray data = pieHandle(indexDatas,dkey,dimensionNameMap,orgSet,cardData, tabKey, periodSet, returnData);
                returnData.put("data", data);
                return returnData;
            }
            // Without the switch, a row with no dimension besides org and period cannot be sliced,
            // and an error card is returned.
            if (otherDimension.isEmpty()) {
                cardData.put("msg", ResManager.loadKDString("未找到当前指标除组织期间外可分析的维度。",
                        "StatisticRenderUtil_13", "fi-psa-assistant", new Object[0]));
                cardData.put("msgType", "Error");
                cardData.remove("filters");
                cardData.remove("invoke");
                JSONArray ja = new JSONArray();
                ja.add(cardData);
                returnData.put("data", ja);
                return returnData;
            }

            // Picks the dimension with the fewest values among those with at least two; if none
            // has two, the smallest one is used anyway.
            String firstKey = dimensionKeys.get(0);
            for (String key : dimensionKeys) {
                if (dimensionMap.get(key).size() >= 2) {
                    firstKey = key;
                    break;
                }
            }

            // Keys from flatDimension already carry the prefix, so this check on the unprefixed
            // otherDimension only adds a prefix to plain keys.
            String dkey = otherDimension.containsKey(firstKey) ?  prefixOtherDimension + firstKey : firstKey;

            JSONArray data = pieHandle(indexDatas,dkey,dimensionNameMap,orgSet,cardData, tabKey, periodSet, returnData);
            returnData.put("data", data);
            return returnData;
        }

        JSONArray list = new JSONArray();
        // pieHandle always returns a one-element array, so the first dimension in this list is the
        // one drawn.
        for (String dimensionKey : dimensionSet) {
            String dkey = otherDimension.containsKey(dimensionKey) ?  prefixOtherDimension + dimensionKey : dimensionKey;
            JSONArray dmArr = pieHandle(indexDatas, dkey, dimensionNameMap, orgSet, cardData, tabKey, periodSet, returnData);
            // An empty result would move on to the next statistic dimension; only one pie is ever
            // added.
            if (CollectionUtils.isNotEmpty(dmArr)) {
                list.addAll(dmArr);
                //只生成一个
                break;
            }
        }
        returnData.put("data", list);
        return returnData;
    }

    /**
     * 血缘树图表
     * @param dto
     * @return
     */
    public static JSONObject bloodIndexChartDesigner(DiagramRender dto) {
        // Builds a value-tree card from the first row's cropped value tree and blood chart
        // template. Filters and params are merged across all rows. Returns an empty object for no
        // rows and an error card when the tree is empty.
        String number = dto.getNumber();
        List<Map<String, Object>> indexDatas = dto.getIndexDatas();
        String askIndexName = dto.getAskIndexName();
        String analysisType = dto.getAnalysisType();
        Integer dimGroupSize = dto.getDimGroupSize();
        JSONArray statisticDimension = dto.getStatisticDimension();
        String dimension_composition = dto.getDimensionComposition();
        Map<String, String> dimensionTypeMap = dto.getDimensionTypeMap();
        // CollectionUtils.isEmpty also covers a null list, which the other designers would not
        // survive.
        if(CollectionUtils.isEmpty(indexDatas)) {
            return new JSONObject();
        }
        // The first row supplies the tree, the anchor id and the chart template; the other rows
        // add only filter members.
        Map<String, Object> index = indexDatas.get(0);
        String orgDimensionKey = "";
        for (Map.Entry<String, String> entry : dimensionTypeMap.entrySet()) {
            if("0".equals(entry.getValue())) {
                orgDimensionKey = entry.getKey();
            }
        }

        // Called for the header and unit; flatDimension below also writes value and prefixed keys
        // into the rows.
        JSONObject handleData = chartBaseDesigner(indexDatas, askIndexName, !statisticDimension.contains(orgDimensionKey));
        String otherUnit = handleData.getString("otherUnit");
        JSONArray periodSet = handleData.getJSONArray("periodSet");
        boolean masterIndexEq = handleData.getBoolean("masterIndexEq");
        JSONObject returnData = handleData.getJSONObject("cardData");
        JSONObject cardData = new JSONObject();

        cardData.put("id", number);
        // The pie type set here can be overwritten by the putAll of the blood chart template
        // further down.
        cardData.put("type", ChartTypeEnum.PIE.getType());
        // 合并下钻维度
        List<JSONObject> allOtherDimension = indexDatas.stream().map(e -> (JSONObject) Optional.ofNullable(e.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(JSONObject::new)).collect(Collectors.toList());
        List<Object> orgSet = indexDatas.stream().map(e -> e.get(IndexExcelEnum.orgnazition.getCode())).distinct().collect(Collectors.toList());

        Map<String, List<String>> dimensionMap = flatDimension(orgSet, periodSet, allOtherDimension, indexDatas, masterIndexEq, askIndexName);
        List<String> dimensionKeys = dimensionMap.entrySet().stream().sorted(Comparator.comparingInt(e -> e.getValue().size())).map(Map.Entry::getKey).collect(Collectors.toList());
        //合并维度
        JSONArray statisticDimensionCopy = new JSONArray();
        statisticDimensionCopy.addAll(statisticDimension);
        if (!StringUtils.isEmpty(dimension_composition)) {
            statisticDimensionCopy.add(dimension_composition);
        }
        List<String> dimensionKeysCopy = new ArrayList<String>(1);
        dimensionKeysCopy.addAll(dimensionKeys);

        Collections.reverse(dimensionKeysCopy);


        // Sets the index label; the returned tab key is not used by the tree.
        extractTab(cardData, allOtherDimension, indexDatas, askIndexName, dto);

        JSONArray indexDimension = DrillinginHelper.getIndexDimension(indexDatas);
        cardData.put("dimension", indexDimension);
        cardData.put("masterIndex", index.get(IndexExcelEnum.index.getCode()));
        cardData.put("title", askIndexName + AnalysisTypeEnum.getAnalysisTypeEnum(analysisType).getName());
        cardData.put("unit", otherUnit);
        cardData.put("group", ResManager.loadKDString("指标构成", "StatisticRenderUtil_14", "fi-psa-assistant",
                new Object[0]));
        // An empty types list means the tree card offers no chart switching.
        cardData.put("types", new JSONArray());
        // A missing tree is treated as empty, which returns the error card with filters and invoke
        // removed.
        JSONArray valueTree = Optional.ofNullable(index.get(IndexExcelEnum.croppingValueTree.getCode())).map(a -> (JSONArray)a).orElseGet(JSONArray::new);
        if (valueTree.isEmpty()) {
            cardData.put("msg", ResManager.loadKDString("当前指标未找到明细构成，或该明细构成无数据。",
                    "StatisticRenderUtil_15", "fi-psa-assistant", new Object[0]));
            cardData.put("msgType", "Error");
            cardData.remove("filters");
            cardData.remove("invoke");
            JSONArray ja = new JSONArray();
            ja.add(cardData);
            returnData.put("data", ja);
            return returnData;
        }
        JSONArray list = new JSONArray();
        String manageId = (String) Optional.ofNullable(index.get(IndexExcelEnum.manageId.getCode())).orElse("");
        // StatisticValueTreeUtil.findNodeParent is given the row's manageId; when it returns a
        // node, that node's id anchors the tree, and otherwise the first top-level node's id is
        // used.
        JSONObject nodeParent = StatisticValueTreeUtil.findNodeParent(valueTree, manageId);
        String id = valueTree.getJSONObject(0).getString("id");
        if (Objects.nonNull(nodeParent)) {
            id = nodeParent.getString("id");
        }
        //以锚点的父节点id作为树的索引
        JSONObject bloodChart = (JSONObject) Optional.ofNullable(index.get(IndexExcelEnum.bloodChart.getCode())).orElseGet(JSONObject::new);
        // The chart object is changed in place, so the row's own template also gets the anchor id
        // and the serialized tree.
        JSONObject chart = bloodChart.getJSONObject("chart");
        chart.put("index", id);
        chart.put("tree", JSON.toJSONString(valueTree));
        // Every template key is copied onto the card and overwrites earlier keys with the same
        // name, such as type, title or unit.
        cardData.putAll(bloodChart);
        //血缘树构成 合并下钻维度与维度组合
        JSONArray statisticDimConbine = new JSONArray();
        statisticDimConbine.addAll(statisticDimension);
        if (!StringUtils.isEmpty(dimension_composition)) {
            statisticDimConbine.add(dimension_composition);
        }

        JSONArray dimFilter = new JSONArray();
        JSONObject dimParam = new JSONObject();
        // A failure while merging is logged at info level and leaves empty filters and params, so
        // the tree still renders.
        try {
            dimFilter = buildBloodFilters(indexDatas, statisticDimConbine);
            dimParam = buildBloodParams(indexDatas, statisticDimConbine);
        } catch (Exception e) {
            logger.info("价值树过滤条件报错：{}", e.getMessage());
        }
        cardData.put("filters", dimFilter);
        cardData.put("params", dimParam);
        // The tree card uses its own filter handler instead of buildFilterEvent, so refiltering
        // goes through the value-tree query.
        JSONObject filterEvent = new JSONObject();
        filterEvent.put("filter", "compose.queryValueTreeData");
        cardData.put("invoke", filterEvent);
        list.add(cardData);

        returnData.put("data", list);
        return returnData;
    }

    /**
     * 设计饼图 维度构成
     * @param originalIndexDatas
     * @param dimensionKey
     * @param dimensionNameMap 维度name map
     * @param orgSet
     * @param cardData
     * @param tabKey
     * @param periodSet
     * @param returnData
     * @return
     */
    private static JSONArray pieHandle(List<Map<String, Object>> originalIndexDatas, String dimensionKey,
                                  Map<String, String> dimensionNameMap, List<Object> orgSet,
                                  JSONObject cardData,  String tabKey, JSONArray periodSet, JSONObject returnData) {
        // Builds one pie card for a single dimension. The slice values come from the rows' "value"
        // field: the biggest five get their own slices and all the rest are summed into a
        // localized "Other" slice. Always returns a one-element array holding a copy of cardData
        // with the chart added.
        String dimKey = dimensionKey.replace(prefixOtherDimension,"");
        // The display name is looked up with the prefix removed; it becomes the series name and
        // may be null.
        String dimensionName = dimensionNameMap.get(dimKey);
        JSONObject chart = new JSONObject();
        chart.put("type",ChartTypeEnum.PIE.getType());
        JSONObject series = new JSONObject();
        series.put("name", dimensionName);
        series.put("type", ChartTypeEnum.PIE.getChildType());
        JSONArray data = new JSONArray();
        //值只保留"/"之前的部分
        originalIndexDatas.forEach(e -> {
            // The rows are changed in place: "value" keeps only the part before "/". A null value
            // becomes empty text.
            String value = Optional.ofNullable(e.get("value")).orElse("").toString();
            value = value.contains("/") ? value.split("/")[0] : value;
            e.put("value", value);
        });
        // Empty values are dropped, so they never become slices or add to "Other".
        List<Map<String, Object>> indexDatas = originalIndexDatas.stream().filter(map -> !StringUtils.isEmpty(map.get("value"))).collect(Collectors.toList());
        //按照金额排序
        try {
            // Sorted by numeric value, largest first, with "%" removed before parsing; a value
            // that cannot be parsed aborts the sort and the exception is ignored.
            indexDatas.sort(Comparator.comparing(
                    map -> StringUtils.isEmpty(map.get("value")) ? null
                            : Double.valueOf(Double.parseDouble(map.get("value").toString().replace("%",""))),
                    Comparator.nullsLast(Comparator.reverseOrder())
            ));
        } catch (Exception e) {
        }
        for (Map<String, Object> index : indexDatas) {
            // The sixth row triggers "Other". Example: five rows give five slices and no "Other";
            // eight rows give five slices plus "Other" summing rows six to eight.
            if(data.size() == 5) {
                // The sum parses values as stored; a value that cannot be parsed, such as one
                // still ending in "%", counts as zero.
                BigDecimal sumOfRest = indexDatas.stream()
                        .skip(5)
                        .map(map -> {
                            JSONObject originalOtherDimension = (JSONObject) Optional.ofNullable(map.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(JSONObject::new);
                            JSONObject otherDimension = JSONObject.parseObject(JSON.toJSONString(originalOtherDimension));
                            // Removing the tab key also changes the row's own otherDimension, the
                            // same side effect getChartLegendValue has.
                            if(!StringUtils.isEmpty(tabKey)) {
                                otherDimension.remove(tabKey);
                                originalOtherDimension.remove(tabKey);
                            }
                            Object value = map.get("value");
                            // 处理 null 值
                            if (value == null) {
                                return BigDecimal.ZERO;
                            }

                            // 将 Object 类型的 value 转换为 BigDecimal
                            try {
                                if (value instanceof Number) {
                                    return new BigDecimal(value.toString());
                                } else {
                                    return new BigDecimal(value.toString());
                                }
                            } catch (NumberFormatException e) {
                                return BigDecimal.ZERO; // 转换失败时返回零值
                            }
                        })
                        .reduce(BigDecimal.ZERO, BigDecimal::add);

                JSONObject item = new JSONObject();
                item.put("name", ResManager.loadKDString("其他", "StatisticRenderUtil_16",
                        "fi-psa-assistant", new Object[0]));
                item.put("value",  sumOfRest.toPlainString());
                data.add(item);
                break;
            }else{
                // Each slice is named from the prefixed dimension fields on the row (without the
                // tab key), joined with "-", preceded by org and period when the header is hidden,
                // or by period alone when there are several periods.
                JSONObject item = new JSONObject();
                StringJoiner otherDName = new StringJoiner("-");
                // The copy is iterated for naming, while the tab key is also removed from the
                // original.
                JSONObject originalOtherDimension = (JSONObject) Optional.ofNullable(index.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(JSONObject::new);
                JSONObject otherDimension = JSONObject.parseObject(JSON.toJSONString(originalOtherDimension));
                if(!StringUtils.isEmpty(tabKey)) {
                    otherDimension.remove(tabKey);
                    originalOtherDimension.remove(tabKey);
                }
                // Names are read from the prefixed fields that flatDimension copied onto the row,
                // not from otherDimension itself.
                otherDimension.forEach((key, v) -> {
                    otherDName.add(index.get(prefixOtherDimension + key) + "");
                });
                //未选择当前维度的其他维度 如果只有数据中只有一个值 也要在 series 中添加数据
                StringJoiner headerName = new StringJoiner("-");
                // A missing header counts as hidden, so org and period go into every slice name.
                JSONObject header = returnData.getJSONObject("header");
                if(Objects.isNull(header)) {
                    header = new JSONObject();
                    header.put("show", false);
                }
                if (!header.getBoolean("show")) {
                    headerName.add((String) Optional.ofNullable(index.get(IndexExcelEnum.orgnazition.getCode())).orElse(""));
                    headerName.add((String) Optional.ofNullable(index.get(IndexExcelEnum.period.getCode())).orElse(""));
                } else if (periodSet.size() > 1) {
                    //周期多了也要显示
                    headerName.add((String) Optional.ofNullable(index.get(IndexExcelEnum.period.getCode())).orElse(""));
                }
                // Example: header shown, one period, other dimensions product "A" and channel "B"
                // give slice name "A-B"; with the header hidden and org O, period P, it becomes
                // "O-P-A-B".
                String signName = StringUtils.isEmpty(otherDName.toString()) ? headerName.toString() : headerName.add(otherDName.toString()).toString();
                //如果维度没有显示的话，那显示期间
                if (StringUtils.isEmpty(signName)) {
                    // If nothing named the slice, the period alone is used so the slice is never
                    // unnamed.
                    signName = signName + ((String) Optional.ofNullable(index.get(IndexExcelEnum.period.getCode())).orElse(""));
                }

                item.put("name", signName);
                // The slice value has "%" stripped; a missing value becomes "".
                item.put("value",  (Optional.ofNullable(index.get("value")).orElse("") + "").replace("%", ""));
                data.add(item);
            }


        }
        JSONArray list = new JSONArray();
        series.put("data", data);
        chart.put("series", series);
        // Each call puts its chart on a copy, so cardData itself stays without a chart and can
        // serve several calls.
        JSONObject clone = cardData.clone();
        clone.put("chart", chart);
        list.add(clone);
        return list;
    }

    /**
     * 设计组合图
     * @param dto
     * @return
     */
    public static JSONObject  complexChartDesigner(DiagramRender dto) {
        // Builds the budget chart for pre and post analysis: for each legend, an actual bar, a
        // budget target bar and an achievement rate line on the second y axis. The x axis is the
        // dimension with the most values. Falls back to the table on wide data or on any missing
        // actual value.
        String number = dto.getNumber();
        List<Map<String, Object>> indexDatas =  dto.getIndexDatas();
        String askIndexName = dto.getAskIndexName();
        String analysisType = dto.getAnalysisType();
        Map<String, String> dimensionNameMap = dto.getDimensionNameMap();
        JSONArray statisticDimension = dto.getStatisticDimension();
        Integer dimGroupSize = dto.getDimGroupSize();
        Map<String, String> dimensionTypeMap = dto.getDimensionTypeMap();
        if(indexDatas.isEmpty()) {
            return null;
        }
        // Untouched copy for the table fallback.
        String str = JSON.toJSONString(indexDatas);
        List<Map<String, Object>> indexDataCopy = (List) JSONArray.parseArray(str, Map.class);
        String orgDimensionKey = "";
        for (Map.Entry<String, String> entry : dimensionTypeMap.entrySet()) {
            if("0".equals(entry.getValue())) {
                orgDimensionKey = entry.getKey();
            }
        }
        // Header, unit and periods come from the same shared step as the other charts.
        JSONObject handleData = chartBaseDesigner(indexDatas, askIndexName, !statisticDimension.contains(orgDimensionKey));
        String otherUnit = handleData.getString("otherUnit");
        JSONArray periodSet = handleData.getJSONArray("periodSet");
        boolean masterIndexEq = handleData.getBoolean("masterIndexEq");
        JSONObject returnData = handleData.getJSONObject("cardData");
        JSONObject cardData = new JSONObject();
        List<Object> orgSet = indexDatas.stream().map(e -> e.get(IndexExcelEnum.orgnazition.getCode())).distinct().collect(Collectors.toList());
        List<JSONObject> allOtherDimension = indexDatas.stream().map(e -> (JSONObject) Optional.ofNullable(e.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(JSONObject::new)).collect(Collectors.toList());
        Map<String, List<String>> dimensionMap = flatDimension(orgSet, periodSet, allOtherDimension, indexDatas, masterIndexEq, askIndexName);
        List<String> dimensionKeys = dimensionMap.entrySet().stream().sorted(Comparator.comparingInt(e -> e.getValue().size())).map(Map.Entry::getKey).collect(Collectors.toList());
        //反转数组
        Collections.reverse(dimensionKeys);
        //选择包含维度最多的那个维度
        String needFilterDimension = dimensionKeys.get(0);
        // The category labels are the value list of the dimension with the most values.
        List<String> xAxisData = dimensionMap.get(needFilterDimension);
        modifyChartXAxis(statisticDimension, dimensionMap, needFilterDimension, xAxisData);
        int size = 4;
        if (periodSet.size() > 1) {
            size -= 1;
        }
        if (orgSet.size() > 1) {
            size -= 1;
        }
        // Same limit as the other charts: 4 minus one each for several periods and several orgs.
        if (allOtherDimension.get(0).size() >= size && !dto.getSwitch()) {
            //表格渲染的数据应该是原始数据
            dto.setIndexDatas(indexDataCopy);
            return StatisticRenderUtil.tableDesigner(dto);
        }
        AnalysisTypeEnum analysisTypeEnum = AnalysisTypeEnum.getAnalysisTypeEnum(analysisType);

        cardData.put("id", number);
        JSONArray indexDimension = DrillinginHelper.getIndexDimension(indexDatas);
        cardData.put("dimension", indexDimension);
        JSONArray dimFilter = buildFilters(indexDatas, statisticDimension);
        cardData.put("filters", dimFilter);
        JSONObject filterEvent = buildFilterEvent();
        cardData.put("invoke", filterEvent);
        cardData.put("masterIndex", indexDatas.get(0).get(IndexExcelEnum.index.getCode()));
        cardData.put("type", ChartTypeEnum.COMPLEX.getType());
        cardData.put("index", askIndexName);
        cardData.put("title", askIndexName + AnalysisTypeEnum.getAnalysisTypeEnum(analysisType).getName());
        cardData.put("unit", otherUnit);
        // Only table and complex are offered as switch targets for this chart.
        JSONArray types = new JSONArray();
        types.add(ChartTypeEnum.TABLE.getType());
        types.add(ChartTypeEnum.COMPLEX.getType());
        cardData.put("types", types);
        String tabKey = extractTab(cardData, allOtherDimension, indexDatas, askIndexName, dto);
        JSONObject barData = new JSONObject();
        barData.put("type", ChartTypeEnum.COMPLEX.getChildType());
        JSONObject xAxis = new JSONObject();
        xAxis.put("type", "category");
        xAxis.put("data", xAxisData);
        barData.put("xAxis", xAxis);
        // Unlike getChartDimension, this pass fills three maps with the same keys: actual values,
        // budget targets and achievement rates.
        Map<String, String> dimensionNumber = Maps.newHashMapWithExpectedSize(indexDatas.size());
        Map<String, String> budgetTargetNumber = Maps.newHashMapWithExpectedSize(indexDatas.size());//预算目标值
        Map<String, String> budgetTargetRateNumber = Maps.newHashMapWithExpectedSize(indexDatas.size());//达成率
        Set<String> allDimension = Sets.newHashSetWithExpectedSize(indexDatas.size());
        Map<String, String> legendShip = Maps.newHashMapWithExpectedSize(indexDatas.size());
        Map<String, Integer> dimensionNumberInc = Maps.newHashMapWithExpectedSize(indexDatas.size());
        // getChartLegendValue is called once per row, so the tab key is removed from each row's
        // otherDimension here.
        for (Map<String, Object> index : indexDatas) {
            ThreeTuple<String, String, String> chartLegend = getChartLegendValue(index, tabKey,
                    needFilterDimension, periodSet, orgSet, masterIndexEq, askIndexName, returnData);
            allDimension.add(chartLegend.item1);
            legendShip.put(chartLegend.item1, chartLegend.item1);
            String item2 = chartLegend.item2;
            Integer i = Optional.ofNullable(dimensionNumberInc.get(item2)).orElse(1);
            // A repeated "x_legend" key stores this row under "x_legend_i" and adds legend
            // "legend_i", displayed as the plain legend. Example: two rows with key "Q1_East" are
            // stored as "Q1_East" and "Q1_East_1".
            if(dimensionNumber.containsKey(chartLegend.item2)) {
                //再加一个序号
                item2 = item2 + "_" + i;
                allDimension.add(chartLegend.item1 + "_" + i);
                legendShip.put(chartLegend.item1 + "_" + i, chartLegend.item1);
                dimensionNumberInc.put(chartLegend.item2, i + 1);
            }
            // All three maps use the same possibly suffixed key, so a category reads its actual,
            // budget and rate values together.
            dimensionNumber.put(item2, chartLegend.item3);
            //key 一致
            //预算目标值
            budgetTargetNumber.put(item2, ((String)Optional.ofNullable(index.get(IndexExcelEnum.budgetTargetValue.getCode())).orElse("")).replace("%",""));
            // Budget target and rate have "%" removed and default to ""; the cast assumes both are
            // stored as strings.
            budgetTargetRateNumber.put(item2, ((String)Optional.ofNullable(index.get(IndexExcelEnum.indexBudgetExcuteRate.getCode())).orElse("")).replace("%",""));
        }
        boolean dimensionNotExist = false;
        JSONArray series = new JSONArray();
        // The counters are reused for the series pass and must start empty so the suffixes begin
        // at 1 again.
        dimensionNumberInc.clear();
        Set<String> hasAddDim = new HashSet<String>(xAxisData.size());
        // Each legend adds three series in a fixed order: actual, budget, rate; series order
        // across legends follows HashSet iteration.
        for (String dimensionName : allDimension) {
            JSONObject seriesObj = new JSONObject();
            seriesObj.put("name", legendShip.get(dimensionName) + ResManager.loadKDString("实际数", "StatisticRenderUtil_17",
                    "fi-psa-assistant", new Object[0]));
            seriesObj.put("type", ChartTypeEnum.BAR.getChildType());
            JSONArray seriesData = new JSONArray();

            //预算目标值
            JSONObject seriesBudgetObj = new JSONObject();
            seriesBudgetObj.put("name", legendShip.get(dimensionName) + ResManager.loadKDString("预算数", "StatisticRenderUtil_18",
                    "fi-psa-assistant", new Object[0]));
            seriesBudgetObj.put("type", ChartTypeEnum.BAR.getChildType());
            JSONArray seriesBudgetData = new JSONArray();
            //达成率
            JSONObject seriesBudgetPrecentObj = new JSONObject();
            // The rate line uses the second y axis with a "%" unit, so percentages do not share a
            // scale with amounts.
            seriesBudgetPrecentObj.put("name", legendShip.get(dimensionName) + ResManager.loadKDString("预算执行率", "StatisticRenderUtil_19",
                    "fi-psa-assistant", new Object[0]));
            seriesBudgetPrecentObj.put("type", ChartTypeEnum.LINE.getChildType());
            // The index 1 points at the secondary y axis the front end draws.
            seriesBudgetPrecentObj.put("yAxisIndex", 1);
            seriesBudgetPrecentObj.put("unit", "%");
            JSONArray seriesBudgetPrecentData = new JSONArray();
            for (String xStr : xAxisData) {
                String baseKey =  xStr + "_" + dimensionName;
                StringBuilder modifyKey = new StringBuilder();
                modifyKey.append(xStr);
                modifyKey.append("_");
                modifyKey.append(dimensionName);
                if(hasAddDim.contains(baseKey)) {
                    Integer i = Optional.ofNullable(dimensionNumberInc.get(baseKey)).orElse(1);
                    //再加一个序号
                    modifyKey.append("_");
                    modifyKey.append(i);
                    dimensionNumberInc.put(baseKey, i + 1);
                }
                // A missing actual value aborts both loops; budget and rate are not checked for
                // presence.
                if (!dimensionNumber.containsKey(modifyKey.toString()) && !dto.getSwitch()) {
                    dimensionNotExist = true;
                    break;
                }
                hasAddDim.add(modifyKey.toString());
                String value = dimensionNumber.get(modifyKey.toString());
                seriesData.add(value);

                //预算目标值
                String budgetValue = budgetTargetNumber.get(modifyKey.toString());
                seriesBudgetData.add(budgetValue);
                //预算目标值达成率
                String precentValue = budgetTargetRateNumber.get(modifyKey.toString());
                seriesBudgetPrecentData.add(precentValue);
            }
            if (dimensionNotExist) {
                break;
            }
            seriesObj.put("data", seriesData);
            series.add(seriesObj);

            seriesBudgetObj.put("data", seriesBudgetData);
            series.add(seriesBudgetObj);

            seriesBudgetPrecentObj.put("data", seriesBudgetPrecentData);
            series.add(seriesBudgetPrecentObj);
        }

        // The flag is set only when the switch is off, so this fallback never happens on a
        // switched chart.
        if (dimensionNotExist) {
            dto.setIndexDatas(indexDataCopy);
            return StatisticRenderUtil.tableDesigner(dto);
        }

        barData.put("series", series);
        cardData.put("chart", barData);
        returnData.put("data", cardData);

        return returnData;
    }

    /**
     * 设计营业收入和维度构成组合图
     * @param dto
     * @return
     */
    public static JSONObject  composeComplexChartDesigner(DiagramRender dto) {
        // Builds a combined chart for composition and comprehensive analysis. Each legend gets a
        // bar series and, for amount data, a line of each category's share of that legend's total
        // on the second y axis. The x axis is the dimension with the most values, with the usual
        // table fallbacks.
        String number = dto.getNumber();
        List<Map<String, Object>> indexDatas =  dto.getIndexDatas();
        String askIndexName = dto.getAskIndexName();
        String analysisType = dto.getAnalysisType();
        Map<String, String> dimensionNameMap = dto.getDimensionNameMap();
        JSONArray statisticDimension = dto.getStatisticDimension();
        String dimension_composition = dto.getDimensionComposition();
        Integer dimGroupSize = dto.getDimGroupSize();
        Map<String, String> dimensionTypeMap = dto.getDimensionTypeMap();
        if(indexDatas.isEmpty()) {
            return null;
        }
        String str = JSON.toJSONString(indexDatas);
        List<Map<String, Object>> indexDataCopy = (List) JSONArray.parseArray(str, Map.class);
        String orgDimensionKey = "";
        for (Map.Entry<String, String> entry : dimensionTypeMap.entrySet()) {
            if("0".equals(entry.getValue())) {
                orgDimensionKey = entry.getKey();
            }
        }
        JSONObject handleData = chartBaseDesigner(indexDatas, askIndexName, !statisticDimension.contains(orgDimensionKey));
        String otherUnit = handleData.getString("otherUnit");
        JSONArray periodSet = handleData.getJSONArray("periodSet");
        boolean masterIndexEq = handleData.getBoolean("masterIndexEq");
        JSONObject returnData = handleData.getJSONObject("cardData");
        JSONObject cardData = new JSONObject();
        List<Object> orgSet = indexDatas.stream().map(e -> e.get(IndexExcelEnum.orgnazition.getCode())).distinct().collect(Collectors.toList());
        List<JSONObject> allOtherDimension = indexDatas.stream().map(e -> (JSONObject) Optional.ofNullable(e.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(JSONObject::new)).collect(Collectors.toList());
        Map<String, List<String>> dimensionMap = flatDimension(orgSet, periodSet, allOtherDimension, indexDatas, masterIndexEq, askIndexName);

        List<String> dimensionKeys = dimensionMap.entrySet().stream().sorted(Comparator.comparingInt(e -> e.getValue().size())).map(Map.Entry::getKey).collect(Collectors.toList());
        //反转数组
        Collections.reverse(dimensionKeys);
        //选择包含维度最多的那个维度
        String needFilterDimension = dimensionKeys.get(0);
        List<String> xAxisData = dimensionMap.get(needFilterDimension);
        modifyChartXAxis(statisticDimension, dimensionMap, needFilterDimension, xAxisData);
        int size = 4;
        if (periodSet.size() > 1) {
            size -= 1;
        }
        if (orgSet.size() > 1) {
            size -= 1;
        }
        // Same limit of 4 minus periods and orgs against the first row's number of other
        // dimensions.
        if (allOtherDimension.get(0).size() >= size && !dto.getSwitch()) {
            //表格渲染的数据应该是原始数据
            dto.setIndexDatas(indexDataCopy);
            return StatisticRenderUtil.tableDesigner(dto);
        }

        cardData.put("id", number);
        JSONArray indexDimension = DrillinginHelper.getIndexDimension(indexDatas);
        cardData.put("dimension", indexDimension);
        //获取当前的指标所在的维度过滤条件
        JSONArray statisticDimConbine = new JSONArray();
        // Filters include the composition dimension as well as the statistic dimensions, as in the
        // pie designer.
        statisticDimConbine.addAll(statisticDimension);
        if (!StringUtils.isEmpty(dimension_composition)) {
            statisticDimConbine.add(dimension_composition);
        }
        JSONArray dimFilter = buildFilters(indexDatas, statisticDimConbine);
        cardData.put("filters", dimFilter);
        JSONObject filterEvent = buildFilterEvent();
        cardData.put("invoke", filterEvent);
        cardData.put("masterIndex", indexDatas.get(0).get(IndexExcelEnum.index.getCode()));
        cardData.put("type", ChartTypeEnum.COMPLEX.getType());
        cardData.put("index", askIndexName);
        cardData.put("title", askIndexName + AnalysisTypeEnum.getAnalysisTypeEnum(analysisType).getName());
        cardData.put("unit", otherUnit);
        JSONArray types = new JSONArray();
        types.add(ChartTypeEnum.TABLE.getType());
        types.add(ChartTypeEnum.COMPLEX.getType());
        cardData.put("types", types);
        String tabKey = extractTab(cardData, allOtherDimension, indexDatas, askIndexName, dto);
        JSONObject barData = new JSONObject();
        barData.put("type", ChartTypeEnum.COMPLEX.getChildType());
        JSONObject xAxis = new JSONObject();
        xAxis.put("type", "category");
        xAxis.put("data", xAxisData);
        barData.put("xAxis", xAxis);
        // Category "1" marks a ratio index; together with any "%" value it suppresses the share
        // line.
        Object valueCategory = indexDatas.get(0).get(IndexExcelEnum.valueCategory.getCode());
        ThreeTuple<Map<String, String>, Set<String>, Map<String, String>> chartDimension = getChartDimension(indexDatas, tabKey,
                needFilterDimension, periodSet, orgSet, masterIndexEq, askIndexName, returnData);
        Map<String, String> dimensionNumber = Optional.ofNullable(chartDimension.item1).orElseGet(() -> new HashMap<>(1));
        Set<String> allDimension = Optional.ofNullable(chartDimension.item2).orElseGet(() -> new HashSet<>(1));
        Map<String, String> legendShip = Optional.ofNullable(chartDimension.item3).orElseGet(() -> new HashMap<>(1));
        JSONArray series = new JSONArray();
        boolean dimensionNotExist = false;
        // Checked across all rows: one percent value turns off the share line for every legend.
        boolean isPercent = indexDatas.stream().filter(e -> !StringUtils.isEmpty(e.get("value"))).anyMatch(e ->
                e.get("value").toString().contains("%")
        );
        // true means amount data, for which a share line is added after each bar series.
        boolean percentFlag = !"1".equals(valueCategory) && !isPercent;
        for (String dimensionName : allDimension) {
            JSONObject seriesObj = new JSONObject();
            seriesObj.put("name", legendShip.get(dimensionName));
            seriesObj.put("type", ChartTypeEnum.BAR.getChildType());
            //非比率型指标需要展示出当前的比率
            JSONObject seriesLineObj = new JSONObject();
            if(percentFlag) {
                // The line's name uses the raw legend key with a localized ratio suffix, while the
                // bar uses the display name from legendShip.
                seriesLineObj.put("name", dimensionName + ResManager.loadKDString("比率", "StatisticRenderUtil_20",
                        "fi-psa-assistant", new Object[0]));
                seriesLineObj.put("type", ChartTypeEnum.LINE.getChildType());
                seriesLineObj.put("unit", "%");
                seriesLineObj.put("yAxisIndex", 1);
            }
            JSONArray seriesData = new JSONArray();
            // Counters and seen keys start fresh for each legend here, unlike the line and bar
            // charts where they are shared across series.
            Map<String, Integer> dimensionNumberInc = new HashMap<String, Integer>(xAxisData.size());
            Set<String> hasAddDim = new HashSet<String>(xAxisData.size());
            for (String xStr : xAxisData) {
                String baseKey =  xStr + "_" + dimensionName;
                StringBuilder modifyKey = new StringBuilder();
                modifyKey.append(xStr);
                modifyKey.append("_");
                modifyKey.append(dimensionName);
                if(hasAddDim.contains(baseKey)) {
                    Integer i = Optional.ofNullable(dimensionNumberInc.get(baseKey)).orElse(1);
                    //再加一个序号
                    modifyKey.append("_");
                    modifyKey.append(i);
                    dimensionNumberInc.put(baseKey, i + 1);
                }

                // Any missing cell aborts and falls back to the table unless the switch is on.
                if (!dimensionNumber.containsKey(modifyKey.toString()) && !dto.getSwitch()) {
                    dimensionNotExist = true;
                    break;
                }
                hasAddDim.add(modifyKey.toString());
                seriesData.add(dimensionNumber.get(modifyKey.toString()));
            }
            if (dimensionNotExist) {
                break;
            }
            JSONArray rateData = new JSONArray();
            // The legend total sums its non-empty category values; a value that cannot be parsed
            // throws here, with no catch.
            BigDecimal total = seriesData.stream().filter(e -> !StringUtils.isEmpty(e)).map(e -> new BigDecimal(e + "")).reduce(BigDecimal.ZERO,
                    (a,b) -> a.add(b));
            // A zero total leaves rateData empty, so the line has no points instead of dividing by
            // zero.
            if (total.compareTo(BigDecimal.ZERO) != 0) {
                //丢失精度导致百分比误差
                BigDecimal endRate = BigDecimal.valueOf(100);
                // Shares are computed as value / total (four places, half up) times 100, rounded
                // to two places, and the last category takes what remains of 100. Example: 50, 30,
                // 20 give 50.00, 30.00 and 20.00.
                for(int i = 0;i < seriesData.size(); i++){
                    String data = seriesData.getString(i);
                    if(StringUtils.isEmpty(data)) {
                        rateData.add("");
                    } else{
                        BigDecimal rate = new BigDecimal(data).divide(total, 4, RoundingMode.HALF_UP).multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP);
                        // The remainder goes to the last index even when earlier cells were empty;
                        // an empty last cell adds "" and the remainder is unused.
                        if (i == seriesData.size() -1) {
                            rate = endRate;
                        }else{
                            endRate = endRate.subtract(rate);
                        }
                        rateData.add(rate.toPlainString());
                    }
                }
            }
            seriesObj.put("data", seriesData);

            if(percentFlag) {
                seriesLineObj.put("data", rateData);
            }

            series.add(seriesObj);
            // The share line follows its bar so the two stay next to each other in the series
            // list.
            if(percentFlag) {
                series.add(seriesLineObj);
            }
        }

        if (dimensionNotExist && !dto.getSwitch()) {
            dto.setIndexDatas(indexDataCopy);
            return StatisticRenderUtil.tableDesigner(dto);
        }

        barData.put("series", series);
        cardData.put("chart", barData);
        returnData.put("data", cardData);

        return returnData;
    }

    /**
     * Returns a map from dimension key to its distinct display values. Org and period are included
     * only when they have more than one value; otherDimension keys are prefixed. It also writes
     * "value", "valueLabel" and every prefixed otherDimension value into each row, which the
     * chart, table and pie code read later.
     */
    private static Map<String, List<String>> flatDimension(List<Object> orgSet, JSONArray periodSet,
                                                           List<JSONObject> allOtherDimension,
                                                           List<Map<String, Object>> indexDatas,
                                                           boolean masterIndexEq,
                                                           String askIndexName
                                                           ) {
        // Insertion order is not kept, which is why callers sort the keys by list size.
        Map<String, List<String>> dimensionMap = new HashMap<String, List<String>>(1);
        // A single org or period adds no key, since it cannot spread a chart; the header shows it
        // instead.
        if(orgSet.size() > 1) {
            dimensionMap.put(IndexExcelEnum.orgnazition.getCode(), orgSet.stream().distinct().map(e -> e + "").collect(Collectors.toList()));
        }
        if(periodSet.size() > 1) {
            dimensionMap.put(IndexExcelEnum.period.getCode(), periodSet.stream().distinct().map(e -> e + "").collect(Collectors.toList()));
        }
        // Member ids seen so far, shared across all dimensions: a value is appended only when its
        // allDimension member value has not been seen for any dimension.
        Set<String> hasAddIds = new HashSet<String>(1);
        for (Map<String,Object> index : indexDatas) {
            // A row without allDimension or otherDimension contributes no dimension values but
            // still gets value and valueLabel set.
            JSONArray allDimension = (JSONArray) Optional.ofNullable(index.get(IndexExcelEnum.allDimension.getCode())).orElseGet(JSONArray::new);
            JSONObject otherDimension = (JSONObject) Optional.ofNullable(index.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(JSONObject::new);
            Set<Map.Entry<String, Object>> entries = otherDimension.entrySet();
            for(Map.Entry<String, Object> entry: entries) {
                String key = entry.getKey();
                String dimValue = "";
                // The member id is the allDimension value whose dimensionNumber equals the
                // otherDimension key; with no match it stays "".
                for (int i = 0; i < allDimension.size(); i++) {
                    if(Objects.equals(key,
                            allDimension.getJSONObject(i).getString("dimensionNumber") )){
                        dimValue = allDimension.getJSONObject(i).getString( "value");
                        break;
                    }
                }
                Object dvalue = entry.getValue();
                // Example: rows {region:"East"} (member e1) and {region:"West"} (member w1) give
                // "otherDimension.region" mapped to ["East", "West"]; a third East row with member
                // e1 is not appended again.
                List<String> arr = dimensionMap.get(prefixOtherDimension + key);
                // The first value for a key always creates its list, even when its member id was
                // already seen under another dimension.
                if(CollectionUtils.isEmpty(arr)) {
                    List<String> list = new ArrayList<String>(1);
                    list.add(dvalue + "");
                    dimensionMap.put(prefixOtherDimension + key, list);
                }else if(!hasAddIds.contains(dimValue)){
                   arr.add(dvalue + "");
                   dimensionMap.put(prefixOtherDimension + key, arr);
                }
                if(!StringUtils.isEmpty(dimValue)){
                    hasAddIds.add(dimValue);
                }
            }
            //要区分衍生指标的和实际指标的 主要因为 同比 环比同理
            Object val = index.get(IndexExcelEnum.actualValue.getCode());
            // For the master index the value is the actual value; for a derived request it is the
            // matching derived entry's value and valueLabel, or "" for both when none matches.
            Object valueLabel = index.get(IndexExcelEnum.valueLabel.getCode());
            if (!masterIndexEq) {
                JSONArray deriveIndex = (JSONArray) Optional.ofNullable(index.get(IndexExcelEnum.deriveIndex.getCode())).orElseGet(JSONArray::new);
                List<JSONObject> askIndex = deriveIndex.stream().map(a -> (JSONObject) a).filter(v -> askIndexName.equals(v.getString("name"))).collect(Collectors.toList());
                if (!askIndex.isEmpty()) {
                    val = askIndex.get(0).getString("value");
                    valueLabel = askIndex.get(0).getString("valueLabel");
                } else {
                    val = "";
                    valueLabel = "";
                }
            }
            // These writes change the caller's rows; every later step reads "value" from here
            // instead of from actualValue.
            index.put("value", val);
            index.put("valueLabel", valueLabel);
            // The prefixed copies let table rows and pie slices read a dimension value with a
            // plain key lookup on the row.
            otherDimension.forEach((k,v) -> {
                index.put(prefixOtherDimension + k, v);
            });
        }
        // With no dimension that has more than one value, the period list is added so callers
        // always find at least one key; a single period then becomes the only category.
        if(dimensionMap.isEmpty()){
            //放置期间维度告知前端只能看一份数据
            dimensionMap.put(IndexExcelEnum.period.getCode(), periodSet.stream().distinct().map(e -> e + "").collect(Collectors.toList()));
        }
        return dimensionMap;
    }

    /**
     * 汇总图表的数值、图例及图例映射
     * @param indexDatas
     * @param tabKey
     * @param needFilterDimension
     * @param periodSet
     * @param orgSet
     * @param masterIndexEq
     * @param askIndexName
     * @param returnData
     * @return
     */
    private static ThreeTuple<Map<String, String>, Set<String>, Map<String, String>> getChartDimension(List<Map<String, Object>> indexDatas, String tabKey,
                                                                                                       String needFilterDimension,  JSONArray periodSet, List<Object> orgSet,
                                                                                                       boolean masterIndexEq, String askIndexName, JSONObject returnData) {
        // Keys are "x_legend" and values come from getChartLegendValue. A repeated key is stored
        // under "x_legend_i" with legend "legend_i", and legendShip maps that legend back to the
        // plain legend for display, so two rows with the same category and legend become two
        // series with the same name.
        Map<String, String> dimensionNumber = Maps.newHashMapWithExpectedSize(indexDatas.size());
        Set<String> allDimension = Sets.newHashSetWithExpectedSize(indexDatas.size());
        Map<String, String> legendShip = Maps.newHashMapWithExpectedSize(indexDatas.size());
        Map<String, Integer> dimensionNumberInc = Maps.newHashMapWithExpectedSize(indexDatas.size());
        for (Map<String, Object> index : indexDatas) {
            ThreeTuple<String, String, String> chartLegend = getChartLegendValue(index, tabKey,
                    needFilterDimension, periodSet, orgSet, masterIndexEq, askIndexName, returnData);
            allDimension.add(chartLegend.item1);
            legendShip.put(chartLegend.item1, chartLegend.item1);
            // The counter for a key starts at 1 and increases with each repeat, giving suffixes
            // _1, _2, and so on.
            if(dimensionNumber.containsKey(chartLegend.item2)) {
                Integer i = Optional.ofNullable(dimensionNumberInc.get(chartLegend.item2)).orElse(1);
                //再加一个序号
                dimensionNumber.put(chartLegend.item2+ "_" + i, chartLegend.item3);
                // The extra legend makes the series loops look up "x_legend_i" directly, which
                // matches the stored key.
                allDimension.add(chartLegend.item1 + "_" + i);
                legendShip.put(chartLegend.item1 + "_" + i, chartLegend.item1);
                dimensionNumberInc.put(chartLegend.item2, i + 1);
            } else {
                dimensionNumber.put(chartLegend.item2, chartLegend.item3);
            }
        }
        return new ThreeTuple<Map<String, String>, Set<String>, Map<String, String>>(dimensionNumber, allDimension, legendShip);
    }

    /**
     * 排除非主动下钻维度
     * 图例名称,X轴,数值
     * @param index
     * @param tabKey
     * @param needFilterDimension
     * @param periodSet
     * @param orgSet
     * @param masterIndexEq
     * @param askIndexName
     * @param returnData
     * @return
     */
    private static ThreeTuple<String, String, String> getChartLegendValue(Map<String, Object> index, String tabKey, String needFilterDimension, JSONArray periodSet, List<Object> orgSet,
                                                               boolean masterIndexEq, String askIndexName, JSONObject returnData) {
        // Returns the legend name, the "x_legend" key and the value for one row. The legend is
        // built from the other dimensions not on the x axis, plus period and org when the header
        // does not already show them. The value is the actual or asked derived value, cut at "/"
        // and with "%" removed.
        JSONObject originalOtherDimension = (JSONObject) Optional
                .ofNullable(index.get(IndexExcelEnum.otherDimension.getCode()))
                .orElseGet(JSONObject::new);
        // The copy is consumed while building the legend; the tab key is removed from both the
        // copy and the row's own otherDimension, so the removal lasts beyond this call.
        JSONObject otherDimension = JSONObject.parseObject(JSON.toJSONString(originalOtherDimension));
        // The x value is taken out of the copy when the x dimension (prefix removed) is an
        // otherDimension key, so it does not also appear in the legend; otherwise it is the row's
        // org or period field.
        if(!StringUtils.isEmpty(tabKey)) {
            otherDimension.remove(tabKey);
            originalOtherDimension.remove(tabKey);
        }
        //获取对应其X轴的单位
        Object xStr = otherDimension.containsKey(needFilterDimension.replace(prefixOtherDimension, "")) ?
                otherDimension.remove(needFilterDimension.replace(prefixOtherDimension, ""))
                : (String) Optional.ofNullable(index.get(needFilterDimension)).orElse("");

        // The remaining dimension values are joined with "-", and a blank value becomes one space.
        String otherDName = otherDimension.values().stream().map(e -> !StringUtils.isEmpty(e + "") ? (e + "") : " ").collect(Collectors.joining("-"));
        //未选择当前维度的其他维度 如果只有数据中只有一个值 也要在 series 中添加数据
        StringJoiner headerName = new StringJoiner("-");
        // A missing header counts as hidden, which adds period and org to every legend.
        JSONObject header = returnData.getJSONObject("header");
        if(Objects.isNull(header)) {
            header = new JSONObject();
            header.put("show", false);
        }
        // The period goes into the legend when it is not the x axis and the header is hidden,
        // there are several periods, no other dimension names the series, or org is the x axis.
        if (! IndexExcelEnum.period.getCode().equals(needFilterDimension)) {
            if (!header.getBoolean("show") || periodSet.size() > 1 || StringUtils.isEmpty(otherDName) || IndexExcelEnum.orgnazition.getCode().equals(needFilterDimension)) {
                //周期多了也要显示
                headerName.add((String) Optional.ofNullable(index.get(IndexExcelEnum.period.getCode())).orElse(""));
            }
        }

        if (!IndexExcelEnum.orgnazition.getCode().equals(needFilterDimension)) {
            // The org goes into the legend when it is not the x axis and the header is hidden, or
            // nothing else has named the series yet, or there are several orgs.
            if (!header.getBoolean("show") || StringUtils.isEmpty(otherDName) && StringUtils.isEmpty(headerName.toString()) || orgSet.size() > 1) {
                headerName.add((String) Optional.ofNullable(index.get(IndexExcelEnum.orgnazition.getCode())).orElse(""));
            }
        }
        // Example: x = period, header shown, one org, other dimensions product "A" and channel "B"
        // give legend "A-B" and, for period P1, key "P1_A-B".
        String signName = StringUtils.isEmpty(otherDName) ? headerName.toString() : headerName.add(otherDName).toString();
        String value = (String) Optional.ofNullable(index.get(IndexExcelEnum.actualValue.getCode())).orElse("");
        // A derived request takes the value of the first derived entry with the asked name; with
        // no such entry the value is "" and the cell stays empty.
        if (!masterIndexEq) {
            //非主要指标需要找到对应的衍生指标的值
            JSONArray deriveIndexes = (JSONArray) Optional.ofNullable(index.get(IndexExcelEnum.deriveIndex.getCode())).orElseGet(JSONArray::new);
            List<JSONObject> askDeriveIndex = deriveIndexes.stream().filter(Objects::nonNull)
                    .map(v -> (JSONObject) v).filter(v -> askIndexName.equals(v.getString("name"))).collect(Collectors.toList());
            if (!askDeriveIndex.isEmpty()) {
                JSONObject derive = askDeriveIndex.get(0);
                value = Optional.ofNullable(derive.getString("value")).orElse("");
            } else {
                value = "";
            }
        }
        // Only the part before "/" is kept, so a compound value such as "10/20" plots as 10.
        value = value.contains("/") ? value.split("/")[0] : value;
        //兼容数值
        value = StringUtils.isEmpty(value) ? "" : value.replace("%","");
        // The key starts with the x value so the series loops can find it from the category label
        // and the legend.
        String xName = xStr + "_" + signName;
        return new ThreeTuple(signName, xName, value);
    }

    /**
     * 根据是否存在统计维度修改图形X轴上的数据
     * @param statisticDimension
     * @param dimensionMap
     * @param needFilterDimension
     * @param xAxisData
     */
    private static void modifyChartXAxis(JSONArray statisticDimension, Map<String, List<String>> dimensionMap, String needFilterDimension, List<String> xAxisData) {
        //更换一个维度 判断是否需要替代维度构成
        if (!statisticDimension.isEmpty()) {
            for (int i = 0; i < statisticDimension.size(); i++) {
                String statisticKey = statisticDimension.getString(i);
                List<String> staxData = dimensionMap.get(needFilterDimension);
                //找到一个看起来组合最大的维度
                if (i == 0) {
                    needFilterDimension = statisticKey;
                    xAxisData = staxData;
                } else {
                    //如果当前的维度不是统计维度 则一定要判断下数据大小
                    if (!CollectionUtils.isEmpty(staxData)) {
                        //优先使用统计维度
                        if(CollectionUtils.isEmpty(xAxisData)) {
                            needFilterDimension = statisticKey;
                            xAxisData = staxData;
                        }
                        //选数据多的维度
                        if (staxData.size() > xAxisData.size()) {
                            needFilterDimension = statisticKey;
                            xAxisData = staxData;
                        }
                    }
                }
            }
        }
    }

    /**
     * A new list is built on every call because callers clear it or replace entries in it; the
     * order is table, bar, line, pie, and the pie designer relies on bar being at index 1.
     */
    private static JSONArray getTypes() {
        JSONArray types = new JSONArray();
        types.add(ChartTypeEnum.TABLE.getType());
        types.add(ChartTypeEnum.BAR.getType());
        types.add(ChartTypeEnum.LINE.getType());
        types.add(ChartTypeEnum.PIE.getType());
        return types;
    }


    /**
     * 数字千分位格式化
     * @param value
     * @param precision
     * @return
     */
    public static String formatValueWithThousands (String value, int precision) {
        // Returns null or empty input unchanged; otherwise groups thousands and forces exactly
        // precision decimals, keeping a trailing "%". Example: "1234567.891" with precision 2
        // gives "1,234,567.89" under a default locale that uses commas, and "12.5%" gives
        // "12.50%".
        if (kd.bos.util.StringUtils.isEmpty(value)) {
            return value;
        }
        // Every "%" is removed before parsing and one is added back after formatting.
        boolean hasPrecent = value.contains("%");
        if (hasPrecent) {
            value = value.replace("%","");
        }
        try {
            // DecimalFormat uses the default locale's symbols and HALF_EVEN rounding, so "0.125"
            // with precision 2 gives "0.12".
            DecimalFormat format = new DecimalFormat();
            format.setGroupingUsed(true);
            format.setMaximumFractionDigits(precision);
            format.setMinimumFractionDigits(precision);
            //BigDecimal 解决精度丢失问题
            BigDecimal bigDecimal = new BigDecimal(value);
            // Parsing with BigDecimal keeps the exact decimal digits instead of going through a
            // double.
            String val = format.format(bigDecimal);
            if (hasPrecent) {
                val += "%";
            }
            return val;
        } catch (Exception e) {
            // Text that is not a number comes back without its "%", for example "n/a%" becomes
            // "n/a".
            return value;
        }
    }

    /**
     * 构架维度标签以及tab标签
     * @param cardData
     * @param allOtherDimension
     * @param indexDatas
     * @param askIndexName
     * @param dto
     * @return
     */
    private static String extractTab(JSONObject cardData, List<JSONObject> allOtherDimension,
                                     List<Map<String,Object>> indexDatas, String askIndexName,
                                     DiagramRender dto) {
        // The card index defaults to the asked name and becomes "name_tab" when a tab key is set;
        // the tab value comes from the first row's otherDimension, or from the row field with that
        // name.
        cardData.put("index", askIndexName);
        // The DiagramRender has to provide a chart tab tuple; its second item is the tab dimension
        // key.
        Tuple<String, String> chartTab = dto.getChartTab();
        String tabKey = chartTab.item2;
        // An empty tab key leaves the index as the plain asked name.
        if (!StringUtils.isEmpty(tabKey)) {
            //提取所有维度
            JSONObject otherDim = allOtherDimension.get(0);
            String tab = "";
            if(otherDim.containsKey(tabKey)) {
                tab = otherDim.getString(tabKey);
            } else {
                tab =  (String)Optional.ofNullable(indexDatas.get(0).get(tabKey)).orElse("");
            }
            //重置index
            cardData.put("index", askIndexName + "_" +tab);
        }
        // With a single dimension group or none, "" is returned, so callers do not remove any tab
        // dimension from legends or slice names even if a tab key is set.
        int dimGroupSize = dto.getDimGroupSize();
        if(dimGroupSize <= 1) {
            return "";
        }
        return tabKey;
    }


    /**
     * Merges the allDimension entries of all rows into one filter per dimensionNumber, each with
     * its distinct name/value members. Statistic dimensions start with nothing selected; the
     * others start with all members selected. Rows without allDimension are skipped.
     */
    public static JSONArray buildFilters(List<Map<String,Object>> indexDatas, JSONArray statisticDimension) {
        JSONArray dimFilters = new JSONArray();
        // Null or empty input gives an empty filter list.
        if(CollectionUtils.isEmpty(indexDatas)) {
            return dimFilters;
        }
        // 1. 收集所有维度项
        List<JSONArray> allDimension = indexDatas.stream()
                .map(e -> (JSONArray) e.get(IndexExcelEnum.allDimension.getCode()))
                .collect(Collectors.toList());
        // 2. 合并并去重
        List<FourTuple<String, String, JSONObject, List<JSONObject>>> dimensionList = new ArrayList<>();
        // Keyed by dimensionNumber; the name and id fields of the first occurrence are kept, and
        // later rows only add members.
        Map<String, FourTuple<String, String, JSONObject, List<JSONObject>>> dimensionMap = new HashMap<>();
        for (JSONArray dimensionArray : allDimension) {
            if (dimensionArray == null) continue;
            dimensionArray.forEach(item -> {
                JSONObject dimensionItem = (JSONObject) item;
                // Each item carries the dimension's number, name, id and type together with one
                // member's name and value.
                String dimensionNumber = dimensionItem.getString("dimensionNumber");
                String dimensionName = dimensionItem.getString("dimensionName");
                String dimensionId = dimensionItem.getString("dimensionId");
                String dimensionType = dimensionItem.getString("dimensionType");
                String memberName = dimensionItem.getString("name");
                String memberValue = dimensionItem.getString("value");

                JSONObject dimensionIdObj = new JSONObject();
                dimensionIdObj.put("dimensionId", dimensionId);
                dimensionIdObj.put("dimensionType", dimensionType);
                JSONObject member = new JSONObject();
                member.put("name", memberName);
                member.put("value", memberValue);

                // 使用 dimensionNumber 作为唯一标识符
                if (dimensionMap.containsKey(dimensionNumber)) {
                    // 如果已存在，则添加到数组中
                    FourTuple<String, String, JSONObject, List<JSONObject>> existingTuple = dimensionMap.get(dimensionNumber);
                    // A member is added only when no existing member has both the same name and
                    // the same value.
                    boolean b = existingTuple.item4.stream()
                            .anyMatch(e -> memberName.equals(e.getString("name"))
                                    && memberValue.equals(e.getString("value")));
                    if (!b) {
                        existingTuple.item4.add(member);
                    }
                } else {
                    // 如果不存在，则新建四元组并添加到 Map 中
                    List<JSONObject> members = new ArrayList<>();
                    // A new dimension starts its member list with this member.
                    members.add(member);
                    FourTuple<String, String, JSONObject, List<JSONObject>> newTuple = new FourTuple<>(
                            dimensionNumber, dimensionName, dimensionIdObj, members);
                    dimensionMap.put(dimensionNumber, newTuple);
                }
            });
        }
        // Filters follow the map's iteration order, not the order of the rows.
        dimensionList.addAll(dimensionMap.values());

        for (FourTuple<String, String, JSONObject, List<JSONObject>> dimension : dimensionList) {
            String dimNum = dimension.item1;
            String dimName = dimension.item2;
            JSONObject idInfo = dimension.item3;
            String dimensionId = idInfo.getString("dimensionId");
            String dimensionType = idInfo.getString("dimensionType");
            List<JSONObject> values = dimension.item4;
            // 判断是否需要过滤掉某些类型的维度
            if (values.size() <= 1 && "0,1".contains(dimensionType) && dimensionList.size() > 3) {
                continue;
            }
            DimParam dimParam = new DimParam();
            dimParam.setDimId(dimensionId);
            dimParam.setDimNumber(dimNum);
            dimParam.setDimType(dimensionType);

            DimFilter dimFilter = new DimFilter();
            dimFilter.setNotSupportFilter(false);
            dimFilter.setMultiSelect(true);
            // A statistic dimension is marked "statistic_dim" and gets no preselected values; any
            // other dimension gets all of its members preselected.
            boolean contains = statisticDimension.contains(dimNum);
            dimFilter.setType(contains? "statistic_dim" : "normal_dim");
            dimFilter.setName(dimension.item2);
            // 如果是统计维度，则不设置选中值
            dimFilter.setSelectedValues(contains ? new JSONArray():
                    JSONArray.parseArray(JSON.toJSONString(values)));
            // filterValues always lists all members, so the front end can offer every value in
            // both cases.
            dimFilter.setParam(dimParam);
            dimFilter.setFilterValues(JSONArray.parseArray(JSON.toJSONString(values)));
            dimFilters.add(dimFilter);
        }


        return dimFilters;
    }


    /**
     * Groups the filters from each row's blood chart template by param.dimNumber. The first filter
     * of each dimension is kept and receives the filterValues of the later ones, skipping values
     * it already has. A row with no blood chart filters makes the loop throw; the caller catches
     * this.
     */
    private static JSONArray buildBloodFilters(List<Map<String,Object>> indexDatas,  JSONArray statisticDimension) {
        JSONArray dimFilters = new JSONArray();
        if(CollectionUtils.isEmpty(indexDatas)) {
            return dimFilters;
        }
        // Insertion order is not kept, so the merged filters come out in hash order.
        Map<String, List<JSONObject>> map = new HashMap<>(10);
        for (Map<String, Object> index : indexDatas) {
            JSONObject bloodChart = (JSONObject) Optional.ofNullable(index.get(IndexExcelEnum.bloodChart.getCode())).orElseGet(JSONObject::new);
            // The filters array is read from each row's template; a template without one makes
            // getJSONArray return null and the loop fail.
            JSONArray filters = bloodChart.getJSONArray("filters");
            for (int i = 0; i < filters.size(); i++) {
                JSONObject filter = filters.getJSONObject(i);
                JSONObject param = filter.getJSONObject("param");
                String dimNumber = param.getString("dimNumber");
                map.computeIfAbsent(dimNumber, k -> new ArrayList<>(1)).add(filter);
            }
        }
        for (Map.Entry<String, List<JSONObject>> entry : map.entrySet()) {
            List<JSONObject> values = entry.getValue();
            JSONObject filter = new JSONObject();
            for(int i =0;i < values.size(); i++) {
                JSONObject value = values.get(i);
                // The first filter object is reused and changed in place, so the row's own
                // template also ends up with the merged values.
                if(i==0){
                    filter = value;
                } else{
                   JSONArray exitsFilterValues = filter.getJSONArray("filterValues");
                   // Existing values are indexed by their "value" text, keeping the first when
                   // there are duplicates; the index is not updated while new values are added.
                   Map<String, JSONObject> exitsFilterValueMap = exitsFilterValues.stream().map(e -> (JSONObject) e)
                            .collect(Collectors.toMap((e -> e.getString("value")), e -> e, (e1, e2) -> e1));
                   JSONArray filterValues = value.getJSONArray("filterValues");
                   for (int k = 0; k < filterValues.size(); k++) {
                       JSONObject jsonObject = filterValues.getJSONObject(k);
                       // Only values whose "value" text is new to the first filter are appended.
                       if (!exitsFilterValueMap.containsKey(jsonObject.getString("value"))) {
                           exitsFilterValues.add(jsonObject);
                       }
                   }
                   //重新赋值
                    filter.put("filterValues", exitsFilterValues);
                }
            }
            dimFilters.add(filter);
        }
        return dimFilters;
    }

    /**
     * Starts from the first row's params object, changed in place, and replaces its "filters" with
     * the filters from every row's params merged per dimension number, in the same way as
     * buildBloodFilters.
     */
    private static JSONObject buildBloodParams(List<Map<String,Object>> indexDatas,  JSONArray statisticDimension) {
        JSONObject bloodParams = new JSONObject();
        JSONArray dimFilters = new JSONArray();
        Map<String, List<JSONObject>> map = new HashMap<>(10);
        for (Map<String, Object> index : indexDatas) {
            JSONObject bloodChart = (JSONObject) Optional.ofNullable(index.get(IndexExcelEnum.bloodChart.getCode())).orElseGet(JSONObject::new);
            JSONObject params = bloodChart.getJSONObject("params");
            // Only the first row's params become the base; later rows add filter values only.
            if(bloodParams.isEmpty()) {
                bloodParams = params;
            }
            // Each row's params needs a filters array; a missing one throws, and the caller logs
            // it and keeps empty params.
            JSONArray filters = params.getJSONArray("filters");
            for (int i = 0; i < filters.size(); i++) {
                JSONObject filter = filters.getJSONObject(i);
                JSONObject param = filter.getJSONObject("param");
                String dimNumber = param.getString("dimNumber");
                map.computeIfAbsent(dimNumber, k -> new ArrayList<>(1)).add(filter);
            }
        }
        for (Map.Entry<String, List<JSONObject>> entry : map.entrySet()) {
            List<JSONObject> values = entry.getValue();
            JSONObject filter = new JSONObject();
            for(int i =0;i < values.size(); i++) {
                JSONObject value = values.get(i);
                if(i==0){
                    filter = value;
                } else{
                    JSONArray exitsFilterValues = filter.getJSONArray("filterValues");
                    Map<String, JSONObject> exitsFilterValueMap = exitsFilterValues.stream().map(e -> (JSONObject) e)
                            .collect(Collectors.toMap((e -> e.getString("value")), e -> e, (e1, e2) -> e1));
                    JSONArray filterValues = value.getJSONArray("filterValues");
                    for (int k = 0; k < filterValues.size(); k++) {
                        JSONObject jsonObject = filterValues.getJSONObject(k);
                        if (!exitsFilterValueMap.containsKey(jsonObject.getString("value"))) {
                            exitsFilterValues.add(jsonObject);
                        }
                    }
                    //重新赋值
                    filter.put("filterValues", exitsFilterValues);
                }
            }
            dimFilters.add(filter);
        }
        // The merged list replaces the base params' filters and is written into the first row's
        // template as well.
        bloodParams.put("filters", dimFilters);
        return bloodParams;
    }

    /**
     * Gives the filter handler name used by the chart cards; tableDesigner replaces it with its
     * own download, sort and filter handlers.
     */
    private static JSONObject buildFilterEvent() {
        JSONObject invokeObj = new JSONObject();
        invokeObj.put("filter", "dimension.diagram.filter");
        return invokeObj;
    }
}
