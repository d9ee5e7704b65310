/*
 * Runs SummarizeAction under two action names against the chat's saved history. The tests check
 * the prompt request it builds, the page messages and the answer cached per client. invoke stores
 * run-5 as the client's current run, and the cached answer must carry that run.
 */
package kd.fi.psa.assistant.business.workflow.actions.classification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.sdk.PromptService;
import kd.ai.sdk.model.prompt.PromptRequest;
import kd.fi.psa.assistant.TestHost;
import kd.fi.psa.assistant.business.helper.ChatCacheHelper;
import kd.fi.psa.assistant.common.enums.MsgTypeEnum;
import kd.fi.psa.assistant.common.helper.DistributedCacheHelper;
import kd.fi.psa.assistant.common.pojo.ChatHistoryDetail;

/** clarify.json: chat chat-t's last answer is "Revenue was 120.". */
class SummarizeActionTest {

    @BeforeEach
    void load() throws Exception {
        TestHost.load("base.json", "clarify.json");
    }

    private static Map<String, String> invoke(String action, String clientId, String input) {
        // The cache key "wf_cwzdfx_" plus the client id names the current run.
        DistributedCacheHelper.set("wf_cwzdfx_" + clientId, "run-5");
        Map<String, String> params = new HashMap<>();
        params.put("identifyType", "chat-t");
        params.put("chatSessionId", "sess-t");
        params.put("clientId", clientId);
        params.put("input", input);
        return new SummarizeAction().invokeAction(action, params);
    }

    private static String page(String clientId) {
        String[] messages = DistributedCacheHelper.getCache().getList("message_queue_" + clientId);
        return messages == null ? "" : String.join("\n", messages);
    }

    @Test
    void summaryAsksThePromptWithTheLastAnswerAndIsCached() {
        invoke("qing_summarize", "c5-su1", "Sum it up.");
        // PromptService keeps every request, so the last one is the one this test made.
        List<PromptRequest> requests = PromptService.getRequests();
        PromptRequest request = requests.get(requests.size() - 1);
        assertEquals("prompt-25111931EEECEE", request.getPromptNumber());
        assertEquals("Sum it up.", request.getInput());
        // The chat's last answer, wrapped as one markdown element, is passed as the variable
        // resultstr.
        assertEquals("[{\"type\":\"markdown\",\"content\":\"Revenue was 120.\"}]", request.getVarParams().get("resultstr"));
        assertTrue(page("c5-su1").contains("Sum it up."), page("c5-su1"));
        ChatHistoryDetail answer = ChatCacheHelper.getChatDetailCache("c5-su1");
        assertEquals(MsgTypeEnum.ANSWER, answer.getMsgType());
        assertEquals("run-5", answer.getRunId());
        // The content is JSON text: it holds the input, an escaped newline and the resultstr
        // label.
        assertTrue(answer.getContent().contains("Sum it up.\\nresultstr: "), answer.getContent());
    }

    @Test
    void sensitiveQuestionGetsTheFixedText() {
        // The sensitive action returns an empty map; its answer goes to the page and to the cache
        // instead.
        assertTrue(invoke("qing_sensitive", "c5-su2", "Something sensitive").isEmpty());
        assertTrue(page("c5-su2").contains("敏感问题"), page("c5-su2"));
        assertTrue(page("c5-su2").contains("我是监管分析助手"), page("c5-su2"));
        assertTrue(ChatCacheHelper.getChatDetailCache("c5-su2").getContent().contains("我是监管分析助手"));
    }
}
