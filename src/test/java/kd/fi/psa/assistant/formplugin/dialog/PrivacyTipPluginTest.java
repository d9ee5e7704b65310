/*
 * Tests the privacy tip dialog: its "htmlTip" and "nobtn" params shape the text and button when
 * the data is bound, and its OK button returns "visiablePrivacy" to the opening page before
 * closing.
 */
package kd.fi.psa.assistant.formplugin.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormView;
import kd.fi.psa.assistant.TestHost;

class PrivacyTipPluginTest {

    /**
     * Registers the plugin's listeners after binding the view; this registration lets click events
     * reach the plugin.
     */
    private static FormView open(PrivacyTipPlugin plugin, Map<String, Object> params) {
        FormView view = new FormView("psa_privacy_tip", params);
        plugin.setView(view);
        plugin.registerListener(new EventObject(plugin));
        return view;
    }

    @Test
    void theTipShowsItsTextHidesTheButtonAndOkReturnsToTheParent() {
        PrivacyTipPlugin plugin = new PrivacyTipPlugin();
        Map<String, Object> params = new HashMap<>();
        params.put("htmlTip", "Ask your administrator.");
        params.put("nobtn", "true");
        FormView view = open(plugin, params);
        String page = TestHost.page(() -> plugin.beforeBindData(new EventObject(view)));
        assertTrue(page.contains("tip.setText Ask your administrator.") && page.contains("setVisible false btnok"), page);

        // The click is sent straight to the plugin, so it works even though the page hid the
        // button.
        String clicked = TestHost.page(() -> plugin.click(new EventObject(view.getControl("btnok"))));
        // The return data must be set before close so the parent's close callback receives it.
        assertTrue(clicked.indexOf("returnDataToParent \"visiablePrivacy\"") < clicked.indexOf("close"), clicked);
        assertEquals("visiablePrivacy", view.getReturnData());
    }

    @Test
    void withoutParamsTheTipKeepsItsTextAndButton() {
        PrivacyTipPlugin plugin = new PrivacyTipPlugin();
        FormView view = open(plugin, new HashMap<>());
        // With no params, binding changes nothing, and clicking a control other than btnok does
        // nothing.
        assertEquals("", TestHost.page(() -> plugin.beforeBindData(new EventObject(view))));
        assertEquals("", TestHost.page(() -> plugin.click(new EventObject(view.getControl("tip")))));
    }
}
