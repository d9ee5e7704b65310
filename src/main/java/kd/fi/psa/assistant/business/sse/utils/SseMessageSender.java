/*
 * Producer side of a per-client message stream held in the distributed cache. Messages are added
 * to a list under "message_queue_"+clientId, and SseMessageSubscriber polls that list. A
 * "finish_chat_" flag marks the end of the stream. Before the first message of a conversation that
 * is not chain-thinking, a StartMsg is queued once, tracked by the "send_started_msg_" flag. clear
 * deletes all of a client's keys once a subscription ends, including keys written elsewhere.
 */
package kd.fi.psa.assistant.business.sse.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.assistant.common.enums.AgentMsgType;
import kd.fi.psa.assistant.common.helper.DistributedCacheHelper;
import kd.fi.psa.assistant.common.pojo.msg.AgentMsg;
import kd.fi.psa.assistant.common.pojo.msg.ChainThinkingAgentMsg;
import kd.fi.psa.assistant.common.pojo.msg.EndMsg;
import kd.fi.psa.assistant.common.pojo.msg.StartMsg;

public class SseMessageSender {

    private static final Log log = LogFactory.getLog(SseMessageSender.class);

    /**
     * SseMessageSubscriber calls this in its finally block, so a later conversation with the same
     * clientId starts with no start flag and an empty queue.
     */
    public static void clear(String clientId) {
        // 清除该客户端的所有缓存
        DistributedCacheHelper.remove("send_started_msg_" + clientId);
        DistributedCacheHelper.remove("message_queue_" + clientId);
        DistributedCacheHelper.remove("finish_chat_" + clientId);
        DistributedCacheHelper.remove("wf_cwzdfx_" + clientId);
        DistributedCacheHelper.remove("stop_chat_" + clientId);
        DistributedCacheHelper.remove("chain_thinking_" + clientId);
        DistributedCacheHelper.remove("chat_answer_" + clientId);
        DistributedCacheHelper.remove("save_agent_msg_" + clientId);
    }

    public static void sendMessage(String clientId, AgentMsg agentMsg) {
        String key = "send_started_msg_" + clientId;
        String sendStart = DistributedCacheHelper.get(key);
        // The flag is set before StartMsg is queued, so StartMsg sits ahead of this message in the
        // list. Chain-thinking messages leave the flag unset, so the next ordinary message still
        // triggers StartMsg.
        if (!"true".equals(sendStart)) {
            // 如果是思维链数据不发送start消息
            if (!(agentMsg instanceof ChainThinkingAgentMsg)) {
                DistributedCacheHelper.set(key, "true");
                sendStartMsg(clientId);
            }
        }
        // 将消息加入该客户端的消息队列中
        String message = SerializationUtils.toJsonString(Collections.singletonList(agentMsg));
        sendMsg(clientId, message);
    }

    /**
     * Applies the same start rule as sendMessage, but the message is already a string, so its type
     * is read from the first element of the JSON array.
     */
    public static void sendTaskFlowMsg(String clientId, String message) {
        // 检查是否已经发送start消息
        try {
            String key = "send_started_msg_" + clientId;
            String sendStart = DistributedCacheHelper.get(key);
            boolean shouldSendStart = true;
            if ("true".equals(sendStart)) {
                shouldSendStart = false;
            } else {
                // 判断是否是思维链消息，思维链数据不发送start消息
                try{
                    // Only strings starting with "[" are inspected. An empty array or a parse
                    // failure throws, the error is logged, and shouldSendStart stays true, so
                    // StartMsg is sent.
                    if(StringUtils.isNotEmpty(message) && message.startsWith("[")){
                        JSONArray jsonArray = JSONArray.parseArray(message);
                        JSONObject firstJsonObject = jsonArray.getJSONObject(0);
                        String type = firstJsonObject.getString("type");
                        if(AgentMsgType.chain_thinking.getCode().equals(type)){
                            shouldSendStart = false;
                        }
                    }
                }catch (Exception e){
                    log.error(e);
                }
            }
            if (shouldSendStart) {
                DistributedCacheHelper.set(key, "true");
                sendStartMsg(clientId);
            }
        } catch (Exception e) {
            // Cache errors in the start logic are logged, and the message is still queued below.
            log.error(e);
        }
        // 将消息加入该客户端的消息队列中
        sendMsg(clientId,message);
    }

    public static void sendEndMsg(String clientId) {
        // Only queues an EndMsg. The subscriber loop stops only on the flag that finishChat sets.
        String message = SerializationUtils.toJsonString(Collections.singletonList(new EndMsg()));
        sendMsg(clientId, message);
    }

    public static void finishChat(String clientId) {
        log.info("SseMessageSender finishChat key is {}", "finish_chat_" + clientId);
        // The subscriber checks this flag on every poll. Entries that are already queued are still
        // delivered by its final read after the loop.
        DistributedCacheHelper.set("finish_chat_" + clientId, "true");
    }

    private static void sendStartMsg(String clientId) {
        String message = SerializationUtils.toJsonString(Collections.singletonList(new StartMsg()));
        sendMsg(clientId, message);
    }

    private static void sendMsg(String clientId, String message) {
        String key = "message_queue_" + clientId;
        // The subscriber always consumes index 0 and then removes it, so entries reach the client
        // in the order they are added here.
        DistributedCacheHelper.getCache().addList(key, new String[]{message}, 60 * 10);
    }

}
