/*
 * Checks that ParamPrepareAction turns a confirmed index, the model's statistics reply and that
 * index's dimension maps into several outputs: the parameter template, the values to pick from,
 * and maps keyed by tag name and by index id.
 */
package kd.fi.psa.assistant.business.workflow.actions.paramclear;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.psa.assistant.TestHost;

/** clarify.json: enabled orgs North Works, Northern Trade, South Works. */
class ParamPrepareActionTest {

    @BeforeEach
    void load() throws Exception {
        TestHost.load("base.json", "clarify.json");
    }

    @Test
    void parametersOfTheIndexWithTheOrgsToChooseFrom() {
        Map<String, String> params = new HashMap<>();
        params.put("chatSessionId", "sess-t");
        params.put("clientId", "c5-pp");
        params.put("isSatisfy", "true");
        params.put("indexParam", "[{\"tagName\":\"revenue\",\"title\":{\"id\":\"50601\",\"name\":\"Revenue\"}}]");
        params.put("statisticsGptResult", "[{\"index_name\":\"revenue\",\"statistics_dimension\":[],\"appoint_dimension\":[\"Organization\"],\"analysis_type\":\"index_query\"}]");
        // Each map in the entry is itself a JSON string, hence the double escaping.
        params.put("statisticsParam", "{\"50601\":{\"dimensionTypeMap\":\"{\\\"org\\\":\\\"0\\\",\\\"period\\\":\\\"1\\\"}\","
                + "\"dimensionMapStr\":\"{\\\"org\\\":\\\"bos_org\\\",\\\"period\\\":\\\"psa_analysisperiod\\\"}\",\"optionalDimensionNumberStr\":\"[]\","
                + "\"dimensionNameMapStr\":\"{\\\"org\\\":\\\"Organization\\\",\\\"period\\\":\\\"Period\\\"}\",\"periodDimensionMap\":\"{\\\"period\\\":\\\"Period\\\"}\","
                + "\"dimensionsDefaultValues\":\"{}\"}}");
        Map<String, String> result = new ParamPrepareAction().invokeAction("qing_param_prepare", params);
        // Keys are number(name) pairs; org starts as an empty string and period as an empty list.
        assertEquals(JSON.parseArray("[{\"index\":\"revenue\",\"parameter\":[{\"org(Organization)\":\"\",\"period(Period)\":[]}]}]"), JSON.parseArray(result.get("parameters")));
        // The enabled org names are joined, each followed by a comma, so the text ends with one.
        assertEquals("North Works,Northern Trade,South Works,", JSON.parseObject(result.get("dimensionValues")).getString("org(Organization)"));
        assertEquals("{\"revenue\":\"Revenue\"}", result.get("indexTagNameMap"));
        JSONObject statistics = JSON.parseObject(result.get("statisticsMap")).getJSONObject("50601");
        // The reply's dimension name Organization is stored as its number, org.
        assertEquals("[\"org\"]", statistics.getString("appoint_dimension"));
        assertEquals("50601", statistics.getString("index_id"));
        // indexParamInfos maps the tag name revenue to the index's title.
        assertEquals("Revenue", JSON.parseObject(result.get("indexParamInfos")).getJSONObject("revenue").getString("name"));
    }
}
