package kd.fi.psa.assistant.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.psa.assistant.TestHost;
import kd.fi.psa.assistant.common.pojo.PeriodTransform;

/** Merging of consecutive periods (time_merge_granularity other than "1"); render.json holds the 2024 quarters, halves and year. */
class PeriodTransformNewUtilTest {

    @BeforeEach
    void load() throws Exception {
        TestHost.load("base.json", "fetch.json", "render.json");
    }

    /** The period ids of each transform's combine, for the asked periods of an index analysis with merging. */
    private static List<String> merged(String... periodIds) {
        return merged("2", List.of(periodIds));
    }

    private static List<String> merged(String sceneType, List<String> periodIds) {
        Map<String, Object> params = new HashMap<>();
        params.put("sceneType", sceneType);
        params.put("dimensionTypeMap", JSON.parseObject("{\"period\":\"1\"}"));
        String values = periodIds.stream().map(id -> "{\"id\":\"" + id + "\"}").collect(Collectors.joining(","));
        params.put("list", JSON.parseArray("[{\"dimension_number\":\"period\",\"dimension_source\":\"psa_analysisperiod\",\"value\":[" + values + "]}]"));
        JSONObject statistic = JSON.parseObject("{\"analysis_type\":\"index_query\",\"time_merge_granularity\":\"2\"}");
        List<PeriodTransform> transforms = PeriodTransformNewUtil.transform(params, statistic);
        return transforms.stream().map(t -> ((List<Map<String, Object>>) t.getCombine().get("periods")).stream()
                .map(p -> String.valueOf(p.get("id"))).collect(Collectors.joining("+"))).collect(Collectors.toList());
    }

    @Test
    void consecutiveQuartersFromJanuaryBecomeTheirHalfYear() {
        assertEquals(List.of("202431"), merged("202421", "202422"));
    }

    @Test
    void twoHalfYearsBecomeTheirYear() {
        assertEquals(List.of("202440"), merged("202431", "202432"));
    }

    @Test
    void quartersThatAreNotAdjacentStaySeparate() {
        assertEquals(List.of("202421", "202423"), merged("202421", "202423"));
    }

    @Test
    void monthsOfAQuarterWithoutItsQuarterRecordAreKept() {
        // render.json has no 2025 quarter: the index query takes April to June as one run of months,
        // the index analysis keeps each month.
        assertEquals(List.of("202504+202505+202506"), merged("1", List.of("202504", "202505", "202506")));
        assertEquals(List.of("202504", "202505", "202506"), merged("202504", "202505", "202506"));
    }
}
