/*
 * Converts the results of ComposeIndexDataService's detail and source queries into nested maps
 * that describe a dimensional table chart for the front end. Each public method first runs the
 * data-service query. It then hands both the request parameters and the result to a converter. The
 * converter builds an id, a "params" map that echoes the query inputs, and a "chart" map holding a
 * title, column definitions and rows keyed by column number. The detail path also adds filter
 * descriptors for the agent index's database-typed dimensions. Decimal cells are formatted with a
 * display precision that is read once per service instance.
 */
package kd.fi.psa.assistant.business.workflow.actions.trace.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.psa.assistant.common.enums.ChartUnitEnum;
import kd.fi.psa.assistant.common.enums.UnitCategoryEnum;
import kd.fi.psa.assistant.common.exception.DimValuesReachMaximumException;
import kd.fi.psa.assistant.common.helper.AppParamHelper;
import kd.fi.psa.assistant.common.pojo.AIDimension;
import kd.fi.psa.assistant.common.pojo.AgentIndex;
import kd.fi.psa.assistant.common.pojo.Dimension;
import kd.fi.psa.assistant.common.pojo.IndexDetailColumn;
import kd.fi.psa.assistant.common.pojo.IndexSourceColumn;
import kd.fi.psa.assistant.common.pojo.QueryIndexDetailParam;
import kd.fi.psa.assistant.common.pojo.QueryIndexDetailResult;
import kd.fi.psa.assistant.common.pojo.QueryIndexSourceParam;
import kd.fi.psa.assistant.common.pojo.QueryIndexSourceResult;
import kd.fi.psa.assistant.common.pojo.ValueName;
import kd.fi.psa.assistant.common.utils.DateUtil;

public class ComposeIndexFrontService {

    /**
     * Used for the top-level "type" and "types" entries and for the chart map's own "type" in both
     * converters.
     */
    private static final String CHART_TYPE = "DimensionalConstitutionTableChart";

    /**
     * Read from the application parameters when the instance is created, so a later change to the
     * parameter only affects new instances.
     */
    private final int indexDisplayPrecision = AppParamHelper.getIndexDisplayPrecision();

    private final ComposeIndexDataService dataService = new ComposeIndexDataService();

    /**
     * The converter calls isEmpty on getDimFilters() and reads getAgentIndex() and getFasIndex()
     * without null checks, so the param must carry all three.
     */
    public Map<String, Object> queryIndexDetail(QueryIndexDetailParam param){
        QueryIndexDetailResult queryIndexDetailResult = dataService.queryIndexDetail(param);
        return convertIndexDetailResult(param, queryIndexDetailResult);
    }

    public Map<String, Object> queryIndexSource(QueryIndexSourceParam param){
        QueryIndexSourceResult queryIndexSourceResult = dataService.queryIndexSource(param);
        return convertIndexSourceResult(param, queryIndexSourceResult);
    }

    /** 转换成前端数据结构 */
    private Map<String, Object> convertIndexDetailResult(QueryIndexDetailParam param, QueryIndexDetailResult result){
        // A new random UUID is generated on every call; unlike the source path, a caller-supplied
        // chart id is never reused here.
        Map<String, Object> resultMap = new HashMap<>(8);
        resultMap.put("id", UUID.randomUUID().toString());
        resultMap.put("types", new String[]{CHART_TYPE});
        resultMap.put("type", CHART_TYPE);
        resultMap.put("filters", buildFrontFilters(param));
        Map<String, Object> paramsMap = new HashMap<>(4);
        paramsMap.put("agentIndexId", String.valueOf(param.getAgentIndexId()));
        paramsMap.put("fasIndexId", String.valueOf(param.getFasIndexId()));
        paramsMap.put("orgId", String.valueOf(param.getOrgId()));
        paramsMap.put("periodId", String.valueOf(param.getPeriodId()));
        // dimFilters and manualFilter are added only when they carry something, so the front end
        // sees these keys as absent rather than empty or false.
        if(!param.getDimFilters().isEmpty()){
            paramsMap.put("dimFilters", param.getDimFilters());
        }
        if(param.isManualFilter()){
            paramsMap.put("manualFilter", true);
        }
        resultMap.put("params", paramsMap);
        Map<String, Object> chartMap = new HashMap<>(8);
        chartMap.put("title", param.getAgentIndex().getName());
        chartMap.put("type", CHART_TYPE);
        chartMap.put("total", result.getTotalCount());
        // With no column list, neither "columns" nor "data" is written, even if rows exist,
        // because row cells are matched to columns by position.
        if(result.getIndexDetailColumns() != null){
            String unitCategoryName = UnitCategoryEnum.getName(param.getFasIndex().getUnitCategory());
            ChartUnitEnum chartUnitEnum = param.getAgentIndex().getChartUnit(param.getFasIndexId());
            List<Map<String, Object>> columns = result.getIndexDetailColumns().stream().map(column -> {
                Map<String, Object> columnMap = new HashMap<>(8);
                columnMap.put("key", column.getNumber());
                columnMap.put("name", column.getName());
                // A measure column's header is replaced by the unit category name, with the chart
                // unit appended in parentheses unless the unit is NOTHING. For example, category
                // "Amount" with unit name "10k" gives "Amount(10k)". Measure columns are also
                // marked as links.
                if("measure".equals(column.getColumnType())){
                    String columnName = unitCategoryName;
                    if(ChartUnitEnum.NOTHING != chartUnitEnum){
                        columnName = String.format("%s(%s)", unitCategoryName, chartUnitEnum.getName());
                    }
                    columnMap.put("name", columnName);
                    columnMap.put("link", true);
                }
                // Id columns are still sent so their values stay in each row, but they are flagged
                // hidden.
                columnMap.put("hide", column.isIdColumn());
                return columnMap;
            }).collect(Collectors.toList());
            chartMap.put("columns", columns);
            if(result.getIndexDatas() != null){
                List<Map<String, Object>> datas = result.getIndexDatas().stream().map(dataArray -> {
                    Map<String, Object> dataMap = new HashMap<>();
                    // Each row array is read by index against the column list, so the value at
                    // position i belongs to column i. A row shorter than the column list throws
                    // ArrayIndexOutOfBoundsException.
                    for(int i = 0; i < result.getIndexDetailColumns().size(); i ++){
                        IndexDetailColumn column = result.getIndexDetailColumns().get(i);
                        Object dataValue = dataArray[i];
                        // BigDecimal cells are formatted through the index's chart unit and the
                        // display precision. Every other value goes through dataValueToString, so
                        // null becomes an empty string and dates are formatted.
                        if(dataValue instanceof BigDecimal){
                            dataMap.put(column.getNumber(), chartUnitEnum.convertFormat((BigDecimal)dataValue, indexDisplayPrecision));
                        }else{
                            dataMap.put(column.getNumber(), dataValueToString(dataValue));
                        }
                    }
                    return dataMap;
                }).collect(Collectors.toList());
                chartMap.put("data", datas);
            }
        }
        resultMap.put("chart", chartMap);
        return resultMap;
    }

    /**
     * Builds one filter descriptor for each of the agent index's other dimensions whose type is
     * database-based. Explicit filter values for a dimension become its selected values. Without
     * them, the dimension is marked statistic_dim, and its configured total value is preselected
     * when no manual filter was applied. Every descriptor also lists all the dimension's
     * selectable values, unless there are too many.
     */
    private List<Map<String, Object>> buildFrontFilters(QueryIndexDetailParam param){
        AgentIndex agentIndex = param.getAgentIndex();
        Collection<AIDimension> otherAIDims = agentIndex.getOtherAIDims().values();
        Map<String, Object[]> dimFilters = param.getDimFilters();
        List<Map<String, Object>> filters = new ArrayList<>(otherAIDims.size());
        for(AIDimension aiDimension : otherAIDims){
            Dimension dimension = aiDimension.getDimension();
            if(!dimension.getDimensionType().isDataBaseType()){
                continue;
            }
            Map<String, Object> filter = new HashMap<>();
            // Dimension filters are keyed by dimension number; a missing key and an empty array
            // both fall through to the default selection.
            Object[] values = dimFilters.get(dimension.getNumber());
            if(values != null && values.length != 0){
                // Each looked-up row holds the key at index 0 and the display name, cast to
                // String, at index 1.
                List<Object[]> valueNameList = dimension.queryPKValueNames(dimension.parseDimPKValues(values));
                filter.put("selectedValues", valueNameList.stream().map(data -> new ValueName(dataValueToString(data[0]), (String)data[1])).collect(Collectors.toList()));
            }else{
                filter.put("type", "statistic_dim");
                //未手动过滤时，默认选中维度合计值
                if(!param.isManualFilter() && StringUtils.isNotEmpty(aiDimension.getDimTotalValue())){
                    List<Object[]> valueNameList = dimension.queryPKValueNames(new Object[]{dimension.parseDimPKValue(aiDimension.getDimTotalValue())});
                    filter.put("selectedValues", valueNameList.stream().map(data -> new ValueName(dataValueToString(data[0]), (String)data[1])).collect(Collectors.toList()));
                }else{
                    filter.put("selectedValues", Collections.emptyList());
                }
            }
            // Dimensions listed in statisticDimNums are marked statistic_dim even when they have
            // explicit selected values.
            if(param.getStatisticDimNums().contains(dimension.getNumber())){
                filter.put("type", "statistic_dim");
            }
            filter.put("name", dimension.getName());
            try{
                // Asks for up to 100000 values as the pick list. If DimValuesReachMaximumException
                // is thrown, the descriptor gets notSupportFilter and no "filterValues" key at
                // all.
                List<Object[]> valueNameList = dimension.queryAllPKValueNames(Dimension.MAX_DIM_VALUES);
                filter.put("filterValues", valueNameList.stream().map(data -> new ValueName(dataValueToString(data[0]), (String)data[1])).collect(Collectors.toList()));
            }catch(DimValuesReachMaximumException ignore){
                //不支持点选过滤
                filter.put("notSupportFilter", true);
            }
            filter.put("multiSelect", true);
            Map<String, Object> paramMap = new HashMap<>(4);
            // Dimension id and number are sent as strings for the front end to echo back.
            paramMap.put("dimId", String.valueOf(dimension.getId()));
            paramMap.put("dimNumber", String.valueOf(dimension.getNumber()));
            filter.put("param", paramMap);
            filters.add(filter);
        }
        return filters;
    }

    /**
     * Produces the same chart shape as the detail conversion, with these differences: a non-empty
     * caller chart id is reused, params hold only fasIndexId and the optional dimFilters, and no
     * filters are built. Columns carry only key and name, and decimals are always formatted with
     * ChartUnitEnum.NOTHING.
     */
    private Map<String, Object> convertIndexSourceResult(QueryIndexSourceParam param, QueryIndexSourceResult result){
        Map<String, Object> resultMap = new HashMap<>(4);
        if(StringUtils.isNotEmpty(param.getChartId())){
            resultMap.put("id", param.getChartId());
        }else{
            resultMap.put("id", UUID.randomUUID().toString());
        }
        Map<String, Object> paramsMap = new HashMap<>(4);
        paramsMap.put("fasIndexId", String.valueOf(param.getFasIndexId()));
        // Unlike the detail path, dimFilters is null-checked here, so a source query may omit
        // them.
        if(param.getDimFilters() != null && !param.getDimFilters().isEmpty()){
            paramsMap.put("dimFilters", param.getDimFilters());
        }
        resultMap.put("params", paramsMap);
        Map<String, Object> chartMap = new HashMap<>(8);
        chartMap.put("title", param.getFasIndex().getName());
        chartMap.put("type", CHART_TYPE);
        chartMap.put("total", result.getTotalCount());
        if(result.getIndexSourceColumns() != null){
            List<Map<String, Object>> columns = result.getIndexSourceColumns().stream().map(column -> {
                Map<String, Object> columnMap = new HashMap<>(8);
                columnMap.put("key", column.getNumber());
                columnMap.put("name", column.getName());
                return columnMap;
            }).collect(Collectors.toList());
            chartMap.put("columns", columns);
            if(result.getIndexDatas() != null){
                List<Map<String, Object>> datas = result.getIndexDatas().stream().map(dataArray -> {
                    Map<String, Object> dataMap = new HashMap<>();
                    for(int i = 0; i < result.getIndexSourceColumns().size(); i ++){
                        IndexSourceColumn column = result.getIndexSourceColumns().get(i);
                        Object dataValue = dataArray[i];
                        if(dataValue instanceof BigDecimal){
                            dataMap.put(column.getNumber(), ChartUnitEnum.NOTHING.convertFormat((BigDecimal)dataValue, indexDisplayPrecision));
                        }else{
                            dataMap.put(column.getNumber(), dataValueToString(dataValue));
                        }
                    }
                    return dataMap;
                }).collect(Collectors.toList());
                chartMap.put("data", datas);
            }
        }
        resultMap.put("chart", chartMap);
        return resultMap;
    }

    /**
     * Null maps to an empty string, a String is returned as is, and a Date goes through
     * DateUtil.formatDate. Anything else uses toString, so a Long 42 becomes "42".
     */
    private String dataValueToString(Object value){
        if(value == null){
            return "";
        }
        if(value instanceof String){
            return (String)value;
        }else if(value instanceof Date){
            return DateUtil.formatDate((Date)value);
        }else{
            return value.toString();
        }
    }
}
