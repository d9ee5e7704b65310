package kd.fi.psa.assistant.business.sse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.sdk.AgentService;
import kd.ai.sdk.model.agent.RunFlowRequest;
import kd.fi.psa.assistant.TestHost;

class PsaChatTest {

    @BeforeEach
    void load() throws Exception {
        TestHost.load("base.json");
    }

    @Test
    void questionStartsTheFlowAndTheStreamEnds() {
        int before = AgentService.getRequests().size();
        List<String> items = TestHost.chat("{\"identifyType\":\"c-1\",\"clientId\":\"p-1\",\"content\":\"Revenue last month?\"}");
        assertEquals("[{\"type\":\"end\"}]$$", items.get(items.size() - 1));
        assertEquals(before + 1, AgentService.getRequests().size());
        RunFlowRequest request = AgentService.getRequests().get(AgentService.getRequests().size() - 1);
        assertEquals("process-test", request.getFlowNumber());
        assertEquals("Revenue last month?", request.getQuery());
        assertEquals("p-1", request.getParams().get("clientId"));
    }

    @Test
    void missingIdentifyTypeIsAnsweredWithTheError() {
        List<String> items = TestHost.chat("{\"clientId\":\"p-2\",\"content\":\"hello\"}");
        assertTrue(items.stream().anyMatch(i -> i.contains("identifyType或clientId不能为空")), items.toString());
        assertEquals("[{\"type\":\"end\"}]$$", items.get(items.size() - 1));
    }
}
