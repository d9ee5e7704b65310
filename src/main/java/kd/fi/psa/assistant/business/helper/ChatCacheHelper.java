/*
 * Keeps per-client chat state in the distributed cache: the merged chain-thinking message, the
 * cached answer detail and a list of agent messages to save. Keys are a fixed prefix plus the
 * client id, every write passes the same 30*60 lifetime, and an empty client id makes each method
 * do nothing or return an empty result.
 */
package kd.fi.psa.assistant.business.helper;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.psa.assistant.common.helper.DistributedCacheHelper;
import kd.fi.psa.assistant.common.pojo.ChatHistoryDetail;
import kd.fi.psa.assistant.common.pojo.msg.AgentMsg;

public class ChatCacheHelper {

    public static void cacheChainThinking(String clientId, String msg) {
        if (StringUtils.isEmpty(clientId)) {
            return;
        }
        String cacheKey = "chain_thinking_" + clientId;
        // Each call replaces the whole stored value for this client.
        DistributedCacheHelper.set(cacheKey, msg, 30*60);
    }

    public static String getChainThinkingCache(String clientId) {
        if (StringUtils.isEmpty(clientId)) {
            return null;
        }
        String cacheKey = "chain_thinking_" + clientId;
        return DistributedCacheHelper.get(cacheKey);
    }

    public static ChatHistoryDetail getChatDetailCache(String clientId) {
        if (StringUtils.isEmpty(clientId)) {
            return null;
        }
        String cacheKey = "chat_answer_" + clientId;
        String chatDetail = DistributedCacheHelper.get(cacheKey);
        // A missing or empty entry gives null rather than an empty detail.
        if (StringUtils.isNotEmpty(chatDetail)) {
            return JSON.parseObject(chatDetail, ChatHistoryDetail.class);
        }
        return null;
    }

    public static void cacheSaveAgentMsg(String clientId, AgentMsg agentMsg) {
        if (StringUtils.isEmpty(clientId)) {
            return;
        }
        String cacheKey = "save_agent_msg_" + clientId;
        // Appends to a list instead of replacing, so each call adds one more serialized message
        // under the client's key.
        DistributedCacheHelper.getCache().addList(cacheKey, new String[] {JSON.toJSONString(agentMsg)}, 30*60);
    }

    public static String[] getSaveAgentMsgCache(String clientId) {
        if (StringUtils.isEmpty(clientId)) {
            return new String[0];
        }
        String cacheKey = "save_agent_msg_" + clientId;
        String[] msgArray = DistributedCacheHelper.getCache().getList(cacheKey);
        // A missing list becomes an empty array so callers can loop without a null check.
        if (msgArray == null) {
            msgArray = new String[0];
        }
        return msgArray;
    }

    public static void cacheChatDetail(String clientId, ChatHistoryDetail detail) {
        if (StringUtils.isEmpty(clientId)) {
            return;
        }
        String cacheKey = "chat_answer_" + clientId;
        DistributedCacheHelper.set(cacheKey, JSON.toJSONString(detail), 30*60);
    }
}
