/*
 * Pushes agent chat messages for a client along two routes. Each message is serialized with
 * fastjson as a one-element JSON array and sent to the "pushMessage" operation of the remote
 * "GaiMessageService" business service, keyed by chat session. The same message is then queued for
 * the client through SseMessageSender.sendTaskFlowMsg. The public overloads all funnel into the
 * private pushMessage, so list, object and raw-string callers get the same envelope and logging.
 */
package kd.fi.psa.assistant.business.sse.utils;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.psa.assistant.common.pojo.msg.AgentMsg;

public class ChatMsgSender {

    private static final Log log = LogFactory.getLog(ChatMsgSender.class);

    /**
     * Each message is pushed separately and in list order, so the receiver gets one single-element
     * array per message, not one array for the whole list.
     */
    public static void sendMsgList(String clientId, String chatSessionId, List<AgentMsg> agentMsgList) {
        // 遍历 agentMsgList，调用 sendMsg
        for (AgentMsg agentMsg : agentMsgList) {
            sendMsg(clientId, chatSessionId, agentMsg);
        }
    }

    public static void sendMsg(String clientId, String chatSessionId, AgentMsg agentMsg) {
        // Wrapping the message in a singleton list gives the same array shape that
        // SseMessageSender queues.
        String message = JSON.toJSONString(Collections.singletonList(agentMsg));
        sendMsg(clientId, chatSessionId, message);
    }

    public static void sendMsg(String clientId, String chatSessionId, String message) {
        // 实时推送消息
        pushMessage(clientId, chatSessionId, message);
    }

    // 通过 GaiMessageService.pushMessage 推送消息，并写入 psa 任务流消息队列
    private static void pushMessage(String clientId, String chatSessionId, String message) {
        // Without a session id the method returns before either route, so the task-flow queue gets
        // nothing either.
        if (StringUtils.isEmpty(chatSessionId)) {
            return;
        }
        log.info("自定义操作节点推送消息, chatSessionId: {}, 消息内容: {}", chatSessionId, message);
        // Builds {"actionList":[{"type":"chat","data":{"message":...}}],"time":"<millis>"}, where
        // message is already a JSON string and so is serialized a second time inside this
        // envelope.
        Map<String, Object> data = new HashMap<>();
        data.put("message", message);
        Map<String, Object> action = new HashMap<>();
        action.put("type", "chat");
        action.put("data", data);
        Map<String, Object> paramObj = new HashMap<>();
        paramObj.put("actionList", Collections.singletonList(action));
        paramObj.put("time", String.valueOf(System.currentTimeMillis()));
        Object[] params = {chatSessionId, JSON.toJSONString(paramObj)};
        // 调用服务
        try {
            // A non-Integer or null result makes the cast fail, and the catch below handles that
            // failure.
            int resultCode = (Integer) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiMessageService", "pushMessage", params);
            if (resultCode != 0) {
                log.info("自定义操作节点推送消息, chatSessionId: {}, 消息内容: {}, resultCode: {}", chatSessionId, message, resultCode); // 如果该服务返回非0，表明存在异常，日志记录
            }
        } catch (Exception e) {
            // Push failures are logged and swallowed, so the task-flow write below still runs.
            log.error("自定义操作节点推送消息异常, chatSessionId: " + chatSessionId + ", 消息内容: " + message, e); // 记录异常
        }
        // psa 任务流
        SseMessageSender.sendTaskFlowMsg(clientId, message);
    }



}
