/*
 * Turns dimension filters into an IndexTreeDimFilter holding the query condition, the value kept
 * for each dimension and whether the filter still needs updating. The map overload resolves
 * dimension numbers to ids through dimensionMap and passes a list of QueryDimensionFilter to the
 * list overload. For each dimension, the list overload uses the user's first selected value, a
 * single dictionary value, the largest period value, or an in condition over all dictionary
 * values. It also narrows each filter's selected values to the one picked, so callers see the
 * choice on the objects they passed in.
 */
package kd.fi.psa.assistant.business.workflow.actions.trace;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.psa.assistant.common.pojo.Dimension;
import kd.fi.psa.assistant.common.pojo.IndexTreeDimFilter;
import kd.fi.psa.assistant.common.pojo.QueryDimensionFilter;
import kd.fi.psa.assistant.common.pojo.ValueName;

public class DimensionFilterHelper {

    private static final Log log = LogFactory.getLog(DimensionFilterHelper.class);

    /**
     * 维度过滤器 处理
     *
     * @param dimFilters     维度过滤器
     * @param dimensionMap   所有分析维度 key - 编码
     * @param periodNumber   期间维度的编码，不能为空或null
     */
    public static IndexTreeDimFilter buildDimFilter(Map<String, Object[]> dimFilters, Map<String, DynamicObject> dimensionMap, String periodNumber) {

        // 维度过滤器参数 校验
        if(dimFilters == null || dimFilters.isEmpty()) {
            return null;
        }

        List<QueryDimensionFilter> filters = new ArrayList<>(dimFilters.size());

        // Entries whose number has no dimension in dimensionMap are dropped silently; if none
        // resolve, the list is empty and the list overload returns null.
        for (Map.Entry<String, Object[]> entry : dimFilters.entrySet()) {
            String number = entry.getKey();
            Object[] values = entry.getValue();

            // 如果找不到对应的维度，则跳过
            DynamicObject dimObj = dimensionMap.get(number);
            if (dimObj == null) {
                continue;
            }

            Long id = dimObj.getLong("id");
            filters.add(new QueryDimensionFilter(id, values));
        }

        return buildDimFilter(filters, periodNumber);
    }

    /**
     *  维度过滤条件构建
     *
     * @param filters 维度过滤条件
     * @param periodNumber 期间维度的编码，不能为空或null
     */
    public static IndexTreeDimFilter buildDimFilter(List<QueryDimensionFilter> filters, String periodNumber) {

        if(CollectionUtils.isEmpty(filters)) {
            return null;
        }

        // Starts from an always-true condition so every dimension can be appended with and; a list
        // where every entry is unsupported still yields a match-all condition.
        QFilter qFilter = new QFilter( "1","=", 1);
        Map<Long, Object[]> validDimFilter = Maps.newHashMapWithExpectedSize(filters.size());
        List<String> selectedFields = new ArrayList<>(filters.size());

        //是否需要更新维度过滤器
        boolean needUpdateDimFilter = false;

        for(QueryDimensionFilter dim : filters) {

            if(dim.isNotSupportFilter()) {
                continue;
            }

            Dimension dimension = dim.getDimension();
            Long dimId = dimension.getId();
            String number = dimension.getNumber();

            DataType dataType = dimension.getDataType();
            boolean isLongType = DataType.LongType.equals(dataType);

            // periodNumber is dereferenced here for every supported filter, so it must not be
            // null.
            boolean isPeriodDim = periodNumber.equals(number);

            selectedFields.add(number);

            List<ValueName> selectedValues = dim.getSelectedValues();

            // 如果用户已经指定了值。
            if (CollectionUtils.isNotEmpty(selectedValues)) {
                // Only the first selected value is used, and the selection is cut down to it
                // below.
                ValueName val = selectedValues.get(0);

                Object value = parseValue(val.getValue(), isLongType);

                qFilter.and(number, "=", value);

                validDimFilter.put(dimId, new Object[]{value});

                dim.setSelectedValues( Collections.singletonList(val));

            } else {
                Map<String, String> valueNameMap = dim.getValueNameMap();

                //如果 用户没有指定值，值样例字典为空，则不加过滤条件，标记需要更新维度过滤器
                if (valueNameMap == null || valueNameMap.isEmpty()) {
                    // A null value array records the dimension with no condition and flags the
                    // filter for an update.
                    validDimFilter.put(dimId, null);
                    needUpdateDimFilter = true;
                } else {
                    //构建 QFilter

                    Object[] values = valueNameMap.keySet().stream().sorted().map(v -> parseValue(v, isLongType)).toArray();

                    /*
                     * 处理特殊情况
                     * 如果是期间维度且值是数值类型 则我们取字典中的最大值作为期间维度默认值
                     */
                    if(isPeriodDim && isLongType) {
                        // For a numeric period the largest value wins regardless of the string
                        // order, e.g. keys "12" and "3" sort as "12", "3" but yield 12 as the
                        // equality condition and the single selection.
                        Long maxValue = Arrays.stream(values)
                                // 这一步 只做类型强制转换
                                .map(v->(Long) v).max(Long::compareTo).orElse(null);
                        if(maxValue!= null) {
                            qFilter.and(number, "=", maxValue);
                            validDimFilter.put(dimId, new Object[]{maxValue});
                            dim.setSelectedValues( Collections.singletonList(new ValueName(maxValue.toString(), valueNameMap.get(maxValue.toString()))));
                        }
                    } else {

                        //如果字典里有多个值，我们使用 in 条件过滤
                        if (values.length > 1) {
                            // Several dictionary values become an in condition and leave the
                            // filter flagged for update, since no single value has been chosen.
                            qFilter.and(number, "in", values);
                            validDimFilter.put(dimId, values);
                            needUpdateDimFilter = true;
                        } else {
                            // A single dictionary value is treated like a user selection: an
                            // equality condition and a one-element selection named from the
                            // dictionary.
                            Object value = values[0];
                            qFilter.and(number, "=", value);
                            validDimFilter.put(dimId, new Object[]{value});
                            dim.setSelectedValues( Collections.singletonList(
                                    new ValueName(value.toString(), valueNameMap.get(value.toString()))));
                        }
                    }

                }
            }
        }
        IndexTreeDimFilter dimFilter = new IndexTreeDimFilter(selectedFields, qFilter, validDimFilter, filters, needUpdateDimFilter);
        log.info("macc-iba 指标血缘过滤器，维度过滤结果：{}", JSON.toJSONString(dimFilter));
        return dimFilter;
    }

    /**
     * Non-numeric dimensions keep the raw string; a numeric value that fails to parse is logged
     * and mapped to 0L instead of throwing.
     */
    private static Object parseValue(String str, boolean isLongType) {
        if (isLongType) {
            try {
                return Long.parseLong(str);
            } catch (NumberFormatException e) {
                log.warn("无法将字符串转换为 Long 类型：{}", str, e);
                return 0L;
            }
        }
        return str;
    }

}
