/*
 * Checks how IndexVectorAction matches index names to the agent's indexes. Sure matches come back
 * with isSatisfy true and no card. An unsure name gets a proposal with a recommendation list and
 * an indicator card. A name matching nothing gets an empty title, a list to choose from and an
 * apology text. invoke sets run-3 as the client's current run and asserts isSatisfy before
 * returning the parsed indexResult.
 */
package kd.fi.psa.assistant.business.workflow.actions.indexclear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.fi.psa.assistant.TestHost;
import kd.fi.psa.assistant.business.helper.ChatCacheHelper;
import kd.fi.psa.assistant.common.enums.MsgTypeEnum;
import kd.fi.psa.assistant.common.helper.DistributedCacheHelper;
import kd.fi.psa.assistant.common.pojo.ChatHistoryDetail;

/** clarify.json: agent indexes Revenue 50601 and Net margin 50602, in the index repository t_index with Revenue YoY growth. */
class IndexVectorActionTest {

    @BeforeEach
    void load() throws Exception {
        TestHost.load("base.json", "clarify.json");
    }

    private static JSONArray invoke(String clientId, String indexParam, String isSatisfy) {
        DistributedCacheHelper.set("wf_cwzdfx_" + clientId, "run-3");
        Map<String, String> params = new HashMap<>();
        params.put("chatSessionId", "sess-t");
        params.put("clientId", clientId);
        params.put("type", "1");
        params.put("userInput", "Revenue?");
        params.put("indexParam", indexParam);
        Map<String, String> result = new IndexVectorAction().invokeAction("qing_index_vector", params);
        // isSatisfy is checked here, so each test only states the value it expects.
        assertEquals(isSatisfy, result.get("isSatisfy"));
        return JSON.parseArray(result.get("indexResult"));
    }

    private static String page(String clientId) {
        String[] messages = DistributedCacheHelper.getCache().getList("message_queue_" + clientId);
        return messages == null ? "" : String.join("\n", messages);
    }

    @Test
    void exactNameAndSureVectorMatchNeedNoCard() {
        // "net margin" differs in case, yet it maps to Net margin 50602, and results keep the
        // input order.
        JSONArray items = invoke("c5-iv1", "[\"Revenue\",\"net margin\"]", "true");
        assertEquals("50601", items.getJSONObject(0).getJSONObject("title").getString("id"));
        assertEquals("Net margin", items.getJSONObject(1).getJSONObject("title").getString("name"));
        assertEquals("50602", items.getJSONObject(1).getJSONObject("title").getString("id"));
        assertFalse(page("c5-iv1").contains("\"type\":\"indicator\""), page("c5-iv1"));
    }

    @Test
    void unsureNameIsProposedOnTheCardAndCached() {
        JSONArray items = invoke("c5-iv2", "[\"revenues\"]", "false");
        // "revenues" is not an exact name, so Revenue is only proposed, with a similarity given as
        // a percentage with two decimals.
        assertEquals("Revenue", items.getJSONObject(0).getJSONObject("title").getString("name"));
        assertEquals("92.31%", items.getJSONObject(0).getJSONObject("title").getString("similarity"));
        assertEquals("Revenue YoY growth", items.getJSONObject(0).getJSONArray("recommendList").getJSONObject(1).getString("name"));
        // The card is the page message that holds a cachekey.
        JSONArray card = JSON.parseArray(Arrays.stream(page("c5-iv2").split("\n")).filter(m -> m.contains("cachekey")).findFirst().get());
        assertEquals("indicator", card.getJSONObject(0).getString("type"));
        // The key is the type, the session, an empty field, the run and the user input, joined
        // with semicolons.
        assertEquals("1;sess-t;;run-3;Revenue?", card.getJSONObject(0).getJSONObject("content").getString("cachekey"));
        ChatHistoryDetail cached = ChatCacheHelper.getChatDetailCache("c5-iv2");
        // The card is also cached as an INDEX_CLARIFY detail of run-3.
        assertEquals(MsgTypeEnum.INDEX_CLARIFY, cached.getMsgType());
        assertEquals("run-3", cached.getRunId());
    }

    @Test
    void nameMatchingNothingAsksTheUserToChoose() {
        JSONArray items = invoke("c5-iv3", "[\"headcount\"]", "false");
        // No title is chosen; three candidates are offered instead.
        assertTrue(items.getJSONObject(0).getJSONObject("title").isEmpty());
        assertEquals(3, items.getJSONObject(0).getJSONArray("list").size());
        assertTrue(page("c5-iv3").contains("抱歉，我们未能找到与您描述相近的指标"), page("c5-iv3"));
    }
}
