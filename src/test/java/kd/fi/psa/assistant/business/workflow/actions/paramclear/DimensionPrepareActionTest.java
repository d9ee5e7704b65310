/*
 * Checks that DimensionPrepareAction builds dimension maps keyed by index id for each confirmed
 * index that has a title. It also merges all dimension types and caches every confirmed entry for
 * the session.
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
import kd.fi.psa.assistant.common.helper.LocalCacheHelper;

/** clarify.json: Revenue 50601 has org (dimnesstype 0) and period (1). */
class DimensionPrepareActionTest {

    @BeforeEach
    void load() throws Exception {
        TestHost.load("base.json", "clarify.json");
    }

    @Test
    void confirmedIndexGetsItsDimensionsAndTheIndexesAreCached() {
        Map<String, String> params = new HashMap<>();
        params.put("chatSessionId", "sess-dp");
        params.put("clientId", "c5-dp");
        params.put("isSatisfy", "false");
        params.put("indexParamClientId", "c5-dp");
        // The second entry has an empty title, so it must not produce dimension maps.
        params.put("indexParamConfirm", "[{\"tagName\":\"revenue\",\"title\":{\"id\":\"50601\",\"name\":\"Revenue\"}},{\"tagName\":\"headcount\",\"title\":{}}]");
        Map<String, String> result = new DimensionPrepareAction().invokeAction("qing_dimension_prepare", params);
        JSONObject statisticsParam = JSON.parseObject(result.get("statisticsParam"));
        // Only 50601 gets an entry; the untitled headcount entry adds none.
        assertEquals(1, statisticsParam.size());
        JSONObject revenue = statisticsParam.getJSONObject("50601");
        // Each map is stored as a JSON string inside the entry, so it is parsed again before
        // comparison; org has type 0 and period has type 1.
        assertEquals(JSON.parseObject("{\"org\":\"0\",\"period\":\"1\"}"), JSON.parseObject(revenue.getString("dimensionTypeMap")));
        assertEquals(JSON.parseObject("{\"org\":\"bos_org\",\"period\":\"psa_analysisperiod\"}"), JSON.parseObject(revenue.getString("dimensionMapStr")));
        assertEquals(JSON.parseObject("{\"period\":\"Period\"}"), JSON.parseObject(revenue.getString("periodDimensionMap")));
        // index_name is the confirmed entry's tagName.
        assertEquals("revenue", JSON.parseArray(result.get("statisticsdimresult")).getJSONObject(0).getString("index_name"));
        assertEquals(JSON.parseObject("{\"org\":\"0\",\"period\":\"1\"}"), JSON.parseObject(result.get("allDimensionTypeMap")));
        // The cache under "IndexClear" plus the session id keeps both entries, the untitled one
        // included.
        assertEquals(2, LocalCacheHelper.getJSONArray("IndexClearsess-dp").size());
    }
}
