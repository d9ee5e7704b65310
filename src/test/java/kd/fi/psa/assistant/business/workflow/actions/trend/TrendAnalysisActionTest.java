/*
 * Builds monthly periods and two revenue facts, all dated relative to today, then runs the trend
 * step for agent index 43. It checks the figures and prompt on the queued page and the period
 * window in the saved request. Because the dates come from YearMonth.now(), the data moves with
 * the clock, so the assertions build period ids with id() instead of fixed values.
 */
package kd.fi.psa.assistant.business.workflow.actions.trend;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.YearMonth;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.assistant.TestHost;
import kd.fi.psa.assistant.business.helper.ChatHistoryHelper;
import kd.fi.psa.assistant.common.helper.DistributedCacheHelper;

/**
 * trace.json's revenue (33) for the current org (Test Org, 10): months up to the one before today, added here as
 * the code takes them from today; 80 (10k yuan) then 100 last month.
 */
class TrendAnalysisActionTest {

    /**
     * Last month is the newest month of the trend.
     */
    private static final YearMonth LAST = YearMonth.now().minusMonths(1);

    @BeforeEach
    void load() throws Exception {
        TestHost.load("base.json", "trace.json");
        // Saves 14 periods, from LAST back to LAST minus 13, so the oldest one exists and its
        // absence from the request shows where the window ends.
        for (int i = 0; i <= 13; i++) {
            YearMonth ym = LAST.minusMonths(i);
            DynamicObject period = new DynamicObject("psa_analysisperiod");
            period.set("id", id(ym));
            period.set("number", ym.toString());
            period.set("name", ym.toString());
            period.set("startdate", ym.atDay(1).toString());
            period.set("enddate", ym.atEndOfMonth().toString());
            period.set("hierarchical", "4");
            period.set("isadjust", "0");
            SaveServiceHelper.save(new DynamicObject[]{period});
        }
        // 1,000,000 last month against 800,000 the month before is a 25% rise.
        revenue(LAST, 1000000);
        revenue(LAST.minusMonths(1), 800000);
    }

    private static long id(YearMonth ym) {
        // Period ids are year × 100 + month in long arithmetic, so May 2025 becomes 202505.
        return ym.getYear() * 100L + ym.getMonthValue();
    }

    private static void revenue(YearMonth ym, long value) {
        // A fact of fas index 33 keyed by dimension ids: "21" holds org 10 and "22" holds the
        // period id, the same dimension ids the chart tests use for org and period.
        DynamicObject fact = new DynamicObject("$fact");
        fact.set("id", 0L);
        fact.set("fasindex", 33L);
        fact.set("21", 10L);
        fact.set("22", id(ym));
        fact.set("value", value);
        SaveServiceHelper.save(new DynamicObject[]{fact});
    }

    @Test
    void trendOfTheLastMonthsReachesTheClientsPage() {
        Map<String, String> params = new HashMap<>();
        params.put("clientId", "trend-1");
        params.put("chatSessionId", "s-1");
        params.put("identifyType", "c-1");
        // This step takes its run id from the params, so no wf_cwzdfx_ cache entry is seeded.
        params.put("runId", "run-1");
        params.put("analysisParams", "{\"indexId\":\"43\",\"userInput\":\"Revenue trend?\"}");
        new TrendAnalysisAction().invokeAction("TrendAnalysisAction", params);

        String page = String.join("\n", Arrays.asList(DistributedCacheHelper.getCache().getList("message_queue_trend-1")));
        assertTrue(page.contains("\"type\":\"iframe\""), page);
        assertTrue(page.contains("prompt prompt-251118B369ABF1"), page);
        // 1,000,000 yuan is shown in ten thousands as 100.00万元.
        assertTrue(page.contains("\"本期指标实际值\":\"100.00万元\""), page);
        // (1,000,000 - 800,000) / 800,000 = 25.00%.
        assertTrue(page.contains("\"指标环比增幅\":\"25.00%\""), page);

        String request = ChatHistoryHelper.loadDyByIdentifyType("c-1").getDynamicObjectCollection("entryentity").get(0).getString("content_tag");
        // The window holds 13 months, from LAST back to LAST minus 12; LAST minus 13 falls outside
        // it.
        assertTrue(request.contains("\"id\":\"" + id(LAST) + "\"") && request.contains("\"id\":\"" + id(LAST.minusMonths(12)) + "\""), request);
        assertFalse(request.contains("\"id\":\"" + id(LAST.minusMonths(13)) + "\""), request);
        // The request names the current org, Test Org.
        assertTrue(request.contains("\"name\":\"Test Org\""), request);
    }
}
