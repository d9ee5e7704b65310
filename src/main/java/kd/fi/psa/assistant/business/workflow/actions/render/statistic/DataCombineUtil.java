/*
 * Combines result records that share the same askIndexName and the same dimension set into one
 * record per group. mergeMaps buckets records first by askIndexName, then by a key made from that
 * name plus the dimensionId values of the first index entry. Each bucket goes to justMerge, which
 * repeatedly pairs records through mergeTwoMaps. mergeTwoMaps concatenates the index and chart
 * lists sorted by period and joins the id and name lists inside periods. Buckets are rewritten in
 * place and then flattened into the returned list.
 */
package kd.fi.psa.assistant.business.workflow.actions.render.statistic;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;

public class DataCombineUtil {

    /**
     * 加工相同维度的数据
     *
     * @param originalList 需要加工的数据
     * @return 加工后的数据
     */
    public static List<Map<String, Object>> mergeMaps(List<Map<String, Object>> originalList) {
        // Lists of zero or one record come back as the same instance with no checks, so a lone
        // record without index data survives here but would be dropped in a larger list.
        if (originalList.size() < 2) {
            return originalList;
        }

        //按askIndexName分组，获取到当前不同askIndexName的数据
        Map<String, List<Map<String, Object>>> groupedByIndex = originalList.stream()
                .collect(Collectors.groupingBy(map -> (String) map.get("askIndexName")));

        // 再细分按维度分组
        //指标1    [维度1]
        //指标1    [维度2]
        //指标2    [维度1]
        Map<String, List<Map<String, Object>>> maps = new HashMap<>(groupedByIndex.size());
        //取到不同指标分组的记录
        for (Map.Entry<String, List<Map<String, Object>>> indexGroup : groupedByIndex.entrySet()) {
            //按指标分组后的数据集
            List<Map<String, Object>> indexGroupList = indexGroup.getValue();
            //取出指标名称
            String key = indexGroup.getKey();

            for (int k = 0; k < indexGroupList.size(); k++) {
                Map<String, Object> map = indexGroupList.get(k);
                List<Map<String, Object>> indexList = (List<Map<String, Object>>) map.get("index");
                Map<String, Object> index;

                // Records whose index list is null or empty never reach a bucket, so they are
                // absent from the returned list.
                if (CollectionUtils.isEmpty(indexList)) {
                    continue;
                }
                index = indexList.get(0);
                // Only the first index entry decides the key; a missing allDimension leaves just
                // the indicator name as the key.
                JSONArray allDimension = (JSONArray) Optional.ofNullable(index.get("allDimension")).orElseGet(() -> new JSONArray());
                StringBuilder sb = new StringBuilder();
                // The key is the name followed directly by each dimensionId with no separator. For
                // example, name "rev" with dimensions "d1" and "d2" gives "revd1d2".
                sb.append(key);
                for (int i = 0; i < allDimension.size(); i++) {
                    JSONObject dim = allDimension.getJSONObject(i);
                    sb.append(dim.getString("dimensionId"));
                }
                //将同一指标，同一维组的数据分组
                maps.computeIfAbsent(sb.toString(), c -> new ArrayList<>()).add(map);
            }
        }

        // Groups come out in HashMap iteration order, not input order.
        List<Map<String, Object>> mergedList = new ArrayList<>();
        //对同一维度的的数据进行合并
        Set<Map.Entry<String, List<Map<String, Object>>>> entries = maps.entrySet();
        for (Map.Entry<String, List<Map<String, Object>>> entry : entries) {
            List<Map<String, Object>> value = entry.getValue();
            justMerge(value);
            mergedList.addAll(value);
        }
        return mergedList;
    }

    /**
     * 合并Map数据，期间字段合并，相加
     * A:10-1201期间
     * B:11-1202期间
     * 合并后A+B数据
     *
     * @param currentGroup 同一指标、同一维度的数据，合并结果直接写回该列表
     */
    private static void justMerge(List<Map<String, Object>> currentGroup) {
        // Each pass merges at most one pair and then rescans the changed list; the loop ends on
        // the first pass that finds no pair.
        boolean merged;
        do {
            merged = false;
            List<Integer> toRemove = new ArrayList<>();
            Map<String, Object> newMergedMap = null;

            // 在每次循环开始时，遍历当前组内的所有map对
            for (int i = 0; i < currentGroup.size(); i++) {
                for (int j = i + 1; j < currentGroup.size(); j++) {
                    Map<String, Object> map1 = currentGroup.get(i);
                    Map<String, Object> map2 = currentGroup.get(j);

                    // mergeTwoMaps as shown always returns a new map, so positions 0 and 1 merge
                    // on every pass. With [A,B,C], pass one leaves [C,AB], pass two leaves [C+AB],
                    // and pass three finds no pair, so every bucket ends as one record.
                    newMergedMap = mergeTwoMaps(map1, map2);
                    // 如果newMergedMap不为null，则表示可以合并。我们需要移除这两个元素并添加新的合并后的元素。
                    if (newMergedMap != null) {
                        // 从原始列表中移除这两个元素
                        // 确保先移除索引较大的元素，以避免改变后续元素的索引
                        toRemove.add(j);
                        // Removal is deferred until the loops end, so the scan never sees a
                        // shortened list.
                        toRemove.add(i);

                        // 因为我们有合并发生，所以需要重新开始整个过程以检查新合并的地图是否可以与其他地图合并
                        merged = true;
                        break; // 跳出内部循环
                    }
                }

                if (merged) {
                    break; // 跳出外部循环，开始新一轮循环
                }
            }

            // Removing the higher index first keeps the lower one valid. With i=0 and j=1,
            // removing 0 first would shift the second record to 0. The int loop variable selects
            // remove(int), not remove(Object).
            Collections.sort(toRemove, Collections.reverseOrder());
            for (int index : toRemove) {
                currentGroup.remove(index);
            }
            // 将新合并的地图添加到原始列表中（如果有合并发生）
            if (newMergedMap != null) {
                currentGroup.add(newMergedMap);
            }
            // 如果没有发生合并，则整个过程结束
        } while (merged);
    }

    /**
     * 合并两个 Map 数据，期间字段合并，相加
     * A:10-1201期间
     * B:11-1202期间
     * 合并后A+B数据
     *
     * @param map1 第一条数据
     * @param map2 第二条数据
     * @return 合并后的数据
     */
    private static Map<String, Object> mergeTwoMaps(Map<String, Object> map1, Map<String, Object> map2) {
        // This is a shallow copy of map1, so every key other than index, chart and periods keeps
        // map1's value, and nested objects stay shared with map1.
        Map<String, Object> mergedMap = new HashMap<>(map1);
        // 获取两个map中的index字段（类型为List<Map<String, Object>>）
        List<Map<String, Object>> indexList1 = (List<Map<String, Object>>) map1.get("index");
        List<Map<String, Object>> indexList2 = (List<Map<String, Object>>) map2.get("index");
        List<Map<String, Object>> mergedIndexList = new ArrayList<>();
        mergedIndexList.addAll(indexList1);
        mergedIndexList.addAll(indexList2);
        // Periods compare as strings, so "10" sorts before "9". Both lists must be non-null, and
        // every entry needs a non-null period or the sort throws.
        mergedIndexList.sort(Comparator.comparing(o -> (String) o.get("period")));
        mergedMap.put("index", mergedIndexList);

        // 获取两个map中的chart字段（类型为List<Map<String, Object>>）
        List<Map<String, Object>> chartList1 = (List<Map<String, Object>>) map1.get("chart");
        List<Map<String, Object>> chartList2 = (List<Map<String, Object>>) map2.get("chart");
        List<Map<String, Object>> mergedChartList = new ArrayList<>();
        mergedChartList.addAll(chartList1);
        mergedChartList.addAll(chartList2);
        mergedChartList.sort(Comparator.comparing(o -> (String) o.get("period")));
        mergedMap.put("chart", mergedChartList);

        // 获取两个map中的periods字段（类型为Map<String, Object>）
        Map<String, Object> periods1 = (Map<String, Object>) map1.get("periods");
        Map<String, Object> periods2 = (Map<String, Object>) map2.get("periods");
        // periods is map1's own object, not a copy, so the puts below change map1 as well.
        Map<String, Object> periods = periods1;

        // Equal periods, including both null, are kept unchanged; otherwise both must be non-null
        // maps.
        if (!Objects.equals(periods1, periods2)) {
            //auxiliaryChartId 账簿id
            List<String> auxiliaryChartId1 = (List<String>) periods1.get("auxiliaryChartId");
            List<String> auxiliaryChartId2 = (List<String>) periods2.get("auxiliaryChartId");
            if (!Objects.equals(auxiliaryChartId1, auxiliaryChartId2)) {
                // map2's ids not already present are appended into map1's list in place, so ["a"]
                // and ["a","b"] give ["a","b"]. Names are joined only when the ids differ.
                auxiliaryChartId1.addAll(auxiliaryChartId2.stream().filter(id -> !auxiliaryChartId1.contains(id)).collect(Collectors.toList()));
                Collections.sort(auxiliaryChartId1);
                //auxiliaryChartName 账簿名称
                List<String> auxiliaryChartName1 = (List<String>) periods1.get("auxiliaryChartName");
                List<String> auxiliaryChartName2 = (List<String>) periods2.get("auxiliaryChartName");
                auxiliaryChartName1.addAll(auxiliaryChartName2.stream().filter(name -> !auxiliaryChartName1.contains(name)).collect(Collectors.toList()));
                Collections.sort(auxiliaryChartName1);
                periods.put("auxiliaryChartId", auxiliaryChartId1);
                periods.put("auxiliaryChartName", auxiliaryChartName1);
            }

            //combineId 核算维度值
            List<String> combineId1 = (List<String>) periods1.get("combineId");
            List<String> combineId2 = (List<String>) periods2.get("combineId");
            // Follows the same rule as the auxiliaryChart lists: combineId and combineName are
            // extended in place, without repeats, only when the id lists differ.
            if (!Objects.equals(combineId1, combineId2)) {
                combineId1.addAll(combineId2.stream().filter(id -> !combineId1.contains(id)).collect(Collectors.toList()));
                Collections.sort(combineId1);
                //combineName 核算维度名称
                List<String> combineName1 = (List<String>) periods1.get("combineName");
                List<String> combineName2 = (List<String>) periods2.get("combineName");
                combineName1.addAll(combineName2.stream().filter(name -> !combineName1.contains(name)).collect(Collectors.toList()));
                Collections.sort(combineName1);
                periods.put("combineId", combineId1);
                periods.put("combineName", combineName1);
            }
        }
        mergedMap.put("periods", periods);

        return mergedMap;
    }
}
