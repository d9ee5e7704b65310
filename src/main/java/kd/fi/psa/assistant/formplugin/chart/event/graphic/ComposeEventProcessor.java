/*
 * Handles a chart's "compose." events for index lineage and dimension breakdown. process routes
 * each event name to a handler. The handler parses the JSON event arguments into a query parameter
 * object and calls a compose index service for rows, a tree or a download URL. The result goes
 * back to the client control method that raised the event, through IClientViewProxy. Replies carry
 * the chart's append.id as "id" so the front end can match them to charts. Parse failures are
 * logged and rethrown as KDBizException; service failures propagate unchanged.
 */
package kd.fi.psa.assistant.formplugin.chart.event.graphic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.assistant.business.workflow.actions.trace.service.ComposeIndexDataService;
import kd.fi.psa.assistant.business.workflow.actions.trace.service.ComposeIndexFrontService;
import kd.fi.psa.assistant.business.workflow.actions.trace.service.ComposeIndexTreeDataService;
import kd.fi.psa.assistant.common.pojo.AIDimension;
import kd.fi.psa.assistant.common.pojo.AgentIndex;
import kd.fi.psa.assistant.common.pojo.IndexTreeFrontParam;
import kd.fi.psa.assistant.common.pojo.QueryDimensionFilter;
import kd.fi.psa.assistant.common.pojo.QueryIndexDetailParam;
import kd.fi.psa.assistant.common.pojo.QueryIndexSourceParam;
import kd.fi.psa.assistant.common.pojo.ValueName;
import kd.fi.psa.assistant.formplugin.chart.event.CustomEventProcessor;

public class ComposeEventProcessor implements CustomEventProcessor {
    private static final Log logger = LogFactory.getLog(ComposeEventProcessor.class);

    @Override
    public boolean isSupport(CustomEventArgs args) {
        // Claims every event whose name starts with "compose."; a name with that prefix but not
        // listed in the switch is accepted and then silently ignored.
        return args.getEventName().startsWith("compose.");
    }

    @Override
    public void process(CustomEventArgs args, AbstractFormPlugin plugin) {
        String eventName = args.getEventName();
        String eventArgs = args.getEventArgs();
        logger.info("指标血缘/维度构成事件处理，事件名称：" + eventName + "，参数：" + eventArgs);
        switch (eventName) {
            case "compose.queryIndexDetail":
                queryIndexDetail(args, plugin);
                break;
            case "compose.downloadIndexDetail":
                downloadIndexDetail(args, plugin);
                break;
            case "compose.queryIndexSource":
                queryIndexSource(args, plugin);
                break;
            case "compose.downloadIndexSource":
                downloadIndexSource(args, plugin);
                break;
            case "compose.queryValueTreeData":
                queryValueTreeData(args, plugin);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds an index tree request. Filters from params take their selected values from the
     * top-level filters list, matched by dimNumber. The index-tree filter is then split off, the
     * rest are initialised by dimId, and the service result is returned tagged with append.id.
     */
    private void queryValueTreeData(CustomEventArgs args, AbstractFormPlugin plugin) {
        JSONObject eventArgsObject = JSON.parseObject(args.getEventArgs());
        JSONObject append = eventArgsObject.getJSONObject("append");

        JSONObject paramsJson = eventArgsObject.getJSONObject("params");
        IndexTreeFrontParam params = paramsJson.toJavaObject(IndexTreeFrontParam.class);
        List<QueryDimensionFilter> paramFilters = params.getFilters();

        JSONArray topFiltersJson = eventArgsObject.getJSONArray("filters");
        Map<String, List<ValueName>> selectedValueMap = new HashMap<>();
        // The top-level "filters" array must be present; a missing array throws here. Entries
        // without a param or dimNumber are skipped, and for a repeated dimNumber the last entry
        // wins.
        for(int i = 0; i < topFiltersJson.size(); i++){
            JSONObject filterObj  = topFiltersJson.getJSONObject(i);
            JSONObject param = filterObj.getJSONObject("param");
            if(param == null || !param.containsKey("dimNumber")){
                continue;
            }
            String dimNumber = param.getString("dimNumber");
            JSONArray selectedArray = filterObj.getJSONArray("selectedValues");
            List<ValueName> selectedValues = selectedArray.toJavaList(ValueName.class);
            selectedValueMap.put(dimNumber, selectedValues);
        }
        for (QueryDimensionFilter filter : paramFilters) {
            String dimNumber = filter.getParam().get("dimNumber");
            // Only dimensions also present in the top-level list are overwritten; the others keep
            // the selected values they arrived with in params.
            if(selectedValueMap.containsKey(dimNumber)){
                filter.setSelectedValues(selectedValueMap.get(dimNumber));
            }
        }


        QueryDimensionFilter indexTreeFilter = null;
        // 将<指标树>维度过滤器单独取出，其余过滤器进行初始化
        Iterator<QueryDimensionFilter> iterator = paramFilters.iterator();
        // Removal goes through the iterator, so paramFilters itself shrinks and the service gets
        // the index-tree filter as a separate argument. If several filters carry
        // index_tree_number, all are removed and only the last is kept.
        while (iterator.hasNext()) {
            QueryDimensionFilter filter = iterator.next();
            Map<String, String> paramMap = filter.getParam();
            if ("index_tree_number".equals(paramMap.get("dimNumber"))) {
                indexTreeFilter = filter;
                iterator.remove();
            } else {
                // Every non-tree filter needs a dimId that parses as a long, or
                // NumberFormatException escapes this handler.
                filter.init(Long.parseLong(paramMap.get("dimId")));
            }
        }

        JSONObject res = new ComposeIndexTreeDataService().queryIndexTreeDataById(
            params, paramFilters, indexTreeFilter
        );
        // Set unconditionally, unlike in the other handlers, so "append" must always be sent for
        // this event.
        res.put("id", append.getString("id"));

        IClientViewProxy proxy = plugin.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(args.getKey(), args.getEventName(), new Object[]{res});

    }

    /**
     * 查询指标明细表格
     */
    private void queryIndexDetail(CustomEventArgs args, AbstractFormPlugin plugin) {
        QueryIndexDetailParam param = buildQueryIndexDetailParam(args);
        // Forced to true after parsing, overriding any manualFilter the client sent; the download
        // path keeps the client's value instead.
        param.setManualFilter(true);
        ComposeIndexFrontService frontService = new ComposeIndexFrontService();
        Map<String, Object> resultMap = frontService.queryIndexDetail(param);
        if (StringUtils.isNotEmpty(param.getChartId())) {
            resultMap.put("id", param.getChartId());
        }

        invokeControlMethod(args, plugin, resultMap);
    }

    /**
     * 下载指标明细表格
     */
    private void downloadIndexDetail(CustomEventArgs args, AbstractFormPlugin plugin) {
        QueryIndexDetailParam param = buildQueryIndexDetailParam(args);
        ComposeIndexDataService dataService = new ComposeIndexDataService();
        String url = dataService.downloadIndexDetail(param);
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("url", url);
        if (StringUtils.isNotEmpty(param.getChartId())) {
            resultMap.put("id", param.getChartId());
        }
        invokeControlMethod(args, plugin, resultMap);
    }

    /**
     * 构建查询指标明细接口的参数对象
     * @param args 自定义事件参数
     */
    private QueryIndexDetailParam buildQueryIndexDetailParam(CustomEventArgs args) {
        QueryIndexDetailParam param = new QueryIndexDetailParam();
        // Any exception while parsing, such as a missing "params" or "append" object, becomes a
        // KDBizException with a localized message.
        try {
            String eventArgs = args.getEventArgs();
            JSONObject eventArgsJson = JSON.parseObject(eventArgs);
            JSONObject paramsJson = eventArgsJson.getJSONObject("params");

            param.setAgentIndexId(paramsJson.getLong("agentIndexId"));
            param.setFasIndexId(paramsJson.getLong("fasIndexId"));
            param.setOrgId(paramsJson.getLong("orgId"));
            param.setPeriodId(paramsJson.getLong("periodId"));

            if(paramsJson.getBoolean("manualFilter") != null){
                param.setManualFilter(paramsJson.getBoolean("manualFilter"));
            }

            // params.dimFilters is loaded first and then overwritten per dimNumber by the
            // top-level filters list, so the list wins. Example: dimFilters {org:[1]} plus a
            // filter selecting "2" for org gives org -> ["2"].
            Map<String, Object[]> dimFilters = new HashMap<>();
            JSONObject dimFiltersJson = paramsJson.getJSONObject("dimFilters");
            if (dimFiltersJson != null) {
                for (String key : dimFiltersJson.keySet()) {
                    dimFilters.put(key, dimFiltersJson.getJSONArray(key).toArray());
                }
            }

            JSONArray filtersArray = eventArgsJson.getJSONArray("filters");
            if(filtersArray != null){
                for(int i = 0; i < filtersArray.size(); i++){
                    JSONObject filterObj = filtersArray.getJSONObject(i);
                    String dimNumber = filterObj.getJSONObject("param").getString("dimNumber");
                    String type = filterObj.getString("type");
                    // statistic_dim filters are also recorded as statistic dimensions, but they
                    // still add value filters below like any other type.
                    if("statistic_dim".equals(type)) {
                        param.getStatisticDimNums().add(dimNumber);

                    }
                    JSONArray selectedValues = filterObj.getJSONArray("selectedValues");
                    // A filter without selectedValues maps its dimension to null. That overwrites
                    // any value from params.dimFilters and is then dropped by
                    // removeEmptyFilterValues, so the dimension ends up unfiltered.
                    Object[] dimValues = null;
                    if(selectedValues != null){
                        dimValues = new Object[selectedValues.size()];
                        for (int j = 0; j < selectedValues.size(); j++) {
                            JSONObject selectedValueObj = selectedValues.getJSONObject(j);
                            dimValues[j] = selectedValueObj.getString("value");
                        }
                    }
                    dimFilters.put(dimNumber, dimValues);
                }
            }

            // Must run after both sources are merged. For example, a filter whose selectedValues
            // is [] leaves a zero-length array, which is removed here rather than sent as an empty
            // filter.
            this.removeEmptyFilterValues(dimFilters);
            param.setDimFilters(dimFilters);

            param.setChartId(eventArgsJson.getJSONObject("append").getString("id"));
        } catch (Exception e) {
            logger.error("解析查询维度构成明细参数失败", e);
            throw new KDBizException(ResManager.loadKDString("解析“查询维度构成明细参数”失败。", "ComposeEventProcessor_0", "fi-psa-assistant", new Object[0]));
        }
        return param;
    }

    /**
     * 查询指标明细表格
     */
    private void queryIndexSource(CustomEventArgs args, AbstractFormPlugin plugin) {
        // Builds the source query either from a clicked table row, when append.currentRow is
        // present, or from the dimension filters plus the index's total values.
        QueryIndexSourceParam param = new QueryIndexSourceParam();
        try {
            String eventArgs = args.getEventArgs();
            JSONObject eventArgsJson = JSON.parseObject(eventArgs);
            // A non-empty append.currentId overrides params.fasIndexId and must be a decimal long
            // string.
            String currentId = eventArgsJson.getJSONObject("append").getString("currentId");
            if (StringUtils.isNotEmpty(currentId)) {
                param.setFasIndexId(Long.parseLong(currentId));
            } else {
                param.setFasIndexId(eventArgsJson.getJSONObject("params").getLong("fasIndexId"));
            }

            Map<String, Object[]> dimFilters = new HashMap<>();
            // With a current row, each remaining column becomes a single-value filter keyed by its
            // column name, and the total-value defaults below are not applied.
            JSONObject currentRow = eventArgsJson.getJSONObject("append").getJSONObject("currentRow");
            if(currentRow != null){
                for(String key : currentRow.keySet()){
                    // 跳过包含 . 或以 _index_ 起始的字段
                    if(key.contains(".") || key.startsWith("_index_")){
                        continue;
                    }
                    dimFilters.put(key, new Object[]{currentRow.get(key)});
                }
            } else {
                // 解析前端传递过来的数据
                JSONArray dimensionFilters = Optional.of(eventArgsJson)
                        .map(json -> json.getJSONObject("params"))
                        .map(params -> params.getJSONArray("filters"))
                        .orElseGet(JSONArray::new);

                // The Optional chain turns a missing params or filters into an empty array, so
                // this loop then does nothing.
                for (int i = 0; i < dimensionFilters.size(); i++) {
                    JSONObject filter = dimensionFilters.getJSONObject(i);
                    JSONObject dimParam = filter.getJSONObject("param");
                    if(dimParam != null) {
                        String dimNumber = dimParam.getString("dimNumber");
                        // 跳过指标树维度或者空值
                        if (dimNumber == null || dimNumber.isEmpty() || "index_tree_number".equals(dimNumber)) {
                            continue;
                        }
                        JSONArray selectedValues = filter.getJSONArray("selectedValues");
                        // A dimension filter must carry selectedValues. Null entries and empty
                        // values are dropped, and a dimension with nothing left gets no filter at
                        // all.
                        List<String> valueList = new ArrayList<>(selectedValues.size());
                        for (int j = 0; j < selectedValues.size(); j++) {
                            JSONObject sel = selectedValues.getJSONObject(j);
                            if (sel != null) {
                                String value = sel.getString("value");
                                if (StringUtils.isNotEmpty(value)) {
                                    valueList.add(value);
                                }
                            }
                        }
                        if (!valueList.isEmpty()) {
                            dimFilters.put(dimNumber, valueList.toArray(new String[0]));
                        }
                    }
                }

                // 未选择的其他维度使用其汇总值作为过滤条件
                Long agentIndexId = eventArgsJson.getJSONObject("params").getLong("agentIndexId");
                // Each dimension from getOtherAIDims that still has no filter is pinned to its
                // total value, if it defines one; explicit selections always take precedence.
                // Example: a dimension D with total value T and no selection gets D -> [T].
                AgentIndex agentIndex = new AgentIndex(agentIndexId);
                for (AIDimension aiDimension : agentIndex.getOtherAIDims().values()) {
                    String dimNum = aiDimension.getDimension().getNumber();
                    if(!dimFilters.containsKey(dimNum) && StringUtils.isNotEmpty(aiDimension.getDimTotalValue())){
                        dimFilters.put(dimNum, new Object[] {aiDimension.getDimTotalValue()});
                    }
                }
            }

            param.setDimFilters(dimFilters);

            param.setChartId(eventArgsJson.getJSONObject("append").getString("id"));
        } catch (Exception e) {
            logger.error("解析查询指标明细参数失败", e);
            throw new KDBizException(ResManager.loadKDString("解析“查询指标明细参数”失败。", "ComposeEventProcessor_1", "fi-psa-assistant", new Object[0]));
        }
        // The service call sits outside the try, so its failures are not wrapped in the
        // parse-error KDBizException.
        ComposeIndexFrontService frontService = new ComposeIndexFrontService();
        Map<String, Object> resultMap = frontService.queryIndexSource(param);

        invokeControlMethod(args, plugin, resultMap);
    }

    /**
     * 下载指标明细
     */
    private void downloadIndexSource(CustomEventArgs args, AbstractFormPlugin plugin) {
        // Unlike queryIndexSource, takes fasIndexId and dimFilters straight from params, with no
        // row handling, no total-value defaults and no removal of empty arrays.
        QueryIndexSourceParam param = new QueryIndexSourceParam();
        String chartId = null;
        try {
            String eventArgs = args.getEventArgs();
            JSONObject eventArgsJson = JSON.parseObject(eventArgs);
            JSONObject paramsJson = eventArgsJson.getJSONObject("params");
            param.setFasIndexId(paramsJson.getLong("fasIndexId"));

            Map<String, Object[]> dimFilters = new HashMap<>(16);
            JSONObject dimFiltersJson = paramsJson.getJSONObject("dimFilters");
            if (dimFiltersJson != null) {
                for (String key : dimFiltersJson.keySet()) {
                    dimFilters.put(key, dimFiltersJson.getJSONArray(key).toArray());
                }
            }
            param.setDimFilters(dimFilters);
            chartId = eventArgsJson.getJSONObject("append").getString("id");
        } catch (Exception e) {
            logger.error("解析下载指标明细参数失败", e);
            throw new KDBizException(ResManager.loadKDString("解析下载指标明细参数失败。", "ComposeEventProcessor_2", "fi-psa-assistant", new Object[0]));
        }
        ComposeIndexDataService dataService = new ComposeIndexDataService();
        String url = dataService.downloadIndexSource(param);
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("url", url);
        if (StringUtils.isNotEmpty(chartId)) {
            resultMap.put("id", chartId);
        }
        invokeControlMethod(args, plugin, resultMap);
    }

    /**
     * 将值为空的过滤条件移除
     * @param dimFilters 过滤条件集合
     */
    private void removeEmptyFilterValues(Map<String, Object[]> dimFilters){
        // Deletes through the entry-set iterator, the supported way to remove while iterating;
        // calling dimFilters.remove inside this loop would throw ConcurrentModificationException.
        Iterator<Map.Entry<String, Object[]>> iterator = dimFilters.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object[]> entry = iterator.next();
            if (entry.getValue() == null || entry.getValue().length == 0) {
                iterator.remove();
            }
        }
    }

    /**
     * 执行前端控件的方法
     * @param args 事件参数
     * @param plugin 插件
     * @param resultMap 返回值集合
     */
    private void invokeControlMethod(CustomEventArgs args, AbstractFormPlugin plugin, Map<String, ?> resultMap) {
        // Calls the client method named after the incoming event on the control that raised it, so
        // the front end receives the result under the event name it sent, with the map as the only
        // argument.
        IClientViewProxy proxy = plugin.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(args.getKey(), args.getEventName(), new Object[] {resultMap});
    }

}
