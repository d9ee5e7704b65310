/*
 * Sends chain-of-thought progress messages to a chat client and keeps a running cached copy of
 * finished steps. Each send turns a ChainThinkInfo into a ChainThinkingAgentMsg and pushes it
 * through ChatMsgSender. When a category finishes, its message, unless it is the THINKING
 * category, is merged with the chains cached earlier and stored per client, so the cache grows
 * with each finished category.
 */
package kd.fi.psa.assistant.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.psa.assistant.business.sse.utils.ChatMsgSender;
import kd.fi.psa.assistant.common.enums.ThinkCategoryType;
import kd.fi.psa.assistant.common.pojo.ChainThinkInfo;
import kd.fi.psa.assistant.common.pojo.ChainThinkInfoDetail;
import kd.fi.psa.assistant.common.pojo.msg.ChainThinkingAgentMsg;

public class ChainThinkingHelper {

    public static void sendChainThinkingMsg(String clientId, String chatSessionId, ThinkCategoryType categoryType) {
        ChainThinkInfo thinkInfo = new ChainThinkInfo(categoryType);
        // Only the STATISTIC_DIMENSION category gets the two placeholder detail lines; any other
        // category is sent without details.
        if (ThinkCategoryType.STATISTIC_DIMENSION == categoryType) {
            thinkInfo.addDetail(new ChainThinkInfoDetail(ResManager.loadKDString("统计维度提取中...",
                    "ChainThinkingHelper_0", "fi-psa-assistant"), ""));
            thinkInfo.addDetail(new ChainThinkInfoDetail(ResManager.loadKDString("分析方法提取中...",
                    "ChainThinkingHelper_1", "fi-psa-assistant"), ""));
        }
        ChainThinkingAgentMsg thinkingAgentMsg = thinkInfo.buildAgentMsg();
        ChatMsgSender.sendMsg(clientId, chatSessionId, thinkingAgentMsg);
    }

    public static void sendChainThinkingMsg(String clientId, String chatSessionId, ChainThinkInfo thinkInfo) {
        ChainThinkingAgentMsg thinkingAgentMsg = thinkInfo.buildAgentMsg();
        ChatMsgSender.sendMsg(clientId, chatSessionId, thinkingAgentMsg);
    }


    public static ChainThinkingAgentMsg sendChainThinkingFinishedMsg(String clientId, String chatSessionId, ChainThinkInfo chainThinkInfo) {
        // The finished flag is set before the message is built, so both the sent and the cached
        // copy carry it.
        chainThinkInfo.setCategoryFinished(true);
        ChainThinkingAgentMsg thinkingAgentMsg = chainThinkInfo.buildAgentMsg();
        ChatMsgSender.sendMsg(clientId, chatSessionId, thinkingAgentMsg);
        // THINKING messages are sent but never cached.
        if (ThinkCategoryType.THINKING != chainThinkInfo.getCategoryType()) {
            cacheChainThinkingAgentMsg(clientId, thinkingAgentMsg);
        }
        return thinkingAgentMsg;
    }

    public static void cacheChainThinkingAgentMsg(String clientId, ChainThinkingAgentMsg thinkAgentMsg) {
        if (thinkAgentMsg != null) {
            String thinkInfoCache = ChatCacheHelper.getChainThinkingCache(clientId);
            if (StringUtils.isNotEmpty(thinkInfoCache)) {
                ChainThinkingAgentMsg thinkAgentMsgCache = JSONObject.parseObject(thinkInfoCache, ChainThinkingAgentMsg.class);
                JSONArray chainsCache = thinkAgentMsgCache.getContent().getJSONArray("chains");
                // Earlier cached chains are inserted at index 0, so the stored message keeps the
                // oldest chains first and this message's chains last.
                thinkAgentMsg.getContent().getJSONArray("chains").addAll(0, chainsCache);
            }
            thinkInfoCache = JSON.toJSONString(thinkAgentMsg);
            // Replaces the client's cache entry with the merged message; its lifetime is set in
            // ChatCacheHelper.
            ChatCacheHelper.cacheChainThinking(clientId, thinkInfoCache);
        }
    }

}
