/*
 * Handles three classification outcomes of an assistant workflow and answers the chat client for
 * each. action() dispatches on the action name. The sensitive branch sends a fixed localized
 * reply. The general and summarize branches pass the user input to a large-model prompt through
 * invokePrompt, whose callback streams thinking and answer text to the client as it arrives. Every
 * branch, unless its prompt fails, ends by caching the robot answer as a chat history detail for
 * the client id, tagged with the run id read from the distributed cache.
 */
package kd.fi.psa.assistant.business.workflow.actions.classification;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.assistant.business.helper.ChainThinkingHelper;
import kd.fi.psa.assistant.business.helper.ChatCacheHelper;
import kd.fi.psa.assistant.business.helper.ChatHistoryHelper;
import kd.fi.psa.assistant.business.helper.GaiProcessHelper;
import kd.fi.psa.assistant.business.sse.utils.ChatMsgSender;
import kd.fi.psa.assistant.business.workflow.actions.callback.PromptMessageCallback;
import kd.fi.psa.assistant.common.enums.ClassificationEnum;
import kd.fi.psa.assistant.common.enums.MsgTypeEnum;
import kd.fi.psa.assistant.common.enums.ThinkCategoryType;
import kd.fi.psa.assistant.common.helper.DistributedCacheHelper;
import kd.fi.psa.assistant.common.pojo.ChainThinkInfo;
import kd.fi.psa.assistant.common.pojo.ChatHistoryDetail;
import kd.fi.psa.assistant.common.pojo.msg.MarkdownAgentMsg;
import kd.fi.psa.assistant.mservice.AbstractGPTAction;

/**
 * 大模型总结回答
 */
public class SummarizeAction extends AbstractGPTAction {

    private static final Log logger = LogFactory.getLog(SummarizeAction.class);

    /**
     * Prompt numbers that select which configured prompt GaiProcessHelper runs: summarize uses the
     * first and general uses the second.
     */
    private static final String PROMPT_SUMMARIZE = "prompt-25111931EEECEE";
    private static final String PROMPT_GENERAL = "prompt-2511199A3B6B69";

    @Override
    public Map<String, String> action(String action, Map<String, String> inputParam) {
        logger.info("SummarizeAction action {}, inputParam {}", action, inputParam);
        // The result map is always returned empty, so callers get the answer only through the
        // messages sent to the client; an unrecognized action name falls through the switch and
        // does nothing.
        Map<String, String> result = new HashMap<>(8);
        switch (action) {
            case "qing_summarize":
                summarize(inputParam);
                break;
            case "qing_general":
                general(inputParam);
                break;
            case "qing_sensitive":
                sensitive(inputParam);
                break;
        }
        return result;
    }

    private void sensitive(Map<String, String> params) {
        String chatSessionId = params.get("chatSessionId");
        String clientId = params.get("clientId");

        // 发送意图识别完成消息
        ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.INTENT, ClassificationEnum.PUBLIC_HEALTH_THREAT.getBridge(), true);
        // The intent stage is marked finished before the reply is sent, so the client closes that
        // thinking step first; its bridge value comes from the public-health-threat
        // classification.
        ChainThinkingHelper.sendChainThinkingFinishedMsg(clientId, chatSessionId, thinkInfo);

        // 返回答案
        String result = ResManager.loadKDString(
                "我是监管分析助手，我的核心能力是指标问询与分析、企业绩效对标、智能图表可视化展现，"
                        + "将财务指标与绩效评价标准值进行对标分析，分析公司经营情况，支持组织、指标、业务层层下钻。"
                        + "你可以问我：环宇建筑集团2025年10月资产负债率的变动原因。",
                "SummarizeAction_0", "fi-psa-assistant");
        // The reply is a fixed resource string rather than model output, so this branch never
        // calls a prompt.
        MarkdownAgentMsg markdownAgentMsg = new MarkdownAgentMsg();
        markdownAgentMsg.setContent(result);
        ChatMsgSender.sendMsg(clientId, chatSessionId, markdownAgentMsg);

        // 缓存消息
        String content = JSON.toJSONString(Collections.singletonList(markdownAgentMsg));
        // The run id is read from the distributed cache under a key built from the client id.
        // invokePrompt uses the same key, so every cached answer is tagged with the current run.
        String runId = DistributedCacheHelper.get("wf_cwzdfx_" + clientId);
        ChatHistoryDetail chatDetail = new ChatHistoryDetail("robot", content, runId, MsgTypeEnum.ANSWER);
        ChatCacheHelper.cacheChatDetail(clientId, chatDetail);
    }

    private void general(Map<String, String> inputParam) {
        String input = inputParam.get("input");
        String chatSessionId = inputParam.get("chatSessionId");
        String clientId = inputParam.get("clientId");
        // Null variables are passed, so the general prompt receives only the user input.
        invokePrompt(clientId, chatSessionId, PROMPT_GENERAL, input, null);
    }

    private void summarize(Map<String, String> inputParam) {
        String input = inputParam.get("input");
        String identifyType = inputParam.get("identifyType");
        String chatSessionId = inputParam.get("chatSessionId");
        String clientId = inputParam.get("clientId");

        // 上一轮结果
        DynamicObject dynamicObject = ChatHistoryHelper.loadDyByIdentifyType(identifyType);
        // Rows are scanned from last to first, so the most recent answer wins. Only ANSWER rows
        // with a non-empty content_tag count, and if none qualifies, resultstr stays an empty
        // string. loadDyByIdentifyType must return a record, because its entry collection is read
        // directly.
        DynamicObjectCollection entirety = dynamicObject.getDynamicObjectCollection("entryentity");
        String resultStr = "";
        for (int i = entirety.size() - 1; i >= 0; i--) {
            DynamicObject dy = entirety.get(i);
            String msgtype = dy.getString("msgtype");
            String content_tag = dy.getString("content_tag");
            if (MsgTypeEnum.ANSWER.getValue().equals(msgtype) && StringUtils.isNotEmpty(content_tag)) {
                resultStr = content_tag;
                break;
            }
        }

        // 变量
        Map<String, String> varMap = new HashMap<>(8);
        // resultstr is the variable name the summarize prompt receives alongside the input.
        varMap.put("resultstr", resultStr);

        // 调用大模型
        invokePrompt(clientId, chatSessionId, PROMPT_SUMMARIZE, input, varMap);
    }

    private void invokePrompt(String clientId, String chatSessionId, String promptNumber, String input, Map<String, String> varMap) {
        try {
            // 定义回调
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
                }

                @Override
                public void onLlmMessage(String llmMessage) {
                    ChatMsgSender.sendMsg(clientId, chatSessionId, llmMessage);
                }
            };

            GaiProcessHelper.prompt(chatSessionId, promptNumber, input, varMap, pmCallback);

            // 处理结束

            ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.THINKING, pmCallback.getThink(), true);
            // After prompt returns, the thinking text held by the callback is cached as a finished
            // agent message, so the stored history carries the reasoning as well as the answer.
            ChainThinkingHelper.cacheChainThinkingAgentMsg(clientId, thinkInfo.buildAgentMsg());

            // 缓存聊天详情
            String content = JSON.toJSONString(Collections.singletonList(new MarkdownAgentMsg().setContent(pmCallback.getMessage())));
            String runId = DistributedCacheHelper.get("wf_cwzdfx_" + clientId);
            // The cached answer is the message text held by the callback, wrapped in a one-element
            // Markdown message list, which is the same shape the sensitive branch caches.
            ChatHistoryDetail chatDetail = new ChatHistoryDetail("robot", content, runId, MsgTypeEnum.ANSWER);
            ChatCacheHelper.cacheChatDetail(clientId, chatDetail);
        } catch (Exception e) {
            // A failure in the prompt or in caching is logged and reported to the client; like the
            // flow's other actions, action() still returns normally and the caching steps after
            // the failing call are skipped.
            logger.error("SummarizeAction invokePrompt error", e);
            MarkdownAgentMsg errorMsg = new MarkdownAgentMsg();
            errorMsg.setContent(ResManager.loadKDString("回答生成失败，请稍后重试。", "SummarizeAction_1", "fi-psa-assistant"));
            ChatMsgSender.sendMsg(clientId, chatSessionId, errorMsg);
        }
    }

}
