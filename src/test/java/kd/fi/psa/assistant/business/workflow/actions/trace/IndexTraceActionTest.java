/*
 * Exercises the drill-in step. Given a drill record number, it builds a tree for each
 * organization: the margin index and its two component indexes, each with its value, year-on-year
 * change and month-on-month change. It also saves the result to chat history and queues a
 * lineage-analysis iframe and prompt. trace builds the step's params around the record number, and
 * node joins one tree node's three figures into a single string. One test drills the record d-1
 * from trace.json. Another first creates a record by running fetch and render on an index query
 * card and then drills that record. The last drills a number that has no record.
 */
package kd.fi.psa.assistant.business.workflow.actions.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.fi.psa.assistant.TestHost;
import kd.fi.psa.assistant.business.helper.ChatHistoryHelper;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.FetchIndexAction;
import kd.fi.psa.assistant.business.workflow.actions.render.PrepareRenderAction;
import kd.fi.psa.assistant.common.helper.DistributedCacheHelper;

/** trace.json: drill record d-1, net profit margin (31 = 32 / 33) of Alpha and Beta, May 2025. */
class IndexTraceActionTest {

    @BeforeEach
    void load() throws Exception {
        TestHost.load("base.json", "trace.json");
    }

    private static Map<String, String> trace(String clientId, String number) {
        Map<String, String> params = new HashMap<>();
        params.put("clientId", clientId);
        params.put("chatSessionId", "s-1");
        params.put("identifyType", "c-1");
        params.put("userInput", "Drill into the margin");
        // analysisParams carries only the drill record number.
        params.put("analysisParams", "{\"number\":\"" + number + "\"}");
        return new IndexTraceAction().invokeAction("IndexTraceAction", params);
    }

    /** The tree node of that fas index: value, YoY and MoM. */
    private static String node(JSONObject result, String fasIndexId) {
        JSONObject top = result.getJSONObject("detail").getJSONArray("tree").getJSONObject(0);
        // Searches the root and then its direct children only; get() fails the test if the id is
        // in neither.
        JSONObject node = fasIndexId.equals(top.getString("id")) ? top : top.getJSONArray("children").stream()
                .map(c -> (JSONObject) c).filter(c -> fasIndexId.equals(c.getString("id"))).findFirst().get();
        // Missing figures join as empty text, which is why Beta's node reads "5.00" followed by
        // two spaces.
        return node.getString("value") + " " + node.getString("yoy") + " " + node.getString("qoq");
    }

    @Test
    void drillRecordGivesEachOrgsTreeSavesTheHistoryAndRendersTheLineageAnalysis() {
        DistributedCacheHelper.set("wf_cwzdfx_trace-1", "run-1");
        // The result is a JSON array with one entry per organization of the record.
        JSONArray results = JSON.parseArray(trace("trace-1", "d-1").get("result"));

        assertEquals(2, results.size());
        JSONObject alpha = results.getJSONObject(0);
        assertEquals("Alpha", alpha.getJSONObject("header").getString("org"));
        // The margin is 10 / 100 = 10.00. With 32 up 66.67% and 33 up 25% on the year, last year's
        // margin was 6 / 80 = 7.5, so the change is +33.33. A month ago it was 9 / 90 = 10, so the
        // month-on-month change is 0.00.
        assertEquals("10.00 +33.33 0.00", node(alpha, "31"));
        assertEquals("10.00 +66.67 +11.11", node(alpha, "32"));
        assertEquals("100.00 +25.00 +11.11", node(alpha, "33"));
        JSONObject beta = results.getJSONObject(1);
        assertEquals("Beta", beta.getJSONObject("header").getString("org"));
        // Beta has no earlier figures, so both changes are empty.
        assertEquals("5.00  ", node(beta, "31"));
        assertEquals("200.00  ", node(beta, "33"));
        // The first filter of Beta's first card selects the tree scheme, which is shown by name.
        JSONObject scheme = beta.getJSONArray("results").getJSONObject(0).getJSONArray("themes").getJSONObject(0)
                .getJSONArray("list").getJSONObject(0).getJSONArray("filters").getJSONObject(0);
        assertEquals("Margin tree", scheme.getJSONArray("selectedValues").getJSONObject(0).getString("name"));

        // The history row is saved under the run id seeded for the client, and its content
        // includes every org, Beta among them.
        DynamicObjectCollection rows = ChatHistoryHelper.loadDyByIdentifyType("c-1").getDynamicObjectCollection("entryentity");
        assertEquals("run-1", rows.get(0).getString("runid"));
        assertTrue(rows.get(0).getString("content_tag").contains("\"name\":\"Beta\""), rows.get(0).getString("content_tag"));

        String page = String.join("\n", Arrays.asList(DistributedCacheHelper.getCache().getList("message_queue_trace-1")));
        assertTrue(page.contains("\"type\":\"iframe\""), page);
        assertTrue(page.contains("prompt prompt-2511184AE37291"), page);
        // The generated summary states the margin of 10.00% and its 33.33% year-on-year rise.
        assertTrue(page.contains("Net profit margin值是10.00%，同比上升33.33%"), page);
    }

    @Test
    void drillOfAnIndexQueryCardGivesTheIndexsDetail() {
        DistributedCacheHelper.set("wf_cwzdfx_trace-3", "run-3");
        // An index query card for agent index 41 (net profit margin) of Alpha in May 2025.
        // Fetching it and then rendering it writes a new drill record.
        String json = "{\"clientId\":\"trace-3\",\"chatSessionId\":\"s-1\",\"identifyType\":\"c-1\",\"isSatisfy\":\"true\",\"input\":\"Alpha's margin?\","
                + "\"allDimensionTypeMap\":{\"org\":\"0\",\"period\":\"1\"},"
                + "\"dimensionParams\":[{\"index\":{\"id\":\"41\",\"name\":\"Net profit margin\"},\"operateType\":\"1\",\"periodKey\":\"period\",\"list\":["
                + "{\"name\":\"Period\",\"dimension_number\":\"period\",\"dimension_source\":\"psa_analysisperiod\",\"value\":[{\"id\":\"202505\",\"name\":\"2025-05\"}]},"
                + "{\"name\":\"Organization\",\"dimension_number\":\"org\",\"dimension_source\":\"bos_org\",\"value\":[{\"id\":\"11\",\"name\":\"Alpha\"}]}]}],"
                + "\"statisticsMap\":{\"41\":{\"analysis_type\":\"index_query\",\"statistics_dimension\":[]}},"
                + "\"statisticsParam\":{\"41\":{\"dimensionMapStr\":{\"org\":\"bos_org\",\"period\":\"psa_analysisperiod\"}}},\"statisticsDimensionMap\":{\"41\":[]}}";
        Map<String, String> params = new HashMap<>();
        JSON.parseObject(json).forEach((k, v) -> params.put(k, v.toString()));
        params.putAll(new FetchIndexAction().invokeAction("FetchIndexAction", params));
        // The render reads the question from userInput, which is copied here from the card's
        // input.
        params.put("userInput", params.get("input"));
        new PrepareRenderAction().invokeAction("PrepareRenderAction", params);

        // Takes the record that the render added, as the first drill record whose number is not
        // d-1.
        DynamicObject record = DataStore.rows("psa_drillingin_data").stream().filter(r -> !"d-1".equals(r.getString("number"))).findFirst().get();
        // The record points at fas index 31, the margin tree drilled in the first test.
        assertEquals("31", record.getString("manageid"));
        JSONArray results = JSON.parseArray(trace("trace-3", record.getString("number")).get("result"));
        assertEquals("Alpha", results.getJSONObject(0).getJSONObject("header").getString("org"));
        // The new record gives Alpha's margin tree the same figures as d-1.
        assertEquals("10.00 +33.33 0.00", node(results.getJSONObject(0), "31"));
    }

    @Test
    void unknownDrillRecordGivesTheEmptyResult() {
        // A number with no drill record yields an empty output map rather than an error.
        assertTrue(trace("trace-2", "no-such-record").isEmpty());
    }
}
