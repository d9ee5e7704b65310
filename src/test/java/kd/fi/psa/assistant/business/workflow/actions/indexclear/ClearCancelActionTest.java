/*
 * Checks that cancelling an analysis returns an empty result, queues the cancel text on the page
 * and caches it as a CANCEL detail under the client's current run.
 */
package kd.fi.psa.assistant.business.workflow.actions.indexclear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.psa.assistant.TestHost;
import kd.fi.psa.assistant.business.helper.ChatCacheHelper;
import kd.fi.psa.assistant.common.enums.MsgTypeEnum;
import kd.fi.psa.assistant.common.helper.DistributedCacheHelper;
import kd.fi.psa.assistant.common.pojo.ChatHistoryDetail;

class ClearCancelActionTest {

    @BeforeEach
    void load() throws Exception {
        TestHost.load("base.json", "clarify.json");
    }

    @Test
    void cancelledAnalysisIsAnsweredAndSavedAsCancel() {
        // Sets run-4 as this client's run; the cached detail must carry it.
        DistributedCacheHelper.set("wf_cwzdfx_c5-cc", "run-4");
        Map<String, String> params = new HashMap<>();
        params.put("chatSessionId", "sess-t");
        params.put("clientId", "c5-cc");
        params.put("type", "2");
        // The action answers through the page and the cache, not through its return map.
        assertTrue(new ClearCancelAction().invokeAction("qing_cancel", params).isEmpty());
        String[] page = DistributedCacheHelper.getCache().getList("message_queue_c5-cc");
        assertTrue(String.join("\n", page).contains("您已选择取消本次分析"), String.join("\n", page));
        ChatHistoryDetail cached = ChatCacheHelper.getChatDetailCache("c5-cc");
        // The cached detail keeps the message type, the run id and the text that was sent to the
        // page.
        assertEquals(MsgTypeEnum.CANCEL, cached.getMsgType());
        assertEquals("run-4", cached.getRunId());
        assertTrue(cached.getContent().contains("您已选择取消本次分析"));
    }
}
