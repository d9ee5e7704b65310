/*
 * Checks how IndexExtractAction turns the model's reply into a list of index names. For a
 * follow-up run with no names, it falls back to the indexes that run had clarified.
 */
package kd.fi.psa.assistant.business.workflow.actions.indexclear;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.psa.assistant.TestHost;

/** clarify.json: chat chat-t's run-1 clarified the index Revenue. */
class IndexExtractActionTest {

    @BeforeEach
    void load() throws Exception {
        TestHost.load("base.json", "clarify.json");
    }

    private static Map<String, String> invoke(String indexResult, String followUp) {
        Map<String, String> params = new HashMap<>();
        params.put("identifyType", "chat-t");
        params.put("chatSessionId", "sess-t");
        params.put("clientId", "c5-ie");
        params.put("indexResult", indexResult);
        params.put("followUp", followUp);
        return new IndexExtractAction().invokeAction("qing_index_extract", params);
    }

    @Test
    void indexNamesComeFromTheReply() {
        // The reply has a think block, leading text and a full-width comma between names, yet the
        // result is a plain JSON array.
        Map<String, String> result = invoke("<think>two</think>Found: {\"index\":[\"Revenue\"，\"Net margin\"]}", null);
        assertEquals("1", result.get("code"));
        assertEquals("[\"Revenue\",\"Net margin\"]", result.get("indexParam"));
    }

    @Test
    void followUpWithoutIndexTakesTheIndexesOfTheRunsClarification() {
        // An empty index list with followUp run-1 takes Revenue from run-1's clarification.
        Map<String, String> result = invoke("{\"index\":[]}", "run-1");
        assertEquals("1", result.get("code"));
        assertEquals("[\"Revenue\"]", result.get("indexParam"));
    }
}
