/*
 * Checks that FinalizerAction returns its parameters with the same keys and values.
 */
package kd.fi.psa.assistant.business.workflow.actions.classification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FinalizerActionTest {

    @Test
    void inputIsHandedOnUnchanged() {
        Map<String, String> params = new HashMap<>();
        params.put("answer", "done");
        params.put("isSatisfy", "true");
        // Map.equals compares contents, so the action may return any Map type.
        assertEquals(Map.of("answer", "done", "isSatisfy", "true"), new FinalizerAction().invokeAction("qing_finalizer", params));
    }
}
