/*
 * Manages collecting a chat run into an index subscription record ("psa_index_subscription")
 * linked by run id to chat history ("psa_chathistorywf"). Collecting reuses a subscription that
 * has an entry row with this run id and message type "collect". Otherwise it builds a new one from
 * the history entries: the question, the first markdown answer, and a workflow-parameter JSON used
 * for scheduled runs. Both collecting and uncollecting also rewrite the isCollected flag inside
 * follow_up items of the run's answer entries and save the history. The lookups throw
 * KDBizException when nothing is found, and collectChatHistory relies on that exception to decide
 * to create a new record.
 */
package kd.fi.psa.assistant.business.subscribe;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.psa.assistant.common.enums.AgentMsgType;
import kd.fi.psa.assistant.common.enums.MsgTypeEnum;

public class IndexSubscriptionHelper {

    private static final Log log = LogFactory.getLog(IndexSubscriptionHelper.class);

    public static final String MSG_TYPE_SUBSCRIBE = "subscribe";
    public static final String MSG_TYPE_COLLECT = "collect";

    /**
     * 收藏历史会话记录
     */
    public static boolean collectChatHistory(String runId) {
        // The history is loaded first, so an empty or unknown runId throws before any subscription
        // is read or created.
        DynamicObject chatHistory = findExistingHistoryByRunId(runId);
        DynamicObject subscription;
        try {
            subscription = findExistingSubscriptionByRunId(runId);
        } catch (KDBizException e) {
            subscription = BusinessDataServiceHelper.newDynamicObject("psa_index_subscription");
            // The same uuid becomes the subscription number and is injected as
            // indexSubscriptionNumber into the workflow analysis params.
            String uuid = UUID.randomUUID().toString();
            subscription.set("number", uuid);
            subscription.set("chatuser", RequestContext.get().getCurrUserId());
            subscription.set("chatuserorg", RequestContext.get().getOrgId());
            Map<String, String> info = extractInfoFromHistory(chatHistory, runId, uuid);
            // info is an empty map when the history has no entries, which gives an empty question
            // and a null workflowparam_tag.
            String question = info.getOrDefault("question", "");
            subscription.set("enable", "1");
            subscription.set("status", "A");
            // The name is capped at 25 characters; a 30-char question keeps its first 25, and the
            // full text goes into subscribequestion_tag.
            subscription.set("name", question.length() < 25 ? question : question.substring(0, 25));
            subscription.set("subscribequestion_tag", question);
            subscription.set("workflowparam_tag", info.get("workFlowParam"));

            DynamicObjectCollection histories = subscription.getDynamicObjectCollection("entryentity");
            histories.clear();
            DynamicObject historyRow = histories.addNew();
            historyRow.set("historyrunid", runId);
            historyRow.set("newmessage", Boolean.FALSE);
            String content = info.get("content");
            // Falls back to a localized default text when no markdown answer was found for the
            // run.
            historyRow.set("content_tag", StringUtils.isNotEmpty(content) ? content : ResManager.loadKDString("点击查看详情", "IndexSubscriptionHelper_0", "fi-psa-assistant"));
            historyRow.set("messagetype", MSG_TYPE_COLLECT);
            historyRow.set("savetime", new Date());
        }
        // The history's follow_up flags are changed and saved before the subscription itself is
        // saved.
        modifyHistoryCollectStatusByRunId(chatHistory, runId, true);
        subscription.set("collect", Boolean.TRUE);
        subscription.set("collecttime", new Date());
        // Reports success whenever the save returns a non-null result.
        return SaveServiceHelper.save(new DynamicObject[]{subscription}) != null;
    }

    /**
     * 取消收藏历史记录
     */
    public static boolean unCollectChatHistory(String runId, Long userId) {
        // Throws KDBizException if the run has no "collect" subscription.
        DynamicObject subscription = findExistingSubscriptionByRunId(runId);
        subscription.set("collect", Boolean.FALSE);
        // The history flags are cleared and saved before cancelSubscription checks the owner.
        modifyHistoryCollectStatusByRunId(findExistingHistoryByRunId(runId), runId, false);
        return cancelSubscription(subscription, userId);
    }

    /**
     * 取消订阅
     */
    private static boolean cancelSubscription(DynamicObject subscription, Long userId) {
        // Only the user stored as chatuser may cancel; anyone else gets a KDBizException and the
        // subscription is not saved.
        if (!userId.equals(subscription.getLong("chatuser.id"))) {
            throw new KDBizException(ResManager.loadKDString("【指标订阅】用户ID不匹配。", "IndexSubscriptionHelper_1", "fi-psa-assistant"));
        }
        // The collect flag was already cleared by the caller, so both flags are persisted in this
        // single save.
        subscription.set("subscribe", Boolean.FALSE);
        return SaveServiceHelper.save(new DynamicObject[]{subscription}) != null;
    }

    /**
     * 通过runId查询存在的订阅
     */
    public static DynamicObject findExistingSubscriptionByRunId(String runId) {
        DynamicObject subscription;
        // Matches on entry rows, so only runs recorded with messagetype "collect" are found; the
        // same run stored under another type is not.
        subscription = BusinessDataServiceHelper.loadSingleFromCache("psa_index_subscription",
                new QFilter("entryentity.historyrunid", "=", runId)
                        .and("entryentity.messagetype", "=", MSG_TYPE_COLLECT).toArray());
        if (subscription == null) {
            throw new KDBizException(ResManager.loadKDString("【指标订阅】信息未找到，runId：%s", "IndexSubscriptionHelper_2", "fi-psa-assistant", runId));
        }
        return subscription;
    }

    /**
     * 通过订阅编码查询存在的订阅
     */
    public static DynamicObject findExistingSubscriptionByNumber(String number) {
        DynamicObject subscription;
        subscription = BusinessDataServiceHelper.loadSingleFromCache("psa_index_subscription",
                new QFilter("number", "=", number).toArray());
        if (subscription == null) {
            throw new KDBizException(ResManager.loadKDString("【指标订阅】信息未找到，number：%s", "IndexSubscriptionHelper_3", "fi-psa-assistant", number));
        }
        return subscription;
    }

    /**
     * 通过runId查询存在的会话记录
     */
    public static DynamicObject findExistingHistoryByRunId(String runId) {
        // An empty runId is rejected before any query is made.
        if (StringUtils.isEmpty(runId)) {
            throw new KDBizException(ResManager.loadKDString("【历史会话信息】未找到，runId：%s", "IndexSubscriptionHelper_4", "fi-psa-assistant", runId));
        } else {
            DynamicObject history = BusinessDataServiceHelper.loadSingleFromCache(
                    "psa_chathistorywf", new QFilter("entryentity.runid", "=", runId).toArray());
            if (history == null) {
                throw new KDBizException(ResManager.loadKDString("【历史会话信息】未找到，runId：%s", "IndexSubscriptionHelper_4", "fi-psa-assistant", runId));
            } else {
                return history;
            }
        }
    }

    /**
     * 提取会话记录信息
     */
    private static Map<String, String> extractInfoFromHistory(DynamicObject chatHistory, String runId, String number) {
        // Filled with "question", "content" and "workFlowParam". A later QUESTION or FOLLOW_UP
        // entry for the run overwrites an earlier question.
        Map<String, String> result = new HashMap<>(8);
        Map<String, String> workFlowParam = new HashMap<>(2);
        JSONObject dataQueryContent = null;
        DynamicObjectCollection entries = chatHistory.getDynamicObjectCollection("entryentity");
        if (entries == null || entries.isEmpty()) {
            return Collections.emptyMap();
        }

        for (DynamicObject entry : entries) {
            // Only entries of the requested run count; rows with an unknown msgtype are skipped.
            if (!runId.equals(entry.getString("runid"))) {
                continue;
            }

            String contentTag = entry.getString("content_tag");
            MsgTypeEnum msgType = MsgTypeEnum.getByValue(entry.getString("msgtype"));
            if (msgType == null) {
                continue;
            }

            try {
                switch (msgType) {
                    // With no operateType the data source defaults to "background_fetchdata",
                    // whose params come from the DATA_QUERY entry after the loop. Otherwise
                    // analysisParams is copied with the subscription number added.
                    case METHOD_PARAM:
                        JSONObject jsonObject = JSON.parseObject(contentTag);
                        String operateType = jsonObject.getString("operateType");
                        if (StringUtils.isEmpty(operateType)) {
                            workFlowParam.put("operateType", "background_fetchdata");
                        } else {
                            workFlowParam.put("operateType", operateType);
                            // If analysisParams is absent, the put throws and the catch below logs
                            // it, while the operateType already stored remains.
                            JSONObject analysisParams = jsonObject.getJSONObject("analysisParams");
                            analysisParams.put("indexSubscriptionNumber", number);
                            workFlowParam.put("analysisParams", JSON.toJSONString(analysisParams));
                        }
                        break;
                    case DATA_QUERY:
                        dataQueryContent = JSON.parseObject(contentTag);
                        dataQueryContent.put("indexSubscriptionNumber", number);
                        break;
                    case QUESTION:
                        JSONArray questionArray = JSONArray.parseArray(contentTag);
                        if (!questionArray.isEmpty()) {
                            JSONObject questionObj = questionArray.getJSONObject(0);
                            if (questionObj != null) {
                                result.put("question", questionObj.getString("content"));
                            }
                        }
                        break;
                    case ANSWER:
                        JSONArray answerArray = JSONArray.parseArray(contentTag);
                        for (Object obj : answerArray) {
                            JSONObject json = (JSONObject) obj;
                            // Only the first markdown item is used, and it is stripped by
                            // cleanMarkdown.
                            if (AgentMsgType.markdown.getCode().equals(json.getString("type"))) {
                                result.put("content", cleanMarkdown(json.getString("content")));
                                break;
                            }
                        }
                        break;
                    case FOLLOW_UP:
                        JSONArray followUpArray = JSONArray.parseArray(contentTag);
                        if (!followUpArray.isEmpty()) {
                            JSONObject followUpObj = followUpArray.getJSONObject(0);
                            if (followUpObj != null) {
                                result.put("question", followUpObj.getString("changeInput"));
                            }
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // A parse failure skips only this entry; the other entries are still processed.
                log.warn("解析失败，msgType={}, runId={}, error={}", msgType.name(), runId, e.getMessage());
            }
        }
        // For background fetches the DATA_QUERY content becomes analysisParams. With no DATA_QUERY
        // entry, fastjson serializes null as "null".
        if ("background_fetchdata".equals(workFlowParam.get("operateType"))) {
            workFlowParam.put("analysisParams", JSON.toJSONString(dataQueryContent));
        }
        // Each collection gets a fresh random identifyType, and the parameters are flagged as a
        // task-schedule run.
        workFlowParam.put("identifyType", UUID.randomUUID().toString());
        workFlowParam.put("isTaskSchedule", "true");
        result.put("workFlowParam", JSON.toJSONString(workFlowParam));
        return result;
    }

    /**
     * 清理 markdown 字符串：移除 <think> 标签块、行首标题标记，并将换行替换为空格。
     *
     * @param content 输入的 markdown 字符串
     * @return 清理后的字符串
     */
    private static String cleanMarkdown(String content) {
        // For example, "<think>x</think>## Title\nBody" loses the think block, then the "## "
        // marker, and the newline becomes a space, giving "Title Body".
        if (StringUtils.isEmpty(content)) {
            return "";
        } else {
            return content.replaceAll("(?s)<think>.*?</think>", "")
                    .replaceAll("(?m)^#+\\s*", "")
                    .replaceAll("\\n", " ").trim();
        }
    }

    private static void modifyHistoryCollectStatusByRunId(DynamicObject history, String runId, boolean isCollected) {
        // A null entry collection is treated as empty, so nothing is changed or saved.
        DynamicObjectCollection entries = Optional.ofNullable(history.getDynamicObjectCollection("entryentity")).orElseGet(DynamicObjectCollection::new);

        for (DynamicObject content : entries) {
            String msgType = content.getString("msgtype");
            String runIdInContent = content.getString("runid");

            // 仅处理类型为 ANSWER 且 runId 匹配的
            if (!MsgTypeEnum.ANSWER.getValue().equals(msgType) || !runId.equals(runIdInContent)) {
                continue;
            }

            String contentTag = content.getString("content_tag");
            if (StringUtils.isBlank(contentTag)) {
                continue;
            }

            JSONArray jsonArray;
            try {
                jsonArray = JSONArray.parseArray(contentTag);
            } catch (Exception e) {
                log.warn("解析 content_tag 失败，runId={}, content_tag={}, error={}", runId, contentTag, e.getMessage());
                continue;
            }

            // Only the first follow_up item per entry is changed, and its "content" must be a JSON
            // object. The whole history is saved once for each entry changed.
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                if ("follow_up".equals(obj.getString("type"))) {
                    obj.getJSONObject("content").put("isCollected", isCollected);
                    content.set("content_tag", jsonArray.toJSONString());
                    SaveServiceHelper.save(new DynamicObject[]{history});
                    break;
                }
            }
        }
    }
}
