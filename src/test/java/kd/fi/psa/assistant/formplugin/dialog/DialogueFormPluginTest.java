package kd.fi.psa.assistant.formplugin.dialog;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormView;
import kd.bos.form.events.CustomEventArgs;
import kd.fi.psa.assistant.TestHost;

class DialogueFormPluginTest {
    private final DialogueFormPlugin plugin = new DialogueFormPlugin();

    @BeforeEach
    void open() throws Exception {
        TestHost.load("base.json");
        plugin.setView(new FormView("chat", new HashMap<>()));
    }

    private String event(String args) {
        return TestHost.page(() -> plugin.customEvent(new CustomEventArgs(plugin, "iframeap", "message", args)));
    }

    @Test
    void infoRepliesWithTheAgentAndItsEnabledQuestions() {
        String page = event("{\"content\":{\"msgType\":\"info\"}}");
        assertTrue(page.contains("\"skill\":\"Test assistant\"") && page.contains("\"skillId\":55"), page);
        assertTrue(page.contains("Revenue last month?") && page.contains("Profit trend?"), page);
        assertFalse(page.contains("Disabled question"), page);
    }
}
