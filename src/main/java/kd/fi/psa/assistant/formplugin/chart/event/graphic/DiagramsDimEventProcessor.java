/*
 * Handles the custom events of a statistics chart control: dimension setup, dimension filtering
 * and chart switching, re-sorting as a table, and Excel download. process routes each event by
 * name. The filter, sort and download paths share the same steps: they load the stored record from
 * psa_diagrams_data and parse its indexdatas_tag rows. They copy each row's dimension values onto
 * prefixed keys, keep only rows that match the user's selected values, and optionally reorder rows
 * by their "value" field. The chart paths then build a DiagramPrepare, let an AnalysisSceneHelper
 * handler fill its card map, and send the first card back to the calling control under the same
 * key and event name.
 */
package kd.fi.psa.assistant.formplugin.chart.event.graphic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.psa.assistant.business.helper.ExcelHelper;
import kd.fi.psa.assistant.business.workflow.actions.render.statistic.AnalysisSceneHelper;
import kd.fi.psa.assistant.business.workflow.actions.render.statistic.DiagramsHelper;
import kd.fi.psa.assistant.business.workflow.actions.render.statistic.StatisticRenderUtil;
import kd.fi.psa.assistant.common.enums.AnalysisTypeEnum;
import kd.fi.psa.assistant.common.enums.ChartTypeEnum;
import kd.fi.psa.assistant.common.enums.IndexExcelEnum;
import kd.fi.psa.assistant.common.pojo.DiagramPrepare;
import kd.fi.psa.assistant.common.pojo.DiagramsAppend;
import kd.fi.psa.assistant.common.pojo.DiagramsEvent;
import kd.fi.psa.assistant.common.pojo.ExcelColumn;
import kd.fi.psa.assistant.formplugin.chart.event.CustomEventProcessor;

/**
 * @Description: 统计图表维度、指标筛选，切换图形事件的处理
 */
public class DiagramsDimEventProcessor implements CustomEventProcessor {

    /**
     * Used only in process, to log the event name and its raw argument string.
     */
    private static final Log logger = LogFactory.getLog(DiagramsDimEventProcessor.class);

    /**
     * Key prefix for flattened dimension values. flatDimension writes row keys with it and
     * getUserDimension builds filter keys with it, so both must use the same prefix for filterData
     * to match them. The prefix also keeps these keys apart from other row keys such as "value".
     */
    private static final String DIM_PREFIX = "dim_prefix.";

    @Override
    public boolean isSupport(CustomEventArgs args) {
        // Accepts any event whose name starts with one of three prefixes. Names that are not
        // matched exactly in process fall through to the filter-and-switch handler.
        if (!args.getEventName().startsWith("dimension.diagram.")
                && !args.getEventName().startsWith("switch.")
                && !args.getEventName().startsWith("render.diagram.")){
            return false;
        }
        return true;
    }

    @Override
    public void process(CustomEventArgs args, AbstractFormPlugin plugin) {
        String eventName = args.getEventName();
        String eventArgs = args.getEventArgs();
        logger.info("展示库维度筛选事件处理，事件名称："+eventName +"，参数："+eventArgs);
        // Only three exact names get their own handler. Every other accepted name, including all
        // "switch." events, goes to dimFilterAndSwitchChart.
        switch (eventName){
            case "dimension.diagram.init":
                // 维度和指标初始化
                dimInit(args,plugin);
                break;
            case "render.diagram.download":
                // 下载筛选后的数据
                download(args,plugin);
                break;
            case "render.diagram.sort":
                // 排序
                sort(args,plugin);
                break;
            default:
                // 维度筛选和切换图形
                dimFilterAndSwitchChart(args,plugin);
                break;
        }

    }

    /**
    *
    * @description 维度初始化
    * @param args
    * @param plugin
    */
    private static void dimInit(CustomEventArgs args, AbstractFormPlugin plugin) {
        String eventArgs = args.getEventArgs();
        JSONObject eventArgsJson = JSON.parseObject(eventArgs);
        JSONObject append = eventArgsJson.getJSONObject("append");
        String number = append.getString("id");
        // Reads psa_drillingin_data, not the psa_diagrams_data record the other handlers use. The
        // lookup key is append.id matched against the number field.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("psa_drillingin_data", "dimension_tag,statisticobj_tag,indexid", new QFilter("number", "=",number).toArray());
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("当前数据不存在。", "DiagramsDimEventProcessor_0", "fi-psa-formplugin", new Object[0]));
        }
        String dimensionTag = dynamicObject.getString("dimension_tag");
        if (StringUtils.isEmpty(dimensionTag)){
            throw new KDBizException(ResManager.loadKDString("当前数据不存在维度。", "DiagramsDimEventProcessor_1", "fi-psa-formplugin", new Object[0]));
        }
        // dimension_tag holds the full dimension list sent to the client as "dimensions".
        JSONArray dimensions = JSON.parseArray(dimensionTag);
        // 获取统计输出下的维度组合
        String indexid = dynamicObject.getString("indexid");
        String statisticTag = dynamicObject.getString("statisticobj_tag");
        JSONObject statisticObj = JSON.parseObject(statisticTag);
        // The statistic settings are keyed by the record's indexid, so statisticobj_tag must
        // contain an entry under that id before statistics_dimension can be read.
        JSONObject statistic = statisticObj.getJSONObject(indexid);
        JSONArray statisticsDimension = statistic.getJSONArray("statistics_dimension");
        JSONObject dimensionObj = new JSONObject();
        dimensionObj.put("dimensions",dimensions);
        dimensionObj.put("statisticsDimension",statisticsDimension);
        IClientViewProxy proxy = plugin.getView().getService(IClientViewProxy.class);
        // Sends both arrays back to the same control, under the name of the event that asked for
        // them.
        proxy.invokeControlMethod(args.getKey(),args.getEventName(), new Object[]{dimensionObj});
    }

    /**
     *
     * @description 获取筛选过后的数据
     * @param eventArgsJson
     * @param dynamicObject
     * @return java.util.List<java.util.Map<java.lang.String,java.lang.Object>>
     */
    private static List<Map<String,Object>> getAfterFilterData(DiagramsEvent eventArgsJson, DynamicObject dynamicObject) {
        DiagramsAppend append = eventArgsJson.getAppend();
        String number = append.getId();
        // 获取当前筛选的维度条件
        JSONArray dimensions = eventArgsJson.getFilters();

        // The not-found check sits here so callers can pass the raw queryOne result straight in.
        if (dynamicObject==null){
            throw new KDBizException(ResManager.loadKDString("筛选组合无数据。", "DiagramsDimEventProcessor_2", "fi-psa-formplugin", new Object[0]));
        }
        String indexDatasTag = dynamicObject.getString("indexdatas_tag");
        List<Map<String,Object>> indexDatas = new ArrayList<>(10);
        if (!StringUtils.isEmpty(indexDatasTag)) {
            // Elements parsed from the tag are JSONObject instances, which implement Map, so the
            // raw cast gives row maps. An empty tag leaves an empty list.
            JSONArray jsonArray = JSONArray.parseArray(indexDatasTag);
            indexDatas = (List) jsonArray.stream().collect(Collectors.toList());
        }
        // 无筛选时返回所有数据
        if (Objects.isNull(dimensions)){
            return indexDatas;
        }
        // 维度值补齐
        flatDimension(indexDatas);
        // 获取用户选的维度及具体的值
        Map<String, Set<String>> dimFilter = getUserDimension(dimensions);
        // 按照筛选条件过滤数据
        return filterData(dimFilter, indexDatas);
    }

    /**
     *
     * @description 维度筛选和切换图形
     * @param args
     * @param plugin
     */
    private static void dimFilterAndSwitchChart(CustomEventArgs args, AbstractFormPlugin plugin) {
        String eventArgs = args.getEventArgs();
        DiagramsEvent eventArgsJson = JSON.parseObject(eventArgs, DiagramsEvent.class);
        DiagramsAppend append = eventArgsJson.getAppend();
        String chartType = append.getType();
        // 获取图形类型
        if (StringUtils.isEmpty(chartType)){
            // 默认表格
            chartType = ChartTypeEnum.TABLE.getType();
        }
        ChartTypeEnum chartTypeEnum = ChartTypeEnum.getByType(chartType);
        if (Objects.isNull(chartTypeEnum)){
            throw new KDBizException(ResManager.loadKDString("该图形下无法筛选。", "DiagramsDimEventProcessor_3", "fi-psa-formplugin", new Object[0]));
        }

        // The query result may be null; getAfterFilterData turns that case into a business
        // exception.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("psa_diagrams_data", "number,indexdatas_tag,indexid,manageid,indexname,statisticobj_tag,indexparam_tag", new QFilter("number", "=",append.getId()).toArray());
        List<Map<String,Object>> list = getAfterFilterData(eventArgsJson, dynamicObject);

        JSONArray sort = append.getSort();
        // 避免赋值两边相互影响
        List<Map<String, Object>> finalList = list.stream().collect(Collectors.toList());
        // 指标排序
        if (CollectionUtils.isNotEmpty(sort)){
            indexSortFn(finalList, list, sort);
        }
        // When sort is empty, finalList is an unchanged copy, so the original filtered order is
        // used.
        list = finalList;
        // 数据切换图形
        switchHandle(args, plugin, chartTypeEnum, list);

    }

    /**
    *
    * @description 维度值补齐
    * @param indexDatas
    */
    private static void flatDimension(List<Map<String,Object>> indexDatas) {
        for (Map<String, Object> indexData : indexDatas) {
            // 维度值补齐
            JSONArray allDimension = (JSONArray) Optional.ofNullable(indexData.get(IndexExcelEnum.allDimension.getCode())).orElseGet(()->new JSONArray());
            for (int i = 0; i < allDimension.size(); i++) {
                JSONObject dimension = allDimension.getJSONObject(i);
                String dimensionNumber = dimension.getString("dimensionNumber");
                String dimensionValue = dimension.getString("value");
                // For example, an entry {dimensionNumber:"D1", value:"A"} adds the key
                // "dim_prefix.D1" = "A" to the row.
                indexData.put(DIM_PREFIX + dimensionNumber,dimensionValue);
            }
        }
    }

    /**
    *
    * @description 获取用户选择的维度和值
    * @param dimensions
    * @return java.util.Map<java.lang.String,java.util.Set<java.lang.String>>
    */
    private static Map<String,Set<String>> getUserDimension(JSONArray dimensions) {
        // Each filter entry supplies param.dimNumber and selectedValues, where selectedValues is a
        // list of objects with a "value" field.
        Map<String, Set<String>> dimFilter = new HashMap<>(dimensions.size());
        for (int i = 0; i < dimensions.size(); i++) {
            JSONObject dimension = dimensions.getJSONObject(i);
            JSONObject param = dimension.getJSONObject("param");
            String dimensionNumber = param.getString("dimNumber");
            // 获取维度筛选值
            JSONArray selectedValues = dimension.getJSONArray("selectedValues");
            // A dimension with no selected values is left out, so it places no restriction on the
            // rows.
            if (!CollectionUtils.isEmpty(selectedValues)){
                // 筛选值
                Set<String> values = new HashSet<>(selectedValues.size());
                for (int j = 0; j < selectedValues.size(); j++) {
                    JSONObject item = selectedValues.getJSONObject(j);
                    values.add(item.getString("value"));
                }
                // If two entries share a dimNumber, the later one replaces the earlier one's
                // values instead of merging with them.
                dimFilter.put(DIM_PREFIX+dimensionNumber,values);
            }
        }
        return  dimFilter;
    }

    /**
    *
    * @description 过滤数据
    * @param dimFilter
    * @param originalData
    * @return java.util.List<java.util.Map<java.lang.String,java.lang.Object>>
    */
    private static List<Map<String,Object>> filterData(Map<String, Set<String>> dimFilter, List<Map<String,Object>> originalData) {
        // Dimensions are ANDed and values within one dimension are ORed. For example, the filter
        // {dim_prefix.D1:{A,B}, dim_prefix.D2:{X}} keeps a row with D1=A and D2=X. It drops a row
        // with D1=A and D2=Y. An empty filter map keeps every row.
        List<Map<String,Object>> indexDatas = new ArrayList<>(originalData.size());
        for (Map<String, Object> indexData : originalData) {
            boolean flag = true;
            // 比较维度值是否满足条件
            // 筛选的字段是否在原来结果集中都要存在（都要包含）
            // 若都满足，则都需要展示
            for (Map.Entry<String, Set<String>> entry : dimFilter.entrySet()) {
                String key = entry.getKey();
                Set<String> value = entry.getValue();
                // A row missing the key yields null, which passes only if a selected value was
                // itself null.
                if (!value.contains(indexData.get(key))) {
                    flag = false;
                    break;
                }
            }
            if (flag){
                indexDatas.add(indexData);
            }
        }
        return  indexDatas;
    }

    /**
     *
     * @description 切换数据的图形
     * @param args
     * @param plugin
     * @param chartTypeEnum
     * @param indexDatas
     */
    private static void switchHandle(CustomEventArgs args, AbstractFormPlugin plugin, ChartTypeEnum chartTypeEnum, List<Map<String,Object>> indexDatas) {
        // COMPLEX is drawn with the bar handler. Chart types without a case here do nothing, and
        // no reply is sent to the client. Each lambda returns null because switchChart uses only
        // the handler's side effects on the prepare object.
        switch (chartTypeEnum){
            case TABLE:
                // 切换表格
                switchChart(args,plugin, prepare -> {
                    AnalysisSceneHelper.tableChartHandler(prepare);
                    return null;
                },indexDatas);
                break;
            case COMPLEX:
            case BAR:
                // 切换柱状
                switchChart(args,plugin, prepare -> {
                    AnalysisSceneHelper.barChartHandler(prepare);
                    return null;
                },indexDatas);
                break;
            case LINE:
                // 切换折线
                switchChart(args,plugin, prepare -> {
                    AnalysisSceneHelper.lineChartHandler(prepare);
                    return null;
                },indexDatas);
                break;
            case PIE:
                // 切换饼图
                switchChart(args,plugin, prepare -> {
                    AnalysisSceneHelper.pieChartHandler(prepare);
                    return null;
                },indexDatas);
                break;
            default:break;

        }
    }

    /**
     * 筛选切换图形
     * 已知切换条件：指标，图形类型、统计分析、过滤后的数据
     * @param args
     * @param plugin
     */
    private static void switchChart(CustomEventArgs args, AbstractFormPlugin plugin, Function<DiagramPrepare,String> fn, List<Map<String,Object>> indexDatas){
        String eventArgs = args.getEventArgs();
        // Re-parses the same arguments the caller already parsed, to read id, types, sort and
        // filters.
        DiagramsEvent eventArgsJson = JSON.parseObject(eventArgs, DiagramsEvent.class);
        DiagramsAppend append = eventArgsJson.getAppend();
        String number = append.getId();
        JSONArray types = append.getTypes();
        JSONArray sort = append.getSort();
        // 获取当前筛选的维度条件
        JSONArray dimensions = eventArgsJson.getFilters();
        DynamicObject diagramsData = DiagramsHelper.getDiagramsData(number);
        // The prepare object carries the filtered and possibly sorted rows to be drawn.
        DiagramPrepare diagramPrepare = buildDiagramsData(number, diagramsData, indexDatas);
        JSONArray filters = null;
        // 获取原始的显示所有数据，显示统计维度组合，然后构造下拉框则需要这个filters参数
        String indexdatasTag = diagramsData.getString("indexdatas_tag");
        // If the stored tag is empty, the filtered rows double as the origin data and filters
        // stays null.
        List<Map<String,Object>> originDatas = indexDatas;
        if (!StringUtils.isEmpty(indexdatasTag)) {
            JSONArray jsonArray = JSONArray.parseArray(indexdatasTag);
            // Dropdown options are built from the unfiltered stored rows, so every value stays
            // selectable after a filter has narrowed the chart.
            originDatas = (List) jsonArray.stream().collect(Collectors.toList());
            // 构造维度拼接下拉框(基于原始的数据构造，已选择的，确保与原始展示第一次所选择的条件一样)
            JSONObject statisticObj = diagramPrepare.getStatisticObj();
            if (Objects.nonNull(statisticObj) && !statisticObj.isEmpty()){
                // Uses the settings of the first entry in the parsed statistic object.
                JSONObject statistic = (JSONObject) statisticObj.values().iterator().next();
                String dimension_composition = statistic.getString("dimension_composition");
                JSONArray statistics_dimension = statistic.getJSONArray("statistics_dimension");
                if (StringUtils.isNotEmpty(dimension_composition)){
                    // The composition dimension is appended to the array held inside the prepare's
                    // own statisticObj, so the chart handler sees the extended list too.
                    statistics_dimension.add(dimension_composition);
                }
                filters = StatisticRenderUtil.buildFilters(originDatas, statistics_dimension);
                // 构造已选择的，适配当前的筛选操作
                if (Objects.nonNull(dimensions)) {
                    // Restores the user's current selections onto the freshly built dropdowns by
                    // matching param.dimId. Dropdowns with no match keep what buildFilters
                    // produced.
                    for (int i = 0; i < filters.size(); i++) {
                        JSONObject filter = filters.getJSONObject(i);
                        String dimId = filter.getJSONObject("param").getString("dimId");
                        for (int j = 0; j < dimensions.size(); j++) {
                            JSONObject dimFilter = dimensions.getJSONObject(j);
                            if (Objects.equals(dimFilter.getJSONObject("param").getString("dimId"),dimId)){
                                filter.put("selectedValues",dimFilter.getJSONArray("selectedValues"));
                                filters.set(i,filter);
                                break;
                            }
                        }
                    }
                }
            }

        }

        diagramPrepare.setOriginDatas(originDatas);
        // 图形切换
        fn.apply(diagramPrepare);
        Map<String, JSONArray> cardMap = diagramPrepare.getCardMap();
        // 赋值下选中的统计条件
        if (Objects.nonNull(types)){
            for (Map.Entry<String, JSONArray> entry : cardMap.entrySet()) {
                JSONArray value = entry.getValue();
                for (int i = 0; i < value.size(); i++) {
                    JSONObject item = value.getJSONObject(i);
                    item.put("types",types);
                    item.put("filters",filters);
                }
            }

        }
        // Collects cards from all map entries, but only the first is sent. An empty result means
        // the handler produced nothing and is reported as missing data.
        List<Object> list = new ArrayList<>(1);
        cardMap.values().stream().forEach(cardArray->{
            list.addAll(cardArray);
        });
        if (list.size()==0){
            throw new KDBizException(ResManager.loadKDString("当前数据不存在。", "DiagramsDimEventProcessor_0", "fi-psa-formplugin", new Object[0]));
        }
        JSONObject obj = (JSONObject)list.get(0);
        // Recomputes the chart type the same way dimFilterAndSwitchChart did, using the same table
        // default.
        String chartType = append.getType();
        if (StringUtils.isEmpty(chartType)){
            // 默认表格
            chartType = ChartTypeEnum.TABLE.getType();
        }
        ChartTypeEnum chartTypeEnum = ChartTypeEnum.getByType(chartType);
        // For tables, the value column is marked with the first sort entry's direction so the
        // client can show it. An empty string is used when there is no sort.
        if (ChartTypeEnum.TABLE == chartTypeEnum){
            String sortMethod = "";
            if (CollectionUtils.isNotEmpty(sort)){
                JSONObject sortObj = sort.getJSONObject(0);
                sortMethod = sortObj.getString("sort");
            }
            JSONArray columns = obj.getJSONObject("chart").getJSONArray("columns");
            for (int i = 0; i < columns.size(); i++) {
                JSONObject jsonObject = columns.getJSONObject(i);
                if (jsonObject.getString("key").equals("expand!@#.value")){
                    jsonObject.put("sort",sortMethod);
                }
            }
        }

        IClientViewProxy proxy = plugin.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(args.getKey(), args.getEventName(), new Object[]{obj});
    }

    /**
    *
    * @description 按筛选和排序后的数据生成excel并返回下载地址
    * @param args
    * @param plugin
    */
    private static void download(CustomEventArgs args, AbstractFormPlugin plugin) {
        String eventArgs = args.getEventArgs();
        DiagramsEvent eventArgsJson = JSON.parseObject(eventArgs, DiagramsEvent.class);
        DiagramsAppend append = eventArgsJson.getAppend();
        String number = append.getId();
        String indexId = append.getIndexId();
        JSONArray sort = append.getSort();

        // Checks existence before querying, so a missing record reports the same message as the
        // other paths.
        checkIsExists(number);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("psa_diagrams_data", "number,indexdatas_tag,indexid,manageid,indexname,statisticobj_tag,indexparam_tag", new QFilter("number", "=",number).toArray());
        List<Map<String,Object>> indexDatas = getAfterFilterData(eventArgsJson, dynamicObject);
        // Empty data is rejected here; the header row below reads the first row.
        if (indexDatas.size()==0){
            throw new KDBizException(ResManager.loadKDString("当前数据不存在，无法下载数据。", "DiagramsDimEventProcessor_4", "fi-psa-formplugin", new Object[0]));
        }

        // 避免赋值两边相互影响
        List<Map<String, Object>> finalList = indexDatas.stream().collect(Collectors.toList());
        // 指标排序
        if (CollectionUtils.isNotEmpty(sort)){
            indexSortFn(finalList, indexDatas, sort);
        }
        indexDatas = finalList;

        // Column headers come from the first row only. Later rows are written by position on the
        // assumption that they share the same dimension layout.
        Map<String, Object> indexData = indexDatas.get(0);
        // 过滤后的所有维度
        JSONArray allDimension = (JSONArray) Optional.ofNullable(indexData.get(IndexExcelEnum.allDimension.getCode())).orElseGet(()->new JSONArray());
        // 组织维度
        List<ExcelColumn> excelColumns = new ArrayList<>(10);
        // allDimension entries with dimensionType "0" give the header for the orgnazition column,
        // and "1" gives the header for the period column. Only the first match of each type is
        // used.
        List<JSONObject> orgDimension = allDimension.stream().map(element -> (JSONObject) element).filter(element -> "0".equals(element.getString("dimensionType"))).collect(Collectors.toList());
        if (orgDimension.size()>0){
            ExcelColumn excelColumn = new ExcelColumn();
            excelColumn.setNumber(IndexExcelEnum.orgnazition.getCode());
            excelColumn.setName(orgDimension.get(0).getString("dimensionName"));
            excelColumns.add(excelColumn);
        }
        // 期间维度
        List<JSONObject> periodDimension = allDimension.stream().map(element -> (JSONObject) element).filter(element -> "1".equals(element.getString("dimensionType"))).collect(Collectors.toList());
        if (periodDimension.size()>0){
            ExcelColumn excelColumn = new ExcelColumn();
            excelColumn.setNumber(IndexExcelEnum.period.getCode());
            excelColumn.setName(periodDimension.get(0).getString("dimensionName"));
            excelColumns.add(excelColumn);
        }
        // 预算项目等其他维度
        JSONObject otherDimension = (JSONObject) Optional.ofNullable(indexData.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(()->new JSONObject());
        for (Map.Entry<String, Object> entry : otherDimension.entrySet()) {
            String key = entry.getKey();
            List<JSONObject> dimension = allDimension.stream().map(element -> (JSONObject) element).filter(element -> Objects.equals(key,element.getString("dimensionNumber"))).collect(Collectors.toList());
            if (dimension.size()>0){
                ExcelColumn excelColumn = new ExcelColumn();
                excelColumn.setNumber(key);
                excelColumn.setName(dimension.get(0).getString("dimensionName"));
                excelColumns.add(excelColumn);
            }
        }
        // 值
        ExcelColumn valueExcelColumn = new ExcelColumn();
        valueExcelColumn.setNumber(IndexExcelEnum.valueLabel.getCode());
        // The value column is titled with the indexId from the request.
        valueExcelColumn.setName(indexId);
        excelColumns.add(valueExcelColumn);
        // 获取统计输出和分析类型
        String statisticTag = dynamicObject.getString("statisticobj_tag");
        String index = dynamicObject.getString("indexid");
        JSONObject statisticObj = JSON.parseObject(statisticTag);
        JSONObject statistic = statisticObj.getJSONObject(index);
        String analysisType = statistic.getString("analysis_type");
        // For this analysis type, two extra columns follow the value column, in this order: target
        // value, then achievement rate.
        if (AnalysisTypeEnum.PRE_AND_POST_ANALYSIS.getValue().equals(analysisType)){
            // 预算目标值、预算达成率
            ExcelColumn excelColumn = new ExcelColumn();
            excelColumn.setNumber(StatisticRenderUtil.prefixExpand + IndexExcelEnum.budgetTargetValue.getCode());
            excelColumn.setName(ResManager.loadKDString("预算目标值", "DiagramsDimEventProcessor_5", "fi-psa-formplugin", new Object[0]));
            excelColumns.add(excelColumn);

            ExcelColumn rateExcelColumn = new ExcelColumn();
            rateExcelColumn.setNumber(StatisticRenderUtil.prefixExpand + IndexExcelEnum.indexBudgetExcuteRate.getCode());
            rateExcelColumn.setName(ResManager.loadKDString("达成率", "DiagramsDimEventProcessor_6", "fi-psa-formplugin", new Object[0]));
            excelColumns.add(rateExcelColumn);
        }
        // 占比导出
        BigDecimal total = BigDecimal.ONE;
        Object valueCategory = indexDatas.get(0).get(IndexExcelEnum.valueCategory.getCode());
        boolean isPercent = indexDatas.stream().filter(element -> !kd.bos.orm.util.StringUtils.isEmpty(element.get("value"))).anyMatch(element -> element.get("value").toString().contains("%"));
        // No share column is added when valueCategory is "1" or when any row's value already
        // contains "%".
        boolean percentFlag = !"1".equals(valueCategory) && !isPercent;
        if (AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysisType) && percentFlag){
            ExcelColumn excelColumn = new ExcelColumn();
            excelColumn.setNumber(StatisticRenderUtil.prefixExpand + "rate");
            excelColumn.setName(ResManager.loadKDString("占比", "DiagramsDimEventProcessor_7", "fi-psa-formplugin", new Object[0]));
            excelColumns.add(excelColumn);

            // 求和
            try {
                // Sums every non-empty value after removing "%", starting from zero.
                total = indexDatas.stream().filter(element -> !kd.bos.orm.util.StringUtils.isEmpty(element.get("value"))).map(element -> new BigDecimal((element.get("value") + "").replace("%", ""))).reduce(BigDecimal.ZERO, (sum, addend) -> sum.add(addend));
            }catch (Exception e){
                total = BigDecimal.ZERO;
            }

        }

        List<Object[]> excelDatas = new ArrayList<>(indexDatas.size());
        for (int i = 0; i < indexDatas.size(); i++) {
            // Cells are placed by position: 0 is organisation and 1 is period. Other dimensions
            // follow from index 2 in the row's otherDimension order, then the value, then the
            // optional extra columns, mirroring the header order above.
            Object[] objs = new Object[excelColumns.size()];
            Map<String, Object> data = indexDatas.get(i);
            objs[0] = data.get(IndexExcelEnum.orgnazition.getCode());
            objs[1] = data.get(IndexExcelEnum.period.getCode());
            JSONObject dimension = (JSONObject) Optional.ofNullable(data.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(()->new JSONObject());
            int j = 2;
            for (Map.Entry<String, Object> entry : dimension.entrySet()) {
                objs[j] = entry.getValue();
                j++;
            }
            Object value = data.get("value");
            objs[j] = value;
            // 增加预算目标值和预算达成率
            if (AnalysisTypeEnum.PRE_AND_POST_ANALYSIS.getValue().equals(analysisType)){
                // 预算目标值
                j++;
                // A missing figure becomes "" before it is formatted to two decimals with
                // thousands grouping.
                Object budget = Optional.ofNullable(data.get(IndexExcelEnum.budgetTargetValue.getCode())).orElseGet(() -> "");
                budget = StatisticRenderUtil.formatValueWithThousands(budget + "", 2);
                objs[j] = budget;
                // 预算达成率
                j++;
                Object rate = Optional.ofNullable(data.get(IndexExcelEnum.indexBudgetExcuteRate.getCode())).orElseGet(() -> "");
                rate = StatisticRenderUtil.formatValueWithThousands(rate + "", 2);
                objs[j] = rate;
            }
            // 占比
            if (AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysisType) && percentFlag){
                j++;
                try {
                    // Worked example: values 30 and 70 give a total of 100. 30 divided by 100 at
                    // scale 4 is 0.3000, times 100 is 30.0000, and rounded to scale 2 that is
                    // 30.00, written as "30.00%". A zero total or a null value leaves the cell
                    // null, and a parse failure writes "".
                    if (Objects.nonNull(value) && total.compareTo(BigDecimal.ZERO) != 0){
                        String valStr = (value + "").replace("%", "");
                        BigDecimal rate = new BigDecimal(valStr).divide(total, 4, RoundingMode.HALF_UP).multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP);
                        String rateStr = StatisticRenderUtil.formatValueWithThousands(rate.toPlainString(), 2);
                        objs[j]=rateStr + "%";
                    }
                }catch (Exception e){objs[j]="";}
            }

            excelDatas.add(objs);
        }
        String suffix = ResManager.loadKDString("明细", "DiagramsDimEventProcessor_8", "fi-psa-formplugin", new Object[0]);
        // The file is named with the indexId plus a localized suffix. The client receives the
        // returned url together with the record id.
        String url = ExcelHelper.createExcel(excelColumns, excelDatas, indexId + suffix);
        Map<String,String> resultMap = new HashMap<>();
        resultMap.put("url",url);
        resultMap.put("id",number);

        IClientViewProxy proxy = plugin.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(args.getKey(), args.getEventName(), new Object[]{resultMap});
    }

    /**
     *
     * @description 按指标值排序并以表格返回
     * @param args
     * @param plugin
     */
    private static void sort(CustomEventArgs args, AbstractFormPlugin plugin) {
        String eventArgs = args.getEventArgs();
        DiagramsEvent eventArgsJson = JSON.parseObject(eventArgs, DiagramsEvent.class);
        DiagramsAppend append = eventArgsJson.getAppend();
        String number = append.getId();
        String indexId = append.getIndexId();
        JSONArray sort = append.getSort();
        JSONArray types = append.getTypes();
        // 获取当前筛选的维度条件
        JSONArray dimensions = eventArgsJson.getFilters();
        // Both getDiagramsData and queryOne load the same number. The first supplies chart
        // metadata; the second supplies the rows that get filtered.
        checkIsExists(number);
        DynamicObject diagramsData = DiagramsHelper.getDiagramsData(number);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("psa_diagrams_data", "number,indexdatas_tag,indexid,manageid,indexname,statisticobj_tag,indexparam_tag", new QFilter("number", "=",number).toArray());
        List<Map<String,Object>> indexDatas = getAfterFilterData(eventArgsJson, dynamicObject);
        if (indexDatas.size()==0){
            throw new KDBizException(ResManager.loadKDString("当前数据不存在，无法排序。", "DiagramsDimEventProcessor_9", "fi-psa-formplugin", new Object[0]));
        }
        // 避免赋值两边相互影响
        JSONArray indexCopy = JSONArray.parseArray(JSON.toJSONString(indexDatas));
        List<Map<String, Object>> finalList = (List) indexCopy.stream().collect(Collectors.toList());
        // 指标排序
        String sortMethod;
        if (CollectionUtils.isNotEmpty(sort)){
            JSONObject sortObj = sort.getJSONObject(0);
            sortMethod = sortObj.getString("sort");
            // When sort is present but its method is empty, indexSortFn leaves finalList as the
            // unsorted copy.
            indexSortFn(finalList, indexDatas, sort);
        }else {
            sortMethod = "";
        }
        // The table is built from the sorted copy rather than the filtered source list.
        DiagramPrepare diagramPrepare = buildDiagramsData(number, diagramsData, finalList);
        JSONArray filters = null;
        // 获取原始的显示所有数据，显示统计维度组合，然后构造下拉框则需要这个filters参数
        String indexdatasTag = diagramsData.getString("indexdatas_tag");
        if (!StringUtils.isEmpty(indexdatasTag)) {
            JSONArray jsonArray = JSONArray.parseArray(indexdatasTag);
            // Unfiltered stored rows, used only to build the complete dropdown options.
            List<Map<String,Object>> baseIndexDatas = (List) jsonArray.stream().collect(Collectors.toList());
            // 构造维度拼接下拉框(基于原始的数据构造，已选择的，确保与原始展示第一次所选择的条件一样)
            JSONObject statisticObj = diagramPrepare.getStatisticObj();
            if (Objects.nonNull(statisticObj) && !statisticObj.isEmpty()){
                JSONObject statistic = (JSONObject) statisticObj.values().iterator().next();
                String dimension_composition = statistic.getString("dimension_composition");
                JSONArray statistics_dimension = statistic.getJSONArray("statistics_dimension");
                if (StringUtils.isNotEmpty(dimension_composition)){
                    statistics_dimension.add(dimension_composition);
                }
                filters = StatisticRenderUtil.buildFilters(baseIndexDatas, statistics_dimension);
                // 构造已选择的，适配当前的筛选操作
                if (Objects.nonNull(dimensions)) {
                    for (int i = 0; i < filters.size(); i++) {
                        JSONObject filter = filters.getJSONObject(i);
                        String dimId = filter.getJSONObject("param").getString("dimId");
                        for (int j = 0; j < dimensions.size(); j++) {
                            JSONObject dimFilter = dimensions.getJSONObject(j);
                            if (Objects.equals(dimFilter.getJSONObject("param").getString("dimId"),dimId)){
                                filter.put("selectedValues",dimFilter.getJSONArray("selectedValues"));
                                filters.set(i,filter);
                                break;
                            }
                        }
                    }
                }
            }

        }

        // This handler always renders a table, whatever chart type the request names.
        AnalysisSceneHelper.tableChartHandler(diagramPrepare);
        Map<String, JSONArray> cardMap = diagramPrepare.getCardMap();
        // 赋值下选中的统计条件
        if (Objects.nonNull(types)){
            for (Map.Entry<String, JSONArray> entry : cardMap.entrySet()) {
                JSONArray value = entry.getValue();
                for (int i = 0; i < value.size(); i++) {
                    JSONObject item = value.getJSONObject(i);
                    item.put("types",types);
                    item.put("filters",filters);
                }
            }

        }
        List<Object> list = new ArrayList<>(1);
        cardMap.values().stream().forEach(cardArray->{
            list.addAll(cardArray);
        });
        if (list.size()==0){
            throw new KDBizException(ResManager.loadKDString("当前数据不存在。", "DiagramsDimEventProcessor_0", "fi-psa-formplugin", new Object[0]));
        }
        JSONObject obj = (JSONObject)list.get(0);
        // Marks the value column with the sort direction so the client shows the current order.
        JSONArray columns = obj.getJSONObject("chart").getJSONArray("columns");
        for (int i = 0; i < columns.size(); i++) {
            JSONObject jsonObject = columns.getJSONObject(i);
            if (jsonObject.getString("key").equals("expand!@#.value")){
                jsonObject.put("sort",sortMethod);
            }
        }

        IClientViewProxy proxy = plugin.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(args.getKey(), args.getEventName(), new Object[]{obj});
    }

    /**
    *
    * @description 指标数据排序
    * @param finalList
    * @param indexDatas
    * @param sort
    */
    private static void indexSortFn(List<Map<String,Object>> finalList, List<Map<String,Object>> indexDatas, JSONArray sort) {
        // Only the first sort entry counts. An empty method leaves finalList exactly as the caller
        // prepared it.
        JSONObject sortObj = sort.getJSONObject(0);
        String sortMethod = sortObj.getString("sort");
        if (StringUtils.isNotEmpty(sortMethod)){
            // finalList is rebuilt from indexDatas, so the two lists must be distinct objects.
            finalList.clear();
            // null不参与排序，放最后面
            List<Map<String, Object>> nullDatas = indexDatas.stream().filter(e -> Objects.isNull(e.get("value")) || StringUtils.isEmpty(e.get("value") + "")).collect(Collectors.toList());
            List<Map<String, Object>> canSortDatas = indexDatas.stream().filter(e -> Objects.nonNull(e.get("value")) && !StringUtils.isEmpty(e.get("value") + "")).collect(Collectors.toList());
            canSortDatas.sort((e1, e2) -> {
                // Values are cast to String and parsed after "%" is removed. For example,
                // ascending "12%", "3" gives "3", then "12%". A non-string or non-numeric value
                // makes the sort throw.
                String value1 = (String) e1.get("value");
                String value2 = (String) e2.get("value");
                BigDecimal valNum1 = new BigDecimal(value1.replace("%", ""));
                BigDecimal valNum2 = new BigDecimal(value2.replace("%", ""));
                // "desc" reverses the comparison; any other non-empty method sorts ascending.
                if ("desc".equals(sortMethod)) {
                    return valNum2.compareTo(valNum1);
                }
                return valNum1.compareTo(valNum2);
            });
            finalList.addAll(canSortDatas);
            finalList.addAll(nullDatas);
        }
    }

    /**
    *
    * @description 校验是否存在
    * @param number
    */
    private static void checkIsExists(String number) {
        // Used by download and sort to fail early with the shared not-found message.
        boolean exists = QueryServiceHelper.exists("psa_diagrams_data", new QFilter("number", "=", number).toArray());
        if (!exists){
            throw new KDBizException(ResManager.loadKDString("当前数据不存在。", "DiagramsDimEventProcessor_0", "fi-psa-formplugin", new Object[0]));
        }
    }

    /**
    *
    * @description 构建图形组件的事件参数：eventArg
    * @param number
    * @param diagramsData
    * @param indexDatas
    * @return kd.fi.psa.assistant.common.pojo.DiagramPrepare
    */
    private static DiagramPrepare buildDiagramsData(String number, DynamicObject diagramsData, List<Map<String,Object>> indexDatas) {
        DiagramPrepare dto = new DiagramPrepare();
        dto.setNumber(number);
        // Marks the prepare as a switch request for the AnalysisSceneHelper handlers.
        dto.setSwitch(true);
        dto.setAskIndexName(diagramsData.getString("indexname"));
        dto.setIndexId(diagramsData.getString("indexid"));
        dto.setIndexDatas(new ArrayList<>(1));
        dto.setIndexDatas(indexDatas);

        // Defaults to an empty object, which is replaced only when statisticobj_tag has content.
        // switchChart and sort still get a non-null object either way.
        dto.setStatisticObj(new JSONObject());
        String statisticobjTag = diagramsData.getString("statisticobj_tag");
        if (!StringUtils.isEmpty(statisticobjTag)) {
            JSONObject statistic = JSON.parseObject(statisticobjTag);
            dto.setStatisticObj(statistic);
        }
        dto.setStatisticsParam(new JSONObject());
        String indexParamTag = diagramsData.getString("indexparam_tag");
        if (!StringUtils.isEmpty(indexParamTag)) {
            JSONObject indexParam = JSON.parseObject(indexParamTag);
            dto.setStatisticsParam(indexParam);
        }
        // Empty maps for the chart handler to fill. Callers read cardMap after the handler runs
        // and send its first card.
        Map<String, JSONArray> cardMap = new HashMap<>(1);
        dto.setCardMap(cardMap);
        Map<String, JSONObject> headMap = new HashMap<>(1);
        dto.setHeadMap(headMap);

        return dto;
    }
}
