/*
 * Runs the parameter-vector step with a fixed model reply and index description, then checks
 * whether the organization named in the reply is accepted outright or sent back to the page as a
 * clarification form. invoke builds the step's string parameter map and runs it. orgOfTheForm and
 * ids read what the step pushed onto the client's message queue in the distributed cache. Each
 * test uses its own clientId, so one test's queue and cache keys cannot meet another test's
 * assertions, and load reloads the fixtures before every test.
 */
package kd.fi.psa.assistant.business.workflow.actions.paramclear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.fi.psa.assistant.TestHost;
import kd.fi.psa.assistant.business.helper.ChatCacheHelper;
import kd.fi.psa.assistant.common.enums.MsgTypeEnum;
import kd.fi.psa.assistant.common.helper.DistributedCacheHelper;

/**
 * clarify.json: orgs in the repository t_org; "north work" is 94% like North Works, 59% like South Works, 40% like
 * Northern Trade (under matchsimvalue 0.95, over dimensionsimvalue 0.3).
 */
class ParamVectorActionTest {

    /**
     * A single index keyed by its tagName "revenue" (id 50601), which matches the "index" of
     * gptResult and the tagName in indexInfos. Org is dimension type "0" from bos_org and period
     * is type "1" from psa_analysisperiod. The display names in dimensionNameMap ("Organization",
     * "Period") are the keys that the reply's parameter objects use.
     */
    private static final String INDEX = "{\"revenue\":{\"id\":\"50601\",\"name\":\"Revenue\",\"tagName\":\"revenue\",\"optionalDimensionNumber\":[],"
            + "\"dimensionMap\":{\"org\":\"bos_org\",\"period\":\"psa_analysisperiod\"},\"originalDimensionMap\":{\"org\":\"bos_org\",\"period\":\"psa_analysisperiod\"},"
            + "\"dimensionNameMap\":{\"org\":\"Organization\",\"period\":\"Period\"},\"dimensionTypeMap\":{\"org\":\"0\",\"period\":\"1\"},"
            + "\"dimensionList\":[\"org\",\"period\"],\"dimensionsDefaultValues\":\"{}\"}}";

    @BeforeEach
    void load() throws Exception {
        TestHost.load("base.json", "clarify.json");
    }

    private static Map<String, String> invoke(String clientId, String parameter) {
        // Seeds this client's run id under the wf_cwzdfx_ key before the action runs, as the
        // render and trace tests also do.
        DistributedCacheHelper.set("wf_cwzdfx_" + clientId, "run-6");
        Map<String, String> params = new HashMap<>();
        params.put("identifyType", "chat-t");
        params.put("chatSessionId", "sess-t");
        params.put("clientId", clientId);
        params.put("type", "1");
        params.put("userInput", "Revenue?");
        // The reply is a one-entry JSON array for the revenue index, and parameter is spliced in
        // raw, so callers pass JSON text: either an array of objects keyed by dimension display
        // names, or [].
        params.put("gptResult", "[{\"index\":\"revenue\",\"parameter\":" + parameter + "}]");
        // Keyed by index id 50601: a plain index query with no statistics dimension.
        params.put("statisticsMap", "{\"50601\":{\"index_id\":\"50601\",\"analysis_type\":\"index_query\",\"statistics_dimension\":[]}}");
        params.put("indexInfos", "[{\"operateType\":\"1\",\"tagName\":\"revenue\",\"title\":{\"id\":\"50601\",\"name\":\"Revenue\"}}]");
        params.put("indexParamInfos", INDEX);
        return new ParamVectorAction().invokeAction("qing_param_vector", params);
    }

    /** The form sent to the page: its org parameter. */
    private static JSONObject orgOfTheForm(String clientId) {
        // get() fails the test if no queued message contains indicator-query, that is, if no form
        // was sent.
        String[] page = DistributedCacheHelper.getCache().getList("message_queue_" + clientId);
        String form = Arrays.stream(page).filter(m -> m.contains("indicator-query")).findFirst().get();
        // The form message is a JSON array whose first element holds content.items[0].list, the
        // form's parameter entries.
        JSONArray list = JSON.parseArray(form).getJSONObject(0).getJSONObject("content").getJSONArray("items").getJSONObject(0).getJSONArray("list");
        return list.stream().map(p -> (JSONObject) p).filter(p -> "org".equals(p.getString("dimensionNumber"))).findFirst().get();
    }

    /**
     * Keeps the ids in list order so that the tests can assert ranking as well as membership.
     */
    private static List<String> ids(JSONArray values) {
        return values.stream().map(v -> ((JSONObject) v).getString("id")).collect(Collectors.toList());
    }

    @Test
    void sureMembersGiveTheQueryParametersWithoutForm() {
        // The exact name "North Works" and one period, so nothing is left to clarify.
        Map<String, String> result = invoke("c5-pv1", "[{\"Organization\":\"North Works\",\"Period\":[\"2025-05\"]}]");
        assertEquals("true", result.get("isSatisfy"));
        JSONObject param = JSON.parseArray(result.get("dimensionParams")).getJSONObject(0);
        assertEquals("50601", param.getJSONObject("index").getString("id"));
        JSONArray list = param.getJSONArray("list");
        // In this output the period comes first and the org second; "2025-05" resolves to period
        // id 202505 and the org to 50401.
        assertEquals("202505", list.getJSONObject(0).getJSONArray("value").getJSONObject(0).getString("id"));
        assertEquals("50401", list.getJSONObject(1).getJSONArray("value").getJSONObject(0).getString("id"));
        // No form is queued when every member resolves.
        assertFalse(Arrays.toString(DistributedCacheHelper.getCache().getList("message_queue_c5-pv1")).contains("indicator-query"));
    }

    @Test
    void unsureMemberIsProposedWithTheOtherHitsBestFirst() {
        // "north work" matches North Works at 94%, under the 0.95 acceptance threshold, so the
        // step proposes a member instead of accepting it.
        Map<String, String> result = invoke("c5-pv2", "[{\"Organization\":\"north work\",\"Period\":[\"2025-05\"]}]");
        assertEquals("false", result.get("isSatisfy"));
        JSONObject org = orgOfTheForm("c5-pv2");
        assertEquals(List.of("50401"), ids(org.getJSONArray("value")));
        // The hits come best first: North Works 50401 (94%), South Works 50403 (59%), Northern
        // Trade 50402 (40%), all above the 0.3 floor.
        assertEquals(List.of("50401", "50403", "50402"), ids(org.getJSONArray("list")));
        // The chat detail cached for this client is marked as a dimension clarification.
        assertEquals(MsgTypeEnum.DIMENSION_CLARIFY, ChatCacheHelper.getChatDetailCache("c5-pv2").getMsgType());
    }

    @Test
    void replyWithoutParametersAsksWithTheDefaultForm() {
        // The current org becomes 50403 (South Works), which the default form uses when the reply
        // names no org.
        RequestContext.get().setOrgId(50403L);
        Map<String, String> result = invoke("c5-pv3", "[]");
        assertEquals("false", result.get("isSatisfy"));
        JSONObject org = orgOfTheForm("c5-pv3");
        assertEquals("South Works", org.getJSONArray("value").getJSONObject(0).getString("name"));
        // fastjson writes "$ref" for repeated object references, so this asserts that the queued
        // form holds full copies of its values.
        assertFalse(Arrays.toString(DistributedCacheHelper.getCache().getList("message_queue_c5-pv3")).contains("$ref"));
        // The default org leads the list, followed by the other orgs.
        assertEquals(List.of("50403", "50401", "50402"), ids(org.getJSONArray("list")));
        JSONArray list = JSON.parseArray(result.get("dimensionParams")).getJSONObject(0).getJSONArray("list");
        // Even though isSatisfy is false, the returned dimensionParams already carry the default
        // org 50403.
        assertTrue(list.stream().anyMatch(p -> ((JSONObject) p).getString("value").contains("50403")), list.toJSONString());
    }
}
