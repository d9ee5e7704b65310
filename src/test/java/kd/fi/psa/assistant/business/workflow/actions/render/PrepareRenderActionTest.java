/*
 * Runs the fetch step and then the render step, as a flow would, and checks what the render leaves
 * behind. For a plain index query that is the answer row in chat history. For a prior-period
 * attribution it is the computed contributions, the chart row saved under the key carried in the
 * iframe message, and that chart's formatted values. The first test sends the pair through
 * TestHost.chat by installing them as AgentService's steps. The second test calls them directly,
 * handing the fetch's output map to the render. noFlow clears the installed steps after each test.
 */
package kd.fi.psa.assistant.business.workflow.actions.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.sdk.AgentService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.fi.psa.assistant.TestHost;
import kd.fi.psa.assistant.business.helper.ChatHistoryHelper;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.FetchIndexAction;
import kd.fi.psa.assistant.common.helper.DistributedCacheHelper;

/**
 * render.json: Alpha's net profit (index 61, tree 71 = [70]-[72]-[73]) of April and May 2025: revenue 1,000,000 to
 * 1,200,000, cost 700,000 to 800,000, expenses 200,000 to 250,000, net profit 100,000 to 150,000.
 */
class PrepareRenderActionTest {

    @AfterEach
    void noFlow() {
        // Clears the steps installed by a test, so that a later test's chat does not run them.
        AgentService.setSteps(null);
    }

    @Test
    void indexQueryAnswerIsSavedAsTheRunsAnswerRow() throws Exception {
        TestHost.load("base.json", "fetch.json");
        // Fetch inputs for index 60 (revenue) of Alpha (org 11) in period 202505: operateType "1"
        // and analysis_type index_query.
        String fetch = "{\"isSatisfy\":\"true\",\"allDimensionTypeMap\":{\"org\":\"0\",\"period\":\"1\"},"
                + "\"dimensionParams\":[{\"index\":{\"id\":\"60\",\"name\":\"Revenue\"},\"operateType\":\"1\",\"periodKey\":\"period\",\"list\":["
                + "{\"name\":\"Period\",\"dimension_number\":\"period\",\"dimension_source\":\"psa_analysisperiod\",\"value\":[{\"id\":\"202505\",\"name\":\"2025-05\"}]},"
                + "{\"name\":\"Organization\",\"dimension_number\":\"org\",\"dimension_source\":\"bos_org\",\"value\":[{\"id\":\"11\",\"name\":\"Alpha\"}]}]}],"
                + "\"statisticsMap\":{\"60\":{\"index_name\":\"revenue\",\"analysis_type\":\"index_query\",\"statistics_dimension\":[]}},"
                + "\"statisticsParam\":{\"60\":{\"dimensionMapStr\":{\"org\":\"bos_org\",\"period\":\"psa_analysisperiod\"}}},\"statisticsDimensionMap\":{\"60\":[]}}";
        // The flow's steps, as the flow engine runs them: fetch, then render with the fetch's outputs.
        AgentService.setSteps(request -> {
            // A mutable copy of the request's params, to which the fetch fields and outputs are
            // added.
            Map<String, String> params = new HashMap<>(request.getParams());
            // The session and the query text come from the chat request, so the render sees the
            // same session and user input that the chat was started with.
            params.put("chatSessionId", request.getSessionId());
            params.put("userInput", request.getQuery());
            // Each top-level field becomes a string param; nested objects and arrays go in as
            // their JSON text through toString.
            JSON.parseObject(fetch).forEach((k, v) -> params.put(k, v.toString()));
            // putAll lets the fetch outputs replace any inputs of the same name before the render
            // reads them.
            params.putAll(new FetchIndexAction().invokeAction("FetchIndexAction", params));
            new PrepareRenderAction().invokeAction("PrepareRenderAction", params);
        });
        // Starts a chat for client p-query under identifyType c-query; the steps installed above
        // run within it.
        TestHost.chat("{\"identifyType\":\"c-query\",\"clientId\":\"p-query\",\"content\":\"Revenue of Alpha in May 2025?\"}");

        List<DynamicObject> rows = ChatHistoryHelper.loadDyByIdentifyType("c-query").getDynamicObjectCollection("entryentity");
        // Message type "4" marks the answer row among the history entries.
        DynamicObject answer = rows.stream().filter(r -> "4".equals(r.getString("msgtype"))).findFirst().orElse(null);
        assertEquals("robot", answer.getString("usertype"), String.valueOf(rows));
        // The answer shares the run id of the first history row, so it was saved in the same run.
        assertEquals(rows.get(0).getString("runid"), answer.getString("runid"));
        assertTrue(answer.getString("content_tag").contains("\"iframe\""), answer.getString("content_tag"));
    }

    @Test
    void attributionAgainstThePreviousPeriodIsFetchedAndRenderedAsAChart() throws Exception {
        // render.json adds the net-profit tree 71 (revenue 70 minus cost 72 minus expenses 73)
        // with April and May figures.
        TestHost.load("base.json", "fetch.json", "render.json");
        DistributedCacheHelper.set("wf_cwzdfx_p-render", "run-render");
        // operateType "2" with analysis_type attribution_analysis and attribution_type
        // prior_attribution, so May is compared with the period before it.
        String json = "{\"clientId\":\"p-render\",\"chatSessionId\":\"s-render\",\"identifyType\":\"c-render\",\"isSatisfy\":\"true\","
                + "\"allDimensionTypeMap\":{\"org\":\"0\",\"period\":\"1\"},"
                + "\"dimensionParams\":[{\"index\":{\"id\":\"61\",\"name\":\"Net profit\"},\"operateType\":\"2\",\"periodKey\":\"period\",\"list\":["
                + "{\"name\":\"Period\",\"dimension_number\":\"period\",\"dimension_source\":\"psa_analysisperiod\",\"value\":[{\"id\":\"202505\",\"name\":\"2025-05\"}]},"
                + "{\"name\":\"Organization\",\"dimension_number\":\"org\",\"dimension_source\":\"bos_org\",\"value\":[{\"id\":\"11\",\"name\":\"Alpha\"}]}]}],"
                + "\"statisticsMap\":{\"61\":{\"index_id\":\"61\",\"analysis_type\":\"attribution_analysis\",\"attribution_type\":\"prior_attribution\","
                + "\"statistics_dimension\":[],\"appoint_dimension\":[]}},"
                + "\"statisticsParam\":{\"61\":{\"dimensionMapStr\":{\"org\":\"bos_org\",\"period\":\"psa_analysisperiod\"}}},\"statisticsDimensionMap\":{\"61\":[]}}";
        Map<String, String> params = new HashMap<>();
        JSON.parseObject(json).forEach((k, v) -> params.put(k, v.toString()));
        Map<String, String> fetched = new FetchIndexAction().invokeAction("FetchIndexAction", params);

        // The attribution output is the JSON text under adtriResults; the first entry of
        // indexAttributionResults belongs to index 61.
        JSONObject indexResult = JSON.parseObject(fetched.get("adtriResults")).getJSONArray("indexAttributionResults").getJSONObject(0);
        // Net profit goes from 100,000 to 150,000, a change of 50,000.
        assertEquals("50000", indexResult.getString("totalChange"));
        Map<String, String> contributions = new HashMap<>();
        // Collects each tree node that has a contributionValue into a map from index id to
        // absolute contribution; toPlainString keeps the numbers out of exponent form.
        indexResult.getJSONArray("valueTreeResults").getJSONObject(0).getJSONArray("dataList").stream().map(o -> (JSONObject) o)
                .filter(o -> o.containsKey("contributionValue"))
                .forEach(o -> contributions.put(o.getString("indexId"), o.getJSONObject("contributionValue").getBigDecimal("absoluteContribution").toPlainString()));
        // Revenue - cost - expenses, left to right: +200,000 - 100,000 - 50,000.
        assertEquals("200000.0", contributions.get("70"));
        // Cost rises from 700,000 to 800,000 and is subtracted, so its contribution is -100,000.
        assertEquals("-100000.0", contributions.get("72"));
        // Expenses rise by 50,000, giving -50,000; 200,000 - 100,000 - 50,000 = 50,000, which
        // equals totalChange.
        assertEquals("-50000.0", contributions.get("73"));

        // The render starts from the fetch outputs and adds the client, the session and the user's
        // question.
        Map<String, String> renderParams = new HashMap<>(fetched);
        renderParams.put("clientId", "p-render");
        renderParams.put("chatSessionId", "s-render");
        renderParams.put("userInput", "Why did net profit change?");
        new PrepareRenderAction().invokeAction("PrepareRenderAction", renderParams);

        List<String> page = Arrays.asList(DistributedCacheHelper.getCache().getList("message_queue_p-render"));
        String iframe = page.stream().filter(m -> m.contains("\"iframe\"")).findFirst().orElse("");
        // Takes the text after "key=" up to the next double quote, which is the chart key carried
        // in the iframe message.
        String key = iframe.replaceAll(".*key=([^\"]+)\".*", "$1");
        // The chart row saved in psa_chart_data under that key.
        DynamicObject chart = DataStore.rows("psa_chart_data").stream().filter(r -> key.equals(r.getString("number"))).findFirst().orElse(null);
        // The first card of the first theme of the chart's first result.
        JSONObject card = JSON.parseObject(chart.getString("cachedata_tag")).getJSONArray("data").getJSONObject(0)
                .getJSONArray("results").getJSONObject(0).getJSONArray("themes").getJSONObject(0).getJSONArray("list").getJSONObject(0);
        // The index header has no unit of its own: it is the agent index's unit for the index (ten thousands).
        assertEquals("10.00万", card.getJSONObject("chart").getString("baseValue"));
        assertEquals("15.00万", card.getJSONObject("chart").getString("currentValue"));
        // The user's question is echoed on the page as oldInput.
        assertTrue(page.stream().anyMatch(m -> m.contains("\"oldInput\":\"Why did net profit change?\"")), String.valueOf(page));
    }
}
