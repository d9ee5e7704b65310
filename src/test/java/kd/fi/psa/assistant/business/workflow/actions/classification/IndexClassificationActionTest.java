/*
 * Drives IndexClassificationAction with parameters written as single-quoted JSON. Each test checks
 * the returned type and question, and the messages queued for the page; the follow-up test also
 * checks the rewritten question saved on the chat's row.
 */
package kd.fi.psa.assistant.business.workflow.actions.classification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.assistant.TestHost;
import kd.fi.psa.assistant.business.helper.ChatHistoryHelper;
import kd.fi.psa.assistant.common.helper.DistributedCacheHelper;

/** clarify.json: chat chat-t, run-1 (question, clarification, answer) and run-2's follow-up row 50814 "And April?". */
class IndexClassificationActionTest {

    @BeforeEach
    void load() throws Exception {
        TestHost.load("base.json", "clarify.json");
    }

    private static Map<String, String> invoke(String json) {
        Map<String, String> params = new HashMap<>();
        // Single quotes become double quotes so the JSON can be written inline; each value is
        // stored with toString, so a nested object such as prompt_output in the second test
        // arrives as JSON text.
        JSON.parseObject(json.replace('\'', '"')).forEach((k, v) -> params.put(k, v.toString()));
        return new IndexClassificationAction().invokeAction("qing_classification", params);
    }

    private static String page(String clientId) {
        // Messages for a client are queued under "message_queue_" plus its id; with no queue the
        // page is empty text.
        String[] messages = DistributedCacheHelper.getCache().getList("message_queue_" + clientId);
        return messages == null ? "" : String.join("\n", messages);
    }

    private static String contentTag(long rowId) {
        return ChatHistoryHelper.loadDyByIdentifyType("chat-t").getDynamicObjectCollection("entryentity").stream()
                .filter(r -> r.getLong("id") == rowId).map(r -> r.getString("content_tag")).findFirst().get();
    }

    @Test
    void intentOfTheReplyStartsTheIndexStep() {
        // The reply has a think block before its JSON; index_query maps to type "1", and the empty
        // newQuestion leaves newInput equal to the input.
        Map<String, String> result = invoke("{'identifyType':'chat-t','clientId':'c5-ic1','chatSessionId':'sess-t','sendType':'qing',"
                + "'input':'Revenue of North Works in May 2025?','prompt_output':'<think>one value</think>{\\'type\\':\\'index_query\\',\\'newQuestion\\':\\'\\'}'}");
        assertEquals("1", result.get("type"));
        assertEquals("Revenue of North Works in May 2025?", result.get("newInput"));
        assertTrue(page("c5-ic1").contains("\"value\":\"指标查询\""), page("c5-ic1"));
        assertTrue(page("c5-ic1").contains("指标提取中"), page("c5-ic1"));
    }

    @Test
    void followUpRewritesTheQuestionOfThisRun() {
        // Marks run-2 as the client's current run, so the rewrite lands on run-2's follow-up row.
        DistributedCacheHelper.set("wf_cwzdfx_c5-ic2", "run-2");
        Map<String, String> result = invoke("{'identifyType':'chat-t','clientId':'c5-ic2','chatSessionId':'sess-t','sendType':'qing','followUp':'run-1',"
                + "'input':'And April?','prompt_output':{'type':'management_diagnosis','newQuestion':'Revenue of North Works in April 2025?'}}");
        // management_diagnosis maps to type "2", and the given newQuestion becomes newInput.
        assertEquals("2", result.get("type"));
        assertEquals("Revenue of North Works in April 2025?", result.get("newInput"));
        assertEquals("Revenue of North Works in April 2025?", JSON.parseArray(contentTag(50814)).getJSONObject(0).getString("changeInput"));
        // Row 50811 belongs to run-1 and must keep its tag without changeInput.
        assertFalse(contentTag(50811).contains("changeInput"));
    }
}
