/*
 * Turns a list of indicator data maps into nested JSON for a prompt, and separately renders value
 * trees as plain text. transformChinese drops empty entries, then groupIndexFn groups the maps by
 * organization plus period. dgGroup then splits each group recursively by the remaining
 * dimensions. At the leaves, transform cleans each map with dataHandle and removeHandle, renames
 * its keys to display names, appends units, and orders the values. The maps are mutated along the
 * way: prefixed dimension keys are added to them during grouping and removed again before output.
 * transformValueTree and convertNodeToString form a separate text path that emits one sentence per
 * value-tree node.
 */
package kd.fi.psa.assistant.business.workflow.actions.render.statistic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.psa.assistant.common.enums.AgentIndexEnum;
import kd.fi.psa.assistant.common.enums.ChartUnitEnum;
import kd.fi.psa.assistant.common.enums.EvaluationTypeEnum;
import kd.fi.psa.assistant.common.enums.IndexExcelEnum;
import kd.fi.psa.assistant.common.enums.VariationTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * prompt数据过滤工具类
 */
public class PromptDataFilterUtil {
    /**
     * Used only by transformValueTree, to log each value tree it reads.
     */
    private final static Log log = LogFactory.getLog(PromptDataFilterUtil.class);

    /**
     * Prepended to dimension numbers to form temporary grouping keys in the data maps; it keeps
     * them apart from the maps' own keys as long as no real key starts with it.
     */
    private final static String prefix = "other!@#_";

    /**
     * Expects allDimension, where a map carries it, to be a JSONArray; a map without it adds no
     * dimensions. The output's top-level keys are organization/period labels.
     */
    public static JSONObject transformChinese(List<Map<String, Object>> originalIndexDatas) {
        JSONObject result = new JSONObject();
        // removeEmptyValues builds new outer maps, so the grouping keys added and removed later
        // never reach the caller's maps; nested JSON values are still shared with the caller.
        List<Map<String, Object>> indexDatas = originalIndexDatas.stream()
                .filter(Objects::nonNull)
                .map(PromptDataFilterUtil::removeEmptyValues)
                .filter(map -> !map.isEmpty())
                .collect(Collectors.toList());
        // Only the grouped data (item2) is used; the chosen other-dimension key in item1 is
        // dropped here.
        Tuple<String, Map<String, Map<String, Object>>> tuple = groupIndexFn(indexDatas);
        Map<String, Map<String, Object>> groupData = tuple.item2;
        // Round-tripping through a JSON string turns the nested Map/JSONArray structure into a
        // JSONObject.
        return JSONObject.parseObject(JSON.toJSONString(groupData));
    }

    /**
     * 去除Map中值为空的entry（实际值保留，指标编码和值标签去除）
     *
     * @param map 输入参数
     * @return 去除了空值的新Map
     */
    private static Map<String, Object> removeEmptyValues(Map<String, Object> map) {
        // A null map becomes an empty map, which transformChinese then filters out.
        if (map == null) {
            return Collections.emptyMap();
        }

        // actualValue is kept even when empty, and indexNumber and valueLabel are always dropped.
        // Other entries go when they are null, blank strings, or empty collections, maps or
        // arrays. Example: {"a":"  ","b":[]} becomes {} and is filtered out.
        return map.entrySet().stream()
                .filter(entry -> {
                    Object key = entry.getKey();
                    // 保留实际值
                    if (IndexExcelEnum.actualValue.getCode().equals(key)) {
                        return true;
                    }
                    if ("indexNumber".equals(key)) {
                        return false;
                    }
                    if (IndexExcelEnum.valueLabel.getCode().equals(key)) {
                        return false;
                    }
                    Object value = entry.getValue();
                    if (value == null) {
                        return false;
                    }
                    if (value instanceof String && ((String) value).trim().isEmpty()) {
                        return false;
                    }
                    if (value instanceof Collection && ((Collection<?>) value).isEmpty()) {
                        return false;
                    }
                    if (value instanceof Map && ((Map<?, ?>) value).isEmpty()) {
                        return false;
                    }
                    if (value.getClass().isArray() && Array.getLength(value) == 0) {
                        return false;
                    }
                    return true;
                })
                .collect(() -> new HashMap<String, Object>(), (m, entry) -> m.put(entry.getKey(), entry.getValue()), HashMap::putAll);
    }

    /**
     * Keys listed here get chart unit and suffix unit text appended to their value in transform;
     * every other key is left as is.
     */
    private static Boolean needUnit(String key) {
        List<String> list = Arrays.asList(
                IndexExcelEnum.actualValue.getCode(),
                IndexExcelEnum.yearGrowValue.getCode(),
                IndexExcelEnum.yearGrowValue.getCode(),
                IndexExcelEnum.monthGrowValue.getCode(),
                IndexExcelEnum.budgetTargetValue.getCode(),
                IndexExcelEnum.regulatoryObjectives.getCode(),
                IndexExcelEnum.indexIndustryMedian.getCode(),
                IndexExcelEnum.indIndusMedYearChange.getCode(),
                IndexExcelEnum.indIndusMedYearChangeRate.getCode(),
                IndexExcelEnum.yearGrowValueDiff.getCode(),
                IndexExcelEnum.monthGrowValueDiff.getCode(),
                IndexExcelEnum.budgetExcuteDeviation.getCode()
        );
        return list.contains(key);
    }


    /**
     * 数据处理
     *
     * @param map
     */
    private static void dataHandle(Map<String, Object> map, String otherKey) {
        // 剪枝指标值树
        Object croppingValueTreeObj = map.get(IndexExcelEnum.croppingValueTree.getCode());
        // The value tree is re-serialized into a JSONArray so that any list form is accepted, and
        // convertValueTree replaces its nodes with renamed copies.
        if (Objects.nonNull(croppingValueTreeObj)) {
            JSONArray croppingValueTree = JSONArray.parseArray(JSON.toJSONString(croppingValueTreeObj));
            List<JSONObject> croppingValueTreeList = convertValueTree(croppingValueTree);
            map.put(IndexExcelEnum.croppingValueTree.getCode(), JSONArray.parseArray(JSON.toJSONString(croppingValueTreeList)));
        }
        // 剪枝到三级剪枝指标值树
        Object croppingThreeValueTreeObj = map.get(IndexExcelEnum.croppingThreeValueTree.getCode());
        if (Objects.nonNull(croppingThreeValueTreeObj)) {
            JSONArray croppingThreeValueTree = JSONArray.parseArray(JSON.toJSONString(croppingThreeValueTreeObj));
            List<JSONObject> croppingValueTreeList = convertValueTree(croppingThreeValueTree);
            map.put(IndexExcelEnum.croppingThreeValueTree.getCode(), JSONArray.parseArray(JSON.toJSONString(croppingValueTreeList)));
        }
        // 维度信息
        // 其他维度 会根据这个去分组
        map.remove(IndexExcelEnum.otherDimension.getCode());

        // 全部维度  替换成其他现有的维度
        Object allDimension = map.get(IndexExcelEnum.allDimension.getCode());
        // otherKey is a dimension number without the prefix. The name of the matching allDimension
        // entry is stored under "otherDim"; e.g. otherKey "D3" with entry
        // {dimensionNumber:"D3",name:"East"} gives otherDim="East".
        if (Objects.nonNull(allDimension) && StringUtils.isNotEmpty(otherKey)) {
            JSONArray allDimensionArr = JSONArray.parseArray(JSON.toJSONString(allDimension));
            for (int i = 0; i < allDimensionArr.size(); i++) {
                JSONObject jsonObject = allDimensionArr.getJSONObject(i);
                String dimensionNumber = jsonObject.getString("dimensionNumber");
                if (dimensionNumber.equals(otherKey)) {
                    map.put("otherDim", jsonObject.getString("name"));
                    break;
                }
            }
        }
        // allDimension is removed only after the otherDim lookup above has used it, so it never
        // reaches the output.
        map.remove(IndexExcelEnum.allDimension.getCode());

        // 衍生指标
        Object deriveIndex = map.get(IndexExcelEnum.deriveIndex.getCode());
        // removeIndexItem runs first so that industry-rank keys are stripped from the map before
        // the derive-index list replaces its own entry.
        if (Objects.nonNull(deriveIndex)) {
            JSONArray deriveIndexArr = JSONArray.parseArray(JSON.toJSONString(deriveIndex));
            removeIndexItem(map, deriveIndexArr);
            JSONArray jsonArray = convertDeriveIndex(deriveIndexArr);
            map.put(IndexExcelEnum.deriveIndex.getCode(), jsonArray);
        }
    }


    /**
     * 分组默认规则：组织/期间 -> 最少条数的维度 -> ... -> 其他维度列表
     *
     * @param indexDatas
     * @return
     */
    private static Tuple<String, Map<String, Map<String, Object>>> groupIndexFn(List<Map<String, Object>> indexDatas) {
        // 默认组织/期间/最后一个维度
        Map<String, Set<String>> dimensionMap = new HashMap<>(10);
        // For every dimension whose type is not "0" or "1", records the distinct names across all
        // maps, and writes each map's name under the prefixed dimension key so it can be removed
        // later.
        for (Map<String, Object> index : indexDatas) {
            JSONArray allDimension = (JSONArray) index.get(IndexExcelEnum.allDimension.getCode());
            if (allDimension == null) {
                continue;
            }
            for (Object o : allDimension) {
                JSONObject jsonObject = (JSONObject) o;
                String dimensionType = jsonObject.getString("dimensionType");
                if (Objects.equals("0", dimensionType) || Objects.equals("1", dimensionType)) {
                    continue;
                }
                String dimensionNumber = prefix + jsonObject.getString("dimensionNumber");
                String name = jsonObject.getString("name");
                dimensionMap.computeIfAbsent(dimensionNumber, k -> new HashSet<>()).add(name);
                index.put(dimensionNumber, name);
            }
        }
        // Sorted by ascending count of distinct names, so the coarsest dimension is the top
        // grouping level; ties follow HashMap iteration order. Example: D1 has 2 names, D3 has 3
        // and D2 has 5, giving [D1, D3, D2].
        List<String> dimensionKeys = dimensionMap.entrySet().stream()
                .sorted(Comparator.comparingInt((Map.Entry<String, Set<String>> e) -> e.getValue().size()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        // Copied before the last key is removed, so the copy lists every prefixed key, including
        // the other dimension, for cleanup in transform and below.
        List<String> dimensionKeyCopy = new ArrayList<>(dimensionKeys);
        String otherDim = "";
        // 固定取最后一个维度作为其他维度
        if (dimensionKeys.size() > 1) {
            // With two or more dimensions, the one with the most distinct names (D2 above) is kept
            // out of the grouping and its unprefixed number becomes otherDim. With only one
            // dimension, that dimension is still used for grouping.
            otherDim = dimensionKeys.remove(dimensionKeys.size() - 1).replace(prefix, "");
        }

        // The grouping key concatenates the organization and period values with no separator; a
        // missing value contributes "null".
        Map<String, List<Map<String, Object>>> opGroupMap = indexDatas.stream()
                .collect(
                        Collectors.groupingBy(e -> e.get(IndexExcelEnum.orgnazition.getCode()) + "" + e.get(IndexExcelEnum.period.getCode()))
                );
        Map<String, Map<String, Object>> groupValues = new HashMap<>(1);
        for (Map.Entry<String, List<Map<String, Object>>> entry : opGroupMap.entrySet()) {
            List<Map<String, Object>> opGroupList = entry.getValue();
            if (CollectionUtils.isEmpty(opGroupList)) {
                continue;
            }
            // 取组织 期间 数据
            JSONArray allDim = (JSONArray) opGroupList.get(0).get(IndexExcelEnum.allDimension.getCode());
            Object changeType = opGroupList.get(0).get(IndexExcelEnum.changeType.getCode());
            StringBuilder opBuilder = new StringBuilder();
            // Only type "0" (read as orgDim) and type "1" (read as periodDim) entries are kept; on
            // a duplicate type the first entry wins.
            Map<String, JSONObject> dimMap = allDim == null ? new HashMap<>() : allDim.stream()
                    .map(o -> (JSONObject) o)
                    .filter(o -> Objects.equals("0", o.getString("dimensionType")) || Objects.equals("1", o.getString("dimensionType")))
                    .collect(Collectors.toMap(e -> e.getString("dimensionType"), e -> e, (v1, v2) -> v1));
            JSONObject orgDim = dimMap.get("0");
            if (Objects.nonNull(orgDim)) {
                opBuilder.append(orgDim.getString("dimensionName"));
                opBuilder.append(":");
                opBuilder.append(orgDim.getString("name"));
                opBuilder.append(";");
            }
            JSONObject periodDim = dimMap.get("1");
            if (Objects.nonNull(periodDim)) {
                opBuilder.append(periodDim.getString("dimensionName"));
                opBuilder.append(":");
                opBuilder.append(periodDim.getString("name"));
                // When changeType equals the THIS_YEAR name, the localized year-to-date suffix is
                // appended after the period name.
                if (VariationTypeEnum.THIS_YEAR.getName().equals(changeType)) {
                    String yearStr = ResManager.loadKDString("年累计", "PromptDataFilterUtil_0", "fi-psa-assistant", new Object[]{});
                    opBuilder.append(yearStr);
                }
                opBuilder.append(";");
            }

            // 维度值拼接的key
            Map<String, Object> stringObjectMap = dgGroup(new ArrayList<>(dimensionKeys), opGroupList, otherDim, dimensionKeyCopy);
            // The label has the form "orgDimName:orgName;periodDimName:periodName;". Two groups
            // that build the same label overwrite each other, the later one winning.
            groupValues.put(opBuilder.toString(), stringObjectMap);
        }
        // clean
        indexDatas.stream().forEach(e -> dimensionKeyCopy.stream().forEach(k -> e.remove(k)));
        return Tuple.create(otherDim, groupValues);
    }




    // 按维度递归分组，输出map结构
    private static Map<String, Object> dgGroup(List<String> dimensionKeys, List<Map<String, Object>> groupList, String otherDimKey, List<String> dimensionKeyCopy) {
        // Result shape for keys [D1, D3]: {"Dim1:a":{"Dim3:x":[rows...]}}; each level's keys are
        // "dimensionName:name".
        Map<String, Object> resultMap = new HashMap<>();

        // 空集合
        if (CollectionUtils.isEmpty(groupList)) {
            return resultMap;
        }

        // 无分组维度,直接转换
        if (CollectionUtils.isEmpty(dimensionKeys)) {
            resultMap.put("", transform(otherDimKey, groupList, dimensionKeyCopy));
            return resultMap;
        }
        String currentKey = dimensionKeys.get(0);
        List<String> remainingKeys = dimensionKeys.subList(1, dimensionKeys.size());

        // Rows lacking allDimension, or lacking the current dimension, are grouped under "".
        Map<String, List<Map<String, Object>>> grouped = groupList.stream()
                .collect(Collectors.groupingBy(e -> {
                    JSONArray allDimension = (JSONArray) e.get(IndexExcelEnum.allDimension.getCode());
                    if (allDimension == null) {
                        return "";
                    }
                    List<JSONObject> dimension = allDimension.stream()
                            .map(o -> (JSONObject) o)
                            // 这里取维度时都要加上之前加的前缀
                            .filter(o -> Objects.equals(currentKey, prefix + o.getString("dimensionNumber")))
                            .collect(Collectors.toList());
                    if (CollectionUtils.isEmpty(dimension)) {
                        return "";
                    }
                    return dimension.get(0).getString("dimensionName")
                            + ":"
                            + dimension.get(0).getString("name");
                }));

        // 剩余维度为空
        if (CollectionUtils.isEmpty(remainingKeys)) {
            grouped.forEach((k, v) -> {
                resultMap.put(k, transform(otherDimKey, v, dimensionKeyCopy));
            });
            return resultMap;
        }

        // Each group is split again by the remaining dimensions.
        grouped.forEach((groupKey, groupItems) -> {
            // 递归处理子组
            Map<String, Object> subTree = dgGroup(remainingKeys, groupItems, otherDimKey, dimensionKeyCopy);
            if (!subTree.isEmpty()) {
                resultMap.put(groupKey, subTree);
            } else {
                // 叶子节点时
                resultMap.put(groupKey, transform(otherDimKey, groupItems, dimensionKeyCopy));
            }
        });
        return resultMap;
    }


    /**
     * Converts each row in place and then copies it into a display-name JSON object; the rows
     * themselves are mutated.
     */
    private static JSONArray transform(String otherKey, List<Map<String, Object>> indexList, List<String> dimensionKeyCopy) {
        JSONArray data = new JSONArray();
        for (Map<String, Object> index : indexList) {
            // Removes the temporary keys first, so they are neither renamed nor sent to the
            // output.
            dimensionKeyCopy.stream().forEach(e -> index.remove(e));
            dataHandle(index, otherKey);
            removeHandle(index);
            // 英文转为中文
            JSONObject askIndexData = new JSONObject();
            index.forEach((k, v) -> {
                // Codes with no display name keep their original key (see the put below).
                String name = IndexExcelEnum.getName(k);
                Object value = v;
                try {
                    // Example: value 12.5 with chartunit resolving to PERCENT and suffixunit "x"
                    // becomes "12.5x"; any other unit adds its name before the suffix. Any
                    // exception in here leaves the raw value.
                    if (needUnit(k)) {
                        String chartunit = (String) Optional.ofNullable(index.get("chartunit"))
                                .orElseGet(() -> "");
                        ChartUnitEnum chartUnitEnum = ChartUnitEnum.getChartUnitEnum(chartunit);
                        String unit = "";
                        if (!Objects.equals(chartUnitEnum, ChartUnitEnum.PERCENT)) {
                            unit = chartUnitEnum.getName();
                        }
                        String suffixunit = (String) Optional.ofNullable(index.get("suffixunit"))
                                .orElseGet(() -> "");
                        value = v + unit + suffixunit;
                    }
                } catch (Exception e) {
                }
                askIndexData.put(StringUtils.isEmpty(name) ? k : name, value);
            });
            // 剔除重复数据
            removeRepeatData(askIndexData);
            // 数据排序：字符串值在前，其他值在后
            Map<String, Object> stringObjectMap = sortJsonByValue(askIndexData);
            data.add(stringObjectMap);
        }
        return data;
    }

    /**
     * Removes by code, so it must run before the keys are renamed.
     */
    private static void removeHandle(Map<String, Object> map) {
        map.remove(IndexExcelEnum.indIndusMedYearChange.getCode());
        map.remove(IndexExcelEnum.indEvaluationWeight.getCode());
        map.remove(IndexExcelEnum.indexIndustryMedianTrend.getCode());
        map.remove(IndexExcelEnum.dimension.getCode());
        map.remove(IndexExcelEnum.singDimWtdScoreInd.getCode());
    }

    /**
     * 维度组合
     *
     * @param map
     * @return
     */
    public static String dimCombine(Map<String, Object> map) {
        // Builds the dimension text that transformValueTree uses as a de-duplication key and
        // header.
        String changeType = (String) Optional.ofNullable(map.get(IndexExcelEnum.changeType.getCode()))
                .orElseGet(() -> "");
        // 所有维度
        Object allDimension = map.get(IndexExcelEnum.allDimension.getCode());
        StringBuilder dimensionStr = new StringBuilder();
        if (Objects.nonNull(allDimension)) {
            JSONArray allDimensionArr = JSONArray.parseArray(JSON.toJSONString(allDimension));
            for (int i = 0; i < allDimensionArr.size(); i++) {
                JSONObject dimension = allDimensionArr.getJSONObject(i);
                String dimensionType = dimension.getString("dimensionType");
                StringBuilder sb = new StringBuilder();
                String name = dimension.getString("name");
                sb.append(name);
                // The year-to-date suffix is added only for a type "1" entry when changeType
                // equals the THIS_YEAR name.
                if ("1".equals(dimensionType) && VariationTypeEnum.THIS_YEAR.getName().equals(changeType)) {
                    String yearStr = ResManager.loadKDString("年累计", "PromptDataFilterUtil_0", "fi-psa-assistant", new Object[]{});
                    sb.append(yearStr);
                }
                String dimensionName = dimension.getString("dimensionName");
                // Each entry's dimension name follows its value, and a full-width semicolon
                // follows only the last entry. Example: A of dimension X, then B of Y give "AXBY；".
                if (i != allDimensionArr.size() - 1) {
                    sb.append(dimensionName);
                } else {
                    sb.append(dimensionName).append("；");
                }
                dimensionStr.append(sb);
            }
        }
        return dimensionStr.toString();
    }

    /**
     * Each element must be a JSONObject; children are handled through recursion in
     * convertValueTreeNode.
     */
    public static List<JSONObject> convertValueTree(JSONArray valueTree) {
        return valueTree.stream()
                .map(e -> (JSONObject) e)
                .map(PromptDataFilterUtil::convertValueTreeNode)
                .collect(Collectors.toList());
    }

    /**
     * Only the keys handled in the switch are copied under localized labels; every other key is
     * dropped.
     */
    private static JSONObject convertValueTreeNode(JSONObject node) {
        if (node == null) {
            return new JSONObject();
        }

        JSONObject convertedNode = new JSONObject();
        for (Map.Entry<String, Object> entry : node.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            switch (key) {
                case "title":
                    convertedNode.put(ResManager.loadKDString("名称", "PromptDataFilterUtil_1", "fi-psa-assistant", new Object[]{}), value);
                    break;
                case "value":
                    convertedNode.put(ResManager.loadKDString("值", "PromptDataFilterUtil_2", "fi-psa-assistant", new Object[]{}), value);
                    break;
                case "formulaText":
                    convertedNode.put(ResManager.loadKDString("计算公式", "PromptDataFilterUtil_3", "fi-psa-assistant", new Object[]{}), value);
                    break;
                // Every "+" becomes the localized rise text and every "-" the localized fall text;
                // e.g. "+5%" becomes the rise label followed by "5%".
                case "yoy":
                    if (Objects.nonNull(value)) {
                        String xj = ResManager.loadKDString("下降", "PromptDataFilterUtil_4", "fi-psa-assistant", new Object[]{});
                        String ss = ResManager.loadKDString("上升", "PromptDataFilterUtil_5", "fi-psa-assistant", new Object[]{});
                        // 替换value中所有的"+"为“ss”
                        value = (value + "").replace("+", ss);
                        value = (value + "").replace("-", xj);
                    }
                    convertedNode.put(ResManager.loadKDString("同比", "PromptDataFilterUtil_6", "fi-psa-assistant", new Object[]{}), value);
                    break;
                case "qoq":
                    if (Objects.nonNull(value)) {
                        String xj = ResManager.loadKDString("下降", "PromptDataFilterUtil_4", "fi-psa-assistant", new Object[]{});
                        String ss = ResManager.loadKDString("上升", "PromptDataFilterUtil_5", "fi-psa-assistant", new Object[]{});
                        // 替换value中所有的"+"为“ss”
                        value = (value + "").replace("+", ss);
                        value = (value + "").replace("-", xj);
                    }
                    convertedNode.put(ResManager.loadKDString("环比", "PromptDataFilterUtil_7", "fi-psa-assistant", new Object[]{}), value);
                    break;
                case "commentType":
                    // A null evaluation type falls back to the NODEFINE code before the label
                    // lookup.
                    if (Objects.isNull(value)) {
                        value = EvaluationTypeEnum.NODEFINE.getCode();
                    }
                    String label = EvaluationTypeEnum.getLabel(value + "");
                    convertedNode.put(ResManager.loadKDString("指标评价类型", "PromptDataFilterUtil_8", "fi-psa-assistant", new Object[]{}), label);
                    break;
                case "children":
                    // Children are converted only when they are a List; otherwise the key is
                    // omitted.
                    if (value instanceof List) {
                        convertedNode.put(ResManager.loadKDString("子节点", "PromptDataFilterUtil_9", "fi-psa-assistant", new Object[]{}), convertValueTree((JSONArray) value));
                    }
                    break;
            }
        }
        return convertedNode;
    }

    /**
     * Builds the name/value pairs shown for the derived indicators.
     */
    private static JSONArray convertDeriveIndex(JSONArray deriveIndex) {
        JSONArray newDeriveIndex = new JSONArray();
        for (int i = 0; i < deriveIndex.size(); i++) {
            JSONObject jsonObject = deriveIndex.getJSONObject(i);
            JSONObject newJsonObject = new JSONObject();
            newJsonObject.put(ResManager.loadKDString("指标名称", "PromptDataFilterUtil_10", "fi-psa-assistant", new Object[]{}), jsonObject.getString("name"));
            //指标单位转换
            String value = Optional.ofNullable(jsonObject.getString("value"))
                    .orElseGet(() -> "");
            // An entry with an empty value is skipped entirely, so its name is not emitted either.
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            String chartunit = jsonObject.getString("chartunit");
            String unit = "";
            // 获取单位
            ChartUnitEnum chartUnitEnum = ChartUnitEnum.getChartUnitEnum(chartunit);
            // The PERCENT unit adds no unit name; the suffix unit is still appended. Example:
            // "3.1" with a percent chart unit and suffix "x" gives "3.1x".
            if (!Objects.equals(chartUnitEnum, ChartUnitEnum.PERCENT)) {
                unit = chartUnitEnum.getName();
            }
            String suffixunit = Optional.ofNullable(jsonObject.getString("suffixunit"))
                    .orElseGet(() -> "");
            unit += suffixunit;
            value = value + unit;
            newJsonObject.put(ResManager.loadKDString("指标值", "PromptDataFilterUtil_11", "fi-psa-assistant", new Object[]{}), value);
            newDeriveIndex.add(newJsonObject);
        }
        return newDeriveIndex;
    }

    private static void removeIndexItem(Map<String, Object> map, JSONArray deriveIndexArr) {
        for (int i = 0; i < deriveIndexArr.size(); i++) {
            JSONObject deriveIndex = deriveIndexArr.getJSONObject(i);
            // Rank keys are removed only for an industry-ranking derived index whose fetchtype is
            // "1"; any one such entry is enough.
            if (!StringUtils.isEmpty(deriveIndex.getString("deriveIndextype")) && deriveIndex.getString("deriveIndextype").equals(AgentIndexEnum.INDUSTRYRANKING.getValue())) {
                if ("1".equals(deriveIndex.getString("fetchtype"))) {
                    // 移除行业排名相关的key
                    map.remove(IndexExcelEnum.indexIndustryRank.getCode());
                    map.remove(IndexExcelEnum.lastIndexIndustryRank.getCode());
                    map.remove(IndexExcelEnum.indexIndustryRankScore.getCode());
                    map.remove(IndexExcelEnum.industryRankChange.getCode());
                    map.remove(IndexExcelEnum.industryRankChangeTrend.getCode());
                }
            }
        }
    }

    /**
     * Returns a LinkedHashMap so the string-first order is kept when the result is serialized.
     */
    private static Map<String, Object> sortJsonByValue(JSONObject askIndexData) {
        Map<String, Object> stringMap = new LinkedHashMap<>(10);
        Map<String, Object> objMap = new LinkedHashMap<>(10);
        for (Map.Entry<String, Object> entry : askIndexData.entrySet()) {
            Object key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                stringMap.put(key.toString(), value);
            } else {
                objMap.put(key.toString(), value);
            }
        }
        stringMap.putAll(objMap);
        return stringMap;
    }

    /**
     * Removes by display name, since it runs after renaming; "value" is removed as a literal key.
     */
    private static void removeRepeatData(JSONObject map) {
        map.remove("value");
        map.remove(IndexExcelEnum.valueCategory.getName());
        map.remove(IndexExcelEnum.bloodChart.getName());
        map.remove(IndexExcelEnum.chartunit.getName());
        map.remove(IndexExcelEnum.suffixUnit.getName());
        map.remove(IndexExcelEnum.period.getName());
        map.remove(IndexExcelEnum.orgnazition.getName());
        map.remove(IndexExcelEnum.manageId.getName());
    }


    /**
     * 转换单个节点并递归处理子节点
     *
     * @param node   对象
     * @param result 输出结果
     * @param level  层级（0为根节点）
     */
    public static void convertNodeToString(JSONObject node, StringBuilder result, int level) {
        // Emits one sentence for the node, then a formula line if one is present, then recurses
        // into the children depth first, so the output is in pre-order.
        String title = node.getString("title");
        // emptyString turns null into "", so absent fields print as blanks in the template.
        String value = emptyString(node.getString("value"));
        String unit = emptyString(node.getString("unit"));
        // The unit is added only when a value exists; e.g. value "10" with unit "x" gives "10x".
        if (!StringUtils.isEmpty(value)) {
            value = value + unit;
        }
        String yoy = emptyString(node.getString("yoy"));
        String qoq = emptyString(node.getString("qoq"));
        String yoyUnit = emptyString(node.getString("yoyUnit"));
        String qoqUnit = emptyString(node.getString("qoqUnit"));
        String commentType = emptyString(node.getString("commentType"));
        String xj = ResManager.loadKDString("下降", "PromptDataFilterUtil_4", "fi-psa-assistant", new Object[]{});
        String ss = ResManager.loadKDString("上升", "PromptDataFilterUtil_5", "fi-psa-assistant", new Object[]{});
        // Example: yoy "-3.2" with yoyUnit "%" gives the fall label followed by "3.2%".
        if (!StringUtils.isEmpty(yoy)) {
            yoy = yoy.replace("+", ss);
            yoy = yoy.replace("-", xj);
            yoy = yoy + yoyUnit;
        }
        if (!StringUtils.isEmpty(qoq)) {
            qoq = qoq.replace("+", ss);
            qoq = qoq.replace("-", xj);
            qoq = qoq + qoqUnit;
        }
        if (StringUtils.isNotEmpty(node.getString("commentType"))) {
            commentType = EvaluationTypeEnum.getLabel(commentType);
        }
        // The template takes five %s slots in order: title, value, yoy, qoq and evaluation label.
        String str = ResManager.loadKDString("%s值是%s，同比%s，环比%s，指标评价类型：%s。", "PromptDataFilterUtil_12", "fi-psa-assistant", new Object[]{});
        String format = String.format(str,
                title
                , value
                , yoy
                , qoq
                , commentType
        );
        result.append(format).append("\n");
        // 添加[节点名称]=[计算公式]格式
        String formulaText = node.getString("formulaText");
        if (!StringUtils.isEmpty(formulaText)) {
            result.append(title).append("=").append(formulaText).append("\n");
        }
        // 递归处理子节点
        JSONArray children = node.getJSONArray("children");
        if (children != null && !children.isEmpty()) {
            for (int i = 0; i < children.size(); i++) {
                JSONObject child = children.getJSONObject(i);
                // Operator children are skipped; every other child is rendered one level deeper.
                if ("operator".equals(child.getString("type"))) {
                    //忽略运算符节点
                } else {
                    convertNodeToString(child, result, level + 1);
                }
            }
        }
    }

    /**
     * 转换价值树
     *
     * @param indexDatas
     * @param result
     */
    public static void transformValueTree(List<Map<String, Object>> indexDatas, StringBuilder result) {
        // Appends text to result; for each distinct dimension string, only the first map that has
        // a non-empty value tree is rendered.
        if (indexDatas.isEmpty()) {
            return;
        }
        Set<String> dimSet = new HashSet<>(10);
        for (Map<String, Object> map : indexDatas) {
            // A missing tree becomes an empty array, and that map is then skipped.
            JSONArray analysisValueTree = (JSONArray) Optional.ofNullable(map.get(IndexExcelEnum.analysisValueTree.getCode()))
                    .orElseGet(() -> new JSONArray());
            log.info("<cwzdfx>--价值树数据：{}", analysisValueTree);
            if (analysisValueTree.isEmpty()) {
                continue;
            }
            String dimStr = PromptDataFilterUtil.dimCombine(map);
            // The dimCombine string is the de-duplication key, so later maps with the same
            // dimensions are ignored.
            if (dimSet.contains(dimStr)) {
                // 重复维度值下不处理
                continue;
            }
            dimSet.add(dimStr);
            // The header is appended without a line break, so it runs straight into the first node
            // sentence.
            result.append(dimStr);
            for (int i = 0; i < analysisValueTree.size(); i++) {
                PromptDataFilterUtil.convertNodeToString(analysisValueTree.getJSONObject(i), result, 0);
            }
        }
    }

    /**
     * Maps null and "" to ""; any other string is returned unchanged.
     */
    private static String emptyString(String originalText) {
        if (StringUtils.isEmpty(originalText)) {
            return "";
        }
        return originalText;
    }
}
