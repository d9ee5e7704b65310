/*
 * Tests the lineage action through a full chat. Each test loads fixture data and adds two months
 * of margin facts. It then hooks the agent flow so that every chat request runs
 * BloodAnalysisAction with that request's parameters, and reads back the streamed page. The hook
 * is static, so it is set inside each chat call and cleared after every test.
 */
package kd.fi.psa.assistant.business.workflow.actions.blood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.sdk.AgentService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.assistant.TestHost;
import kd.fi.psa.assistant.business.helper.ChatHistoryHelper;

/**
 * trace.json's margin tree (31 = 32 / 33) for the current org (Test Org, 10) in the month before today and the one
 * before it, added here as the code takes "last month" from today: margin 8% after 10%.
 */
class BloodAnalysisActionTest {

    /**
     * Taken from the clock once per class load, so the facts saved in load and the texts asserted
     * in the tests name the same month.
     */
    private static final YearMonth LAST = YearMonth.now().minusMonths(1);

    @BeforeEach
    void load() throws Exception {
        TestHost.load("base.json", "trace.json");
        month(LAST, "0.08", 80000, 1000000);
        // The earlier month is the comparison base: a margin of 0.08 against 0.1 is (0.08 − 0.1) /
        // 0.1 = −20%, and net profit of 80000 against 100000 is also −20%.
        month(LAST.minusMonths(1), "0.1", 100000, 1000000);
    }

    /** A period row and the current org's fact rows of margin, net profit and revenue. */
    private static void month(YearMonth ym, String margin, long profit, long revenue) {
        // Period id in yyyymm form: 2025-05 gives 2025 × 100 + 5 = 202505, and the fact rows point
        // at it through column "22".
        long id = ym.getYear() * 100L + ym.getMonthValue();
        DynamicObject period = new DynamicObject("psa_analysisperiod");
        period.set("id", id);
        period.set("number", ym.toString());
        period.set("name", ym.toString());
        period.set("startdate", ym.atDay(1).toString());
        period.set("enddate", ym.atEndOfMonth().toString());
        period.set("hierarchical", "4");
        period.set("isadjust", "0");
        SaveServiceHelper.save(new DynamicObject[]{period});
        Object[][] facts = {{31L, new BigDecimal(margin)}, {32L, profit}, {33L, revenue}};
        for (Object[] f : facts) {
            DynamicObject fact = new DynamicObject("$fact");
            fact.set("id", 0L);
            fact.set("fasindex", f[0]);
            // Column "21" takes org id 10, the current org named in the class comment.
            fact.set("21", 10L);
            fact.set("22", id);
            fact.set("value", f[1]);
            SaveServiceHelper.save(new DynamicObject[]{fact});
        }
    }

    @AfterEach
    void noFlow() {
        // Clears the static step hook so a chat in a later test does not run the lineage action.
        AgentService.setSteps(null);
    }

    /** The page's lineage button: a chat whose flow runs the lineage step; returns the chat's stream. */
    private static String lineage(String clientId, String indexId) {
        AgentService.setSteps(request -> {
            // Copies the request's parameters so that adding chatSessionId leaves the request's
            // own map untouched.
            Map<String, String> params = new HashMap<>(request.getParams());
            params.put("chatSessionId", request.getSessionId());
            new BloodAnalysisAction().invokeAction("BloodAnalysisAction", params);
        });
        return String.join("\n", TestHost.chat("{\"identifyType\":\"c-1\",\"clientId\":\"" + clientId + "\",\"content\":[{\"type\":\"text\","
                + "\"content\":{\"type\":\"blood_analysis\",\"indexId\":\"" + indexId + "\",\"userInput\":\"Lineage please\"}}]}"));
    }

    @Test
    void lineageOfTheCurrentOrgInLastMonthIsRenderedWithItsAnalysis() {
        String page = lineage("blood-1", "41");
        assertTrue(page.contains("\"type\":\"iframe\""), page);
        assertTrue(page.contains("prompt prompt-2511184AE37291"), page);
        // The month appears as its text and its yyyymm id, then the org name and id, then 8.00%
        // and the 20.00% fall traced in load.
        assertTrue(page.contains(LAST + ":" + LAST.getYear() + String.format("%02d", LAST.getMonthValue())
                + "、Test Org:10Net profit margin值是8.00%，同比，环比下降20.00%"), page);
        // Net profit of 80000 is shown as 8.00 in ten-thousand units, with the same 20% fall from
        // 100000.
        assertTrue(page.contains("Net profit值是8.00万元，同比，环比下降20.00%"), page);
        // The lineage's parameters are saved as a row of the question's run.
        DynamicObjectCollection rows = ChatHistoryHelper.loadDyByIdentifyType("c-1").getDynamicObjectCollection("entryentity");
        // The row with msgtype "3" holds the lineage parameters; if no such row exists, saved is
        // null and the next line fails the test.
        DynamicObject saved = rows.stream().filter(r -> "3".equals(r.getString("msgtype"))).findFirst().orElse(null);
        assertEquals(rows.get(0).getString("runid"), saved.getString("runid"), String.valueOf(rows));
    }

    @Test
    void indexThatIsOnlyALeafHasNoLineage() {
        assertTrue(lineage("blood-2", "43").contains("未找到相关指标血缘信息"));
    }
}
