/*
 * Routes index-subscription requests by method key either to the helper's collect and uncollect
 * operations or to two local queries over the current user's psa_index_subscription records.
 * listItemsByType builds a newest-first summary list in which each item carries the latest entry
 * of the requested message type. getItemDetailByType loads one record, checks that the user owns
 * it, and resolves each entry's run id against chat history into question/answer pairs, split into
 * read and unread lists. For the subscribe type, viewing the detail also clears the unread flags
 * and the counter, then saves the record. Message bodies are parsed as JSON, with a single
 * markdown message as the fallback when parsing fails.
 */
package kd.fi.psa.assistant.business.subscribe.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.Pair;
import kd.bos.util.StringUtils;
import kd.fi.psa.assistant.business.subscribe.IndexSubscriptionHelper;
import kd.fi.psa.assistant.common.enums.MsgTypeEnum;
import kd.fi.psa.assistant.common.pojo.msg.AgentMsg;
import kd.fi.psa.assistant.common.pojo.msg.MarkdownAgentMsg;

/**
 * 【指标订阅】服务
 */
public class IndexSubscriptionService {
    private static final Log log = LogFactory.getLog(IndexSubscriptionService.class);

    // 【指标订阅】能力key
    public static final String COLLECT_CHAT_HISTORY = "collectchathistory";
    public static final String UN_COLLECT_CHAT_HISTORY = "uncollectchathistory";
    public static final String LIST_ITEMS_BY_TYPE = "listitemsbytype";
    public static final String GET_ITEM_DETAIL_BY_TYPE = "getitemdetailbytype";


    /**
     * 分发【指标订阅】任务
     *
     * @param method      方法名称
     * @param contentMap  调用方法的入参内容
     * @return 格式化构造好的返回数据
     */
    public static Object dispatch(String method, Map<String, Object> contentMap) {
        log.info("macc-iba，指标订阅入参：method：{}，contentMap：{}", method, JSON.toJSONString(contentMap));
        // runId and type default to an empty string when absent; the casts assume string values,
        // and any other value type throws ClassCastException.
        String runId =  (String) contentMap.getOrDefault("runId", "");
        String type = (String) contentMap.getOrDefault("type", "");
        // The user always comes from the request context and never from contentMap, so the
        // ownership checks in the methods below apply to the caller.
        Long userId = RequestContext.get().getCurrUserId();

        // A null method throws NullPointerException at the switch, and an unrecognised key throws
        // UnsupportedOperationException with the localized message.
        switch (method) {
            case COLLECT_CHAT_HISTORY:
                return IndexSubscriptionHelper.collectChatHistory(runId);
            case UN_COLLECT_CHAT_HISTORY:
                return IndexSubscriptionHelper.unCollectChatHistory(runId, userId);
            case LIST_ITEMS_BY_TYPE:
                return listItemsByType(type, userId);
            case GET_ITEM_DETAIL_BY_TYPE:
                // id is read only for detail requests; for subscribe it is a record number,
                // otherwise a run id.
                String id = (String) contentMap.getOrDefault("id", "");
                return getItemDetailByType(type, id, userId);
            default:
                throw new UnsupportedOperationException(ResManager.loadKDString("不支持的【指标订阅】方法: %s", "IndexSubscriptionService_0", "fi-psa-assistant",method));
        }

    }

    /**
     * Loads the user's records, only collected ones when type is "collect", keeps those whose sort
     * date is set (latestpushtime for "subscribe", collecttime otherwise) and orders them newest
     * first; for example, collect times 10:00, null and 12:00 yield 12:00 then 10:00.
     */
    public static List<Map<String, Object>> listItemsByType(String type, Long userId) {
        String selectProperties = "number, chatuser, collect, subscribe, subscribequestion_tag, newmessagecount, entryentity.historyrunid, entryentity.content_tag, entryentity.newmessage, entryentity.messagetype, collecttime, latestpushtime, entryentity.savetime";
        QFilter qFilter = new QFilter("chatuser", "=", userId);
        if ("collect".equals(type)) {
            qFilter.and("collect", "=", Boolean.TRUE);
        }
        DynamicObject[] subscriptions = BusinessDataServiceHelper.load("psa_index_subscription", selectProperties, qFilter
                .toArray());
        List<DynamicObject> sortedList = Arrays.stream(subscriptions)
                .filter(dy -> {
                    // The filter is required because the reverse natural-order comparator below
                    // would throw NullPointerException on a null date.
                    Date date = "subscribe".equals(type) ? dy.getDate("latestpushtime") : dy.getDate("collecttime");
                    return date != null;
                }).sorted(Comparator.comparing(dy -> {
                    return "subscribe".equals(type) ? dy.getDate("latestpushtime") : dy.getDate("collecttime");
                }, Comparator.reverseOrder())).collect(Collectors.toList());
        // Capacity is sized from all loaded records, which can exceed the number kept after
        // filtering.
        List<Map<String, Object>> res = new ArrayList<>(subscriptions.length);
        for (DynamicObject subscribe : sortedList) {
            Map<String, Object> item = new HashMap<>(8);
            item.put("number", subscribe.getString("number"));
            item.put("question", subscribe.getString("subscribequestion_tag"));
            item.put("subscribe", subscribe.getBoolean("subscribe"));
            item.put("newMessageCount", subscribe.getInt("newmessagecount"));
            // Picks the entry of the requested message type with the latest savetime; null
            // savetimes rank lowest, so a dated entry always wins, and when nothing matches the
            // item has no content or id.
            subscribe.getDynamicObjectCollection("entryentity")
                    .stream()
                    .filter(dy -> type.equals(dy.getString("messagetype")))
                    .max(Comparator.comparing(dy -> dy.getDate("savetime"), Comparator.nullsFirst(Comparator.naturalOrder())))
                    .ifPresent(dy -> {
                        item.put("content", dy.getString("content_tag"));
                        item.put("id", dy.getString("historyrunid"));
                    });
            // For subscribe the id is replaced by the record number, because getItemDetailByType
            // looks subscriptions up by number and other types by run id.
            if ("subscribe".equals(type)) {
                item.put("id", subscribe.getString("number"));
            }
            res.add(item);
        }
        return res;
    }

    public static Map<String, Object> getItemDetailByType(String type, String searchId, Long userId) {
        DynamicObject subscription = "subscribe".equals(type) ? IndexSubscriptionHelper.findExistingSubscriptionByNumber(searchId) : IndexSubscriptionHelper.findExistingSubscriptionByRunId(searchId);
        // Rejects reading another user's record; the comparison uses equals on Long values, not
        // reference identity.
        if (!userId.equals(subscription.getLong("chatuser.id"))) {
            throw new KDBizException(ResManager.loadKDString("【指标订阅】用户ID不匹配。", "IndexSubscriptionService_1", "fi-psa-assistant"));
        }
        List<Map<String, Object>> readMessages = new ArrayList<>(8);
        List<Map<String, Object>> unreadMessages = new ArrayList<>(8);
        // Matching entries are ordered oldest first by savetime, with nulls first, and each one's
        // unread status is captured before it is cleared, so the first view still reports those
        // messages as unread.
        List<Pair<String, Boolean>> runIdWithReadStatus = subscription.getDynamicObjectCollection("entryentity")
                .stream()
                .filter(dy -> type.equals(dy.getString("messagetype")))
                .sorted(Comparator.comparing(dy -> dy.getDate("savetime"), Comparator.nullsFirst(Comparator.naturalOrder())))
                .map(dy -> {
                    // A null newmessage counts as read.
                    boolean isUnread = Boolean.TRUE.equals(dy.get("newmessage"));
            // 订阅消息在查看时即标记为已读
            if ("subscribe".equals(type)) {
                dy.set("newmessage", Boolean.FALSE);
            }
            return new Pair<>(dy.getString("historyrunid"), isUnread);
        }).collect(Collectors.toList());
        // Only the subscribe type modifies entries, so only that type saves the record.
        if ("subscribe".equals(type)) {
            // 清空新消息计数，因为查看后所有消息均被标记为已读
            subscription.set("newmessagecount", 0);
            SaveServiceHelper.save(new DynamicObject[]{subscription});
        }
        // 按保存时间顺序生成排序序号
        int seq = 1;
        for (Pair<String, Boolean> pair : runIdWithReadStatus) {
            String runId = pair.getKey();
            boolean isUnread = pair.getValue();
            DynamicObject chatHistory = IndexSubscriptionHelper.findExistingHistoryByRunId(runId);
            DynamicObject question = null;
            DynamicObject answer = null;
            // Scans only the chat-history entries of this run, keeping the most recent question or
            // follow-up seen and the answer, and stops as soon as both are present.
            for (DynamicObject entry : chatHistory.getDynamicObjectCollection("entryentity")) {
                if (!runId.equals(entry.getString("runid"))) {
                    continue;
                }
                String msgType = entry.getString("msgtype");
                if (MsgTypeEnum.QUESTION.getValue().equals(msgType) || MsgTypeEnum.FOLLOW_UP.getValue().equals(msgType)) {
                    question = entry;
                } else if (MsgTypeEnum.ANSWER.getValue().equals(msgType)) {
                    answer = entry;
                }
                if (question != null && answer != null) {
                    break;
                }
            }
            // 问题与回答均存在时才加入结果
            if (question != null && answer != null) {
                List<Map<String, Object>> targetList = isUnread ? unreadMessages : readMessages;
                targetList.add(buildMessageMap(question, seq++));
                Map<String, Object> answerMap = buildMessageMap(answer, seq++);
                // parentId links the answer to its question through the question's primary key.
                answerMap.put("parentId", String.valueOf(question.getPkValue()));
                targetList.add(answerMap);
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("readMessages", readMessages);
        result.put("unreadMessages", unreadMessages);
        return result;
    }

    /**
     * Maps one chat-history entry to the response fields, converting the primary key to a string
     * and parsing content_tag according to its msgtype.
     */
    private static Map<String, Object> buildMessageMap(DynamicObject content, int seq) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("id", String.valueOf(content.getPkValue()));
        map.put("runId", content.getString("runid"));
        map.put("seq", seq);
        map.put("type", content.getString("usertype"));
        map.put("createTime", content.getString("chatcreatetime"));
        map.put("comment", content.getString("comment"));
        // 解析content_tag字段中的消息内容
        map.put("msg", parseMessageContent(content.getString("content_tag"), content.getString("msgtype")));
        return map;
    }

    /**
     * An empty message yields an empty array; for follow-ups each element's changeInput is moved
     * to content and typed as text, so [{"changeInput":"x"}] becomes
     * [{"content":"x","type":"text"}]. Any exception, such as text that is not a JSON array,
     * returns one markdown message holding the raw text.
     */
    private static Object parseMessageContent(String msg, String msgType) {
        if (StringUtils.isEmpty(msg)) {
            return new JSONArray();
        }
        try {
            JSONArray array = JSON.parseArray(msg);
            if (MsgTypeEnum.FOLLOW_UP.getValue().equals(msgType)) {
                for (int i = 0; i < array.size(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    item.put("content", item.getString("changeInput"));
                    item.put("type", "text");
                    item.remove("changeInput");
                }
            }
            return array;
        } catch (Exception e) {
            List<AgentMsg> fallbackHistoryList = new ArrayList<>();
            MarkdownAgentMsg markdown = new MarkdownAgentMsg();
            markdown.setContent(msg);
            fallbackHistoryList.add(markdown);
            return fallbackHistoryList;
        }
    }
}
