/*
 * Tests the chat page's history and collection messages against the loaded history data. Each test
 * sends JSON content through the iframe "message" event and checks the page text. It also reads
 * ChatHistoryHelper to confirm that stored chats really changed. Steps within a test build on each
 * other: chats are created, renamed, deleted and collected before later messages read them back.
 */
package kd.fi.psa.assistant.formplugin.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.form.events.CustomEventArgs;
import kd.fi.psa.assistant.TestHost;
import kd.fi.psa.assistant.business.helper.ChatHistoryHelper;

class DialogueFormPluginTest {
    private final DialogueFormPlugin plugin = new DialogueFormPlugin();

    @BeforeEach
    void open() throws Exception {
        TestHost.load("base.json", "history.json");
        plugin.setView(new FormView("chat", new HashMap<>()));
    }

    /**
     * Wraps content as the "content" member of the event args, so callers pass only the inner
     * object.
     */
    private String event(String content) {
        String args = "{\"content\":" + content + "}";
        return TestHost.page(() -> plugin.customEvent(new CustomEventArgs(plugin, "iframeap", "message", args)));
    }

    @Test
    void infoRepliesWithTheAgentAndItsEnabledQuestions() {
        String page = event("{\"msgType\":\"info\"}");
        assertTrue(page.contains("\"skill\":\"Test assistant\"") && page.contains("\"skillId\":55"), page);
        assertTrue(page.contains("Revenue last month?") && page.contains("Profit trend?"), page);
        // Questions marked as disabled are left out of the info reply.
        assertFalse(page.contains("Disabled question"), page);
    }

    @Test
    void historyListsRenamesAndDeletesTheUsersChats() {
        // Creates two chats for the current user through TestHost.chat; c-2 is created after c-1.
        TestHost.chat("{\"identifyType\":\"c-1\",\"clientId\":\"p-1\",\"content\":\"Revenue of North last month?\"}");
        TestHost.chat("{\"identifyType\":\"c-2\",\"clientId\":\"p-2\",\"content\":\"Profit trend of South?\"}");
        String history = event("{\"msgType\":\"history\"}");
        // The history list is newest first, so c-2 comes before c-1.
        assertTrue(history.indexOf("\"number\":\"c-2\"") < history.indexOf("\"number\":\"c-1\""), history);
        // The name is the first 25 characters of the first question, which cuts "Revenue of North
        // last month?" to "Revenue of North last mon"; the time shows as a relative label.
        assertTrue(history.contains("\"name\":\"Revenue of North last mon\"") && history.contains("1分钟前"), history);
        // The chats loaded as old-chat and other-chat do not appear in this list.
        assertFalse(history.contains("old-chat") || history.contains("other-chat"), history);

        String rows = event("{\"msgType\":\"chatlist\",\"number\":\"old-chat\"}");
        // The rows of a chat come in the order they were saved: the question before its answer,
        // linked through parentId 411.
        assertTrue(rows.indexOf("Group revenue in May?") < rows.indexOf("May revenue was 1200"), rows);
        assertTrue(rows.contains("\"parentId\":\"411\""), rows);

        assertTrue(event("{\"msgType\":\"modifyhistory\",\"number\":\"c-1\",\"name\":\"North revenue\"}").contains("\"content\":true"));
        assertEquals("North revenue", ChatHistoryHelper.loadDyByIdentifyType("c-1").getString("name"));
        // An empty name is rejected with a tip instead of a true or false reply.
        assertTrue(event("{\"msgType\":\"modifyhistory\",\"number\":\"c-1\",\"name\":\"\"}").contains("showTipNotification"));

        assertTrue(event("{\"msgType\":\"deletehistory\",\"number\":\"c-2\"}").contains("\"content\":true"));
        // Deleting a chat removes its stored record, not just its entry in the list.
        assertNull(ChatHistoryHelper.loadDyByIdentifyType("c-2"));
        assertFalse(event("{\"msgType\":\"history\"}").contains("c-2"));
        // A deleted chat has no rows and can't be renamed.
        assertTrue(event("{\"msgType\":\"chatlist\",\"number\":\"c-2\"}").contains("\"content\":[]"));
        assertTrue(event("{\"msgType\":\"modifyhistory\",\"number\":\"c-2\",\"name\":\"South profit\"}").contains("\"content\":false"));
    }

    @Test
    void collectedRunIsListedWithItsQuestionAndAnswerUntilUncollected() {
        // Collecting marks run-1 of old-chat, which belongs to the current user.
        assertTrue(event("{\"msgType\":\"indexsubscription.collectchathistory\",\"runId\":\"run-1\"}").contains("\"content\":true"));
        String list = event("{\"msgType\":\"indexsubscription.listitemsbytype\",\"type\":\"collect\"}");
        assertTrue(list.contains("\"question\":\"Group revenue in May?\"") && list.contains("Revenue May revenue was 1200.") && list.contains("\"id\":\"run-1\""), list);
        // run-9 belongs to another user and never appears in the current user's collect list.
        assertFalse(list.contains("run-9"), list);
        String detail = event("{\"msgType\":\"indexsubscription.getitemdetailbytype\",\"type\":\"collect\",\"id\":\"run-1\"}");
        assertTrue(detail.contains("Group revenue in May?") && detail.contains("\"parentId\":\"411\""), detail);
        // The flag is written into content_tag of the second entry row of old-chat, so a reload of
        // the chat also sees it.
        assertTrue(ChatHistoryHelper.loadDyByIdentifyType("old-chat").getDynamicObjectCollection("entryentity").get(1).getString("content_tag").contains("\"isCollected\":true"));

        assertTrue(event("{\"msgType\":\"indexsubscription.uncollectchathistory\",\"runId\":\"run-1\"}").contains("\"content\":true"));
        assertFalse(event("{\"msgType\":\"indexsubscription.listitemsbytype\",\"type\":\"collect\"}").contains("run-1"));
    }

    @Test
    void collectingAnUnknownRunOrReadingAnotherUsersRunIsRefused() {
        // An unknown runId makes the handler throw KDBizException naming that run, rather than
        // reply false.
        KDBizException unknown = assertThrows(KDBizException.class, () -> event("{\"msgType\":\"indexsubscription.collectchathistory\",\"runId\":\"run-x\"}"));
        assertTrue(unknown.getMessage().contains("run-x"));
        // Reading another user's run also throws, with the user-ID mismatch text in the message.
        KDBizException other = assertThrows(KDBizException.class, () -> event("{\"msgType\":\"indexsubscription.getitemdetailbytype\",\"type\":\"collect\",\"id\":\"run-9\"}"));
        assertTrue(other.getMessage().contains("用户ID不匹配"));
    }
}
