/*
 * Collects render tasks for one client in a distributed cache list, then drains and runs them
 * together. addBizAgentQueue appends a BizRenderInfo to a JSON list stored under biz_render_info_
 * plus the client id. startBizAgentQueue reads and removes that list, passes each item to a
 * renderer chosen by its AgentEnum, saves the chart data produced, and turns that data into iframe
 * messages. It then sends error texts and either a prompt-driven model answer or the bare charts,
 * followed by an optional drilling button and a follow-up message carrying the earlier input. All
 * tasks must be queued before starting, because starting empties the queue.
 */
package kd.fi.psa.assistant.business.workflow.actions.render;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.fi.psa.assistant.business.helper.ChainThinkingHelper;
import kd.fi.psa.assistant.business.helper.ChartToolHelper;
import kd.fi.psa.assistant.business.helper.ChatCacheHelper;
import kd.fi.psa.assistant.business.helper.ChatHistoryHelper;
import kd.fi.psa.assistant.business.helper.GaiProcessHelper;
import kd.fi.psa.assistant.business.sse.utils.ChatMsgSender;
import kd.fi.psa.assistant.business.workflow.actions.callback.PromptMessageCallback;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.helper.AttributionHelper;
import kd.fi.psa.assistant.business.workflow.actions.render.statistic.DrillinginHelper;
import kd.fi.psa.assistant.business.workflow.actions.render.statistic.IndexQueryRenderHandler;
import kd.fi.psa.assistant.business.workflow.actions.trace.IndexTraceHelper;
import kd.fi.psa.assistant.common.enums.AgentEnum;
import kd.fi.psa.assistant.common.enums.AnalysisTypeEnum;
import kd.fi.psa.assistant.common.enums.MsgTypeEnum;
import kd.fi.psa.assistant.common.enums.ThinkCategoryType;
import kd.fi.psa.assistant.common.helper.DistributedCacheHelper;
import kd.fi.psa.assistant.common.pojo.BizRenderInfo;
import kd.fi.psa.assistant.common.pojo.ChainThinkInfo;
import kd.fi.psa.assistant.common.pojo.ChatHistoryDetail;
import kd.fi.psa.assistant.common.pojo.msg.AgentMsg;
import kd.fi.psa.assistant.common.pojo.msg.FollowUpAgentMsg;
import kd.fi.psa.assistant.common.pojo.msg.IframeAgentMsg;
import kd.fi.psa.assistant.common.pojo.msg.MarkdownAgentMsg;

/**
 * 生成信息视图执行器
 *
 */

public class InvokeRenderHelper {
    private static final Log log = LogFactory.getLog(InvokeRenderHelper.class);
    /**
     * Prefix of the cache key holding one client's pending render list as a JSON array;
     * addBizAgentQueue writes this key and getBizRenderInfoList reads and deletes it.
     */
    private final static String BIZ_RENDER_INFO_LIST_KEY_PREFIX = "biz_render_info_";

    /**
     * 向队列里添加任务，开启渲染时，一起执行
     *
     * @param bizRenderInfo
     */
    public static void addBizAgentQueue(BizRenderInfo bizRenderInfo) {
        log.info("addBizAgentQueue runId: {}, content: {}", bizRenderInfo.getClientId(), JSON.toJSONString(bizRenderInfo));
        String clientId = bizRenderInfo.getClientId();
        List<BizRenderInfo> bizRenderInfoList = new ArrayList<>(8);
        String key = BIZ_RENDER_INFO_LIST_KEY_PREFIX + clientId;
        String bizRenderInfoListJson = DistributedCacheHelper.get(BIZ_RENDER_INFO_LIST_KEY_PREFIX + clientId);
        // With nothing cached, the new list starts empty, so the first task for a client creates
        // it; otherwise the parsed cached list replaces it.
        if (!ObjectUtils.isEmpty(bizRenderInfoListJson)) {
            bizRenderInfoList = JSON.parseArray(bizRenderInfoListJson, BizRenderInfo.class);
        }
        // The whole list is serialized again and written back, so tasks keep the order they were
        // queued in; queuing A then B stores [A, B].
        bizRenderInfoList.add(bizRenderInfo);
        DistributedCacheHelper.set(key, JSON.toJSONString(bizRenderInfoList));
    }

    /**
     * 执行队列里的所有指标渲染任务
     */
    public static void startBizAgentQueue(String clientId, String chatSessionId, String errorInfo) {
        // Opens the fetch-data thinking step before anything else is sent; one of the two branches
        // below finishes it.
        ChainThinkingHelper.sendChainThinkingMsg(clientId, chatSessionId, ThinkCategoryType.FETCH_DATA);
        // A workflow-level error is shown and cached ahead of any render output.
        if (StringUtils.isNotEmpty(errorInfo)) {
            ChatMsgSender.sendMsg(clientId, chatSessionId, errorInfo);
            ChatCacheHelper.cacheSaveAgentMsg(clientId, new MarkdownAgentMsg().setContent(errorInfo));
        }

        List<JSONObject> chartDataList = new ArrayList<>(8);
        // Reading the queue also deletes it from the cache, so a second call for the same client
        // finds an empty list and renders nothing.
        List<BizRenderInfo> bizRenderInfoList = getBizRenderInfoList(clientId);
        //执行渲染
        for (BizRenderInfo bizRenderInfo : bizRenderInfoList) {
            AgentEnum agentEnum = bizRenderInfo.getAgentEnum();
            // After its handler runs, each item is read back for chart data, error message and
            // prompt number by the loops below; agent types not listed here go to
            // BaseRenderHandler.
            switch (agentEnum) {
                case OPFR:
                    //指标渲染
                    ProfitNRatesHandler.render(bizRenderInfo);
                    break;
                case FIA:
                    //渲染指标查询
                    IndexQueryRenderHandler.render(bizRenderInfo);
                    break;
                case ADTRI:
                    //归因
                    AttributionHelper.render(bizRenderInfo);
                    break;
                case BLOOD:
                    //血缘指标
                    IndexTraceHelper.render(bizRenderInfo);
                    break;
                default:
                    BaseRenderHandler.render(bizRenderInfo);
                    break;
            }
            if (bizRenderInfo.getChartData() != null) {
                chartDataList.add(bizRenderInfo.getChartData());
            }
        }
        // Charts are saved before their messages are built, because each iframe URL carries only
        // the chart key, which is also the saved record's number.
        saveChartData(chartDataList);
        List<AgentMsg> chartAgentMsgList = buildChartAgentMsg(chartDataList);
        // Chart messages are cached here but sent later, and when they are sent depends on the
        // prompt branch below.
        for (AgentMsg agentMsg : chartAgentMsgList) {
            ChatCacheHelper.cacheSaveAgentMsg(clientId, agentMsg);
        }
        //发送消息
        for (BizRenderInfo bizRenderInfo : bizRenderInfoList) {
            if (StringUtils.isNotEmpty(bizRenderInfo.getErrorMessage())) {
                ChatMsgSender.sendMsg(clientId, chatSessionId, bizRenderInfo.getErrorMessage());
                ChatCacheHelper.cacheSaveAgentMsg(clientId, new MarkdownAgentMsg().setContent(bizRenderInfo.getErrorMessage()));
            }
        }

        BizRenderInfo hasPromptBizRenderInfo = null;
        // Only the first queued item with a prompt number drives the model call; any later ones
        // are ignored.
        for (BizRenderInfo bizRenderInfo : bizRenderInfoList) {
            if (StringUtils.isNotEmpty(bizRenderInfo.getPromptNumber())) {
                hasPromptBizRenderInfo = bizRenderInfo;
                break;
            }
        }
        //有提示词的情况下，走提示词结果，没有则直接发送图像结果
        if (hasPromptBizRenderInfo != null) {
            ChainThinkInfo fetchDataThinkInfo = new ChainThinkInfo(ThinkCategoryType.FETCH_DATA, "", false);
            ChainThinkingHelper.sendChainThinkingFinishedMsg(clientId, chatSessionId, fetchDataThinkInfo);
            // Streams model thinking as thinking steps and sends the chart iframes once thinking
            // finishes, so they come before the answer text. Each answer chunk is forwarded as it
            // arrives.
            PromptMessageCallback pmCallback = new PromptMessageCallback() {

                @Override
                public void onLlmThink(String llmThink) {
                    ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.THINKING, llmThink);
                    ChainThinkingHelper.sendChainThinkingMsg(clientId, chatSessionId, thinkInfo);
                }

                @Override
                public void onLlmThinkFinished() {
                    ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.THINKING, "", true);
                    ChainThinkingHelper.sendChainThinkingFinishedMsg(clientId, chatSessionId, thinkInfo);
                    // 图片插入消息在文字之前
                    ChatMsgSender.sendMsgList(clientId, chatSessionId, chartAgentMsgList);
                }

                @Override
                public void onLlmMessage(String llmMessage) {
                    ChatMsgSender.sendMsg(clientId, chatSessionId, llmMessage);
                }
            };
            // A dedicated prompt input takes precedence; the raw user input is used only when it
            // is empty.
            String userInput = StringUtils.isNotEmpty(hasPromptBizRenderInfo.getPromptUserInput()) ? hasPromptBizRenderInfo.getPromptUserInput() : hasPromptBizRenderInfo.getUserInput();
            GaiProcessHelper.prompt(chatSessionId, hasPromptBizRenderInfo.getPromptNumber(), userInput, hasPromptBizRenderInfo.getPromptVarMap(), pmCallback);
            // Once prompt returns, the think text and message held by the callback are cached as
            // the thinking record and the robot answer.
            ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.THINKING, pmCallback.getThink(), true);
            // 思考过程更新到消息记录
            ChainThinkingHelper.cacheChainThinkingAgentMsg(clientId, thinkInfo.buildAgentMsg());
            // 保存消息记录
            String content = JSON.toJSONString(Collections.singletonList(new MarkdownAgentMsg().setContent(pmCallback.getMessage())));
            // The answer is recorded under the run id cached for this client, the same id that
            // sendFollowUpReturn looks up.
            String runId = DistributedCacheHelper.get("wf_cwzdfx_" + clientId);
            ChatHistoryDetail chatDetail = new ChatHistoryDetail("robot", content, runId, MsgTypeEnum.ANSWER);
            ChatCacheHelper.cacheChatDetail(clientId, chatDetail);
        } else {
            // Without a prompt, the fetch-data step is finished with its flag set to true instead
            // of false, and the charts are sent at once.
            ChainThinkInfo fetchDataThinkInfo = new ChainThinkInfo(ThinkCategoryType.FETCH_DATA, "", true);
            ChainThinkingHelper.sendChainThinkingFinishedMsg(clientId, chatSessionId, fetchDataThinkInfo);

            // 图片插入消息在文字之前
            ChatMsgSender.sendMsgList(clientId, chatSessionId, chartAgentMsgList);
        }


        //发送下钻按钮
        //组成分析，不用发送下钻
        sendDrillingBtn(clientId, bizRenderInfoList);

        //返回上轮请求参数
        sendFollowUpReturn(clientId, chatSessionId);
    }

    //根据analysis_type，看是否可下钻
    private static void sendDrillingBtn(String clientId, List<BizRenderInfo> bizRenderInfoList) {
        // An empty queue sends nothing. Only the first item's fetch data is checked: the button is
        // sent if any entry with an analysis_type has a type other than composition analysis.
        // Types [composition, other] send it; [composition] alone, or entries without the key, do
        // not.
        if (ObjectUtils.isEmpty(bizRenderInfoList)) {
            return;
        }
        List<Map<String, Object>> fetchDatas = bizRenderInfoList.get(0).getFetchDatas();
        // 判断analysis_type是否不等于组成分析
        boolean shouldSendDrillingBtn = fetchDatas.stream()
                .filter(item -> item.containsKey("analysis_type"))
                .map(fetchData -> fetchData.get("analysis_type").toString())
                .anyMatch(analysisType -> !AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysisType));
        if (shouldSendDrillingBtn) {
            // 发送下钻按钮
            DrillinginHelper.sendDrillingBtn(clientId);
        }
    }


    /**
     * Reads the client's queued tasks and then deletes them, returning an empty list when the
     * cache holds none.
     */
    private static List<BizRenderInfo> getBizRenderInfoList(String clientId) {
        List<BizRenderInfo> bizRenderInfoList = new ArrayList<>(8);
        String bizRenderInfoListJson = DistributedCacheHelper.get(BIZ_RENDER_INFO_LIST_KEY_PREFIX + clientId);
        if (!ObjectUtils.isEmpty(bizRenderInfoListJson)) {
            bizRenderInfoList = JSON.parseArray(bizRenderInfoListJson, BizRenderInfo.class);
        }
        DistributedCacheHelper.remove(BIZ_RENDER_INFO_LIST_KEY_PREFIX + clientId);
        return bizRenderInfoList;
    }

    /**
     * Creates one psa_chart_data record per chart, numbered by its key, with the full JSON kept in
     * cachedata_tag, and saves them all in a single call; an empty list skips the save.
     */
    private static void saveChartData(List<JSONObject> chartDataList) {
        if (CollectionUtils.isEmpty(chartDataList)) {
            return;
        }
        List<DynamicObject> chartDyList = new ArrayList<>(chartDataList.size());
        for (JSONObject chartData : chartDataList) {
            DynamicObject chartDy = BusinessDataServiceHelper.newDynamicObject("psa_chart_data");
            chartDy.set("number", chartData.getString("key"));
            chartDy.set("cachedata_tag", JSON.toJSONString(chartData));
            chartDyList.add(chartDy);
        }
        SaveServiceHelper.save(chartDyList.toArray(new DynamicObject[0]));
    }

    /**
     * Builds one iframe message per chart in chartDataList order. The style widens each frame by
     * 32px and shifts it 16px left, and src points at the tenant's mobile page for form
     * psa_graphic_mb with the chart key. Empty input gives an empty list.
     */
    private static List<AgentMsg> buildChartAgentMsg(List<JSONObject> chartDataList) {
        if (CollectionUtils.isEmpty(chartDataList)) {
            return new ArrayList<>(0);
        }
        List<AgentMsg> chartAgentMsgList = new ArrayList<>(chartDataList.size());
        for (JSONObject chartData : chartDataList) {
            String key = chartData.getString("key");
            IframeAgentMsg iframeAgentMsg = ChartToolHelper.drawBaseChart();
            iframeAgentMsg.getStyle().put("width", "calc(100% + 32px)");
            iframeAgentMsg.getStyle().put("left", "-16px");
            iframeAgentMsg.setSrc(getUrl() + "/mobile.html?form=psa_graphic_mb&key=" + key);
            chartAgentMsgList.add(iframeAgentMsg);
        }
        return chartAgentMsgList;
    }

    /**
     * Sends and caches a follow-up message holding the run id and the earlier user input found
     * among that run's history records; nothing is sent when the run has no records.
     */
    private static void sendFollowUpReturn(String clientId, String chatSessionId) {
        String runId = DistributedCacheHelper.get("wf_cwzdfx_" + clientId);
        List<DynamicObject> runRecords = ChatHistoryHelper.loadDyByRunId(runId);
        if (CollectionUtils.isEmpty(runRecords)) {
            return;
        }
        FollowUpAgentMsg followUpAgentMsg = new FollowUpAgentMsg();
        JSONObject resultContent = new JSONObject();
        followUpAgentMsg.setContent(resultContent);
        resultContent.put("runId", runId);
        // Only follow-up and question records count, and each match overwrites oldInput, so the
        // last matching record in load order wins. Both types read the first array element:
        // follow-up keeps the text in content.userInput, while question keeps it directly in
        // content.
        for (DynamicObject chat : runRecords) {
            String msgtype = chat.getString("msgtype");
            if (!MsgTypeEnum.FOLLOW_UP.getValue().equals(msgtype) && !MsgTypeEnum.QUESTION.getValue().equals(msgtype)) {
                continue;
            }
            String content_tag = chat.getString("content_tag");
            if (StringUtils.isEmpty(content_tag)) {
                continue;
            }
            JSONArray jsonArray = JSONObject.parseArray(content_tag);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            if (MsgTypeEnum.FOLLOW_UP.getValue().equals(msgtype)) {
                JSONObject content = jsonObject.getJSONObject("content");
                resultContent.put("oldInput", content.getString("userInput"));
            } else {
                resultContent.put("oldInput", jsonObject.getString("content"));
            }
        }
        ChatMsgSender.sendMsg(clientId, chatSessionId, followUpAgentMsg);
        ChatCacheHelper.cacheSaveAgentMsg(clientId, followUpAgentMsg);
    }

    /**
     * Domain context URL of the current request's tenant, used as the base of the chart iframe
     * links.
     */
    static String getUrl() {
        return UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
    }
}
