/*
 * Checks that MetricHelper.getMetric, asked for index 61 with one known and one unknown change
 * type, still maps the known type to its related index and gives the unknown type no related
 * index, rather than failing for the whole index.
 */
package kd.fi.psa.assistant.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.psa.assistant.TestHost;

class MetricHelperTest {

    @Test
    void anUnknownChangeTypeOfAMultiAspectIndexFindsNoEntry() throws Exception {
        TestHost.load("base.json", "fetch.json", "render.json");
        // render.json's index 61 has one entry, for the monthly scene; "9" is no change type.
        JSONObject relation = MetricHelper.getMetric(Collections.singleton(61L), new HashSet<>(Arrays.asList("3", "9")))
                .getJSONObject("metricRelation").getJSONObject("61");
        assertEquals(71L, relation.getLongValue("3"));
        // assertNull holds whether the key is missing or holds null, so the test accepts either.
        assertNull(relation.get("9"));
    }
}
