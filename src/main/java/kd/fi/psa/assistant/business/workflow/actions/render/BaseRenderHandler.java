/*
 * Turns fetched indicator-evaluation rows into chat payloads, queues them in the distributed cache
 * under the run's client id, and then takes one queued payload to push chart messages and hand its
 * text to the touch-up prompt. render is the entry point. It loads the enabled indicator
 * thresholds with getIndexMap, converts each row with dataFIAConversion for the FIA agent or
 * dataOFAConversion for any other agent, and stores each payload under a fresh uuid. Each uuid is
 * also added to a per-run set. processPrompt reads that set back, removes one uuid, sends that
 * payload's charts and sets the prompt input. Both conversion methods catch their own exceptions
 * and return whatever map they had filled, sharing putIndexInfo for thresholds and needUnit for
 * unit suffixes.
 */
package kd.fi.psa.assistant.business.workflow.actions.render;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.assistant.business.helper.AgentLogUtil;
import kd.fi.psa.assistant.business.helper.ChartToolHelper;
import kd.fi.psa.assistant.business.helper.ChatCacheHelper;
import kd.fi.psa.assistant.business.helper.GaiProcessHelper;
import kd.fi.psa.assistant.business.helper.IndexTaskWorkflowHelper;
import kd.fi.psa.assistant.business.sse.utils.ChatMsgSender;
import kd.fi.psa.assistant.common.enums.AgentEnum;
import kd.fi.psa.assistant.common.enums.AgentIndexEnum;
import kd.fi.psa.assistant.common.enums.ChartEnum;
import kd.fi.psa.assistant.common.enums.ChartUnitEnum;
import kd.fi.psa.assistant.common.enums.EnterpriseEnum;
import kd.fi.psa.assistant.common.enums.IndexExcelEnum;
import kd.fi.psa.assistant.common.helper.DistributedCacheHelper;
import kd.fi.psa.assistant.common.helper.LocalCacheHelper;
import kd.fi.psa.assistant.common.pojo.BizRenderInfo;
import kd.fi.psa.assistant.common.pojo.msg.AgentMsg;
import kd.fi.psa.assistant.common.pojo.msg.IframeAgentMsg;
import kd.fi.psa.assistant.common.utils.CommonUtil;

/**
 * bizAgent渲染基类
 */
public class BaseRenderHandler {

    private static final Log log = LogFactory.getLog(BaseRenderHandler.class);
    /**
     * Common prefix for the per-run uuid set "touchUp:queue:<clientId>" and the payload key
     * "touchUp:queue:uuid:data:<uuid>". render writes both keys and processPrompt reads them, so
     * any change to the key layout must be made in both places.
     */
    private static final String CACHE_PREFIX = "fgptas:agent:";
    /**
     * Prompt number that processPrompt checks with GaiProcessHelper.existsPromptNumber. If that
     * prompt does not exist, processPrompt returns before reading the queue, so queued payloads
     * stay in the cache until they expire.
     */
    private static final String touchUpPrompt = "prompt-251119176B3713";

    /**
     * 指标评价的取数
     * @param bizRenderInfo 基本渲染信息
     */
    public static void render(BizRenderInfo bizRenderInfo) {
        // The client id acts as the run id. It names the uuid set filled here, and processPrompt
        // reads the same set using getClientId.
        String runId = bizRenderInfo.getClientId();
        String chatSessionId = bizRenderInfo.getChatSessionId();
        AgentEnum agentEnum = bizRenderInfo.getAgentEnum();
        List<Map<String, Object>> datas = bizRenderInfo.getFetchDatas();
        org.apache.commons.lang3.time.StopWatch sw = new org.apache.commons.lang3.time.StopWatch("hstj");
        sw.start();
        // The fetched rows are serialised once and reused for both the info log and the agent log
        // entry.
        String jsonData = JSON.toJSONString(datas);
        log.info("<wf_cwzdfx>--BizAgentFlowHelper, 查询计算整体耗时：{}, chatSessionId={}, datas={}", sw, chatSessionId, jsonData);
        String s = ResManager.loadKDString("取数", "BaseRenderHandler_0", "fi-psa-assistant", new Object[0]);
        AgentLogUtil.addLog(chatSessionId, s, jsonData);
        //获取指标门槛值
        Map<String, JSONObject> indexMap = getIndexMap();
        // FIA groups rows by company, giving one queued payload per company that carries a list of
        // chart cards. Every other agent queues one payload per fetched row, with at most one
        // chart.
        if (AgentEnum.FIA == agentEnum) {
            Map<String, List<Map<String, Object>>> groupDataMap = new HashMap<>(2);
            Map<String, List<JSONObject>> chartDataMap = new HashMap<>(2);
            int decimal;
            // Decimal precision comes from the local cache, and the default is 2. For example, a
            // cached "4" gives 4. A cached value that is not an integer string makes parseInt
            // throw, and render itself does not catch that.
            Object decimalpoint = LocalCacheHelper.getObject("sysParamDecimalpoint");
            if (!Objects.isNull(decimalpoint)) {
                decimal = Integer.parseInt(decimalpoint.toString());
            } else {
                decimal = 2;
            }
            datas.forEach(data -> {
                Map<String, Object> cvData = dataFIAConversion(chatSessionId, agentEnum, data, indexMap, decimal);
                String s1 = ResManager.loadKDString("公司", "BaseRenderHandler_1", "fi-psa-assistant", new Object[0]);

                // The company is read under the same localized label (resource
                // BaseRenderHandler_1) that dataFIAConversion uses to store it, so the two lookups
                // must stay on the same resource id. A row whose conversion failed has no company
                // and groups under a null key, which HashMap accepts.
                String orgnazition = (String) cvData.get(s1);
                groupDataMap.computeIfAbsent(orgnazition, v -> new ArrayList<>(8)).add(cvData);
                // 组装图形化数据列表，换行展示
                boolean drawOrNot = "true".equalsIgnoreCase(String.valueOf(cvData.get("drawOrNot")));
                // A chart card is collected only when drawOrNot, in string form, equals "true"
                // ignoring case (so Boolean TRUE and "TRUE" both qualify) and the card is
                // non-empty.
                JSONObject chartData = (JSONObject) cvData.get("chartData");
                if (drawOrNot && !CollectionUtils.isEmpty(chartData)) {
                    chartDataMap.computeIfAbsent(orgnazition, v -> new ArrayList<>(8)).add(chartData);
                }
            });
            // Each company becomes one payload. Its agentData is the JSON of a single-entry map
            // from company to converted rows, and its chartDatas list is null when none of the
            // company's rows produced a card.
            groupDataMap.forEach((k, v) -> {
                Map<String, List<Map<String, Object>>> groupData = new HashMap<>(2);
                groupData.put(k, v);
                String agentData = JSON.toJSONString(groupData);
                JSONObject pushData = new JSONObject(2);
                pushData.put("agentData", agentData);
                pushData.put("agentNumber", agentEnum.getCode());
                pushData.put("chartDatas", chartDataMap.get(k));
                String uuid = CommonUtil.getUUID();
                // The uuid set and the payload both expire after one day. The payload is stored
                // under its own key, so the set holds only ids and processPrompt resolves each id
                // to its data.
                DistributedCacheHelper.getCache().addToSet(CACHE_PREFIX+"touchUp:queue:" + runId, new String[]{uuid}, 1, TimeUnit.DAYS);
                DistributedCacheHelper.getCache().put(CACHE_PREFIX+"touchUp:queue:uuid:data:" + uuid, JSON.toJSONString(pushData), 1, TimeUnit.DAYS);
            });
        } else {
            // Non-FIA agents queue one payload per fetched row, in the same two-key layout as the
            // FIA branch.
            datas.forEach(data -> {
                JSONObject pushData = new JSONObject(2);
                Map<String, Object> cvData = dataOFAConversion(chatSessionId, agentEnum, data, indexMap);
                log.info("<wf_cwzdfx>--BizAgentFlowHelper, 取数转换耗时：{}, chatSessionId={}", sw, chatSessionId);
                String agentData = JSON.toJSONString(cvData);
                pushData.put("agentData", agentData);
                pushData.put("agentNumber", agentEnum.getCode());
                // 组装图形化数据
                boolean drawOrNot = "true".equalsIgnoreCase(String.valueOf(cvData.get("drawOrNot")));
                JSONObject chartData = (JSONObject) cvData.get("chartData");
                // Only one chart is stored per payload here, under "chartData", whereas FIA
                // payloads use a "chartDatas" list. processPrompt chooses which key to read based
                // on agentNumber.
                if (drawOrNot && !CollectionUtils.isEmpty(chartData)) {
                    pushData.put("chartData", chartData);
                }
                String uuid = CommonUtil.getUUID();
                DistributedCacheHelper.getCache().addToSet(CACHE_PREFIX+"touchUp:queue:" + runId, new String[]{uuid}, 1, TimeUnit.DAYS);
                DistributedCacheHelper.getCache().put(CACHE_PREFIX+"touchUp:queue:uuid:data:" + uuid, JSON.toJSONString(pushData), 1, TimeUnit.DAYS);
            });
        }
        // 润色
        processPrompt(bizRenderInfo);
    }

    /**
     * Builds a map from indicator number to its threshold value (a string) and profession-change
     * flag (an int), using only rows of psa_agentindex whose enable field is "1". If two rows
     * share a number, the later one overwrites the earlier. An empty result gives an empty map,
     * and putIndexInfo then writes nulls.
     */
    public static Map<String, JSONObject> getIndexMap(){
        Map<String, JSONObject> indexMap = new HashMap<>(180);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("psa_agentindex",
                "number,thresholdvalue,professionchange", new QFilter[]{new QFilter("enable", "=", "1")});
        dynamicObjects.forEach(dynamicObject -> {
            JSONObject jsonObject = new JSONObject(2);
            jsonObject.put("thresholdvalue", dynamicObject.getString("thresholdvalue"));
            jsonObject.put("professionchange", dynamicObject.getInt("professionchange"));
            indexMap.put(dynamicObject.getString("number"), jsonObject);
        });
        return indexMap;
    }

    /**
     * 口径转换
     * @param chatSessionId 会话id
     * @param agentEnum 智能体类型
     * @param data 取数数据
     * @return 数据
     */
    public static Map<String, Object> dataOFAConversion(String chatSessionId, AgentEnum agentEnum, Map<String, Object> data, Map<String, JSONObject> indexMap) {
        // Returned even when a later step throws, so callers may receive a partly filled or empty
        // map rather than an exception.
        Map<String, Object> map = new HashMap<>(8);
        try {
            Map<String, Object> periods = Optional.ofNullable((Map<String, Object>) data.get("periods")).orElseGet(() -> Collections.emptyMap());
            List<String> combineNames = (List<String>) periods.get("combineName");
            // The last entry of each period-name list is taken as the one in use. For example,
            // ["P1","P2"] gives "P2". A missing or empty list gives "", and then only rows whose
            // period equals "" survive the filters below.
            Object combineName = CollectionUtils.isEmpty(combineNames) ? "" : combineNames.get(combineNames.size()-1);
            List<String> priorPeriodNames = (List<String>) periods.get("priorPeriodName");
            Object priorPeriodName = CollectionUtils.isEmpty(priorPeriodNames) ? "" : priorPeriodNames.get(priorPeriodNames.size()-1);
            List<String> samePeriodNames = (List<String>) periods.get("samePeriodName");
            Object samePeriodName = CollectionUtils.isEmpty(samePeriodNames) ? "" : samePeriodNames.get(samePeriodNames.size()-1);
            // Missing index, abilities or overall sections become empty lists, so the filters and
            // loops below run without null checks.
            List<Map<String, Object>> indexDatas = Optional.ofNullable((List<Map<String, Object>>) data.get("index")).orElseGet(() -> Collections.emptyList());
            List<Map<String, Object>> abilitiesDatas = Optional.ofNullable((List<Map<String, Object>>) data.get("abilities")).orElseGet(() -> Collections.emptyList());
            List<Map<String, Object>> overalls = Optional.ofNullable((List<Map<String, Object>>) data.get("overall")).orElseGet(() -> Collections.emptyList());
            // 过滤当期
            indexDatas = indexDatas.stream()
                    .filter(map1 -> combineName.equals(map1.get(EnterpriseEnum.period.getCode())))
                    .collect(Collectors.toList());
            // Abilities rows are kept only for the current period, using the same period field as
            // the index rows.
            abilitiesDatas = abilitiesDatas.stream()
                    .filter(map1 -> combineName.equals(map1.get(EnterpriseEnum.period.getCode())))
                    .collect(Collectors.toList());
            // Overall rows are filtered the same way, so rows from earlier periods never reach the
            // summary or the chart.
            overalls = overalls.stream()
                    .filter(map1 -> combineName.equals(map1.get(EnterpriseEnum.period.getCode())))
                    .collect(Collectors.toList());
            // Chart rows are not period-filtered. The whole history list is logged and later
            // placed into chartData as either "dimension" or "historyList".
            List<Map<String, Object>> chart  = (List<Map<String, Object>>) data.get("chart");
            log.info("<wf_cwzdfx>--BizAgentFlowHelper, chatSessionId={}, chart={}", chatSessionId, JSON.toJSONString(chart));
            JSONObject chartData = new JSONObject(18);
            chartData.put("period", combineName);
            // 整体
            List<Map<String, Object>> summary = new ArrayList<>(8);
            List<Map<String, Object>> baseTable = new ArrayList<>(80);
            if (!CollectionUtils.isEmpty(chart)) {
                // Chart values are rewritten through valueFormat directly inside the caller's
                // maps, so the original data map sees the same values afterwards.
                chart.forEach(m -> {
                    m.forEach((k, v) -> m.put(k, valueFormat(v)));
                });
            }
            if (!CollectionUtils.isEmpty(overalls)) {
                // Each overall row is copied with its keys renamed to EnterpriseEnum display
                // names. A key with no name keeps its raw code.
                overalls.forEach(overall -> {
                    Map<String, Object> overallNew = new HashMap<>(18);
                    overall.forEach((k, v) -> {
                        String name = EnterpriseEnum.getName(k);
                        overallNew.put(StringUtils.isEmpty(name)?k:name, valueFormat(v));
                    });
                    summary.add(overallNew);
                    // Only OFA fills chartData from overall rows. With several overall rows each
                    // one overwrites the same keys, so the chart reflects the last row.
                    if (AgentEnum.OFA == agentEnum) {
                        chartData.put("dimension", chart);
                        chartData.put(EnterpriseEnum.industry.getCode(), overall.get(EnterpriseEnum.industry.getCode()));
                        chartData.put(EnterpriseEnum.orgnazition.getCode(), overall.get(EnterpriseEnum.orgnazition.getCode()));
                        chartData.put(EnterpriseEnum.comWeightedScore.getCode(), valueFormat(overall.get(EnterpriseEnum.comWeightedScore.getCode())));
                        chartData.put(EnterpriseEnum.comWeightedScoreIndustryRank.getCode(), overall.get(EnterpriseEnum.comWeightedScoreIndustryRank.getCode()));
                        chartData.put(EnterpriseEnum.isOnePointCalculation.getCode(), overall.get(EnterpriseEnum.isOnePointCalculation.getCode()));
                        chartData.put(EnterpriseEnum.comWeightedScore.getCode(), valueFormat(overall.get(EnterpriseEnum.comWeightedScore.getCode())));

                        // isMonth decides which change field reaches the chart. For example,
                        // "TRUE" picks the month change, while "false" or null picks the year
                        // change.
                        if ("true".equalsIgnoreCase(String.valueOf(data.get("isMonth")))) {
                            chartData.put(EnterpriseEnum.comWeightedScoreMonthChange.getCode(), valueFormat(overall.get(EnterpriseEnum.comWeightedScoreMonthChange.getCode())));
                        } else {
                            chartData.put(EnterpriseEnum.comWeightedScoreYearChange.getCode(), valueFormat(overall.get(EnterpriseEnum.comWeightedScoreYearChange.getCode())));
                        }
                    }
                });
            }
            // Abilities rows are appended to the summary after the overall rows, with the same key
            // renaming.
            if (!CollectionUtils.isEmpty(abilitiesDatas)) {
                abilitiesDatas.forEach(abilities -> {
                    Map<String, Object> abilitiesNew = new HashMap<>(18);
                    abilities.forEach((k, v) -> {
                        String name = EnterpriseEnum.getName(k);
                        abilitiesNew.put(StringUtils.isEmpty(name)?k:name, valueFormat(v));
                    });
                    summary.add(abilitiesNew);
                    // Non-OFA agents build the chart from abilities rows instead. The chart
                    // history goes under "historyList", the agent name becomes the dimension, and
                    // the last abilities row wins for each key.
                    if (AgentEnum.OFA != agentEnum) {
                        if (!CollectionUtils.isEmpty(chart)) {
                            chartData.put("historyList", chart);
                        }
                        chartData.put("dimension", agentEnum.getName());
                        chartData.put(EnterpriseEnum.orgnazition.getCode(), abilities.get(EnterpriseEnum.orgnazition.getCode()));
                        chartData.put(EnterpriseEnum.comWeightedScore.getCode(), valueFormat(abilities.get(EnterpriseEnum.comWeightedScore.getCode())));
                        chartData.put(EnterpriseEnum.comWeightedScoreIndustryRank.getCode(), abilities.get(EnterpriseEnum.comWeightedScoreIndustryRank.getCode()));
                        chartData.put(EnterpriseEnum.isOnePointCalculation.getCode(), abilities.get(EnterpriseEnum.isOnePointCalculation.getCode()));
                        chartData.put(EnterpriseEnum.comWeightedScoreYearChange.getCode(), valueFormat(abilities.get(EnterpriseEnum.comWeightedScoreYearChange.getCode())));
                        chartData.put(EnterpriseEnum.comWeightedScoreMonthChange.getCode(), valueFormat(abilities.get(EnterpriseEnum.comWeightedScoreMonthChange.getCode())));
                    }
                });
            }
            // Each current-period index row becomes one base-table entry, with keys renamed
            // through IndexExcelEnum and threshold fields added.
            if (!CollectionUtils.isEmpty(indexDatas)) {
                indexDatas.forEach(index -> {
                    Map<String, Object> indexNew = new HashMap<>(32);
                    index.forEach((k, v) -> {
                        String name = IndexExcelEnum.getName(k);
                        Object value = v;
                        try {
                            // Only the value fields listed in needUnit get a unit appended. For
                            // example, v=12.5 with an empty chartunit and a suffixunit of "x"
                            // gives "12.5" plus the unit name for "" plus "x". A percent unit name
                            // is replaced by "". Any exception during the lookup keeps the raw
                            // value.
                            if (needUnit(k)) {
                                String chartunit = Optional.ofNullable((String)index.get("chartunit")).orElseGet(() -> "");
                                ChartUnitEnum chartUnitEnum = ChartUnitEnum.getChartUnitEnum(chartunit);
                                String unit = chartUnitEnum.getName();
                                if (ChartUnitEnum.PERCENT.getName().equals(unit)) {
                                    unit = "";
                                }
                                String suffixunit = Optional.ofNullable((String)index.get("suffixunit")).orElseGet(() -> "");
                                value = v + unit + suffixunit;
                            }
                        }catch (Exception e){

                        }
                        indexNew.put(StringUtils.isEmpty(name)?k:name, value);
                    });
                    // Adds thresholdvalue and professionchange after the renamed fields, so these
                    // two keys overwrite any field already renamed to the same name.
                    putIndexInfo(indexMap, index, indexNew);
                    baseTable.add(indexNew);
                    // The industry is taken from each index row in turn, so the chart keeps the
                    // value from the last row.
                    chartData.put(EnterpriseEnum.industry.getCode(), index.get(EnterpriseEnum.industry.getCode()));
                });
            }
            // drawOrNot is passed through unchanged, because render reads it to decide whether
            // chartData is queued.
            map.put("drawOrNot", data.get("drawOrNot"));
            // The output keys are localized labels, and the whole map is serialised as agentData
            // for the prompt, so renaming a resource changes the prompt's input text.
            map.put(ResManager.loadKDString("指标评价基础数据底表", "BaseRenderHandler_2", "fi-psa-assistant", new Object[0]), baseTable);
            map.put(ResManager.loadKDString("公司整体综合得分计算表。", "BaseRenderHandler_3", "fi-psa-assistant", new Object[0]), summary);
            map.put(ResManager.loadKDString("上期的期间", "BaseRenderHandler_4", "fi-psa-assistant", new Object[0]), priorPeriodName);
            map.put(ResManager.loadKDString("同期的期间", "BaseRenderHandler_5", "fi-psa-assistant", new Object[0]), samePeriodName);
            // chartData is always present, even when empty. render then skips it through its
            // isEmpty check.
            map.put("chartData", chartData);
            log.info("<wf_cwzdfx>--BizAgentFlowHelper, 取数转换, chatSessionId={}, map={}", chatSessionId, map);
            AgentLogUtil.addLog(chatSessionId, ResManager.loadKDString("取数转换", "BaseRenderHandler_6", "fi-psa-assistant", new Object[0]), JSON.toJSONString(map));
        } catch (Exception e) {
            // Errors are logged with the session id and swallowed, and the method returns the
            // partial map.
            log.error("<wf_cwzdfx>--BizAgentFlowHelper, dataConversion chatSessionId={},  error:", chatSessionId, e);
        }
        return map;
    }

    /**
     * 口径转换
     * @param chatSessionId 会话id
     * @param agentEnum 智能体类型
     * @param data 取数数据
     * @return 数据
     */
    public static Map<String, Object> dataFIAConversion(String chatSessionId, AgentEnum agentEnum, Map<String, Object> data, Map<String, JSONObject> indexMap, int decimal) {
        // Like the OFA conversion, returns the partly built map if any step throws.
        Map<String, Object> map = new HashMap<>(8);
        try {
            Map<String, Object> periods = Optional.ofNullable((Map<String, Object>) data.get("periods")).orElseGet(() -> Collections.emptyMap());
            List<String> combineNames = (List<String>) periods.get("combineName");
            Object combineName = CollectionUtils.isEmpty(combineNames) ? "" : combineNames.get(combineNames.size()-1);
            List<String> priorPeriodNames = (List<String>) periods.get("priorPeriodName");
            Object priorPeriodName = CollectionUtils.isEmpty(priorPeriodNames) ? "" : priorPeriodNames.get(priorPeriodNames.size()-1);
            List<String> samePeriodNames = (List<String>) periods.get("samePeriodName");
            Object samePeriodName = CollectionUtils.isEmpty(samePeriodNames) ? "" : samePeriodNames.get(samePeriodNames.size()-1);
            // askIndexName is the indicator the user asked about. Missing values become "", and a
            // blank name matches only rows whose index or derive-entry name is "".
            String askIndexName = Optional.ofNullable((String) data.get("askIndexName")).orElseGet(() -> "");
            String indexLabel = Optional.ofNullable((String) data.get("indexLabel")).orElseGet(() -> "");
            // indexLabel is resolved to an AgentIndexEnum whose value and name are later written
            // into the output map.
            AgentIndexEnum agentIndexEnum = AgentIndexEnum.getAgentIndexEnum(indexLabel);
            List<Map<String, Object>> indexDatas = Optional.ofNullable((List<Map<String, Object>>) data.get("index")).orElseGet(() -> Collections.emptyList());
            List<Map<String, Object>> chart  = (List<Map<String, Object>>) data.get("chart");
            // Same value as the current period in the OFA conversion. It is used both for the row
            // filter and as the "latest period" output.
            Object newName = CollectionUtils.isEmpty(combineNames) ? "" : combineNames.get(combineNames.size()-1);
            // 过滤当期
            List<Map<String, Object>> askIndexDatas = indexDatas.stream()
                    .filter(map1 -> {
                        // A row matches when its period equals the latest period and either its
                        // master index name equals askIndexName or any non-null deriveIndex entry
                        // has that name.
                        if (!newName.equals(map1.get(IndexExcelEnum.period.getCode()))) {
                            return false;
                        }
                        boolean masterIndexEq = askIndexName.equals(map1.get(IndexExcelEnum.index.getCode()));
                        JSONArray deriveIndexArr = (JSONArray) Optional.ofNullable(map1.get(IndexExcelEnum.deriveIndex.getCode())).orElseGet(() -> new JSONArray());
                        boolean deriveEq = deriveIndexArr.stream()
                                .filter(v -> Objects.nonNull(v))
                                .map(v -> (JSONObject) v)
                                .anyMatch(v -> askIndexName.equals(v.getString("name")));
                        return masterIndexEq || deriveEq;
                    })
                    .collect(Collectors.toList());
            JSONObject chartData = new JSONObject(18);
            // The full chart history is attached to the card as "historyList" without any period
            // filtering, and only when an asked row matched.
            if (!CollectionUtils.isEmpty(chart) && !CollectionUtils.isEmpty(askIndexDatas)) {
                chartData.put("historyList", chart);
            }
            Map<String, Object> askIndexData = new HashMap<>(32);
            if (!CollectionUtils.isEmpty(askIndexDatas)) {
                // Only the first matching row is used, and any further matches are ignored.
                Map<String, Object> index = askIndexDatas.get(0);
                index.forEach((k, v) -> {
                    String name = IndexExcelEnum.getName(k);
                    Object value1 = v;
                    try {
                        if (needUnit(k)) {
                            String chartunit = Optional.ofNullable((String)index.get("chartunit")).orElseGet(() -> "");
                            ChartUnitEnum chartUnitEnum = ChartUnitEnum.getChartUnitEnum(chartunit);
                            String unit = chartUnitEnum.getName();
                            if (ChartUnitEnum.PERCENT.getName().equals(unit)) {
                                unit = "";
                            }
                            String suffixunit = Optional.ofNullable((String)index.get("suffixunit")).orElseGet(() -> "");
                            value1 = v + unit + suffixunit;
                        }
                    }catch (Exception e){

                    }
                    askIndexData.put(StringUtils.isEmpty(name)?k:name, value1);
                });
                // Threshold data is looked up through the row's indexNumber and added to the
                // user-facing data.
                putIndexInfo(indexMap, index, askIndexData);
                chartData.put("masterIndex", index.get(IndexExcelEnum.index.getCode()));
                chartData.put(IndexExcelEnum.period.getCode(), index.get(IndexExcelEnum.period.getCode()));
                chartData.put(IndexExcelEnum.industry.getCode(), index.get(IndexExcelEnum.industry.getCode()));
                chartData.put(IndexExcelEnum.index.getCode(), askIndexName);
                chartData.put(IndexExcelEnum.actualValue.getCode(), index.get(IndexExcelEnum.actualValue.getCode()));
                chartData.put("orgname", index.get(IndexExcelEnum.orgnazition.getCode()));

                // Unit and suffix fields are copied raw onto the card, separate from the
                // unit-suffixed display values in askIndexData.
                chartData.put(IndexExcelEnum.chartunit.getCode(), index.get(IndexExcelEnum.chartunit.getCode()));
                chartData.put(IndexExcelEnum.suffixUnit.getCode(), index.get(IndexExcelEnum.suffixUnit.getCode()));
                chartData.put(IndexExcelEnum.indexEvaluationType.getCode(), index.get(IndexExcelEnum.indexEvaluationType.getCode()));

                String value = "";
                JSONArray baseDIndex = new JSONArray();
                // When the asked name is the master index, its actualValue is the value and the
                // label is ACTUAL. Otherwise the first derive entry with that name supplies both.
                // For example, [{name:"A",value:"3",deriveIndextype:"T"}] with "A" asked gives
                // value "3" and label "T". With no matching entry, value stays "" and no
                // indexLabel is set.
                if (askIndexName.equals(index.get(IndexExcelEnum.index.getCode()))) {
                    Object actualValue = index.get(IndexExcelEnum.actualValue.getCode());
                    value = Objects.isNull(actualValue) ? "" : (String) actualValue;
                    chartData.put("indexLabel", AgentIndexEnum.ACTUAL.getValue());
                } else {
                    Object deriveIndexValue = index.get(IndexExcelEnum.deriveIndex.getCode());
                    // Round-tripping through a JSON string turns whatever list type is stored into
                    // a fastjson JSONArray of JSONObjects.
                    if (Objects.nonNull(deriveIndexValue)) baseDIndex = JSONArray.parseArray(JSON.toJSONString(deriveIndexValue));
                    List<JSONObject> askDeriveIndex = baseDIndex.stream()
                            .filter(v -> askIndexName.equals(((JSONObject) v).getString("name")))
                            .map(v -> (JSONObject) v)
                            .collect(Collectors.toList());
                    if (!askDeriveIndex.isEmpty()) {
                        value = askDeriveIndex.get(0).getString("value");
                        chartData.put("indexLabel", askDeriveIndex.get(0).getString("deriveIndextype"));
                    }
                }
                chartData.put(IndexExcelEnum.deriveIndex.getCode(), index.get(IndexExcelEnum.deriveIndex.getCode()));
                chartData.put("value", value);
                // A random key is stored on the card. The card is saved through saveTdaCacheInfo
                // and travels inside chartData into render's chartDatas, and processPrompt later
                // puts this key into the iframe src.
                String key = UUID.randomUUID().toString();
                chartData.put("key",key);

                IndexTaskWorkflowHelper.saveTdaCacheInfo(Collections.singletonList(chartData));
            }

            // drawOrNot is copied unchanged so that render can decide whether this card is queued
            // for drawing.
            map.put("drawOrNot", data.get("drawOrNot"));
            String s = ResManager.loadKDString("公司", "BaseRenderHandler_1", "fi-psa-assistant", new Object[0]);
            // The company is read from askIndexData under the localized "公司" label. It is null
            // when no row matched or when no renamed field carries that label, and render then
            // groups the row under null.
            map.put(s, askIndexData.get(s));
            map.put(ResManager.loadKDString("上期的期间", "BaseRenderHandler_4", "fi-psa-assistant", new Object[0]), priorPeriodName);
            map.put(ResManager.loadKDString("同期的期间", "BaseRenderHandler_5", "fi-psa-assistant", new Object[0]), samePeriodName);
            map.put(ResManager.loadKDString("指标类型编码", "BaseRenderHandler_7", "fi-psa-assistant", new Object[0]), agentIndexEnum.getValue());
            map.put(ResManager.loadKDString("指标类型名称", "BaseRenderHandler_8", "fi-psa-assistant", new Object[0]), agentIndexEnum.getName());
            // The latest period, the asked name and the asked data are stored under localized
            // labels. These labels make up the text later sent to the prompt as agentData.
            map.put(ResManager.loadKDString("最新期间", "BaseRenderHandler_9", "fi-psa-assistant", new Object[0]), newName);
            map.put(ResManager.loadKDString("用户指标名称", "BaseRenderHandler_10", "fi-psa-assistant", new Object[0]), askIndexName);
            map.put(ResManager.loadKDString("用户指标数据", "BaseRenderHandler_11", "fi-psa-assistant", new Object[0]), askIndexData);
            map.put("chartData", chartData);

            log.info("<wf_cwzdfx>--BizAgentFlowHelper, 取数转换, chatSessionId={}, map={}", chatSessionId, map);
            AgentLogUtil.addLog(chatSessionId, ResManager.loadKDString("取数转换", "BaseRenderHandler_6", "fi-psa-assistant", new Object[0]), JSON.toJSONString(map));
        } catch (Exception e) {
            // Errors are logged and swallowed, so the caller's grouping in render still runs,
            // using whatever the map holds.
            log.error("<wf_cwzdfx>--BizAgentFlowHelper, dataFIAConversion chatSessionId={},  error:", chatSessionId, e);
        }
        return map;
    }

    /**
     * 分析师润色
     * @param bizRenderInfo 基本渲染信息
     */
    private static void processPrompt(BizRenderInfo bizRenderInfo) {
        // Sends the charts from one queued payload and sets that payload's agentData as the prompt
        // input. Nothing happens when the prompt number is missing or the queue is empty.
        String promptNumber = touchUpPrompt;
        if (!GaiProcessHelper.existsPromptNumber(promptNumber)) {
            log.info("<wf_cwzdfx>--BizAgentFlowHelper, prompt not exist, prompt={}", touchUpPrompt);
            return;
        }
        bizRenderInfo.setPromptNumber(promptNumber);
        String clientId = bizRenderInfo.getClientId();
        String chatSessionId = bizRenderInfo.getChatSessionId();
        // Only values[0] is handled, giving one payload per call. Its uuid is removed from the set
        // before the payload is parsed, so the same entry is never handled twice. The payload key
        // itself is left to expire after one day.
        String[] values = DistributedCacheHelper.getCache().getSetValues(CACHE_PREFIX+"touchUp:queue:" + clientId);
        log.info("<wf_cwzdfx>--BizAgentFlowHelper,touchUp:queue , chatSessionId={}, values={}", chatSessionId, JSON.toJSONString(values));
        if (Objects.nonNull(values) && values.length > 0) {
            String uuid = values[0];
            String json = (String) DistributedCacheHelper.getCache().get(CACHE_PREFIX+"touchUp:queue:uuid:data:" + uuid);
            DistributedCacheHelper.getCache().removeSetValues(CACHE_PREFIX+"touchUp:queue:" + clientId, new String[]{uuid});
            // An empty or missing payload sends nothing and leaves the prompt input unchanged, but
            // the uuid has already been removed.
            if (StringUtils.hasText(json)) {
                JSONObject pushData = JSON.parseObject(json);
                String agentData = pushData.getString("agentData");
                String agentNumber = pushData.getString("agentNumber");
                // An unknown agent code falls back to OFA, which draws the overall-analysis chart.
                AgentEnum agentEnum = Optional.ofNullable(AgentEnum.getEnumByCode(agentNumber)).orElse(AgentEnum.OFA);
                // FIA sends one iframe card per chart. Each card's src is the tenant base URL plus
                // the mobile card form and the card's key, and every card is cached before the
                // whole list is sent in a single call.
                if (AgentEnum.FIA == agentEnum) {
                    JSONArray chartDatas = pushData.getJSONArray("chartDatas");
                    if (!CollectionUtils.isEmpty(chartDatas)) {
                        List<AgentMsg> agentMsgs = new ArrayList<>(chartDatas.size());
                        // Resolved per call from the tenant of the current request context.
                        String url = InvokeRenderHelper.getUrl();
                        for (int i = 0;i < chartDatas.size(); i ++) {
                            JSONObject chartData = chartDatas.getJSONObject(i);
                            String key = (String) chartData.get("key");
                            IframeAgentMsg baseAgentMsg = ChartToolHelper.drawBaseChart();
                            baseAgentMsg.setSrc(url+"/mobile.html?form=iba_allindexcard_mb&key="+key);
                            baseAgentMsg.setAgentSessionId(chatSessionId);
                            agentMsgs.add(baseAgentMsg);
                            ChatCacheHelper.cacheSaveAgentMsg(clientId, baseAgentMsg);
                        }
                        ChatMsgSender.sendMsgList(bizRenderInfo.getClientId(), chatSessionId, agentMsgs);
                    }
                } else {
                    // Non-FIA payloads draw a single chart: OVERALLANALYSIS for OFA and
                    // SIXABILITIES for every other agent. The message is cached before it is sent.
                    JSONObject chartData = pushData.getJSONObject("chartData");
                    if (!CollectionUtils.isEmpty(chartData)) {
                        ChartEnum chartEnum = ChartEnum.SIXABILITIES;
                        if (AgentEnum.OFA == agentEnum) {
                            chartEnum = ChartEnum.OVERALLANALYSIS;
                        }
                        AgentMsg agentMsg = ChartToolHelper.drawChart(chartEnum, chartData);
                        agentMsg.setAgentSessionId(chatSessionId);
                        ChatCacheHelper.cacheSaveAgentMsg(clientId, agentMsg);
                        ChatMsgSender.sendMsg(bizRenderInfo.getClientId(), chatSessionId, agentMsg);
                    }
                }
                // The prompt input is the raw agentData JSON string from the payload, not the
                // chart data.
                bizRenderInfo.setPromptUserInput(agentData);
            }
        }
    }

    /**
     * Returns values unchanged. It is the single point every converted field and chart value
     * passes through, so a format change here applies to both conversions.
     */
    private static Object valueFormat(Object value) {
        return value;
    }

    /**
     * Looks the threshold up by the row's "indexNumber". A missing number, or a number that is not
     * in the map, falls back to an empty JSONObject, so both thresholdvalue and professionchange
     * are written as null.
     */
    private static void putIndexInfo(Map<String, JSONObject> indexMap, Map<String, Object> index , Map<String, Object> indexNew) {
        String indexNumber = (String) index.getOrDefault("indexNumber", "");
        JSONObject jsonObject = indexMap.getOrDefault(indexNumber, new JSONObject(2));
        indexNew.put("thresholdvalue", jsonObject.get("thresholdvalue"));
        indexNew.put("professionchange", jsonObject.get("professionchange"));
    }

    /**
     * Lists the value fields that get the unit and suffix appended during conversion. The list is
     * rebuilt on every call, and any key outside it keeps its raw value.
     */
    private static Boolean needUnit(String key) {
        List<String> list = Arrays.asList(IndexExcelEnum.actualValue.getCode(), IndexExcelEnum.yearGrowValue.getCode(),
                IndexExcelEnum.yearGrowValue.getCode(), IndexExcelEnum.monthGrowValue.getCode(),
                IndexExcelEnum.budgetTargetValue.getCode(), IndexExcelEnum.regulatoryObjectives.getCode(),
                IndexExcelEnum.indexIndustryMedian.getCode(), IndexExcelEnum.indIndusMedYearChange.getCode(),
                IndexExcelEnum.indIndusMedYearChangeRate.getCode(), IndexExcelEnum.yearGrowValueDiff.getCode(),
                IndexExcelEnum.monthGrowValueDiff.getCode(), IndexExcelEnum.budgetExcuteDeviation.getCode());
        return list.contains(key);
    }
}
