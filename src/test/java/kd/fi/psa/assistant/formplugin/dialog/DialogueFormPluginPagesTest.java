/*
 * Tests the chat page's own iframe messages and dialog callbacks: user info, home page entries,
 * the privacy tip and agreement dialogs, and the home page indicator data. Each test feeds
 * messages or dialog closings to one plugin bound to a fresh "chat" view. It then checks either
 * the page text TestHost.page captures or the JSON of the single message posted back to the
 * iframe. Several tests depend on the order of their steps, because earlier steps change what
 * later steps see.
 */
package kd.fi.psa.assistant.formplugin.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.fi.psa.assistant.TestHost;

/** The chat page's own events: the user, the home page entries, the privacy dialogs and the home page data. */
class DialogueFormPluginPagesTest {
    private final DialogueFormPlugin plugin = new DialogueFormPlugin();
    private FormView view;

    @BeforeEach
    void open() throws Exception {
        TestHost.load("base.json", "pages.json");
        view = new FormView("chat", new HashMap<>());
        plugin.setView(view);
    }

    /**
     * Sends args as the body of a "message" event from the "iframeap" control, the iframe that
     * hosts the chat, and returns the page text the handler produced.
     */
    private String event(String args) {
        return TestHost.page(() -> plugin.customEvent(new CustomEventArgs(plugin, "iframeap", "message", args)));
    }

    /**
     * Simulates a dialog closing with the callback id the plugin registered, such as pricacytipfsp
     * or closefsp, and the data the dialog returned (null when nothing was returned).
     */
    private String closed(String actionId, Object returnData) {
        return TestHost.page(() -> plugin.closedCallBack(new ClosedCallBackEvent(view, actionId, returnData)));
    }

    /** The content of the one message posted to the iframe. */
    private static JSONObject posted(String page) {
        // Parses everything after the first "postMessage " marker, so it only works when the page
        // text holds exactly one posted message and nothing follows it.
        return JSONObject.parseObject(page.substring(page.indexOf("postMessage ") + "postMessage ".length()).trim());
    }

    @Test
    void userAgentsAndUnknownTypesAreAnsweredUnderTheirType() {
        JSONObject user = posted(event("{\"content\":{\"msgType\":\"userinfo\"}}"));
        assertEquals("userinfo", user.getString("type"));
        JSONObject content = user.getJSONObject("content");
        assertEquals(7L, content.getLongValue("userid"));
        assertEquals("Test User", content.getString("name"));
        assertEquals("/a/7.png", content.getString("avatar"));
        assertEquals("Test Org", content.getString("org"));

        assertEquals("reportHistory", posted(event("{\"content\":{\"msgType\":\"supervise.homePage.agents\"}}")).getString("content"));
        JSONObject unknown = posted(event("{\"content\":{\"msgType\":\"supervise.other\"}}"));
        assertEquals("supervise.other", unknown.getString("type"));
        assertTrue(unknown.getJSONArray("content").isEmpty());

        // An empty event or a content without msgType produces no page output at all.
        assertEquals("", event(""));
        assertEquals("", event("{\"content\":{}}"));
    }

    @Test
    void anUnsignedUserIsLedFromTheTipToTheAgreementAndSignedFromTheCosmicApp() {
        String tip = event("{\"content\":{\"msgType\":\"entrance\"}}");
        // For a user without a signed agreement, the tip opens inside the "content" container and
        // the iframe is hidden until the user signs.
        assertTrue(tip.contains("showForm psa_privacy_tip") && tip.contains("\"targetKey\":\"content\"") && tip.contains("closeCallBack=pricacytipfsp"), tip);
        assertTrue(tip.contains("setVisible true content") && tip.contains("setVisible false iframeap"), tip);

        // The tip returns "visiablePrivacy" when its OK button is clicked, and that value leads to
        // the user agreement dialog.
        String agreement = closed("pricacytipfsp", "visiablePrivacy");
        assertTrue(agreement.contains("showForm gai_privacy_agreement") && agreement.contains("\"agreementType\":\"userAgreement\"")
                && agreement.contains("closeCallBack=closefsp"), agreement);
        // Closing the agreement unsigned sends the user back to the tip.
        assertTrue(closed("closefsp", null).contains("showForm psa_privacy_tip"));

        String signed = event("{\"content\":{\"msgType\":\"entrance\",\"sourceType\":\"cosmicApp\"}}");
        assertTrue(signed.contains("setVisible false content") && signed.contains("setVisible true iframeap"), signed);
        assertFalse(signed.contains("showForm"), signed);
        // The same closefsp callback as before now shows the iframe, because the cosmicApp
        // entrance just above recorded the user's signature; moving that entrance after this line
        // would change the result.
        assertTrue(closed("closefsp", null).contains("setVisible true iframeap"));

        // The "privacy" message opens the agreement directly, without the tip.
        String asked = event("{\"content\":{\"msgType\":\"privacy\"}}");
        assertTrue(asked.contains("setVisible true content") && asked.contains("showForm gai_privacy_agreement"), asked);
    }

    @Test
    void withoutTheTenantsAgreementTheAdminGetsTheTenantAgreementAndOthersATipWithoutButton() {
        // Switches to a tenant whose own agreement is not signed, so every entrance takes the
        // tenant branch.
        RequestContext.get().setTenantCode("other");
        String tip = event("{\"content\":{\"msgType\":\"entrance\"}}");
        // User 7 gets a button-less tip with no close callback, so this path has no way forward.
        assertTrue(tip.contains("showForm psa_privacy_tip") && tip.contains("\"nobtn\":\"true\"") && tip.contains("请联系管理员进行签署"), tip);
        assertFalse(tip.contains("closeCallBack"), tip);

        // User 8 takes the admin path in this test and is offered the tenant agreement instead.
        RequestContext.get().setCurrUserId(8L);
        String tenant = event("{\"content\":{\"msgType\":\"entrance\"}}");
        assertTrue(tenant.contains("showForm gai_privacy_agreement") && tenant.contains("\"agreementType\":\"tenantAgreement\"")
                && tenant.contains("closeCallBack=tenantclosefsp"), tenant);
        String unsigned = closed("tenantclosefsp", null);
        // Closing the tenant agreement unsigned shows a tip notification and reopens the same
        // agreement under the same callback.
        assertTrue(unsigned.contains("showTipNotification") && unsigned.contains("closeCallBack=tenantclosefsp"), unsigned);
    }

    @Test
    void homePageShowsTheChosenCompanyAndPeriodWithTheRolesIndexCards() {
        // Sends a month period: option number 202505 with label 2025-05.
        JSONObject reply = posted(event("{\"content\":{\"msgType\":\"supervise.homePage.detail\",\"options\":["
                + "{\"number\":\"org\",\"value\":[{\"number\":\"11\",\"label\":\"Branch A\"}]},"
                + "{\"number\":\"analysisPeriod\",\"value\":[{\"number\":\"202505\",\"label\":\"2025-05\"}]}]}}"));
        JSONObject content = reply.getJSONObject("content");
        assertEquals("Branch A", content.getString("companyName"));
        assertEquals("11", content.getString("companyId"));
        assertEquals("2025-05", content.getString("starttime"));
        // A single month gives only a starttime (the label); no endtime is set.
        assertFalse(content.containsKey("endtime"));
        assertEquals("11", content.getJSONArray("dimensionList").getJSONObject(0).getJSONArray("value").getJSONObject(0).getString("number"));

        // The cards: the role's library (Revenue) for the context's org 10: 2025-06 2,500,000 on 2,000,000 in 2024-06.
        JSONArray cards = content.getJSONArray("indicators");
        assertEquals(1, cards.size());
        JSONObject card = cards.getJSONObject(0);
        assertEquals("Revenue", card.getString("indexName"));
        // 2,500,000 in the unit 万元 is 2,500,000 / 10,000 = 250.00.
        assertEquals(0, card.getBigDecimal("yearData").compareTo(new BigDecimal("250.00")));
        // Year-on-year change: (2,500,000 − 2,000,000) / 2,000,000 = 25.00 percent.
        assertEquals(0, card.getBigDecimal("yearRate").compareTo(new BigDecimal("25.00")));
        assertEquals("safe", card.getString("rateColor"));
        assertEquals("万元", card.getString("yearUnit"));
        JSONArray months = card.getJSONArray("monthDatas");
        assertEquals(4, months.size());
        assertEquals("2024-05", months.getJSONObject(0).getString("periodName"));
        // Periods with no data stay null rather than zero, so the chart shows gaps.
        assertNull(months.getJSONObject(0).getBigDecimal("data"));
        assertEquals(0, months.getJSONObject(1).getBigDecimal("data").compareTo(new BigDecimal("200.00")));
        assertNull(months.getJSONObject(2).getBigDecimal("data"));
        assertEquals("2025-06", months.getJSONObject(3).getString("periodName"));
        assertEquals(0, months.getJSONObject(3).getBigDecimal("data").compareTo(new BigDecimal("250.00")));
        // The suggested question joins the company label, period label and index name with no
        // separators.
        assertTrue(card.toString().contains("帮我分析Branch A2025-05Revenue的变动原因"), card.toString());

        JSONObject quarter = posted(event("{\"content\":{\"msgType\":\"supervise.homePage.detail\",\"options\":["
                + "{\"number\":\"org\",\"value\":[{\"number\":\"12\",\"label\":\"Branch B\"}]},"
                + "{\"number\":\"analysisPeriod\",\"value\":[{\"number\":\"202522\",\"label\":\"2025 Q2\"}]}]}}")).getJSONObject("content");
        assertEquals("Branch B", quarter.getString("companyName"));
        // For a quarter, the range runs from its first month to its last month, so both starttime
        // and endtime are set.
        assertEquals("2025-04", quarter.getString("starttime"));
        assertEquals("2025-06", quarter.getString("endtime"));
    }
}
