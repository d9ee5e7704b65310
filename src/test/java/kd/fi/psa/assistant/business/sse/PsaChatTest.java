/*
 * Drives PsaChat.call through TestHost.chat with user-message JSON and checks three things: the
 * streamed items, the chat record and entry rows that ChatHistoryHelper reads back, and the flow
 * requests and stop calls that AgentService and GaiService keep in their lists. Before each test,
 * base.json and history.json are loaded again. history.json supplies the existing "old-chat"
 * record with session sess-401.
 */
package kd.fi.psa.assistant.business.sse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.gai.GaiService;
import kd.ai.sdk.AgentService;
import kd.ai.sdk.model.agent.RunFlowRequest;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.psa.assistant.TestHost;
import kd.fi.psa.assistant.business.helper.ChatHistoryHelper;

class PsaChatTest {

    @BeforeEach
    void load() throws Exception {
        TestHost.load("base.json", "history.json");
    }

    /**
     * Takes the request of the most recently started flow. If no flow was started, the index is -1
     * and get throws.
     */
    private static RunFlowRequest lastFlow() {
        return AgentService.getRequests().get(AgentService.getRequests().size() - 1);
    }

    /**
     * Each chat turn is one row of the "entryentity" collection, in the order the rows were added.
     */
    private static DynamicObjectCollection rows(String identifyType) {
        return ChatHistoryHelper.loadDyByIdentifyType(identifyType).getDynamicObjectCollection("entryentity");
    }

    @Test
    void questionIsSavedAndStartsTheFlowWithTheChatsSession() {
        List<String> items = TestHost.chat("{\"identifyType\":\"c-1\",\"clientId\":\"p-1\",\"content\":\"Revenue last month?\"}");
        // Every stream, including an error answer, ends with the end item followed by the "$$"
        // terminator.
        assertEquals("[{\"type\":\"end\"}]$$", items.get(items.size() - 1));
        DynamicObject chat = ChatHistoryHelper.loadDyByIdentifyType("c-1");
        assertEquals("Revenue last month?", chat.getString("name"));
        assertEquals("qing", chat.getString("sendtype"));
        // The flow runs in the session id stored on the chat record, not in a new one per
        // question.
        assertEquals(chat.getString("chatsessionid"), lastFlow().getSessionId());
        assertEquals("process-test", lastFlow().getFlowNumber());
        assertEquals("Revenue last month?", lastFlow().getQuery());
        DynamicObject question = rows("c-1").get(0);
        assertEquals("0", question.getString("msgtype"));
        assertTrue(question.getString("content_tag").contains("\"content\":\"Revenue last month?\""));

        // A second question on the same identifyType keeps that session. It appends a second row
        // whose run id differs from the first, so each question gets its own run.
        TestHost.chat("{\"identifyType\":\"c-1\",\"clientId\":\"p-1\",\"content\":\"And this month?\"}");
        assertEquals(chat.getString("chatsessionid"), lastFlow().getSessionId());
        assertEquals(2, rows("c-1").size());
        assertNotEquals(rows("c-1").get(0).getString("runid"), rows("c-1").get(1).getString("runid"));
    }

    @Test
    void missingIdentifyTypeIsAnsweredWithTheError() {
        List<String> items = TestHost.chat("{\"clientId\":\"p-2\",\"content\":\"hello\"}");
        assertTrue(items.stream().anyMatch(i -> i.contains("identifyType或clientId不能为空")), items.toString());
        assertEquals("[{\"type\":\"end\"}]$$", items.get(items.size() - 1));
    }

    @Test
    void confirmedCardReplacesTheClarificationAndRestartsTheFlow() {
        // The cachekey's semicolon-separated parts carry the session, the run id and the original
        // question. The restarted flow takes these back, as the first assertions below show.
        String card = "[{\"type\":\"indicator\",\"content\":{\"items\":[{\"id\":0,\"tagName\":\"income\",\"title\":{\"id\":\"32\",\"name\":\"Net profit\"}}],"
                + "\"cachekey\":\"indicator;sess-401;;run-2;How did income change?\"}}]";
        TestHost.chat("{\"identifyType\":\"old-chat\",\"clientId\":\"p-3\",\"confirm\":\"ok\",\"content\":" + card + "}");
        RunFlowRequest flow = lastFlow();
        assertEquals("sess-401", flow.getSessionId());
        assertEquals("How did income change?", flow.getQuery());
        assertEquals("ok", flow.getParams().get("confirm"));
        assertEquals("old-chat", flow.getParams().get("identifyType"));
        assertTrue(flow.getParams().get("indexParam").contains("Net profit"));
        // Row 414 comes from history.json. The confirmed card's title must be written into this
        // existing robot row.
        DynamicObject robot = rows("old-chat").stream().filter(r -> r.getLong("id") == 414).findFirst().get();
        assertTrue(robot.getString("content_tag").contains("Net profit"), robot.getString("content_tag"));
        assertTrue(rows("old-chat").stream().anyMatch(r -> "run-2".equals(r.getString("runid")) && r.getString("content_tag").contains("请按照上述信息继续回答")));
    }

    @Test
    void cancelIsSavedAsCancel() {
        String card = "[{\"type\":\"indicator\",\"content\":{\"items\":[],\"cachekey\":\"indicator;sess-401;;run-2;How did income change?\"}}]";
        TestHost.chat("{\"identifyType\":\"old-chat\",\"clientId\":\"p-4\",\"confirm\":\"cancel\",\"content\":" + card + "}");
        assertEquals("cancel", lastFlow().getParams().get("confirm"));
        // A cancel is stored as a row of message type "5" that carries the cancel text.
        assertTrue(rows("old-chat").stream().anyMatch(r -> "5".equals(r.getString("msgtype")) && r.getString("content_tag").contains("取消本次查询")));
    }

    @Test
    void stopCallsTheStopServiceAndSavesNothing() {
        // The row count is taken before the stop so the test can prove that stopping writes no
        // row.
        int saved = rows("old-chat").size();
        List<String> items = TestHost.chat("{\"identifyType\":\"old-chat\",\"clientId\":\"p-5\",\"confirm\":\"stop\"}");
        // The stop call names the session stored on the old-chat record, because the message
        // itself carries none.
        assertTrue(GaiService.getStopped().get(GaiService.getStopped().size() - 1).contains("sess-401"));
        assertTrue(items.stream().anyMatch(i -> i.contains("\"type\":\"stop\"")), items.toString());
        assertEquals(saved, rows("old-chat").size());
    }
}
