/*
 * Feeds FetchIndexAction the parameters that earlier flow steps would hand on for index 60, then
 * reads the first index row set from fetchData. Single-company queries pass the May period plus
 * the Alpha org. The benchmarking test passes only May and groups by org, so every company in the
 * fixture comes back.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.psa.assistant.TestHost;

/** fetch.json: revenue (ten thousand yuan) of May 2025, Alpha 70 + 50, Beta 90, Gamma 150; Alpha's budget 150. */
class FetchIndexActionTest {

    /**
     * Period dimension with id 202505, the yyyymm form of May 2025.
     */
    private static final String MAY = "{\"name\":\"Period\",\"dimension_number\":\"period\",\"dimension_source\":\"psa_analysisperiod\","
            + "\"value\":[{\"id\":\"202505\",\"name\":\"2025-05\"}]}";
    private static final String ALPHA = "{\"name\":\"Organization\",\"dimension_number\":\"org\",\"dimension_source\":\"bos_org\","
            + "\"value\":[{\"id\":\"11\",\"name\":\"Alpha\"}]}";

    @BeforeEach
    void load() throws Exception {
        TestHost.load("base.json", "fetch.json");
    }

    /** The params the earlier flow actions hand on, for index 60 (Revenue); returns fetchData's index rows. */
    private static JSONArray fetch(String operateType, String analysisType, String statistics, String dimensions) {
        return fetch("Revenue", operateType, analysisType, statistics, dimensions);
    }

    /**
     * indexName lets a test change the index's name while keeping id 60; operateType "1" is used
     * with index_query and "2" with benchmarking_analysis.
     */
    private static JSONArray fetch(String indexName, String operateType, String analysisType, String statistics, String dimensions) {
        String json = "{\"clientId\":\"p-1\",\"chatSessionId\":\"s-1\",\"identifyType\":\"c-1\",\"isSatisfy\":\"true\","
                + "\"allDimensionTypeMap\":{\"org\":\"0\",\"period\":\"1\"},"
                + "\"dimensionParams\":[{\"index\":{\"id\":\"60\",\"name\":\"" + indexName + "\"},\"operateType\":\"" + operateType
                + "\",\"periodKey\":\"period\",\"list\":[" + dimensions + "]}],"
                + "\"statisticsMap\":{\"60\":{\"index_name\":\"revenue\",\"analysis_type\":\"" + analysisType
                + "\",\"statistics_dimension\":" + statistics + "}},"
                + "\"statisticsParam\":{\"60\":{\"dimensionTypeMap\":{\"org\":\"0\",\"period\":\"1\"},"
                + "\"dimensionMapStr\":{\"org\":\"bos_org\",\"period\":\"psa_analysisperiod\"},\"optionalDimensionNumberStr\":[]}},"
                + "\"statisticsDimensionMap\":{\"60\":[]}}";
        Map<String, String> params = new HashMap<>();
        // Each top-level value is stored as text, with nested objects as JSON strings, as the flow
        // passes them.
        JSON.parseObject(json).forEach((k, v) -> params.put(k, v.toString()));
        Map<String, String> result = new FetchIndexAction().invokeAction("FetchIndexAction", params);
        return JSON.parseArray(result.get("fetchData")).getJSONObject(0).getJSONArray("index");
    }

    @Test
    void indexQueryGivesTheCompanysValue() {
        JSONObject row = fetch("1", "index_query", "[]", MAY + "," + ALPHA).getJSONObject(0);
        assertEquals("Alpha", row.getString("orgnazition"));
        assertEquals("2025-05", row.getString("period"));
        // Alpha's two May rows add up: 70 + 50 = 120.00.
        assertEquals("120.00", row.getString("actualValue"));
    }

    @Test
    void computedIndustryRankIsTheCompanysPosition() {
        // Only the index name differs from the first test, and with it the row gains rank fields
        // and a derived entry.
        JSONObject row = fetch("Revenue rank", "1", "index_query", "[]", MAY + "," + ALPHA).getJSONObject(0);
        // Gamma 150, Alpha 120, Beta 90: Alpha is second, its computed rank entry gives 2 and its score 5 × (1 - 2 / 4).
        assertEquals("2", row.getString("indexIndustryRank"));
        assertEquals("2.00", row.getJSONArray("deriveIndex").getJSONObject(0).getString("value"));
        assertEquals("2.50", row.getString("indexIndustryRankScore"));
    }

    @Test
    void indexAnalysisRanksTheIndustrysCompaniesWithMedianAndBudgetRate() {
        JSONArray rows = fetch("2", "benchmarking_analysis", "[\"org\"]", MAY);
        // Three orgs have May revenue, so three rows come back.
        assertEquals(3, rows.size());
        Map<String, JSONObject> byOrg = new HashMap<>();
        rows.forEach(row -> byOrg.put(((JSONObject) row).getString("orgnazition"), (JSONObject) row));
        assertEquals("1", byOrg.get("Gamma").getString("indexIndustryRank"));
        assertEquals("2", byOrg.get("Alpha").getString("indexIndustryRank"));
        assertEquals("3", byOrg.get("Beta").getString("indexIndustryRank"));
        // The median of 150, 120 and 90 is 120.00, here checked on Beta's row.
        assertEquals("120.00", byOrg.get("Beta").getString("indexIndustryMedian"));
        assertEquals("150.00", byOrg.get("Alpha").getString("budgetTargetValue"));
        // The budget rate is actual over target: 120 / 150 = 80.00%.
        assertEquals("80.00%", byOrg.get("Alpha").getString("indexBudgetExcuteRate"));
    }

    @Test
    void supervisoryTargetIsTheWorseValue() {
        // psa_epe_db gives Revenue an average of 1000000 and a worse value of 800000 (80 in ten thousands).
        assertEquals("80.00", fetch("1", "index_query", "[]", MAY + "," + ALPHA).getJSONObject(0).getString("regulatoryObjectives"));
    }
}
