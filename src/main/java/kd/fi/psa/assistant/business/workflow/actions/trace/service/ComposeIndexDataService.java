/*
 * Serves the composite agent's drill-downs: the detail rows behind an agent index, and the
 * model-summary source rows behind a financial index. Each comes as a capped on-screen result or
 * as a full Excel download. Detail calls get data through queryIndexCachedDataSet, which takes its
 * filters from buildQueryIndexDimFilters, and get their layout from buildIndexDetailColumns;
 * processIndexDetailRow then turns each row into an array, resolving dimension-value names through
 * a cache that lasts for one call. Source calls pass a parameter map to
 * FasIndexHelper.queryModelSummary, and parseIndexSourceResult turns the reply into rows, swapping
 * enum codes for titles. Every public method validates its parameter before any query, and the
 * class keeps no mutable state between calls.
 */
package kd.fi.psa.assistant.business.workflow.actions.trace.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.assistant.business.helper.ExcelHelper;
import kd.fi.psa.assistant.business.helper.FasIndexHelper;
import kd.fi.psa.assistant.common.enums.DimensionNecessityEnum;
import kd.fi.psa.assistant.common.enums.FasIndexComparisonEnum;
import kd.fi.psa.assistant.common.pojo.AIDimension;
import kd.fi.psa.assistant.common.pojo.AgentIndex;
import kd.fi.psa.assistant.common.pojo.Dimension;
import kd.fi.psa.assistant.common.pojo.ExcelColumn;
import kd.fi.psa.assistant.common.pojo.FasIndex;
import kd.fi.psa.assistant.common.pojo.IndexDetailColumn;
import kd.fi.psa.assistant.common.pojo.IndexSourceColumn;
import kd.fi.psa.assistant.common.pojo.QueryFasIndexParam;
import kd.fi.psa.assistant.common.pojo.QueryIndexDetailParam;
import kd.fi.psa.assistant.common.pojo.QueryIndexDetailResult;
import kd.fi.psa.assistant.common.pojo.QueryIndexSourceParam;
import kd.fi.psa.assistant.common.pojo.QueryIndexSourceResult;

/**
 * 组合式智能体-构成指标数据明细
 */
public class ComposeIndexDataService {

    /**
     * Shared logger; every public method logs its serialized parameter here before validating it,
     * so rejected input is still recorded.
     */
    private final static Log logger = LogFactory.getLog(ComposeIndexDataService.class);

    /**
     * Name for the Algo context used when the detail download turns the cached data set back into
     * a DataSet.
     */
    private final static String ALGO = ComposeIndexDataService.class.getName();

    public ComposeIndexDataService() {
    }

    /**
     * 构成指标数据明细
     */
    public QueryIndexDetailResult queryIndexDetail(QueryIndexDetailParam param) {
        logger.info("queryIndexDetail param: {}", SerializationUtils.toJsonString(param));
        // Must run before anything reads the agent index, the financial index or the filters from
        // the parameter.
        param.validate();

        QueryIndexDetailResult result = new QueryIndexDetailResult();

        // 查询数据
        CachedDataSet cachedIndexData = queryIndexCachedDataSet(param);

        // Only the other dimensions are needed here. In screen mode the org and period columns are
        // plain numbers with no ".", so they never reach the name lookup that reads this map.
        Map<String, AIDimension> otherDims = param.getAgentIndex().getOtherAIDims();

        // 构建数据明细的动态列
        List<IndexDetailColumn> indexDetailColumns = buildIndexDetailColumns(param.getAgentIndex(), false);
        // 指标值的列：_index_[指标编码]
        String indexMeasureNumber = "_index_" + param.getFasIndex().getNumber();
        // The measure column is appended last, so the final element of each row array holds the
        // index value. Its number "_index_" plus the index code must match the column name in the
        // cached data set.
        indexDetailColumns.add(new IndexDetailColumn("measure", indexMeasureNumber, param.getAgentIndex().getName()));

        // 数据明细：只取前 maxDataCount 条
        int maxDataCount = 100;
        List<Object[]> indexDatas = new ArrayList<>(maxDataCount);

        // Reads rows 0 to 99 at most; a smaller data set simply yields fewer rows.
        Iterator<Row> iterator = cachedIndexData.iterator(0, maxDataCount);
        // Lives for this call only and is keyed "dimensionId_value". For example, 200 rows that
        // share org value 5 under dimension 10 trigger one lookup, for key "10_5".
        Map<String, String> dimValueNameCache = new HashMap<>();
        while (iterator.hasNext()) {
            Row row = iterator.next();

            Object[] dataArray = processIndexDetailRow(row, indexDetailColumns, otherDims, dimValueNameCache);

            indexDatas.add(dataArray);
        }

        // Reports the full row count rather than the 100 returned, so the caller can tell how many
        // rows were cut off.
        result.setTotalCount(cachedIndexData.getRowCount());
        result.setIndexDetailColumns(indexDetailColumns);
        result.setIndexDatas(indexDatas);
        return result;
    }


    /**
     * 下载 构成指标数据明细
     */
    public String downloadIndexDetail(QueryIndexDetailParam param) {
        logger.info("downloadIndexDetail param: {}", SerializationUtils.toJsonString(param));
        param.validate();

        AgentIndex agentIndex = param.getAgentIndex();
        // All dimensions are needed because in download mode the org and period columns also have
        // the "number.nameProperty" form, and their AIDimension must be found for the name lookup.
        Map<String, AIDimension> allDims = agentIndex.getAllAIDims();

        // Keeps only columns whose isIdColumn is false. Org and period are built here as name
        // columns without that flag, so the sheet carries resolved names.
        List<IndexDetailColumn> indexDetailColumns = buildIndexDetailColumns(param.getAgentIndex(), true)
                .stream().filter(indexDetailColumn -> !indexDetailColumn.isIdColumn()).collect(Collectors.toList());
        // 指标值的列：_index_[指标编码]
        String indexMeasureNumber = "_index_" + param.getFasIndex().getNumber();
        indexDetailColumns.add(new IndexDetailColumn("measure", indexMeasureNumber, param.getAgentIndex().getName()));

        List<ExcelColumn> excelColumns = indexDetailColumns
                .stream().map(ExcelColumn::new).collect(Collectors.toList());

        CachedDataSet cachedIndexData = queryIndexCachedDataSet(param);

        // Presized to the full row count, because the download has no row cap.
        List<Object[]> indexDatas = new ArrayList<>(cachedIndexData.getRowCount());

        Map<String, String> dimValueNameCache = new HashMap<>();
        // 转DataSet导出
        try (DataSet dataSet = cachedIndexData.toDataSet(Algo.create(ALGO), true)) {
            for (Row row : dataSet) {
                Object[] dataArray = processIndexDetailRow(row, indexDetailColumns, allDims, dimValueNameCache);

                indexDatas.add(dataArray);
            }
        }

        // The Excel columns come from the same list as the row arrays, so cell order matches
        // header order.
        return ExcelHelper.createExcel(excelColumns, indexDatas,
                ResManager.loadKDString("维度构成明细", "ComposeIndexDataService_0", "fi-psa-assistant", new Object[0]));

    }

    /**
     * 查看指标数据源明细
     */
    public QueryIndexSourceResult queryIndexSource(QueryIndexSourceParam param) {
        logger.info("queryIndexSource param: {}", SerializationUtils.toJsonString(param));
        param.validate();

        FasIndex fasIndex = param.getFasIndex();

        // 查询模型汇总式数据明细
        Long anaModelId = fasIndex.getModelId();
        Map<String, Object> queryParam = new HashMap<>();
        queryParam.put("fasIndexId", param.getFasIndexId());
        queryParam.put("modelId", anaModelId);
        // Caps the summary at 100 rows for the screen; downloadIndexSource passes -1 instead.
        queryParam.put("top", 100);
        // 维度过滤条件
        queryParam.put("dimFilters", param.getDimFilters());
        // 查询模型汇总数据 时，排除掉组织和期间
        List<String> excludeDimNums = queryModelOrgPeriodDimNums(anaModelId);
        if (!excludeDimNums.isEmpty()) {
            queryParam.put("excludeDimNums", String.join(",", excludeDimNums));
        }
        // The measure number is sent only when the index has an aggregate measure object;
        // otherwise the key is absent.
        if (fasIndex.getAggMeasureDy() != null) {
            queryParam.put("measureNumbers", fasIndex.getAggMeasureDy().getString("number"));
        }

        Map<String, Object> queryResult = FasIndexHelper.queryModelSummary(queryParam);

        return parseIndexSourceResult(queryResult, anaModelId);
    }

    /**
     * 查询模型中组织和期间维度的编码
     */
    private List<String> queryModelOrgPeriodDimNums(Long anaModelId) {
        // Sized for org plus period, but the query returns one entry per matching dimension row,
        // which may be more or fewer.
        List<String> dimNums = new ArrayList<>(2);

        QFilter idQFilter = new QFilter("id", "=", anaModelId);
        // The filter on the entry field keeps only dimension entries whose necessity is ORG or
        // PERIOD, and only for this model.
        QFilter necessityQFilter = new QFilter("dimension_entry.necessity_dim", "in",
                Arrays.asList(DimensionNecessityEnum.ORG.getCode(), DimensionNecessityEnum.PERIOD.getCode()));
        DynamicObjectCollection dimEntryCol = QueryServiceHelper.query("psa_analysismodel",
                "dimension_entry.dimension.number",
                new QFilter[]{idQFilter, necessityQFilter});
        for (DynamicObject dimEntryDy : dimEntryCol) {
            dimNums.add(dimEntryDy.getString("dimension_entry.dimension.number"));
        }
        return dimNums;
    }


    /**
     * 下载指标数据源明细
     */
    public String downloadIndexSource(QueryIndexSourceParam param) {
        logger.info("downloadIndexSource param: {}", SerializationUtils.toJsonString(param));
        param.validate();

        FasIndex fasIndex = param.getFasIndex();

        // 查询模型汇总式数据明细
        Long anaModelId = fasIndex.getModelId();
        Map<String, Object> queryParam = new HashMap<>();
        queryParam.put("fasIndexId", param.getFasIndexId());
        queryParam.put("modelId", anaModelId);
        // -1 asks for every row. Unlike queryIndexSource, org and period are not excluded here, so
        // the file keeps those columns.
        queryParam.put("top", -1);
        // 维度过滤条件
        queryParam.put("dimFilters", param.getDimFilters());

        if (fasIndex.getAggMeasureDy() != null) {
            queryParam.put("measureNumbers", fasIndex.getAggMeasureDy().getString("number"));
        }

        Map<String, Object> queryResult = FasIndexHelper.queryModelSummary(queryParam);

        QueryIndexSourceResult result = parseIndexSourceResult(queryResult, anaModelId);

        // Columns and rows both come from parseIndexSourceResult, so each row array lines up with
        // the headers.
        List<ExcelColumn> excelColumns = result.getIndexSourceColumns()
                .stream().map(ExcelColumn::new).collect(Collectors.toList());
        return ExcelHelper.createExcel(excelColumns, result.getIndexDatas(),
                ResManager.loadKDString("指标明细", "ComposeIndexDataService_1", "fi-psa-assistant", new Object[0]));
    }

    /**
     * 处理 构成指标 数据行 的信息
     */
    private Object[] processIndexDetailRow(Row row, List<IndexDetailColumn> indexDetailColumns,
                                           Map<String, AIDimension> allDims, Map<String, String> dimValueNameCache) {
        // One slot per column in list order. A column whose type is neither "dimension" nor
        // "measure" leaves its slot null.
        Object[] dataArray = new Object[indexDetailColumns.size()];
        for (int i = 0; i < indexDetailColumns.size(); i++) {
            IndexDetailColumn column = indexDetailColumns.get(i);
            String columnNumber = column.getNumber();
            if ("dimension".equals(column.getColumnType())) {
                // A "." marks a name column "dimensionNumber.nameProperty". The row holds the
                // dimension value under the part before the dot, and the name is then looked up.
                // For example, "org.name" reads row.get("org") = 101 and resolves the name for 101
                // in the dimension's source entity.
                if (columnNumber.contains(".")) {
                    // 另外 计算维度明细属性
                    String[] columnNumberSplit = columnNumber.split("\\.");
                    AIDimension aiDimension = allDims.get(columnNumberSplit[0]);
                    Object dimValue = row.get(columnNumberSplit[0]);
                    String nameProperty = columnNumberSplit[1];
                    // A null dimension value gives a null cell with no lookup and no cache entry.
                    if (dimValue == null) {
                        dataArray[i] = null;
                        continue;
                    }
                    // 查询缓存，避免重复查询
                    String cacheKey = aiDimension.getDimension().getId() + "_" + dimValue;
                    String cacheValue = dimValueNameCache.get(cacheKey);
                    if (cacheValue == null) {
                        cacheValue = queryDimValueName(aiDimension.getDimension()
                                .getSrcEntityNum(), nameProperty, dimValue);
                        dimValueNameCache.put(cacheKey, cacheValue);
                    }

                    dataArray[i] = cacheValue;
                } else {
                    // 非维度明细属性 直接取值
                    dataArray[i] = row.get(columnNumber);
                }
            } else if ("measure".equals(column.getColumnType())) {
                // Measure cells are read as BigDecimal; no other conversion is applied.
                dataArray[i] = row.getBigDecimal(columnNumber);
            }
        }
        return dataArray;
    }


    /**
     * 解析 查询模型指标数据的结果
     */
    private QueryIndexSourceResult parseIndexSourceResult(Map<String, Object> queryResult, Long anaModelId) {
        QueryIndexSourceResult result = new QueryIndexSourceResult();

        // The total is cast to Integer from the "total" entry of the helper's result map, and it
        // also presizes the row list below.
        result.setTotalCount((Integer) queryResult.get("total"));

        // Each column map supplies its "number" and "name"; this unchecked cast relies on the
        // helper returning that shape.
        List<Map<String, String>> columns = (List<Map<String, String>>) queryResult.get("columns");
        List<IndexSourceColumn> indexSourceColumns = columns.stream().map(column -> {
            IndexSourceColumn indexSourceColumn = new IndexSourceColumn();
            indexSourceColumn.setNumber(column.get("number"));
            indexSourceColumn.setName(column.get("name"));
            return indexSourceColumn;
        }).collect(Collectors.toList());
        result.setIndexSourceColumns(indexSourceColumns);

        List<Object[]> datas = new ArrayList<>(result.getTotalCount());

        CachedDataSet cachedDataSet = (CachedDataSet) queryResult.get("dataSet");

        // 维度中的 枚举类型，获取枚举值的标题
        Map<String, Map<String, String>> enumDimensionTitleMap = getDimensionEnumValue(anaModelId);

        // 转 DataSet 获取数据
        try (DataSet dataSet = cachedDataSet.toDataSet(Algo.create("parseIndexSourceResult"), true)) {
            for (Row row : dataSet) {
                Object[] data = new Object[indexSourceColumns.size()];

                for (int i = 0; i < indexSourceColumns.size(); i++) {
                    String number = indexSourceColumns.get(i).getNumber();
                    Map<String, String> titleMap = enumDimensionTitleMap.get(number);
                    // Columns without a title map are copied raw. Enum columns map the value's
                    // string form to its title, and a value missing from the map becomes null.
                    if (ObjectUtils.isEmpty(titleMap)) {
                        data[i] = row.get(number);
                    } else {
                        data[i] = titleMap.get(row.getString(number));
                    }
                }

                datas.add(data);
            }
        }

        result.setIndexDatas(datas);
        return result;
    }

    /**
     * 查询 分析模型中 所有的枚举维度，key值为维度编码，value为枚举值 -> 枚举标题
     */
    private Map<String, Map<String, String>> getDimensionEnumValue(Long anaModelId) {
        // 加缓存，无需实时查询
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(anaModelId, "psa_analysismodel", "analysis_system");

        // Selects psa_dimension records whose dimensiontype is "6" and that belong to the model's
        // analysis system.
        QFilter filter = new QFilter("dimensiontype", "=", "6");
        filter.and("system.id", "=", analysisModel.getLong("analysis_system.id"));
        Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache("psa_dimension",
                "number,title,value", filter.toArray());

        Map<String, Map<String, String>> enumDimensionTitleMap = new HashMap<>(16);

        for (Map.Entry<Object, DynamicObject> entrySet : dimensionMap.entrySet()) {
            DynamicObject dimension = entrySet.getValue();
            DynamicObjectCollection entryEntityEnums = dimension.getDynamicObjectCollection("entryentityenums");
            Map<String, String> titleMap = new HashMap<>(8);
            for (DynamicObject row : entryEntityEnums) {
                titleMap.put(row.getString("value"), row.getString("title"));
            }
            // Dimensions with no enum entries are left out, so parseIndexSourceResult copies their
            // values unchanged.
            if (!titleMap.isEmpty()) {
                enumDimensionTitleMap.put(dimension.getString("number"), titleMap);
            }
        }

        return enumDimensionTitleMap;
    }


    /**
     * 查询 指标的 缓存数据
     */
    private CachedDataSet queryIndexCachedDataSet(QueryIndexDetailParam param) {
        // Filters are built first and then paired with the C_00 comparison code in a single query
        // parameter.
        Map<Long, Object[]> dimFilters = buildQueryIndexDimFilters(param);

        // 查询明细数据
        QueryFasIndexParam queryFasIndexParam = new QueryFasIndexParam(param.getFasIndexId(),
                FasIndexComparisonEnum.C_00.getCode(), dimFilters);

        // With a manual filter, the index id in the parameter is queried directly; otherwise the
        // agent index id is passed alongside it.
        if (param.isManualFilter()) {
            // 手动选择维度，传过来的指标为取数指标
            return FasIndexHelper.queryFasIndexCachedDataSet(queryFasIndexParam);
        } else {
            // 预置指标查数
            return FasIndexHelper.queryFasIndexCachedDataSet(param.getAgentIndexId(), queryFasIndexParam);
        }
    }


    /**
     * 构建查询指标数据的 维度过滤条件
     *
     * @return 查询指标数据的 维度过滤条件
     */
    private Map<Long, Object[]> buildQueryIndexDimFilters(QueryIndexDetailParam param) {
        // Starts from innerDimFilters, so caller-supplied filters survive for the optional
        // dimensions; org and period are always overwritten below.
        Map<Long, Object[]> dimFilters = new HashMap<>();

        // innerDimFilters 是传入指标的额外维度过滤条件
        if (param.getInnerDimFilters() != null) {
            dimFilters.putAll(param.getInnerDimFilters());
        }

        //　设置组织、期间等维度过滤
        AgentIndex agentIndex = param.getAgentIndex();
        for (AIDimension agentDim : agentIndex.getAllAIDims().values()) {
            DimensionNecessityEnum necessity = agentDim.getNecessity();
            // 必填维度： 组织维度 期间维度
            if (DimensionNecessityEnum.ORG == necessity) {
                // Org and period always get exactly one value, the parameter's org or period id,
                // replacing any inner filter.
                dimFilters.put(agentDim.getDimension().getId(), new Object[]{param.getOrgId()});
            } else if (DimensionNecessityEnum.PERIOD == necessity) {
                dimFilters.put(agentDim.getDimension().getId(), new Object[]{param.getPeriodId()});
            } else {
                // 对于非必填并且没有过滤的 维度，设置默认过滤值
                Long dimId = agentDim.getDimension().getId();
                // Defaults are applied only to dimensions that no inner filter has already set.
                if (!dimFilters.containsKey(dimId)) {
                    if (param.isManualFilter()) {
                        // 动态选择维度，不需要设置非必填维度汇总值
                        dimFilters.put(dimId, new Object[]{});
                        continue;
                    }

                    // 设置非必填维度的默认汇总值
                    if (StringUtils.isNotEmpty(agentDim.getDimTotalValue())) {
                        dimFilters.put(dimId, new Object[]{agentDim.getDimTotalValue()});
                    } else {
                        dimFilters.put(dimId, new Object[]{});
                    }
                }
            }
        }
        return dimFilters;
    }

    /**
     * 根据组合式智能体的另外维度，构建 构成指标数据明细的动态列
     *
     * @return 构成指标数据明细的动态列
     */
    private List<IndexDetailColumn> buildIndexDetailColumns(AgentIndex agentIndex, boolean isDownload) {
        // 另外维度
        Collection<Dimension> otherDimList = agentIndex.getOtherAIDims().values()
                .stream().map(AIDimension::getDimension).collect(Collectors.toList());

        // Capacity assumes up to two columns per other dimension plus org and period; for example,
        // 3 other dimensions give 8.
        List<IndexDetailColumn> indexDetailColumns = new ArrayList<>(otherDimList.size() * 2 + 2);

        Dimension orgDim = agentIndex.getOrgDim().getDimension();
        Dimension periodDim = agentIndex.getPeriodDim().getDimension();

        // A download gets org and period only as "number.nameProperty" name columns. The screen
        // gets their plain numbers, built with the extra true argument.
        if (isDownload) {
            indexDetailColumns.add(new IndexDetailColumn("dimension",
                    orgDim.getNumber() + "." + orgDim.getNameProperty(), orgDim.getName()));
            indexDetailColumns.add(new IndexDetailColumn("dimension",
                    periodDim.getNumber() + "." + periodDim.getNameProperty(), periodDim.getName()));
        } else {
            indexDetailColumns.add(new IndexDetailColumn("dimension",
                    orgDim.getNumber(), orgDim.getName(), true));
            indexDetailColumns.add(new IndexDetailColumn("dimension",
                    periodDim.getNumber(), periodDim.getName(), true));
        }

        for (Dimension dimension : otherDimList) {
            // 枚举类型维度 不处理；维度对应的业务类型（基础资料或辅助资料）需要处理；
            boolean isDataBaseType = dimension.getDimensionType().isDataBaseType();

            IndexDetailColumn column = new IndexDetailColumn("dimension",
                    dimension.getNumber(), dimension.getName(), isDataBaseType);
            indexDetailColumns.add(column);

            if (isDataBaseType) {
                String nameProperty = dimension.getNameProperty();
                // A name column is added only when nameProperty is non-empty. For example,
                // dimension "customer" with name property "name" yields the columns "customer" and
                // "customer.name".
                if (StringUtils.isNotEmpty(nameProperty)) {
                    // 其业务类型的名称字段
                    column = new IndexDetailColumn("dimension",
                            dimension.getNumber() + "." + nameProperty, dimension.getName());
                    indexDetailColumns.add(column);
                }
            }
        }
        return indexDetailColumns;
    }


    /**
     * 根据维度值，查询业务名称
     *
     * @param entityNumber 查询值的实体
     * @param nameProperty 查询值的字段
     */
    private String queryDimValueName(String entityNumber, String nameProperty, Object dimValue) {
        // Returns "" rather than null for a null value or an empty entity number, and also below
        // for a missing record or field, so callers always get a value they can cache.
        if (dimValue == null || StringUtils.isEmpty(entityNumber)) {
            return "";
        }

        // 加缓存，无需实时查询
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(dimValue, entityNumber, nameProperty);
        if (dy == null) {
            return "";
        }
        String value = dy.getString(nameProperty);
        if (value == null) {
            return "";
        } else {
            return value;
        }
    }


}
