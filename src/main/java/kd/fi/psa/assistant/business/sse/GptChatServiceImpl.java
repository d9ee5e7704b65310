/*
 * Handles one user chat message from start to finish. It parses the JSON into a user message, then
 * does one of three things: starts a new workflow run for a fresh question, resumes the run named
 * in a confirmation card (ok or cancel), or stops the current session. The client's current run id
 * is kept in the distributed cache under "wf_cwzdfx_" plus the client id. New questions and
 * confirmations write it, and saveChatHistory reads it afterwards to tag the robot's answer. The
 * finally block saves history (except on stop) and then calls sendEndMsg and finishChat on every
 * path. Errors go to the client as a markdown message instead of being rethrown.
 */
package kd.fi.psa.assistant.business.sse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.psa.assistant.business.helper.ChatCacheHelper;
import kd.fi.psa.assistant.business.helper.ChatHistoryHelper;
import kd.fi.psa.assistant.business.helper.GaiProcessHelper;
import kd.fi.psa.assistant.business.sse.utils.SseMessageSender;
import kd.fi.psa.assistant.business.workflow.actions.paramclear.ParamVectorAction;
import kd.fi.psa.assistant.common.enums.MsgTypeEnum;
import kd.fi.psa.assistant.common.helper.DistributedCacheHelper;
import kd.fi.psa.assistant.common.pojo.ChatHistory;
import kd.fi.psa.assistant.common.pojo.ChatHistoryDetail;
import kd.fi.psa.assistant.common.pojo.msg.AgentMsg;
import kd.fi.psa.assistant.common.pojo.msg.IndicatorAgentMsg;
import kd.fi.psa.assistant.common.pojo.msg.MarkdownAgentMsg;
import kd.fi.psa.assistant.common.pojo.msg.StopMsg;
import kd.fi.psa.assistant.common.pojo.msg.TextAgentMsg;
import kd.fi.psa.assistant.common.pojo.msg.UserMsg;

/**
 * gpt对话服务实现类
 *
 */
public class GptChatServiceImpl implements IGptChatService {

    private static final Log log = LogFactory.getLog(GptChatServiceImpl.class);
    /**
     * These are the values of the confirm field. ok and cancel resume the paused run from a
     * confirmation card, and stop halts the session. Any other non-empty value does nothing, but
     * history is still saved and the stream is still ended.
     */
    private static final String CONFIRM_OK = "ok";
    private static final String CONFIRM_CANCEL = "cancel";
    private static final String CONFIRM_STOP = "stop";


    /**
     * 处理对话消息
     *
     * @param userMsgJson 用户消息JSON
     */
    @Override
    public void processUserMsg(String userMsgJson) {
        log.info("开始处理对话消息: {}", userMsgJson);

        String identifyType = null;
        String clientId = null;
        // Only the stop branch clears this, so a stop request adds no history rows. An error still
        // leads to whatever was cached being saved.
        boolean shouldSaveHistory = true;

        try {
            UserMsg userMsg = JSON.parseObject(userMsgJson, UserMsg.class);
            // 校验入参
            identifyType = userMsg.getIdentifyType();
            clientId = userMsg.getClientId();

            // Both values are required before anything is cached or saved. The KDBizException
            // thrown here is caught below, and its text is sent to the client.
            if (StringUtils.isEmpty(identifyType) || StringUtils.isEmpty(clientId)) {
                throw new KDBizException(ResManager.loadKDString("identifyType或clientId不能为空。", "GptChatServiceImpl_0", "fi-psa-assistant"));
            }

            String confirm = userMsg.getConfirm();
            if (StringUtils.isEmpty(confirm)) {
                // A new question: a new run id, and the question saved as this run's first row
                // (the chat's record, with a new chat session id, is created on its first question).
                String runId = UUID.randomUUID().toString();
                // Records this run as the client's current one. saveChatHistory reads it back in
                // finally, and clearConfirm later overwrites it with the run id taken from a card.
                DistributedCacheHelper.set("wf_cwzdfx_" + clientId, runId);
                // When content is a plain string, the input is wrapped into a one-element JSON
                // array holding a text message, so the input "revenue" is stored as an array with
                // one text message whose content is revenue. Otherwise userInput is stored as it
                // is.
                String question = userMsg.getContent() instanceof String
                        ? JSONObject.toJSONString(Collections.singletonList(new TextAgentMsg().setContent(userMsg.getUserInput())))
                        : userMsg.getUserInput();
                ChatHistory chatHistory = new ChatHistory(identifyType, UUID.randomUUID().toString(), userMsg.getUserInput());
                chatHistory.addChatHistoryDetail(new ChatHistoryDetail("user", question, runId, MsgTypeEnum.QUESTION));
                ChatHistoryHelper.saveChatHistory(chatHistory);
                // Read after saving, so it comes from the record stored for this identifyType. It
                // is null when no record is found.
                String chatSessionId = queryChatSessionId(userMsg.getIdentifyType());
                Map<String, String> inputParams = userMsg.getOperateTypeParams();
                // runId is put into the map returned by getOperateTypeParams, so that map must be
                // non-null and mutable.
                inputParams.put("runId", runId);
                // Sends the raw user input as the question, with runId among the input parameters,
                // to the workflow from modifyWorkflow under the stored chat session.
                GaiProcessHelper.chat(chatSessionId, GaiProcessHelper.modifyWorkflow(), userMsg.getUserInput(), inputParams);
            } else {
                String userInput = userMsg.getUserInput();
                switch (confirm) {
                    case CONFIRM_OK:
                        userConfirm(clientId, confirm, identifyType, userInput);
                        break;
                    case CONFIRM_CANCEL:
                        userCancel(clientId, confirm, identifyType, userInput);
                        break;
                    case CONFIRM_STOP:
                        userStop(identifyType, clientId);
                        shouldSaveHistory = false; // 停止操作不保存历史记录
                        break;
                    default:
                        break;
                }
            }
        } catch (KDBizException e) {
            log.error("processUserMsg error", e);
            // Business errors show their own text. Any other exception falls back to the default
            // timeout prompt that buildErrorMsg(null) produces.
            SseMessageSender.sendMessage(clientId, buildErrorMsg(e.getMessage()));
        } catch (Exception e) {
            log.error("processUserMsg error", e);
            SseMessageSender.sendMessage(clientId, buildErrorMsg(null));
        } finally {
            // Runs even after an error, so an answer cached before the failure is still stored.
            if (shouldSaveHistory) {
                saveChatHistory(identifyType, clientId);
            }
            SseMessageSender.sendEndMsg(clientId);
            SseMessageSender.finishChat(clientId);
            log.info("GptChatServiceImpl processUserMsg end.");
        }
    }

    /**
     * userInput must be a JSON array whose first element is the confirmation card. The fixed
     * "continue" text becomes the user's history row for this run.
     */
    private void userConfirm(String clientId, String confirm, String identifyType, String userInput) {
        TextAgentMsg okMsg = new TextAgentMsg();
        okMsg.setContent(ResManager.loadKDString("请按照上述信息继续回答。", "GptChatServiceImpl_1", "fi-psa-assistant"));
        String okMsgStr = JSONObject.toJSONString(Collections.singletonList(okMsg));
        JSONObject userConfirm = JSONArray.parseArray(userInput)
                .getJSONObject(0);
        clearConfirm(clientId, userConfirm, confirm, identifyType, okMsgStr);
    }

    /**
     * Same as userConfirm, except the fixed "cancel this query" text is stored, and it is typed
     * CANCEL by saveUserClearChat.
     */
    private void userCancel(String clientId, String confirm, String identifyType, String userInput) {
        TextAgentMsg cancelMsg = new TextAgentMsg();
        cancelMsg.setContent(ResManager.loadKDString("取消本次查询", "GptChatServiceImpl_2", "fi-psa-assistant"));
        String cancelMsgStr = JSONObject.toJSONString(Collections.singletonList(cancelMsg));
        JSONObject userCancel = JSONArray.parseArray(userInput)
                .getJSONObject(0);
        clearConfirm(clientId, userCancel, confirm, identifyType, cancelMsgStr);
    }

    /**
     * Stops the workflow session found for identifyType and tells the client with a stop message.
     */
    private void userStop(String identifyType, String clientId) {
        String chatSessionId = queryChatSessionId(identifyType);
        GaiProcessHelper.stopChat(chatSessionId);
        SseMessageSender.sendMessage(clientId, new StopMsg());
    }


    /**
     * Resumes a paused workflow run from a confirmation card. The card's content.cachekey is split
     * on ';'. Index 1 is the chat session id, index 3 is the run id, and the last piece is the
     * user input sent to the workflow again, so the key needs at least four parts. For example,
     * the key a;s1;b;r7;q gives session s1, run r7 and input q. The card must also carry
     * content.items.
     */
    private void clearConfirm(String clientId, JSONObject userConfirm, String confirm, String identifyType, String msg) {
        String type = userConfirm.getString("type");
        List<AgentMsg> msgs = new ArrayList<>(8);

        // The card itself is read again as an indicator message and handed to
        // updateIndicatorRobotHistory, together with its type and the clarify kind.
        IndicatorAgentMsg indicatorAgentMsg = JSONObject.parseObject(userConfirm.toJSONString(), IndicatorAgentMsg.class);
        msgs.add(indicatorAgentMsg);

        JSONArray jsonArray = userConfirm.getJSONObject("content").getJSONArray("items");
        Map<String, String> inputParams = new HashMap<>(8);
        inputParams.put("confirm", confirm);
        inputParams.put("clientId", clientId);
        inputParams.put("identifyType", identifyType);

        String taskCache = userConfirm.getJSONObject("content").getString("cachekey");
        String[] split = taskCache.split(";");
        String chatSessionId = split[1];
        String msgtype = "";
        // Indicator cards send their items as indexParam, and indicator-query cards send the
        // parameters computed by ParamVectorAction. For any other type, msgtype stays empty and
        // only confirm, clientId, identifyType and runId are sent.
        if ("indicator".equals(type)) {
            msgtype = MsgTypeEnum.INDEX_CLARIFY.getValue();
            inputParams.put("indexParam", jsonArray.toJSONString());
            inputParams.put("indexParamClientId", clientId);
        } else if ("indicator-query".equals(type)) {
            msgtype = MsgTypeEnum.DIMENSION_CLARIFY.getValue();
            JSONArray json = ParamVectorAction.processIndexParam(userConfirm, chatSessionId, null);
            inputParams.put("paramConfirm", json.toJSONString());
            inputParams.put("paramConfirmClientId", clientId);
        }
        String thisTimeRunId = split[3];
        inputParams.put("runId", thisTimeRunId);
        String userInput = split[split.length - 1];
        // Makes the card's run the client's current run, so saveChatHistory in finally tags the
        // answer with this run.
        DistributedCacheHelper.set("wf_cwzdfx_" + clientId, thisTimeRunId);
        // The user's ok or cancel text is stored first, then the robot's card history is updated,
        // and only then is the workflow resumed.
        saveUserClearChat(identifyType, msg, confirm, thisTimeRunId);
        ChatHistoryHelper.updateIndicatorRobotHistory(identifyType, msgs, type, msgtype, thisTimeRunId);

        GaiProcessHelper.chat(chatSessionId, GaiProcessHelper.modifyWorkflow(), userInput, inputParams);
    }

    /**
     * Builds one robot answer row from the client's caches: the chain-thinking entry first, then
     * each saved agent message, then the content of any cached chat detail. With no cached detail
     * but some messages, a new empty answer row is made under the current run id; with nothing at
     * all, no row is saved. A stop flag in the cache adds a separate CANCEL row. Any failure is
     * logged and swallowed, so processUserMsg still ends the stream.
     */
    private void saveChatHistory(String identifyType, String clientId) {
        try {
            if (StringUtils.isEmpty(identifyType)) {
                return;
            }

            // Without a run id there is no run to attach the rows to, so nothing is saved.
            String runId = DistributedCacheHelper.get("wf_cwzdfx_" + clientId);
            if (StringUtils.isEmpty(runId)) {
                log.warn("clientId {} 对应的runId为空", clientId);
                return;
            }

            JSONArray msgList = new JSONArray();

            // 获取chain_thinking
            String thinkInfo = ChatCacheHelper.getChainThinkingCache(clientId);
            if (StringUtils.isNotEmpty(thinkInfo)) {
                msgList.add(JSONObject.parseObject(thinkInfo));
            }

            // 获取save-agent-msg缓存
            String[] agentMsgArray = ChatCacheHelper.getSaveAgentMsgCache(clientId);
            for (String agentMsg : agentMsgArray) {
                if (StringUtils.isNotEmpty(agentMsg)) {
                    msgList.add(JSONObject.parseObject(agentMsg));
                }
            }

            // 保存chat消息
            ChatHistoryDetail chatDetail = ChatCacheHelper.getChatDetailCache(clientId);
            if (chatDetail == null && !msgList.isEmpty()) {
                chatDetail = new ChatHistoryDetail("robot", "[]", runId, MsgTypeEnum.ANSWER);
            }

            if (chatDetail != null) {
                // The cached detail's content must be a JSON array, and its items go after the
                // others. Thinking T, agent messages A1 and A2, and a cached [C] give [T,A1,A2,C].
                JSONArray contentArray = JSONArray.parseArray(chatDetail.getContent());
                msgList.addAll(contentArray);
                chatDetail.setContent(JSONObject.toJSONString(msgList));
                ChatHistoryHelper.addChatHistoryDetail(identifyType, chatDetail);
            }

            if ("true".equals(DistributedCacheHelper.get("stop_chat_" + clientId))) {
                ChatHistoryHelper.addChatHistoryDetail(identifyType, new ChatHistoryDetail("robot", JSONObject.toJSONString(Collections.singletonList(new StopMsg())), runId, MsgTypeEnum.CANCEL));
            }
        } catch (Exception e) {
            log.error("saveChatHistory error", e);
        }
    }

    /**
     * Skips storing when the first element of msg is an indicator or indicator-query card.
     * Otherwise msg is stored as a user row, typed CANCEL for cancel and left untyped for ok. If
     * parsing fails, the error is logged and the row is still saved.
     */
    private void saveUserClearChat(String identifyType, String msg, String confirm, String runId) {
        try {
            JSONArray json = JSONObject.parseArray(msg);
            if (CollectionUtils.isEmpty(json)) {
                return;
            }

            JSONObject jsonObject = json.getJSONObject(0);
            String type = jsonObject.getString("type");
            if ("indicator".equals(type) || "indicator-query".equals(type)) {
                return;
            }
        } catch (Exception e) {
            log.error("用户对话JSON转换异常%s", msg);
        }

        MsgTypeEnum msgType = null;
        if (CONFIRM_CANCEL.equals(confirm)) {
            msgType = MsgTypeEnum.CANCEL;
        }
        ChatHistoryDetail chatDetail = new ChatHistoryDetail("user", msg, runId, msgType);
        ChatHistoryHelper.addChatHistoryDetail(identifyType, chatDetail);

    }


    /**
     * 查询chatSessionId
     *
     * @param identifyType 标识类型
     * @return chatSessionId，未找到时为null
     */
    private String queryChatSessionId(String identifyType) {

        if (StringUtils.isEmpty(identifyType)) {
            return null;
        }

        // Reads the chatsessionid field of the chat record stored for this identifyType.
        DynamicObject chatHistoryDy = ChatHistoryHelper.loadDyByIdentifyType(identifyType);

        if (chatHistoryDy != null) {
            return chatHistoryDy.getString("chatsessionid");
        }

        return null;
    }

    /**
     * 构建错误消息
     *
     * @param message 错误信息，为空时使用默认提示
     * @return 错误消息
     */
    private AgentMsg buildErrorMsg(String message) {
        MarkdownAgentMsg markdownAgentMsg = new MarkdownAgentMsg();
        // An empty message means an unexpected exception, so the default timeout prompt is shown
        // instead.
        if (StringUtils.isEmpty(message)) {
            message = ResManager.loadKDString("会话超时，请重新发起提问。", "GptChatServiceImpl_3", "fi-psa-assistant");
        }
        markdownAgentMsg.setContent(message);
        return markdownAgentMsg;
    }
}
